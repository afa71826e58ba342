package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.enums.SplitMode;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.common.util.Fa;

/**
 * Stateless helper: every method is static and all working data travels through parameters, the
 * shared realCardIds set and the DepreSplitResult accumulator.
 */
public class DepreSplitDetailUtils {

    /**
     * Prefix for the names given to DB.queryDataSet calls so the datasets of this class can be
     * told apart.
     */
    protected static final String ALGOKEY = "DepreSplitDetailUtils";

    /**
     * Entity number of the depreciation split scheme, used by priproGet and queryDepreSplitSchema.
     */
    private final static String DEPRESPLITSCHEME = "fa_depresplitschema";

    /**
     * Divisor that turns a percent such as 33.33 into a fraction when buildEntry computes an entry
     * amount.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);


    /**
     * Chooses between the summary and detail dimension maps and SQL by generaSum, then delegates
     * to onlyDetail. Amount precision comes from the book's base currency and falls back to 2
     * decimals when the book has none. In DELEINCOUCHER mode with generaSum false, onlyDetail runs
     * once per id in splitSumIds and splitSumId is ignored; every other combination runs it once
     * with splitSumId.
     */
    protected static void genDepreDetailCards(Long orgId, Long depreUseId, Long periodId, DynamicObject assetBook,
                                              Set<Long> realCardIds, Long splitSumId, SortedMap<String, String> dimSumFields, SortedMap<String, String> dimDetailFields,
                                              String dimSumSql, String dimDetailSql, String schemaSql, List<String> schemaFields,
                                              boolean generaSum, DepreSplitResult depreSplitResult, String billno,
                                              boolean reGenerateAll, boolean generateAll, boolean splitSchemaChanged, Set<Long> reverseSumIds, SplitMode splitMode, Set<Long> splitSumIds) {
        DynamicObject dyCurrency = assetBook.getDynamicObject("basecurrency");
        int  amtPrecision =  dyCurrency == null ? 2 : dyCurrency.getInt("amtprecision");
        SortedMap<String, String> dimFields  = generaSum ? dimSumFields : dimDetailFields;
        String dimSql = generaSum ? dimSumSql : dimDetailSql;
        // Modes are compared by enum name, so this branch is taken exactly when splitMode is
        // DELEINCOUCHER.
        if (splitMode.name().equals(SplitMode.DELEINCOUCHER.name())){
            if (generaSum){
                onlyDetail(orgId, depreUseId, periodId, assetBook, splitSumId, realCardIds, dimFields, dimSql, schemaSql, schemaFields, depreSplitResult, billno, amtPrecision, reGenerateAll, generateAll, generaSum, splitSchemaChanged, reverseSumIds,splitMode);
            }else {
                // Each pass gets the same realCardIds set, which onlyDetail extends with master
                // ids, and the same depreSplitResult, so amounts from all passes add up in one
                // result.
                for (Long tempSplitSumId : splitSumIds){
                    onlyDetail(orgId, depreUseId, periodId, assetBook, tempSplitSumId, realCardIds, dimFields, dimSql, schemaSql, schemaFields, depreSplitResult, billno, amtPrecision, reGenerateAll, generateAll, generaSum, splitSchemaChanged, reverseSumIds,splitMode);
                }
            }
        }else {
            onlyDetail(orgId, depreUseId, periodId, assetBook, splitSumId, realCardIds, dimFields, dimSql, schemaSql, schemaFields, depreSplitResult, billno, amtPrecision, reGenerateAll, generateAll, generaSum, splitSchemaChanged, reverseSumIds, splitMode);
        }
    }

