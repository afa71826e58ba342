/*
 * Turns rows of asset split bills into depreciation business events. build reads every row of the
 * supplied data set and keeps only the split lines whose after-split card is the same real card as
 * the source. When a set of card master ids is given, it also keeps only those cards. For each
 * kept line, it records the ratio of the after-split original value to the before-split one. The
 * other overrides tell the FaBizStrategy base class which entity, fields and date field to use for
 * the query.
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

public class SplitBillStrategy extends FaBizStrategy {

    @Override
    public String getEntityName() {
        return "fa_assetsplitbill";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet){
        List<FaBizInfo> lst = new ArrayList<>(16);

        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityName());
        String typeName = type.getDisplayName().getLocaleValue();

        Iterator<Row> it = bizBillDataSet.iterator();
        while(it.hasNext()){
            Row row = it.next();

            Long realCardMasterId = row.getLong("realcard");
            // A null set means no card filter, so rows for all cards are kept.
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)){
                continue;
            }
            // only the split row that keeps the original card
            if (row.getLong("realcard").longValue() != row.getLong("aftrealcard").longValue()){
                continue;
            }
            String bizName = String.format("%s(%s)", typeName, row.getString("billno"));
            Date splitDate = row.getDate("splitdate");
            Date auditDate = row.getDate("auditdate");
            // Both the split date and the business date come from splitdate.
            Date bizDate = row.getDate("splitdate");

            FaBizInfo bizInfo = new FaBizInfo(bizName, realCardMasterId, splitDate, auditDate, bizDate, 4);

            BigDecimal bfrOriginalVal = row.getBigDecimal("bfrOriginalVal");
            BigDecimal aftOriginalVal = row.getBigDecimal("aftOriginalVal");
            // A zero before-split value is skipped, which also keeps the fraction's denominator
            // from being zero.
            if (bfrOriginalVal.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            // Example: a card worth 1000 before the split that keeps 600 gets Fraction(600, 1000).
            bizInfo.setSplit(new Fraction(aftOriginalVal, bfrOriginalVal));
            lst.add(bizInfo);
        }
        return lst;
    }

    @Override
    protected String getSelectFields() {
        // The aliases realcard, aftrealcard, bfrOriginalVal and aftOriginalVal set here are the
        // names build reads back from each Row, so renaming one requires changing both places.
        String selectFields = "splitdate, auditdate, billno,assetsplitentry.realcardmasterid realcard,assetsplitentry.subassetsplitentry.aft_realcard.masterid aftrealcard,assetsplitentry.bef_originalval bfrOriginalVal,assetsplitentry.subassetsplitentry.aft_originalval aftOriginalVal";
        return selectFields;
    }

    @Override
    protected String getBizDateFieldName() {
        return "splitDate";
    }

    @Override
    protected String getDepreUseFieldName() {
        return null;
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        return Fa.dot("assetsplitentry","realcardmasterid");
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple<>(false, "splitDate");
    }
}
