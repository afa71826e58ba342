/*
 * Lists the keys of the depreciation policy entity: header fields for number, name, period type
 * and currencies, then an asset policy entry whose rows set depreciation time, method, effect,
 * convention and asset category.
 */
package kd.fi.fa.business.constants;

/**
 * @Description 折旧policy表头常量
 */
public class FaDepreSystem {
    /**
     * The entity key is held in DEPRESYSTEM_BILL, not in an ENTITYNAME constant as in the sibling
     * classes.
     */
    public static final String DEPRESYSTEM_BILL = "fa_depresystem";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String PERIODTYPE = "periodtype";
    public static final String BASECURRENCY = "basecurrency";
    public static final String EXCHANGE_TABLE = "exchangetable";
    public static final String DEPRECURRENCY = "deprecurrency";

    public static final String ASSETPOLICY_ENTRY = "assetpolicy_entry";
    public static final String DEPRE_TIME = "depretime";
    public static final String DEPRE_METHOD = "depremethod";
    public static final String DEPRE_EFFECT = "depreeffect";
    public static final String DEC_POLICY = "decpolicy";
    public static final String DEPRE_CONVENTION = "depreconvention";
    public static final String ASSET_CATEGORY = "assetcat";
    public static final String NO_DEPRE = "nodepre";
    public static final String CURRENCY_FIELD = "currencyfield";
    /**
     * The constant name is spelled USEYERAR while its value is useyear, so code must refer to the
     * constant by this spelling.
     */
    public static final String USEYERAR="useyear";

    public static final String WORKLOADUNIT="workloadunit";
    public static final String EXPECT_USE="expectuse";

    public static final String CREATE_ORG="createorg";

}