    /**
     * Regenerates the details of one summary. The phases run in order: resolve master ids, delete
     * old details and sum their amounts, build details from setups, build full-amount details for
     * cards without setup, optionally add reversals, drop all-zero details, save, flag reversed
     * originals, and update totals. oldTotalAmount and newTotalAmount feed both depreSplitResult
     * and the summary's total.
     */
    private static void onlyDetail(Long orgId, Long depreUseId, Long periodId, DynamicObject assetBook, Long splitSumId, Set<Long> realCardIds, SortedMap<String, String> dimFields, String dimSql, String schemaSql, List<String> schemaFields, DepreSplitResult depreSplitResult, String billno, int amtPrecision, boolean reGenerateAll, boolean generateAll, boolean generaSum, boolean splitSchemaChanged, Set<Long> reverseSumIds, SplitMode splitMode) {
        // 删除 分摊明细单
        BigDecimal oldTotalAmount = BigDecimal.ZERO;
        BigDecimal newTotalAmount = BigDecimal.ZERO;

        //补充卡片的主数据id
        SqlBuilder queryRealMasterSql = new SqlBuilder();
        // Adds each card's master id into realCardIds itself, so the caller's set is changed.
        // Every later filter and IN list then covers both the given ids and their masters.
        queryRealMasterSql.append("SELECT fid,fmasterid ");
        queryRealMasterSql.append("FROM t_fa_card_real WHERE ");
        queryRealMasterSql.appendIn("fid", realCardIds.toArray());
        DataSet dsReal = DB.queryDataSet(ALGOKEY + "getCanReverseSplitDetails_fa_card_real_Master", new DBRoute("fa"), queryRealMasterSql);
        try {
            for (Row rowReal : dsReal) {
                realCardIds.add(rowReal.getLong("fmasterid"));
            }
        } finally {
            if (dsReal != null) {
                dsReal.close();
            }
        }

        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfDepreuse = new QFilter("depreuse", "=", depreUseId);
        QFilter qfPeriod = new QFilter("period", "=", periodId);
        // Built after the expansion above, so it matches details recorded against either a card id
        // or its master id.
        QFilter qfRealCard = new QFilter("realcard", "in", realCardIds);

        //使用map 记录 realcard 和 主数据id 的对应关系
        Map<Long,Long> allRealId2MasterIDMap = new HashMap(realCardIds.size()*2);
        // Detail mode only: loads every real-card row whose master is one of the ids. Summary
        // entries may reference any version of a card, and this lets the entry query find all of
        // them.
        if (!generaSum){
            //按主数据id查询所有实物卡片id
            SqlBuilder queryRealSql = new SqlBuilder();
            queryRealSql.append("SELECT fid,fmasterid ");
            queryRealSql.append("FROM t_fa_card_real WHERE ");
            queryRealSql.appendIn("fmasterid", realCardIds.toArray());
            DataSet dsReal1 = DB.queryDataSet(ALGOKEY + "getCanReverseSplitDetails_fa_card_real", new DBRoute("fa"), queryRealSql);
            try {
                for (Row rowReal : dsReal1) {
                    Long realId = rowReal.getLong("fid");
                    Long masterid = rowReal.getLong("fmasterid");
                    allRealId2MasterIDMap.put(realId, masterid);
                }
            } finally {
                if (dsReal1 != null) {
                    dsReal1.close();
                }
            }
        }

        //处理反写用的map
            for (Long realId : realCardIds){
                if (allRealId2MasterIDMap.get(realId) == null){
                    allRealId2MasterIDMap.put(realId,realId);
                }
            }
            // Full regeneration branch, taken when any of the three flags is set. The else branch
            // below does the same deletion but also sums old amounts in summary mode.
            if (reGenerateAll || generateAll || splitSchemaChanged){
                if (generaSum){
                    // Summary mode deletes by org, use, period and card filter directly. No old
                    // amount is added to oldTotalAmount on this path.
                    DeleteServiceHelper.delete("fa_depresplitdetail", new QFilter[]{qfOrg, qfDepreuse, qfPeriod, qfRealCard});
                }else {
                Set<Long> detailIds = new HashSet<>(1000);
                Set<Long> reversesplitdetailidSet = new HashSet<>(1000);
                SqlBuilder sbSql = new SqlBuilder();
                // Reads the entries of this summary for every known card version. It collects the
                // detail ids to delete, their split amounts and the original detail each reversal
                // entry points to.
                sbSql.append("SELECT fdetailsid detailsid,fsplitamount splitamount,freversesplitdetailid FROM t_fa_depredetailentry WHERE ");
                sbSql.append("fid = ? ", splitSumId).appendIn(" and frealcardid ", allRealId2MasterIDMap.keySet().toArray());
                try( DataSet finDS = DB.queryDataSet("querySplitDetailEntry", FaConstants.faDBRoute, sbSql) ){
                    for (Row row : finDS) {
                        detailIds.add(row.getLong("detailsid"));
                        oldTotalAmount = oldTotalAmount.add(row.getBigDecimal("splitamount"));
                        Long reversesplitdetailid = row.getLong("freversesplitdetailid");
                        // A non-zero freversesplitdetailid marks the entry as part of a reversal
                        // copy and names the original detail it negates.
                        if (reversesplitdetailid != 0){
                            reversesplitdetailidSet.add(reversesplitdetailid);
                        }
                }
            }

                if (detailIds.size() > 0) {
                    // The deleted amount is subtracted from the result before deletion. The new
                    // total added at the end then leaves the net change.
                    depreSplitResult.addAmount(oldTotalAmount.negate());
                    QFilter[] deleteFilteres = new QFilter[]{new QFilter("id", "in", detailIds.toArray())};
                    DeleteServiceHelper.delete("fa_depresplitdetail", deleteFilteres);
                }

                // The reversal copies are being deleted, so their originals are set back to '0'
                // (not reversed) and can be reversed again later.
                if (reversesplitdetailidSet.size() > 0){

                    SqlBuilder sb = new SqlBuilder();
                    sb.append("update t_fa_depredetailentry set ");
                    sb.append("fisreversesd = '0' "); //'0' 未反写
                    sb.append(" where ");
                    sb.appendIn("fdetailsid", reversesplitdetailidSet.toArray());
                    DB.update(FaConstants.faDBRoute, sb);
                }
            }
        }else {
            // Incremental branch: same deletion, but in summary mode the old amounts are also read
            // before deleting.
            Set<Long> detailIds = new HashSet<>(realCardIds.size(), 1.0F);
            if (generaSum){
                List<QFilter> detailFilteres = new ArrayList<>(3);
                detailFilteres.add(qfOrg);
                detailFilteres.add(qfDepreuse);
                detailFilteres.add(qfPeriod);
                detailFilteres.add(qfRealCard);
                // Returns one row per assentry line, so a detail id can repeat; the set absorbs
                // repeats while every line's amount is summed. A null amount counts as zero.
                DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "fa_depresplitdetail", "id, assentry.splitamount amount", detailFilteres.toArray(new QFilter[1]), null);
                try {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        detailIds.add(row.getLong("id"));
                        BigDecimal amount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
                        oldTotalAmount = oldTotalAmount.add(amount);
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }else {
                // Detail mode: same entry query as the regeneration branch. The collected detail
                // ids are deleted after this if/else.
                Set<Long> reversesplitdetailidSet = new HashSet<>(1000);

                SqlBuilder sbSql = new SqlBuilder();
                sbSql.append("SELECT fdetailsid detailsid,fsplitamount splitamount,freversesplitdetailid FROM t_fa_depredetailentry WHERE ");
                sbSql.append("fid = ? ", splitSumId).appendIn(" and frealcardid ", allRealId2MasterIDMap.keySet().toArray());
                try(  DataSet finDS = DB.queryDataSet("querySplitDetailEntry", FaConstants.faDBRoute, sbSql);) {
                    for (Row row : finDS) {
                        detailIds.add(row.getLong("detailsid"));
                        oldTotalAmount = oldTotalAmount.add(row.getBigDecimal("splitamount"));
                        Long reversesplitdetailid = row.getLong("freversesplitdetailid");
                        if (reversesplitdetailid != 0) {
                            reversesplitdetailidSet.add(reversesplitdetailid);
                        }
                    }
                }

                if (reversesplitdetailidSet.size() > 0) {

                    SqlBuilder sb = new SqlBuilder();
                    sb.append("update t_fa_depredetailentry set ");
                    sb.append("fisreversesd = '0' "); //'0' 未反写
                    sb.append(" where ");
                    sb.appendIn("fdetailsid", reversesplitdetailidSet.toArray());
                    DB.update(FaConstants.faDBRoute, sb);
                }
            }

            // Deletion is shared by both modes here and happens only after the old amount has been
            // subtracted from the result.
            if (detailIds.size() > 0) {
                depreSplitResult.addAmount(oldTotalAmount.negate());
                DeleteServiceHelper.delete("fa_depresplitdetail", new QFilter("id", "in", detailIds).toArray());
            }
        }

        //记录有分摊设置的卡片主数据id
        Set<Long> setupRealCardIds = new HashSet<>(50);

        DynamicObject depreSplitDetail = null;

        // 重新生成
        //查询分摊方案
        //开始查询
        StringBuilder speSQL = new StringBuilder();//扩展核算维度字段
        if (StringUtils.isNotEmpty(dimSql)) {
            speSQL.append(',').append(dimSql);//追加扩展核算维度字段
        }
        if (StringUtils.isNotEmpty(schemaSql)) {
            speSQL.append(',').append(schemaSql);
        }
        // 必须按照卡片ID 来排序
        // 1. 卡片ID, 2. 分摊方式 序号
        StringBuilder querySql = new StringBuilder("SELECT T3.FID REALCARDID,T3.fmasterid REALCARDMASTERID,T3.FASSETCATID,T4.FID FINCARDID");
        querySql.append(",T3.FHEADUSEDEPTID,T2.FORGDUTYID,T2.FASSINFO,T2.FPERCENT,T4.FMONTHDEPRE,T1.FSTATUS SETUPSTATUS");
        querySql.append(speSQL);
        querySql.append(" FROM T_FA_DEPRESPLITSETUP T1 ");
        querySql.append("INNER JOIN T_FA_DEPRESPLITENTRY T2 ON T1.FID=T2.FID ");
        querySql.append("INNER JOIN T_FA_CARD_REAL T3 ON T1.FREALCARDID=T3.fmasterid ");
        querySql.append("INNER JOIN T_FA_CARD_FIN T4 ON T3.FID=T4.FREALCARDID ");

        //分摊设置状态 C=已审核，非C的忽略不计算
        querySql.append("WHERE (T1.FSTATUS IS NULL OR T1.FORGID = ? AND T1.FDEPREUSEID= ? AND T1.FBEGINPERIODID <= ? AND T1.FENDPERIODID > ?) ");
        querySql.append("AND T4.FORG= ? AND T4.FDEPREUSEID= ? AND T4.FBIZPERIODID = ? AND T4.FENDPERIODID > ? AND T1.FSTATUS = 'C' ");
        StringBuilder inSb = new StringBuilder();
        inSb.append(" AND T3.fmasterid in (");
        //按卡片数量拼接参数占位符
        for (int count = 0; count < realCardIds.size() - 1; count++) {
            inSb.append("?").append(",");
        }
        inSb.append("?) ");
        // The ordering keeps each card's rows together and in setup sequence. The loop below
        // relies on this to detect card boundaries and to leave the rounding remainder on the last
        // entry.
        querySql.append(inSb).append(" ORDER BY T3.FID, T2.FSEQ ASC");
        StringBuilder sb = new StringBuilder(realCardIds.size() * 19);
        // Parameter order must match the placeholders: the eight scalar values first, then the ids
        // in the set's iteration order used to write the IN list.
        List<Object> params = new ArrayList<>(realCardIds.size());
        params.add(orgId);
        params.add(depreUseId);
        params.add(periodId);
        params.add(periodId);
        params.add(orgId);
        params.add(depreUseId);
        params.add(periodId);
        params.add(periodId);
        params.addAll(realCardIds);

        // Collects the new details from both the setup and no-setup passes, plus any reversal
        // copies, before saving.
        List<DynamicObject> detailList = new ArrayList<>(1000);
        //创建数据集
        try(DataSet dataSet = DB.queryDataSet(ALGOKEY + "setupDataSet", new DBRoute("fa"), querySql.toString(), params.toArray(new Object[0]))) {
            // Sentinel id, so the first row always starts a new detail.
            long prevRealCardId = -999999L;
            // Part of the current card's monthly depreciation not yet given to an entry.
            // buildEntry lowers it, and the last entry absorbs what remains.
            BigDecimal monthDepre_left = BigDecimal.ZERO;
            DynamicObject prevEntry = null;
            int seq = 1;
            Row rowData = null;
            // Left empty here: setup rows carry their own duty in FORGDUTYID, so buildEntry never
            // looks up this map on this path.
            Map<Long,Long> orgdutyMap = new HashMap<>(1);
            while (dataSet.hasNext()) {
                rowData = dataSet.next();
                Long finCardId = rowData.getLong("FINCARDID");
                Long realcardId = rowData.getLong("REALCARDMASTERID");
                setupRealCardIds.add(realcardId);
                BigDecimal monthDepre = rowData.getBigDecimal("FMONTHDEPRE");
                // On a new card: count its monthly depreciation once, give the previous card's
                // rounding remainder to that card's last entry, and start a new detail. Example:
                // 10.00 split 33.33% three times gives 3.33 each and leaves 0.01, so the last
                // entry becomes 3.34.
                if (prevRealCardId != realcardId) {
                    //处理分配剩余金额
                    newTotalAmount = newTotalAmount.add(monthDepre);
                    if (monthDepre_left.compareTo(BigDecimal.ZERO) != 0) {
                        if (prevEntry != null) {
                            prevEntry.set("splitamount", prevEntry.getBigDecimal("splitamount").add(monthDepre_left));
                        }
                    }
                    //新建分摊明细单，分录在assentry中
                    depreSplitDetail = newDepreSplitDetail(orgId, depreUseId, periodId, realcardId, finCardId, generaSum? dimFields : new TreeMap<>(), billno, rowData);
                    monthDepre_left = monthDepre;
                    prevRealCardId = realcardId;
                    detailList.add(depreSplitDetail);
                    seq = 1;
                }
                // buildEntry returns the reduced remainder and the entry it just added. The entry
                // becomes prevEntry so a remainder can be added to it later.
                Object[] newEntry = buildEntry(splitSumId, depreSplitDetail, prevEntry, rowData, generaSum?new TreeMap<>():dimFields, realcardId, finCardId, monthDepre_left, amtPrecision, seq, schemaFields, false, orgdutyMap , generaSum);
                //获取处理完成的剩余金额
                monthDepre_left = (BigDecimal) newEntry[0];
                prevEntry = (DynamicObject) newEntry[1];
                seq++;
            }
            //处理分配剩余金额
            if (monthDepre_left.compareTo(BigDecimal.ZERO) != 0) {
                if (prevEntry != null) {
                    prevEntry.set("splitamount", prevEntry.getBigDecimal("splitamount").add(monthDepre_left));
                }
            }
        }
        //没有分摊设置的卡片，按使用部门全额生成分摊明细
        Set<Long> delSetUpRealCardIds = new HashSet<>(realCardIds.size() - setupRealCardIds.size(), 1.0f);
        delSetUpRealCardIds.addAll(realCardIds);//所有需要生成的主卡片id
        delSetUpRealCardIds.removeAll(setupRealCardIds);//去除执行过分摊方案的主卡片id
        if (delSetUpRealCardIds.size() > 0) {
            // Requires the financial card to be audited (status 'C'). Unlike the setup query, this
            // one returns the version id T3.FID as REALCARDID, and that id becomes the detail's
            // realcard.
            StringBuilder querySchemeSql = new StringBuilder("SELECT T3.FID REALCARDID, T3.FASSETCATID, T4.FID FINCARDID, T4.FMONTHDEPRE, T3.FHEADUSEDEPTID ");
            querySchemeSql.append(speSQL);
            querySchemeSql.append(" FROM T_FA_CARD_REAL T3 ");
            querySchemeSql.append("INNER JOIN T_FA_CARD_FIN T4 ON T3.FID=T4.FREALCARDID ");
            //已审核的财务卡片
            querySchemeSql.append("WHERE T4.FORG = ? AND T4.FDEPREUSEID = ? AND T4.FBIZPERIODID = ? AND T4.FENDPERIODID > ? AND T4.FBILLSTATUS = 'C' ");
            querySchemeSql.append(" AND T3.fmasterid in (");
            //按卡片数量拼接参数占位符
            for (int count = 0; count < delSetUpRealCardIds.size() - 1; count++) {
                querySchemeSql.append("?").append(",");
            }
            querySchemeSql.append("?) ");
            sb = new StringBuilder(delSetUpRealCardIds.size() * 19);
            for (Long p : delSetUpRealCardIds) {
                sb.append(p);
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }

            // Four scalar parameters, then the ids. The same list serves both the department query
            // and the card query, whose placeholders are identical.
            params = new ArrayList<>(delSetUpRealCardIds.size() + 4);
            params.add(orgId);
            params.add(depreUseId);
            params.add(periodId);
            params.add(periodId);
            params.addAll(delSetUpRealCardIds);
            //查询卡片的使用部门
            StringBuilder getOrgSQL = new StringBuilder("SELECT T3.FHEADUSEDEPTID FROM T_FA_CARD_REAL T3 ");
            getOrgSQL.append("INNER JOIN T_FA_CARD_FIN T4 ON T3.FID=T4.FREALCARDID ");
            getOrgSQL.append("WHERE T4.FORG = ? AND T4.FDEPREUSEID = ? AND T4.FBIZPERIODID = ? AND T4.FENDPERIODID > ?  ");
            getOrgSQL.append(" AND T3.fmasterid in (");
            //按卡片数量拼接参数占位符
            for (int count = 0; count < delSetUpRealCardIds.size() - 1; count++) {
                getOrgSQL.append("?").append(",");
            }
            getOrgSQL.append("?) ");
            sb = new StringBuilder(delSetUpRealCardIds.size() * 19);
            for (Long p : delSetUpRealCardIds) {
                sb.append(p);
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            Set<Long> orgIds = new HashSet<>();
            try
                 (DataSet dataSet = DB.queryDataSet(ALGOKEY + "nosetupDataSet", new DBRoute("fa"), getOrgSQL.toString(), params.toArray(new Object[0]))) {
                 //对相同的部门进行分组，获取去重部门id
                    GroupbyDataSet ds = dataSet.groupBy(new String[]{"FHEADUSEDEPTID"});
                    try( DataSet ds2 = ds.finish();){
                        while (ds2.hasNext()) {
                            orgIds.add(ds2.next().getLong("FHEADUSEDEPTID"));
                        }
                    }
            }
            //查询部门对应的公共岗位
            Map<Long, Long> orgdutyMap = getOrgDuty(orgIds);
            //开始查询
            Row rowData = null;
            //创建数据集
            try(
                DataSet dataSet = DB.queryDataSet(ALGOKEY + "nosetupDataSet", new DBRoute("fa"), querySchemeSql.toString(), params.toArray(new Object[0]))) {
                while (dataSet.hasNext()) {
                    rowData = dataSet.next();
                    Long finCardId = rowData.getLong("FINCARDID");
                    Long realcardId = rowData.getLong("REALCARDID");
                    // The whole monthly depreciation goes to the card's single entry, so it is
                    // added to the new total in full.
                    newTotalAmount = newTotalAmount.add(rowData.getBigDecimal("FMONTHDEPRE"));
                    //新建分摊明细单
                    depreSplitDetail = newDepreSplitDetail(orgId, depreUseId, periodId, realcardId, finCardId, generaSum?dimFields : new TreeMap<>(), billno, rowData);
                    detailList.add(depreSplitDetail);
                    // onlyOne=true produces one entry at 100% with the rounded full amount. The
                    // returned remainder is not needed and is discarded.
                    buildEntry(splitSumId, depreSplitDetail, null, rowData, generaSum?new TreeMap<>(): dimFields, realcardId, finCardId, BigDecimal.ZERO, amtPrecision, 1, schemaFields, true, orgdutyMap, generaSum);
                  }
            }
        }

        // Reversals are built only in detail mode, with DETAILADDREVERSE and at least one source
        // summary. Their negated amounts count toward the new total.
        if (!generaSum && reverseSumIds.size() > 0 && splitMode.name().equals(SplitMode.DETAILADDREVERSE.name())){
            BigDecimal reverseTotalAmount = detailAddReverseList(orgId, depreUseId, periodId, splitSumId, realCardIds, reverseSumIds, detailList, dimFields, allRealId2MasterIDMap);
            newTotalAmount = newTotalAmount.add(reverseTotalAmount);
        }

        //明细分录金额全为0的删除，不生成
        List<DynamicObject>  detailList4splitamount0 = new ArrayList<>(16);
        for (DynamicObject detailDo : detailList){
            DynamicObjectCollection detailEntry = detailDo.getDynamicObjectCollection("assentry");
            boolean splitamountis0 = true;
            for (DynamicObject detailEntryDo : detailEntry){
                BigDecimal splitamount = detailEntryDo.getBigDecimal("splitamount");
                if (splitamount.compareTo(BigDecimal.ZERO) != 0){
                    splitamountis0 = false;
                    break;
                }
            }
            if (splitamountis0){
                detailList4splitamount0.add(detailDo);
            }
        }
        detailList.removeAll(detailList4splitamount0);

        // Saves every surviving detail: the new ones plus any reversal copies added by
        // detailAddReverseList.
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
        //反写时需要
        if (detailList.size() > 0){
            Set<Long> newReversesdDetailIdSet2 = new HashSet(16);
            for (DynamicObject detailDy : detailList){
                Long reversesplitdetailid = detailDy.getLong("reversesplitdetailid");
                if (reversesplitdetailid != 0){
                    newReversesdDetailIdSet2.add(reversesplitdetailid);
                }
            }

            if ( newReversesdDetailIdSet2.size() > 0){
                //把他的状态改为反写了
                SqlBuilder sbRdi = new SqlBuilder();
                sbRdi.append("update t_fa_depredetailentry set ");
                sbRdi.append("fisreversesd = '1' "); //'1' 已反写
                sbRdi.append(" where ");
                sbRdi.appendIn("fdetailsid", newReversesdDetailIdSet2.toArray());
                DB.update(FaConstants.faDBRoute, sbRdi);
            }
        }


        // 更新折旧总额
        BigDecimal diffTotalAmount = newTotalAmount.subtract(oldTotalAmount);
        if (!generaSum && diffTotalAmount.compareTo(BigDecimal.ZERO) != 0) {
            String sql = "update t_fa_depre set ftotaldepreamount = ftotaldepreamount + " + diffTotalAmount + " where fid = " + splitSumId;
            DB.execute(DBRoute.of("fa"), sql);
        }
        // Combined with the negated old amount added earlier, the result moves by new − old.
        depreSplitResult.addAmount(newTotalAmount);
    }

    /**
     * For each new detail, takes each earlier detail of the same master card under the reverse
     * summaries and makes a negated copy linked to the original. If the copy's key→amount map
     * equals the new detail's map, the new detail is dropped and the copy is not kept. Otherwise
     * the copy is kept. The returned total adds each copy's negated amounts as the copy is built,
     * before that decision.
     */
    private static BigDecimal detailAddReverseList(Long orgId, Long depreUseId, Long periodId, Long splitSumId, Set<Long> realCardIds, Set<Long> reverseSumIds, List<DynamicObject> detailList, SortedMap<String, String> dimFields, Map<Long,Long> allRealId2MasterIDMap){

        // Metadata for the summary entity, used to tell whether a dimension field on assentry is a
        // basedata property.
        MainEntityType depreSumEntityType = EntityMetadataCache.getDataEntityType("fa_depre_sum");

        if (detailList.size() == 0){
            return BigDecimal.ZERO;
        }

        //需要反写哪些卡片的明细
        Map<Long, List<DynamicObject>> realID2CanReverseDetails =  getCanReverseSplitDetails(orgId, depreUseId, periodId, splitSumId, realCardIds, reverseSumIds, allRealId2MasterIDMap);

        if (realID2CanReverseDetails.size() == 0){
            return BigDecimal.ZERO;
        }

        BigDecimal newTotalAmount = BigDecimal.ZERO;
        //需要新增的反写单
        Set<DynamicObject> toReverseDetailList =  new HashSet(detailList.size());
        //需要从detailList移除的新单
        Set<DynamicObject> toDelNewDetailList =  new HashSet(detailList.size());

        for (DynamicObject newDetail : detailList){

            //构建某个卡片的分摊明细分录比较用map,作为基准值
            Map<String, BigDecimal> newDetailEntryMap = new HashMap<>(8, 1.0F);

            DynamicObjectCollection  newDetailEntry = newDetail.getDynamicObjectCollection("assentry");
            if (newDetailEntry != null && newDetailEntry.size() != 0){
                for (DynamicObject newDetailEntryDn : newDetailEntry){

                    //用来判断重复的key
                    String orgdutyDoId = "0";
                    String orgdutyStr = newDetailEntryDn.getString("orgduty");
                    if (orgdutyStr != null){
                        orgdutyDoId =  orgdutyStr;
                    }

                    String copyassetcatDoId = "0";
                    String copyassetcatStr = newDetailEntryDn.getString("copyassetcat");
                    if (copyassetcatStr != null){
                        copyassetcatDoId =  copyassetcatStr;
                    }

                    //用来记录唯一性
                    StringBuilder keySb = new StringBuilder();
                    keySb.append(orgdutyDoId).append("_").append(copyassetcatDoId).append("_").append(newDetailEntryDn.getString("assinfo")).append("_");

                    for(Map.Entry<String, String> field : dimFields.entrySet()){
                        Object value = newDetailEntryDn.get(field.getKey());
                        keySb.append(value).append("_");
                    }
                    String key = keySb.toString();
                    BigDecimal splitAmount = newDetailEntryDn.getBigDecimal("splitamount");
                    newDetailEntryMap.put(key,splitAmount);
                }

                //新单分录与反写单分录完全相同时不保存新单，否则保存反写单

                // 从可反写的明细单中 构建出 反写单
                Long realId = newDetail.getLong("realcard");
                // Originals are grouped by master id, so the new detail's card is first mapped to
                // its master. With no mapping, the lookup finds nothing and no reversal is made.
                Long masterId = allRealId2MasterIDMap.get(realId);
                List<DynamicObject> needReverseDetails = realID2CanReverseDetails.get(masterId);
                if (needReverseDetails != null && needReverseDetails.size() != 0){
                    for (DynamicObject needReverseDetail : needReverseDetails){

                        // Deep copy of the original, which becomes the reversal document; it is
                        // linked back to the original through reversesplitdetailid.
                        DynamicObject newReverseDetail=  (DynamicObject) new CloneUtils(true, true).clone(needReverseDetail);
                        newReverseDetail.set("reversesplitdetailid",needReverseDetail.getLong("id"));
                        newReverseDetail.set("createtime",new Date());
                        newReverseDetail.set("modifytime",new Date());
                        Map<String, BigDecimal> newReveseDetailEntryMap = new HashMap<>(8, 1.0F);
                        //反写金额是负号
                        DynamicObjectCollection  newReveseDetailEntry = newReverseDetail.getDynamicObjectCollection("assentry");
                        if (newReveseDetailEntry != null && newReveseDetailEntry.size() != 0){
                            for (DynamicObject newReveseDetailEntryDn : newReveseDetailEntry){
                                // Each copied entry is negated, moved under the current summary
                                // and linked to its original. Its negated amount is added to the
                                // returned total.
                                BigDecimal negativeSplitAmount = newReveseDetailEntryDn.getBigDecimal("splitamount").negate();
                                newReveseDetailEntryDn.set("splitamount",negativeSplitAmount);
                                newTotalAmount = newTotalAmount.add(negativeSplitAmount);
                                newReveseDetailEntryDn.set("sumid",splitSumId);
                                newReveseDetailEntryDn.set("copyreversesplitdetailid",needReverseDetail.getLong("id"));
                                newReveseDetailEntryDn.set("isreversesd",'1');

                                //用来判断重复的key
                                String orgdutyDoId = "0";
                                // Loaded originals hold duty and category as objects, so their ids
                                // are read through ".id" to build keys in the same form as the new
                                // detail's.
                                String orgdutyStr = newReveseDetailEntryDn.getString("orgduty.id");
                                if (orgdutyStr != null){
                                    orgdutyDoId =  orgdutyStr;
                                }

                                String copyassetcatDoId = "0";
                                String copyassetcatStr = newReveseDetailEntryDn.getString("copyassetcat.id");
                                if (copyassetcatStr != null){
                                    copyassetcatDoId =  copyassetcatStr;
                                }

                                //用来记录唯一性
                                StringBuilder keySb = new StringBuilder();
                                keySb.append(orgdutyDoId).append("_").append(copyassetcatDoId).append("_").append(newReveseDetailEntryDn.getString("assinfo")).append("_");

                                for(Map.Entry<String, String> field : dimFields.entrySet()){
                                    Object value = null;
                                    //有关联属性
                                    Map<String, EntityType> allEntityMap = depreSumEntityType.getAllEntities();
                                    EntityType assentryType = allEntityMap.get("assentry");
                                    DynamicProperty property = assentryType.getProperty(field.getKey());
                                    // Basedata dimensions are keyed by their id, and an empty
                                    // reference becomes 0. Other dimensions use the raw value.
                                    if (property instanceof BasedataProp) {
                                        value = newReveseDetailEntryDn.get(field.getKey() + ".id");
                                        //关联属性为空时，key 取 0
                                        if (value == null) {
                                            value = 0;
                                        }
                                    } else {
                                        value = newReveseDetailEntryDn.get(field.getKey());
                                    }
                                    keySb.append(value).append("_");
                                }
                                String key = keySb.toString();
                                //去掉负号，和基准值比较
                                newReveseDetailEntryMap.put(key,negativeSplitAmount.negate());
                            }

                            // Different entry counts mean the split changed. The reversal is kept
                            // and the loop moves on to the next original.
                            if (newDetailEntryMap.size() != newReveseDetailEntryMap.size()){
                                //做数据保存准备
                                toReverseDetailList.add(newReverseDetail);
                                continue;
                            }
                            // The new detail is dropped only if every key is present on both sides
                            // with an equal amount. compareTo ignores scale, so 3.30 equals 3.3.
                            boolean isDelNewDetail = true;
                            for(Map.Entry<String,BigDecimal> newDetailEntryEntry : newDetailEntryMap.entrySet()){
                                String key = newDetailEntryEntry.getKey();
                                BigDecimal newDetailEntryEntryValue = newDetailEntryEntry.getValue();
                                BigDecimal newReverseDetailEntryEntryValue = newReveseDetailEntryMap.get(key);
                                if (newReverseDetailEntryEntryValue == null){
                                    isDelNewDetail = false;
                                    break;
                                }
                                if (newDetailEntryEntryValue.compareTo(newReverseDetailEntryEntryValue) != 0){
                                    isDelNewDetail = false;
                                    break;
                                }
                            }

                            // A matching original means the new detail would just repeat an
                            // existing one, so the new detail is removed. Otherwise the reversal
                            // is kept and will be saved.
                            if (isDelNewDetail){
                                //做数据删除准备
                                toDelNewDetailList.add(newDetail);
                            }else {
                                //做数据保存准备
                                toReverseDetailList.add(newReverseDetail);
                            }

                        }
                    }
                }
            }
        }
        // Reversals are added and matched new details removed only after the loop, so detailList
        // is not changed while it is being iterated.
        detailList.addAll(toReverseDetailList);
        detailList.removeAll(toDelNewDetailList);

        return newTotalAmount;
    }


    /**
     * Returns master card id → originals that may still be reversed. These are details for the
     * cards under any of reverseSumIds, excluding reversal copies themselves and originals that
     * already have a reversal.
     */
    private static Map<Long, List<DynamicObject>> getCanReverseSplitDetails(Long orgId, Long depreUseId, Long periodId, Long splitSumId, Set<Long> realCardIds, Set<Long> reverseSumIds, Map<Long,Long> allRealId2MasterIDMap){

        int mapSize = realCardIds.size() == 0 ? 16 :realCardIds.size();
        //需要反写卡片id集合
        Map<Long, List<DynamicObject>> realID2CanReverseDetails = new HashMap(mapSize, 1.0F);
        if (realCardIds == null || realCardIds.size() == 0){
            return realID2CanReverseDetails;
        }
        //过滤条件：组织、折旧用途、期间、卡片、来源汇总单
        String selectDetailRevFields = "id,reversesplitdetailid";
        // Matches details recorded against any version of the cards and with at least one entry
        // under a source summary.
        QFilter[] reverseFilters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", "=", periodId),
                new QFilter("realcard", "in", allRealId2MasterIDMap.keySet()),
                new QFilter("assentry.sumid", "in", reverseSumIds)
        };
        // Rows follow the entry filter, so a detail id can repeat. The sets below absorb the
        // repeats.
        DynamicObjectCollection detailRevBills = QueryServiceHelper.query("fa_depresplitdetail", selectDetailRevFields, reverseFilters);
        if (detailRevBills.size() == 0){
            return realID2CanReverseDetails;
        }

        //获取所有的卡片分摊明细单
        Set<Long> splitDetailidSet = new HashSet(detailRevBills.size());
        //获取反写了的卡片分摊明细单的id集合，后面就不需要处理它了
        Set<Long>  reverseDetailidSet = new HashSet(detailRevBills.size());
        Set<Long> reversedSplitDetailidSet = new HashSet(detailRevBills.size());

        // A non-zero reversesplitdetailid marks a reversal copy. Both the copy's id and the
        // original it points to are then excluded.
        for (DynamicObject detailRev : detailRevBills){
            Long id = (Long)detailRev.getLong("id");
            Long reversesplitdetailid = (Long)detailRev.getLong("reversesplitdetailid");
            splitDetailidSet.add(id);
            if (reversesplitdetailid != 0){
                reverseDetailidSet.add(id);
                reversedSplitDetailidSet.add(reversesplitdetailid);
            }
        }
        //去除反写单以及已被反写过的分摊单，其余的都要反写一份
        splitDetailidSet.removeAll(reverseDetailidSet);//反写用的不要
        splitDetailidSet.removeAll(reversedSplitDetailidSet);//已经反写过的也不用再反写一份了


        // Loads complete documents because they are cloned whole into reversals.
        DynamicObject[] canReverseDetails = BusinessDataServiceHelper.load(splitDetailidSet.toArray(), EntityMetadataCache.getDataEntityType("fa_depresplitdetail"));
        for (DynamicObject splitDetail : canReverseDetails){

            //需要转换成主数据id
            Long realId = splitDetail.getLong("realcard.id");
            Long masterId = allRealId2MasterIDMap.get(realId);

            List<DynamicObject> canReverseDetails2RealId = null;
            if (realID2CanReverseDetails.get(masterId) == null) {
                canReverseDetails2RealId = new ArrayList(2);
                realID2CanReverseDetails.put(masterId, canReverseDetails2RealId);
            } else {
                canReverseDetails2RealId = (List) realID2CanReverseDetails.get(masterId);
            }
            canReverseDetails2RealId.add(splitDetail);
        }

        return realID2CanReverseDetails;
    }

