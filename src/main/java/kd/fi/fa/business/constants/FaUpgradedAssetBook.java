/*
 * Names the upgraded asset book record's entity and fields as string constants: org, depreciation
 * use, purpose, an error message with a separate tag key, operation date and status.
 */
package kd.fi.fa.business.constants;

public class FaUpgradedAssetBook {
    public static final String ENTITY_NAME = "fa_upgraded_assetbook";
    public static final String ORG = "org";
    public static final String DEPREUSE = "depreuse";
    public static final String PURPOSE = "purpose";
    public static final String ERRORMSG = "errormsg";
    public static final String ERRORMSG_TAG = "errormsg_tag";
    public static final String OPDATE = "opdate";
    public static final String STATUS = "status";
}
