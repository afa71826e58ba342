/*
 * Turns clear-bill detail rows into FaBizInfo records of type 3 for depreciation. getSelectFields
 * aliases the columns that build reads. build skips cards outside the given set, then marks each
 * row as a full clear or records the cleared original value, accumulated depreciation, impairment
 * reserve and residual value for a partial clear. getFilter isn't overridden here, so the base
 * class filter applies as it stands.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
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

// 将清理单转换成清理业务信息
// 每个清理业务都有：清理单据编号、单据日期、审核日期、生效日期（业务日期）、清理方式 --- 全部清理（无其余字段）or 部分清理（原值、累计折旧、减值准备、预计净残值）
public class ClearBillStrategy extends FaBizStrategy {

    @Override
    protected String getSelectFields() {
        // The four amount aliases are read only for partial clears; for a full clear they are
        // fetched but ignored.
        String selectFields = "clearDate, auditdate, billno," +
                "detail_entry.realcardmasterid realcard," +

                "detail_entry.assetvalue assetvalue," +
                "detail_entry.addupdepre addupdepre," +
                // 累计减值准备
                "detail_entry.decval decval," +

                "detail_entry.preresidualval preresidualval," +
                "detail_entry.bizDate bizDate," +
                // 是否全部清理 0---部分清理 1---全部清理
                "detail_entry.isClearAll isClearAll";
        return selectFields;
    }

    // 实务变动
    @Override
    protected String getBizDateFieldName() {
        return "detail_entry.bizdate";
    }

    // 重要性
    @Override
    protected String getDepreUseFieldName() {
        return "detail_entry.depreuse";
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        // Entry-level path that the base class uses to find the real card of each detail line.
        return Fa.dot(new String[]{"detail_entry", "realcardmasterid"});
    }

    public String getEntityName() {
        return "fa_clearbill";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        List<FaBizInfo> lst = new ArrayList<>(1600);
        MainEntityType type = (MainEntityType) EntityMetadataCache.getDataEntityType(this.getEntityName());
        String typeName = type.getDisplayName().getLocaleValue();
        Iterator it = bizBillDataSet.iterator();

        while(it.hasNext()) {
            Row row = (Row)it.next();
            // 实物卡片
            Long realCardMasterId = row.getLong("realcard");
            // A null set means every card is kept.
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)) {
                continue;
            }

            // --- 清理单名称
            String bizName = String.format("%s(%s)", typeName, row.getString("billno"));
            // --- 清理单单据日期
            Date clearDate = row.getDate("clearDate");
            Date auditDate = row.getDate("auditdate");
            // --- 清理单业务日期
            Date bizDate = row.getDate("bizDate");
            // 清理类型为： 3
            FaBizInfo bizInfo = new FaBizInfo(bizName, realCardMasterId, clearDate, auditDate, bizDate, 3);

            // --- 清理单全部清理还是部分清理
            String clearFlag = row.getString("isClearAll");
            // ------------------------ 全部清理 ------------------------
            if ("1".equals(clearFlag)) {
                // --- 设置为全部清理
                bizInfo.setAllClear(true);
            }
            // ------------------------ 部分清理 ------------------------
            else {
                // --- 部分清理需要获取相关参数

                // --- 原值
                BigDecimal partClearOriginalVal = row.getBigDecimal("assetvalue");
                // --- 累计折旧
                BigDecimal partClearAccumDepre = row.getBigDecimal("addupdepre");
                // --- 累计减值准备
                BigDecimal partClearDecVal = row.getBigDecimal("decval");
                // --- 预计净残值
                BigDecimal partClearResidualVal = row.getBigDecimal("preresidualval");

                // Argument order is original value, accumulated depreciation, impairment reserve,
                // residual value; swapping them would mix up the amounts.
                bizInfo.setPartClear(partClearOriginalVal, partClearAccumDepre, partClearDecVal, partClearResidualVal);
            }

            lst.add(bizInfo);
        }

        return lst;
    }

    /**
     * The flag is false with the plain date column clearDate, as in ChangeBillStrategy.
     */
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple(false, "clearDate");
    }
}
