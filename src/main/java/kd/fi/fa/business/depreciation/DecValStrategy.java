/*
 * Turns impairment-bill entries into FaBizInfo records of type 1. Each record carries the change
 * in impairment reserve as a difference value on the field "decval". The bill date is taken from
 * the start date of the bill's devalue period. build reads each row by the aliases that
 * getSelectFields defines and skips cards outside the given set.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class DecValStrategy extends FaBizStrategy {

    public String getEntityName() {
        return "fa_asset_devalue";
    }

    // 将减值单转换成业务信息：单据名称、实物卡片、单据日期、审核日期、生效日期、减值准备变动值
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        List<FaBizInfo> lst = new ArrayList<>(1600);
        MainEntityType type = (MainEntityType)EntityMetadataCache.getDataEntityType(this.getEntityName());
        String typeName = type.getDisplayName().getLocaleValue();
        Iterator it = bizBillDataSet.iterator();

        while(it.hasNext()) {
            Row row = (Row)it.next();
            Long realCardMasterId = row.getLong("realcard");
            // A null set means every card is kept.
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)) {
                continue;
            }

            // --- 单据名称
            String bizName = String.format("%s(%s)", typeName, row.getString("billno"));
            // --- 单据日期
            Date billDate = row.getDate("billDate");
            Date auditDate = row.getDate("auditdate");
            // --- 单据业务 --- 生效日期
            Date bizDate = row.getDate("bizdate");
            // Type 1 is fixed for every row. The amount is stored as a difference through
            // setDiffValue, not as the old and new values that change bills carry.
            FaBizInfo bizInfo = new FaBizInfo(bizName, realCardMasterId, billDate, auditDate, bizDate, 1);
            bizInfo.setField("decval"); // 减值准备
            bizInfo.setDiffValue(row.getBigDecimal("decval"));

            lst.add(bizInfo);
        }

        return lst;
    }


    // 单据日期 单据编号 审核日期 实物卡片 业务变动日期 业务变动金额
    protected String getSelectFields() {
        // billDate is the begin date of the devalueperiod reference, not a date column on the
        // bill; build reads the lowercase aliases bizdate and decval.
        String selectFields = "devalueperiod.beginDate billDate, auditdate, billno,changebillentry.realcardmasterid realcard,changebillentry.bizdate bizdate,changebillentry.decval decval";
        return selectFields;
    }

    // 实务变动
    protected String getBizDateFieldName() {
        return "changebillentry.bizdate";
    }

    // 重要性
    protected String getDepreUseFieldName() {
        // Unlike the entry-level paths of the other strategies, this path has no entry prefix.
        return "depreuse";
    }

    // 实物卡片ID
    protected String getRealCardMasterIdFieldName() {
        return Fa.dot(new String[]{"changebillentry", "realcardmasterid"});
    }

    // 获取单据日期
    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        // true together with the period reference "devalueperiod", where the other strategies pass
        // false with a date column.
        return new Tuple(true, "devalueperiod");
    }
}