    /**
     * Creates an unsaved detail header. Department and asset category come from the row, and each
     * dimension field takes the row column named by the map value, which is the alias selected
     * through the dimension SQL.
     */
    private static DynamicObject newDepreSplitDetail(long orgId, long depreuseId, long curperiodId, long realcardId, long fincardId, SortedMap<String, String> dimFields, String billno, Row rowData) {
        //按元数据新建分摊明细单
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fa_depresplitdetail");
        DynamicObject depreSplitDetail = new DynamicObject(dataEntityType);
        depreSplitDetail.set("org", orgId);
        depreSplitDetail.set("depreuse", depreuseId);
        depreSplitDetail.set("period", curperiodId);
        depreSplitDetail.set("realcard", realcardId);
        depreSplitDetail.set("fincard", fincardId);
        depreSplitDetail.set("splitdept", rowData.getLong("FHEADUSEDEPTID"));
        depreSplitDetail.set("assetcat", rowData.getLong("FASSETCATID"));
        depreSplitDetail.set("billno", billno);
        // 设置维度值
        for (Map.Entry<String, String> entry : dimFields.entrySet()) {
            depreSplitDetail.set(entry.getKey(), rowData.get(entry.getValue()));
        }
        return depreSplitDetail;
    }

    /**
     * Appends one assentry line to the detail and returns {remaining amount, new entry}. The
     * prevEntry argument is overwritten and only reaches the caller through the returned array.
     * sumid is set only in detail mode.
     */
    private static Object[] buildEntry(long splitSumId, DynamicObject depreSplitDetail, DynamicObject prevEntry, Row rowData, SortedMap<String, String> dimFields, long realcardId, long finCardId, BigDecimal monthDepre_left, int amtPrecision, int seq, List<String> schemaFields, boolean onlyOne, Map<Long, Long> orgdutyMap, boolean generaSum) {
        assert depreSplitDetail != null;
        DynamicObjectCollection entries = depreSplitDetail.getDynamicObjectCollection("assentry");
        DynamicObject entry = entries.addNew();
        //分摊方案详情
        if (!generaSum ){
            entry.set("sumid", splitSumId);
        }
        entry.set("seq", seq);
        //无分摊设置时取部门下归类为公共的岗位
        if (onlyOne){
            entry.set("orgduty", orgdutyMap.get(rowData.getLong("FHEADUSEDEPTID")));
        }else {
            //原分摊方案取数
            entry.set("orgduty", rowData.getLong("FORGDUTYID"));
        }
        //复制使用维度
        entry.set("copyrealcard", realcardId);
        entry.set("copyfincard", finCardId);
        // Copies the header's org, use, period and category onto the entry as copy* fields,
        // alongside the card ids.
        long orgId =  depreSplitDetail.getLong("org");
        entry.set("copyorg", orgId);
        long depreUseId =  depreSplitDetail.getLong("depreuse");
        entry.set("copydepreuse", depreUseId);
        long periodId =  depreSplitDetail.getLong("period");
        entry.set("copyperiod", periodId);
        long assetCatId =  depreSplitDetail.getLong("assetcat");
        entry.set("copyassetcat", assetCatId);
        // 设置维度值

        for (Map.Entry<String, String> entrys : dimFields.entrySet()) {
            entry.set(entrys.getKey(), rowData.get(entrys.getValue()));
        }
        //控制精度
        BigDecimal monthDepre = rowData.getBigDecimal("FMONTHDEPRE");
        // Full-amount case: 100% and the month's depreciation rounded half-up to the currency
        // precision; the remainder is left unchanged.
        if (onlyOne){
            //金额=月折旧额，分摊比例=100%
            entry.set("percent", new BigDecimal(100));
            BigDecimal totalSplitAmout = (rowData.getBigDecimal("FMONTHDEPRE")).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            entry.set("splitamount", totalSplitAmout);
        }else {
            BigDecimal percent = rowData.getBigDecimal("FPERCENT");
            entry.set("percent", percent);
            // Amount = month × percent / 100, rounded half-up to the precision. Example: 10.00 ×
            // 33.33 / 100 = 3.333, which becomes 3.33 and leaves 6.67 of a 10.00 remainder.
            BigDecimal splitAmount = monthDepre.multiply(percent).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP);
            entry.set("splitamount", splitAmount);
            // 处理分配剩余金额
            monthDepre_left = monthDepre_left.subtract(splitAmount);
        }
        // 生成分录的分录
        buildSubEntry(entry, rowData, schemaFields ,onlyOne);
        prevEntry = entry;
        return new Object[]{monthDepre_left, prevEntry};
    }


    /**
     * Maps each organisation to a duty whose group field equals 1, which the comment calls public.
     * When an organisation has several such duties, the last row read wins.
     */
    private static Map<Long, Long> getOrgDuty(Set<Long> orgIds) {
        //orgId => dutyId
        Map<Long, Long> map = new HashMap<>(orgIds.size(), 1.0f);
        String selectFields = "id,org.id orgId, orgduty.id dutyId";
        QFilter groupFilter = new QFilter("orgduty.group", "=", 1);//归类为公共，模型字段为group
        //获取所有的组织对应的岗位
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[]{groupFilter, orgFilter};
        DataSet ds = QueryServiceHelper.queryDataSet("faOrgDuty", "bos_org_dutyrelation", selectFields, filters, null);
        try {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                map.put(row.getLong("orgId"), row.getLong("dutyId"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 按本组织及上级组织获取折旧分摊方案
     */
    public static DynamicObject priproGet(Long orgId,Long depreUseId ){
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(DEPRESPLITSCHEME, orgId);
        QFilter[] filters = new QFilter[]{orgFilter,new QFilter("basedatafield","=",depreUseId),new QFilter("enable","=",true)};
        //按组织排序
        DynamicObject[] load = BusinessDataServiceHelper.load(DEPRESPLITSCHEME,"text,org,number",filters,"org");
        if (load.length==0){
            return null;
        }
        Long parorg = orgId;
        Long masterorg = null;
        List<Long> orgs = new ArrayList<>(load.length);
        for (DynamicObject plan:load
        ) {
            Long tmpOrgId = plan.getLong("org.id");
            // Compares by subtraction, so the two Long values are compared rather than their
            // references.
            if ((tmpOrgId - orgId)==0){
                return plan;
            }
            orgs.add(tmpOrgId);
        }

        // Each pass moves to the parent of parorg. A missing structure row or parent yields 0,
        // which ends the loop.
        do {
            QFilter f2 = new QFilter("view.number","=","10");
            QFilter f3 = new QFilter("org","=",parorg);
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent", new QFilter[]{f2, f3});
            DynamicObject porg = (loadSingle !=null)?loadSingle.getDynamicObject("parent"):null;
            parorg = (porg != null)? porg.getLong("id"):0L;
            if (orgs.contains(parorg)){
                masterorg = parorg;
            }
        }while (parorg!=0 && masterorg==null);
        if (masterorg==null){
            return load[0];
        }
        // Replaced by the scheme of the ancestor found. If that ancestor has several schemes, the
        // last one in load order is returned.
        DynamicObject os = new DynamicObject(EntityMetadataCache.getDataEntityType(DEPRESPLITSCHEME));
        for (DynamicObject entry: load
        ) {
            long cc = entry.getLong("org.id");
            if(cc==masterorg){
                os = entry;
            }

        }
        return os;
    }

    /**
     * 解析分摊方案 text
     *
     * @param depreScheme 折旧分摊方案
     * @return 核算维度来源与维度字段列名组成的字符串列表，格式为 来源:列名
     */
    protected static List<String> parsedepreScheme(DynamicObject depreScheme) {
        if (depreScheme == null) {
            return null;
        }
        String depreText = depreScheme.getString("text");
        //先判空
        if (depreText == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        //以分号来分割
        String[] ss = depreText.split(";");
        //分解每个字符串，格式为 核算维度id:卡片.字段
        for (String s : ss) {
            String sbr = null;
            String[] cc = s.split(":");
            // The part before ':' must be numeric; anything else throws NumberFormatException.
            Long id = cc[0] == null ? 0 : Long.parseLong(cc[0]);//核算维度id
            String[] value = cc[1].split("\\."); //维度字段 xx.yy
            DynamicObject loadSingle = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,valuesource.number,assistanttype.id", new QFilter("id", "=", id).toArray());
            // An id with no accounting-dimension record stops processing with a business exception
            // naming the scheme's number.
            if(loadSingle == null){
                throw new KDBizException(String.format(ResManager.loadKDString("分摊方案[%s]中的核算维度不存在，请先维护。", "DepreSplitDetailUtils_0", "fi-fa-business", new Object[0]), depreScheme.getString("number")));
            }
            //来源是字段取值
            if (loadSingle.get("valuetype").equals("1")) {
                // The dot is dropped: "realcard.x" becomes "realcardx", matching the alias in the
                // generated select.
                sbr = loadSingle.getString("valuesource.number") + ":" + value[0] + value[1];
            } else if (loadSingle.get("valuetype").equals("2")) {
                //来源是辅助资料
                sbr = loadSingle.getString("assistanttype.id") + ":" + value[0] + value[1];
            }
            if (sbr != null) {
                result.add(sbr);
            }
        }
        return result;
    }

    /**
     * 查询折旧分摊方案
     *
     * @return key 是核算维度，value 是维度字段
     */
    public static Map<DynamicObject, String> queryDepreSplitSchema(long orgId, long depreUseId) {
        Map<DynamicObject, String> splitSchemaMap;
        splitSchemaMap = new HashMap<>(10);
        String selectFields = Fa.join(",", new String[]{"text", "org"});
        QFilter[] filters = new QFilter[]{new QFilter("basedatafield", "=", depreUseId),
                BaseDataServiceHelper.getBaseDataFilter(DEPRESPLITSCHEME, orgId)};
        DynamicObject[] splitSchemaArr = BusinessDataServiceHelper.load(DEPRESPLITSCHEME, selectFields, filters);
        if (splitSchemaArr != null && splitSchemaArr.length > 0) {
            DynamicObject splitSchema = null;
            //匹配本组织
            for (DynamicObject dyn : splitSchemaArr) {
                DynamicObject org = dyn.getDynamicObject("org");
                // The organisation's own scheme is preferred. priproGet is used only when none of
                // the loaded schemes belongs to it.
                if (org.getLong("id") == orgId) {
                    splitSchema = dyn;
                    break;
                }
            }
            //如果找不到本组织的分摊方案，按上级组织查找
            if (splitSchema==null){
                splitSchema = priproGet(orgId,depreUseId);
            }

            if (splitSchema == null) {
                return splitSchemaMap;
            }
            String text = splitSchema.getString("text");
            String[] assRelationArr = text.split(";");
            Set<Long> assIdSet = new HashSet<>(assRelationArr.length);
            for (String assRelation : assRelationArr) {
                String[] split = assRelation.split(":");
                assIdSet.add(Long.parseLong(split[0]));
            }
            // Loads all referenced dimension types in one call, then indexes them by id for the
            // second pass over the text.
            Map<Object, DynamicObject> assQueryMap = BusinessDataServiceHelper.loadFromCache(assIdSet.toArray(), "bd_asstacttype");
            List<DynamicObject> assList = new ArrayList<>(assQueryMap.values());
            Map<Long, DynamicObject> assMap = new HashMap<>(assList.size(), 1.0f);
            assList.forEach(v -> assMap.put(v.getLong("id"), v));
            for (String assRelation : assRelationArr) {
                String[] split = assRelation.split(":");
                String assIdStr = split[0];
                DynamicObject ass = assMap.get(Long.parseLong(assIdStr));
                String field = split[1];
                // A repeated dimension id keeps the last field. An id missing from the cache is
                // stored under a null key.
                splitSchemaMap.put(ass, field);
            }
            return splitSchemaMap;
        }
        return null;
    }

    /**
     * 根据核算维度获取查询sql
     *
     * @return sql
     */
    protected static String getDimSql(Map<String, String> dimFieldMap, String alias) {
        Collection<String> fields = dimFieldMap.values();
        return fields.stream().map(v -> String.format("%s.%s %s", alias, v, v)).collect(Collectors.joining(","));
    }


    /**
     * Turns scheme text into select columns. realcard fields use the real-card alias on realTable,
     * fincard fields use the financial-card alias on finTable, and other prefixes are ignored.
     * Example: "12:realcard.x" gives "T3.<ALIAS> realcardx", and the trailing comma is removed.
     */
    protected static String getDepreScheme(DynamicObject splitScheme, String realTable, String finTable) {
        if (splitScheme == null) {
            return null;
        }
        String text = splitScheme.getString("text");
        //先判空
        if (text == null) {
            return null;
        }
        //取财务卡片和实物卡片的元数据
        MainEntityType detfin = EntityMetadataCache.getDataEntityType("fa_card_fin_base");
        MainEntityType detreal = EntityMetadataCache.getDataEntityType("fa_card_real_base");
        StringBuilder params = new StringBuilder();
        //以分号来分割
        String[] ss = text.split(";");
        for (String s : ss) {
            String[] kv = s.split(":");
            String[] value = kv[1].split("\\.");
            if (value[0].equals("realcard")) {
                // Property aliases are the physical column names; they are upper-cased to match
                // the other column names in the queries.
                String pro = detreal.getProperty(value[1]).getAlias().toUpperCase();
                String rs = realTable + "." + pro + " " + value[0] + value[1] + ",";
                params.append(rs);
            } else if (value[0].equals("fincard")) {
                String pro = detfin.getProperty(value[1]).getAlias().toUpperCase();
                String fs = finTable + "." + pro + " " + value[0] + value[1] + ",";
                params.append(fs);
            }
        }
        String str = params.deleteCharAt(params.length() - 1).toString();
        return str;
    }

    /**
     * 生成分摊明细的 分摊详情的子分录（即核算维度）
     */
    private static void buildSubEntry(DynamicObject entry, Row rowData, List<String> schemaFields, boolean onlyOne) {
        DynamicObjectCollection subentries = entry.getDynamicObjectCollection("subentryentity");
        // Cleared first, so the sub-entries reflect only this row.
        subentries.clear();
        if (schemaFields == null) {
            schemaFields = new ArrayList<>(1);
        }
        //asstype 维度类型 assid 维度值ID
        int seq = 1;//分录序号
        //追加旧的数据
        String assInfo = "";
        // With no setup row there is no FASSINFO. The empty string splits into one item without
        // '|', which the loop skips.
        if (!onlyOne){
            assInfo = rowData.getString("FASSINFO");
        }

        //针对字段
        String[] assCol = assInfo.split(";");
        //先复用分摊设置中的核算维度
        //例如 bos_costcenter|22;bd_productline|0;
        Set<String> assTypes = new HashSet<>();
        long costCenterValue = 0L;//成本中心
        long productLineValue = 0L;//产品线
        for (String ass : assCol) {
            //例如12|22
            String[] arrass = ass.split("\\|");
            // Only well-formed "type|id" pairs are kept. The cost-centre and product-line ids must
            // be numeric.
            if (arrass.length == 2) {
                DynamicObject depreassDy = subentries.addNew();
                depreassDy.set("seq", seq++);
                depreassDy.set("asstype", arrass[0]);
                depreassDy.set("assid", arrass[1]);
                assTypes.add(arrass[0]);
                if ("bos_costcenter".equals(arrass[0])) {
                    costCenterValue = Long.parseLong(arrass[1]);
                }
                if ("bd_productline".equals(arrass[0])) {
                    productLineValue = Long.parseLong(arrass[1]);
                }
            }
        }
        //追加分摊方案的字段类型
        StringBuilder sb = new StringBuilder();
        String[] types = null;
        for (String field : schemaFields) {
            types = field.split(":");
            // Setup values take priority: a scheme type already present in the setup is not added
            // again.
            if (assTypes.contains(types[0])) {
                continue;
            }
            DynamicObject depreassDy = subentries.addNew();
            depreassDy.set("seq", seq++);
            depreassDy.set("asstype", types[0]);
            depreassDy.set("assid", rowData.get(types[1]));
            sb.append(types[0]).append("|").append(rowData.get(types[1])).append(";");
            if ("bos_costcenter".equals(types[0])) {
                costCenterValue = rowData.getLong(types[1]);
            }
            if ("bd_productline".equals(types[0])) {
                productLineValue = rowData.getLong(types[1]);
            }
        }
        //将旧的放在后面
        sb.append(assInfo);
        int sBlength = sb.length();
        // Removes one trailing ';', which remains when assInfo is empty and only scheme pairs were
        // written.
        if (sBlength > 1) {
            String lastChar = sb.substring(sBlength - 1, sBlength);
            if (lastChar.equals(";")) {
                sb.delete(sBlength - 1, sBlength);
            }
        }
        entry.set("assinfo", sb.toString());
        entry.set("costcentrer", costCenterValue);
        entry.set("productline", productLineValue);
    }

    /**
     * Collects the assentry properties of the detail entity that also exist on fa_card_real, as
     * property name → column alias, sorted by name. The aliases become select columns through
     * getDimSql and are read back by newDepreSplitDetail and buildEntry.
     */
    protected static SortedMap<String, String> getDimFields(){
        //取分摊明细分录与实物卡片共有的字段作为核算维度
        SortedMap<String, String> detailDimFields = new TreeMap<>();
        MainEntityType met = EntityMetadataCache.getDataEntityType("fa_card_real");
        //获取实体
        EntityType depreSplitSum = (EntityType) EntityMetadataCache.getDataEntityType("fa_depresplitdetail").getAllEntities().get("assentry");
        if (depreSplitSum != null){
            Map<String, IDataEntityProperty> fields = depreSplitSum.getFields();
            for (String key : fields.keySet()){
                //获取两方都有的字段
                if (met.getProperty(key) !=null ){
                    DynamicProperty prop = met.getProperty(key);
                    detailDimFields.put(prop.getName(),prop.getAlias());
                }
            }
        }
        return detailDimFields;
    }
}
