/*
 * A subclass hook that runs on each restored contract before it is saved and writes values from
 * the live contract's pay plans over the matching restored pay plans. Entries are matched by the
 * restored entry's planentrysrcid against the live entry id. The fields copied are a fixed set
 * plus a comma-separated list read from a bill parameter of fa_lease_pay_plan. Every listed field
 * must exist on both the pay plan bill and the contract's pay plan entry, or a KDBizException
 * stops the restore.
 */
package kd.fi.fa.business.lease.backup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaBillParamUtils;

/**
 * <h1>恢复备份版</h1>
 * 数据恢复到合同表中
 */
public class LeaseContractRestore2Code extends LeaseContractRestore {

    // 会恢复到当前版中的即有合同属性
    private static Set<String> copyCurContractFields = new HashSet<>();

    static {
        // Always copied back. Configured extension fields are copied in addition to these.
        copyCurContractFields.add("realpayamount");
        copyCurContractFields.add("plan_unpay");
        copyCurContractFields.add("real_unpay");
        copyCurContractFields.add("pushedamount");
    }

    /**
     * 回填合同实体上的特定字段
     *
     * @param insertedCurContract 当前插入的备份版合同对象
     */
    @Override
    protected void handleInsertContractFor2Code(DynamicObject insertedCurContract) {
        // Relies on masterid2CurContractMap, which preRestore fills before this hook is called.
        String masterId = insertedCurContract.getString("masterid");
        if (null == masterid2CurContractMap || masterid2CurContractMap.size() == 0)
            // 说明当前合同是第一次备份，没有对应的当前版（即主版本），或者主版本信息丢失
            return;
        // A restored contract whose master had no live row is left as cloned.
        DynamicObject curContract = masterid2CurContractMap.get(masterId);
        if (null == curContract) //防御处理
            return;
        DynamicObjectCollection curContractPlanList = curContract.getDynamicObjectCollection("payplanentryentity");
        if (null == curContractPlanList || curContractPlanList.size() == 0)
            return;//正常情况下，此种case不会出现
        Map<String, DynamicObject> id2CurContractPlan = new HashMap<>(curContractPlanList.size(), 1f);
        for (DynamicObject curContractPlan : curContractPlanList) {
            // Keyed by the live entry id as a string, matching the getString lookup of
            // planentrysrcid below.
            id2CurContractPlan.put(curContractPlan.getString("id"), curContractPlan);
        }
        // A fresh copy per call, so configured fields never pile up in the shared static set.
        Set<String> fieldsToCopy = new HashSet<>(copyCurContractFields);
        // 处理配置的扩展字段
        String payPlanExtFieldsAutoCopyForRestore = FaBillParamUtils.getStringValue(
                null, null, "fa_lease_pay_plan", "payPlanExtFieldsAutoCopyForRestore", true);
        if (StringUtils.isNotBlank(payPlanExtFieldsAutoCopyForRestore)) {
            // 合法校验：付款计划实体、租赁合同付款计划分录上是否存在该字段
            MainEntityType payPlanBillType = EntityMetadataCache.getDataEntityType("fa_lease_pay_plan");
            Set<String> payPlanBillFields = payPlanBillType.getFields().keySet();
            // 租赁合同付款计划分录字段集合
            EntityType payPlanEntryType = (EntityType) EntityMetadataCache.getDataEntityType("fa_lease_contract")
                    .getAllEntities().get("payplanentryentity");
            Set<String> payPlanEntryFields = payPlanEntryType.getFields().keySet();

            // Each name is trimmed, so a value like "a, b" yields the fields a and b.
            String[] extFields = payPlanExtFieldsAutoCopyForRestore.split(",");
            for (String extField : extFields) {
                String field = extField.trim();
                // 单据实体上不存在该字段，抛出异常
                if (!payPlanBillFields.contains(field)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("\u4ed8\u6b3e\u8ba1\u5212\u5355\u636e\u4e2d\u4e0d\u5b58\u5728\u5b57\u6bb5[%s]\uff0c\u8bf7\u68c0\u67e5\u5355\u636e\u53c2\u6570\u914d\u7f6e\u662f\u5426\u6b63\u786e\u3002", "LeaseContractRestore2Code_0",
                                    "fi-fa-business", new Object[]{}), field));
                }
                // 租赁合同付款计划实体上不存在该字段，抛出异常
                if (!payPlanEntryFields.contains(field)) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("\u79df\u8d41\u5408\u540c\u4ed8\u6b3e\u8ba1\u5212\u5206\u5f55\u4e2d\u4e0d\u5b58\u5728\u5b57\u6bb5[%s]\uff0c\u8bf7\u68c0\u67e5\u5355\u636e\u53c2\u6570\u914d\u7f6e\u662f\u5426\u6b63\u786e\u3002", "LeaseContractRestore2Code_1",
                                    "fi-fa-business", new Object[]{}), field));
                }
                // 该字段存在则加入需要回填的字段集合
                fieldsToCopy.add(field);
            }
        }

        DynamicObjectCollection insertedCurContractPlanList = insertedCurContract
                .getDynamicObjectCollection("payplanentryentity");
        // 逐个字段进行覆盖、回值
        for (DynamicObject insertedCurContractPlan : insertedCurContractPlanList) {
            // planentrysrcid is read directly; for entries copied from the live version it equals
            // the live entry id.
            String planId = insertedCurContractPlan.getString("planentrysrcid");
            DynamicObject curContractPlan = id2CurContractPlan.get(planId);
            if (null == curContractPlan)//如果恢复的备份版有新增付款计划分录，无需处理
                continue;
            for (String propertyName : fieldsToCopy) {
                String curPlanPropV = curContractPlan.getString(propertyName);
                String insertedCurPlanPropV = insertedCurContractPlan.getString(propertyName);
                // Values are compared by their string form; both empty means nothing to copy.
                if (StringUtils.isEmpty(curPlanPropV) && StringUtils.isEmpty(insertedCurPlanPropV))//两个数据都为空，无需处理
                    continue;
                //其一为空，或者两个有值但是值不相等
                boolean isOneEmpty = StringUtils.isEmpty(curPlanPropV) || StringUtils.isEmpty(insertedCurPlanPropV);
                boolean isNotEqual = (!StringUtils.isEmpty(curPlanPropV) && !StringUtils.isEmpty(insertedCurPlanPropV) &&
                        !curPlanPropV.equals(insertedCurPlanPropV));
                // For example, live "500.00" against restored "300.00" copies 500.00, equal values
                // leave the entry alone, and an empty live value with restored "300" overwrites
                // the restored value with the live one.
                if (isOneEmpty || isNotEqual)
                    insertedCurContractPlan.set(propertyName, curContractPlan.get(propertyName));
            }

        }
    }
}
