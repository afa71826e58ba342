/*
 * Generates the bill number, number or barcode for a real card. Each public getter first sets the
 * three selector fields so that only its own type is "1", then calls genNumber. If CodeRuleService
 * finds a rule, genNumber reads numbers until it gets one not already used on fa_card_real. If
 * there is no rule, it returns a timestamp string instead. The service field is replaced on every
 * generation.
 */
package kd.fi.fa.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class FaRealCardCodeRuleServiceImpl {

    /**
     * Flag values written into the selector fields by dealRuleState.
     */
    private static final String s_true = "1";
    private static final String s_false = "0";

    /**
     * Reassigned on each genNumber call, so it holds only the service from the most recent
     * generation.
     */
    private CodeRuleService service = null;

    private DynamicObject dymObj = null;
    private String orgID = null;

    /**
     * Package-private; outside callers go through getInstance, which builds a new instance each
     * time.
     */
    FaRealCardCodeRuleServiceImpl(DynamicObject dymObj, String orgID) {
        this.dymObj = dymObj;
        this.orgID = orgID;

    }

    public static FaRealCardCodeRuleServiceImpl getInstance(DynamicObject dymObj, String orgID) {
        return new FaRealCardCodeRuleServiceImpl(dymObj, orgID);
    }

    /**
     * Changes the given object in place and returns that same object.
     */
    public static DynamicObject dealRuleState(DynamicObject dataEntity, String billnoValue, String numberValue, String barCodeValue) {
        dataEntity.set("billnocoderule", billnoValue);
        dataEntity.set("numberrule", numberValue);
        dataEntity.set("barcoderule", barCodeValue);
        return dataEntity;
    }

    private String genNumber(DynamicObject dataEntity, String prop, boolean isThrow) {
        String number = "";
        service = CodeRuleService.getInstance(dataEntity, orgID);
        if (service.isExistRule()) {
            number = StringUtils.getEmpty();
            // Up to 50 reads. If every number read is already taken, the loop ends and the 50th
            // number is returned anyway.
            int retriesNum = 50;
            for (int i = 0; i < retriesNum; i++) {
                number = service.readNumber();
                if (!existNumber(dataEntity, prop, (number))) {
                    // 若不存在
                    break;
                }
            }
        } else {
            if (isThrow) {
                String propName = dataEntity.getDynamicObjectType().getProperty(prop).getDisplayName().getLocaleValue();
                throw new KDBizException(String.format(ResManager.loadKDString("\u672a\u542f\u7528%s\u7684\u7f16\u7801\u89c4\u5219\u3002", "FaRealCardCodeRuleServiceImpl_0", "fi-fa-business", new Object[0]), propName));
            }
            String orgNum = "";
            try {
                orgNum = dataEntity.getDynamicObject("org").getString("number");
            } catch (Exception ex) {
                // nothing to do
            }
            // Without a rule, the result is the system time as a 17-digit string running from year
            // to millisecond.
            number = getDefalutNo(orgNum);
        }
        return number;
    }

    private boolean existNumber(DynamicObject realCard, String prop, String number) {
        // 主组织
        DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
        QFilter assetUnitFilter = null;
        // For billno, uniqueness is checked only within the card's asset unit. For number and
        // barcode, or when no unit is set, the filter stays null and only the number filter
        // narrows the lookup.
        if ("billno".equals(prop) && ((assetUnit) != null)) {
            // 编码唯一
            assetUnitFilter = new QFilter("assetunit", "=", assetUnit.getPkValue());
        }
        QFilter numberFilter = new QFilter(prop, "=", number);
        return QueryServiceHelper.exists("fa_card_real", new QFilter[]{numberFilter, assetUnitFilter});
    }

    /**
     * 获取编码
     */
    public String getBillNo() {
        // Turns the bill-number selector on and the other two off before generating.
        DynamicObject daDynamicObject = dealRuleState(dymObj, s_true, s_false, s_false);
        String num = genNumber(daDynamicObject, "billno", false);
        return num;
    }

    /**
     * 获取代码
     */
    public String getNumber() {
        // Turns only the number selector on, so the rule lookup targets the number field.
        DynamicObject daDynamicObject = dealRuleState(dymObj, s_false, s_true, s_false);
        String num = genNumber(daDynamicObject, "number", false);
        return num;
    }

    /**
     * 获取条码
     */
    public String getBarCode() {
        // Turns only the barcode selector on before generating the barcode.
        DynamicObject daDynamicObject = dealRuleState(dymObj, s_false, s_false, s_true);
        String num = genNumber(daDynamicObject, "barcode", false);
        return num;
    }

    private String getDefalutNo(String orgNum) {
        // 以系统时间戳作为默认编码
        String result = "";
        Date nowDate = TimeServiceHelper.GetSystemDateTime();
        SimpleDateFormat longDate = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timeStr = longDate.format(nowDate);
        result = timeStr;
        return result;
    }

}
