/*
 * Checks whether a code rule exists for one of three real-card fields: bill number, number or
 * barcode. Each check writes the selector fields billnocoderule, numberrule and barcoderule on the
 * held object so that only the asked-for type is "1". It then asks CodeRuleService with the main
 * org id. The data-model constructor swaps an initial real card for a real-card object and reads
 * the main org from assetunit.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.common.util.Fa;

/**
 * 功能描述：<br/>
 * 实物卡片启用了多条编码规则并且选中<br/>
 * 来判断编码规则的启用与规则的选中<br/>
 */
public class CodeRuleForRealCard {

    /**
     * Flag values written into the selector fields. They are instance fields, not shared
     * constants.
     */
    private String STATE_1 = "1";// 设置编码规则选中
    private String STATE_0 = "0";// 设置编码规则不选中

    private DynamicObject dynamicObject;
    private String mainOrgId; // 主组织id

    public CodeRuleForRealCard(IDataModel dataModel) {
        this();
        this.dynamicObject = dataModel.getDataEntity();
        // For an initial real card, the form's own object is not used. A real-card object with the
        // same primary key is loaded, or an empty one is created, and the selectors are set on
        // that object.
        if ("fa_initcard_real".equals(this.dynamicObject.getDataEntityType().getName())) {
            // 初始化实物卡片
            this.dynamicObject = convertToRealCardDynamicObject(this.dynamicObject);
        } else {
            // 实物卡片
            this.dynamicObject = dataModel.getDataEntity();
        }
        // assetunit must be set on the model; if it is empty, the cast value is null and
        // getPkValue throws.
        this.mainOrgId = ((DynamicObject) dataModel.getValue("assetunit")).getPkValue().toString();// 主组织id
    }

    /**
     * This constructor leaves mainOrgId null, and the checks pass that null on to CodeRuleService.
     */
    public CodeRuleForRealCard(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    private CodeRuleForRealCard() {
    }

    /**
     * 功能描述：<br>
     * 是否存在BILLNO类型的编码规则<br>
     *
     * @return boolean
     */
    public boolean isExistCodeRuleBILLNO() {
        // The selectors are changed on the held object itself, so after the call it stays marked
        // for the type that was last checked.
        dynamicObject.set("billnocoderule", STATE_1);
        dynamicObject.set("numberrule", STATE_0);
        dynamicObject.set("barcoderule", STATE_0);
        return CodeRuleService.getInstance(this.dynamicObject, mainOrgId).isExistRule();
    }

    /**
     * 功能描述：<br>
     * 是否存在NUMBER类型的编码规则<br>
     *
     * @return boolean
     */
    public boolean isExistCodeRuleNUMBER() {
        dynamicObject.set("billnocoderule", STATE_0);
        dynamicObject.set("numberrule", STATE_1);
        dynamicObject.set("barcoderule", STATE_0);
        return CodeRuleService.getInstance(this.dynamicObject, mainOrgId).isExistRule();
    }

    /**
     * 功能描述：<br>
     * 是否存在BARCODE类型的编码规则<br>
     *
     * @return boolean
     */
    public boolean isExistCodeRuleBARCODE() {
        dynamicObject.set("billnocoderule", STATE_0);
        dynamicObject.set("numberrule", STATE_0);
        dynamicObject.set("barcoderule", STATE_1);
        return CodeRuleService.getInstance(this.dynamicObject, mainOrgId).isExistRule();
    }

    /**
     * 功能描述：<br>
     * 将初始化实物卡片动态对象转化为实物卡片动态对象，只是起到录入数据的作用<br>
     *
     * @param dynamicObject
     * @return DynamicObject
     */
    private DynamicObject convertToRealCardDynamicObject(DynamicObject dynamicObject) {
        DynamicObject result = null;
        Object pk = dynamicObject.getPkValue();
        String selectProperties = Fa.join(",", new String[]{"id", "billnocoderule", "barcoderule", "numberrule"});
        // A key of 0L or a blank key counts as unsaved and yields an empty object. Otherwise
        // queryOne loads only id and the three selector fields.
        if (Long.valueOf(0L).equals(pk) || StringUtils.isBlank(pk)) {
            // 取出一个空的动态对象
            result = FaRealCardDaoFactory.getInstance().getEmptyDynamicObject();
        } else {
            // 从数据库当中捞取数据
            result = FaRealCardDaoFactory.getInstance().queryOne(selectProperties, pk);
        }
        return result;
    }

}
