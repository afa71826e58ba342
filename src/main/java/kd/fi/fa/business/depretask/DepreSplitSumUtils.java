/*
 * Builds and stores the depreciation summary bill "fa_depre_sum" for one organisation,
 * depreciation use and period. initDepresplitSum creates the header, genDepreSumEntry groups
 * split-detail amounts by dimension into summary entries and sets "totaldepreamount", and save
 * then either persists the bill or deletes it, depending on isSaveSum. When generaSum is set and
 * reverse ids are given, genReverseSumEntry folds in negated amounts from earlier summary bills,
 * and groups that net to zero are dropped. getDimFields and isSameVersion produce the sorted
 * dimension map and a hash that shows whether that map changed. Other helpers sync the AI
 * whitelist and rewrite assistant-type rows by direct SQL.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Stateless helper: every member is static, and the only shared values are the logger and the two
 * constants.
 */
@SuppressWarnings("all")
/**
 * 总账折旧与单据折旧 保存折旧时，生成汇总数据用的公用方法
 */
public class DepreSplitSumUtils {

    /**
     * Used to log the summary generation time and to note when whitelist sync is skipped for empty
     * ids.
     */
    private static final Log logger = LogFactory.getLog(DepreSplitSumUtils.class);
    /**
     * 数据集算法标识
     */
    protected final static String ALGOKEY = "DepreSplitSumUtils";

    /**
     * genReverseSumEntry checks dimension keys against this text with String.contains, so any key
     * that appears anywhere in it is treated as already selected and is not added again.
     */
    protected final static String defaultSelectFields = "assetcat,totalsplitdept,orgduty,";
    /** 生成折旧汇总表数据 */
    protected static void genDepreSumEntry(DynamicObject depreSum,
       DepreSplitResult depreSplitResult, Map<String, String> dimFieldMap, Long orgId, Long depreUseId,
       Long periodId, Set<Long> reverseSumIds, boolean generaSum) {
        // Start time for the elapsed-time log line at the end of this method.
        long sumStartTime = System.currentTimeMillis();
        // Clearing the entries and resetting the running total makes a repeat call replace the
        // previous result instead of adding to it.
        DynamicObjectCollection depreSumEntries = depreSum.getDynamicObjectCollection("depresplitsum");
        depreSumEntries.clear();
        depreSplitResult.resetAmount();
        //sql查询字段
        String dimSumSql = DepreSplitDetailUtils.getDimSql(dimFieldMap, "T1");
        // An empty dimension SQL adds nothing; otherwise it is prefixed with a comma so its
        // columns follow fsplitamount in the select list.
        dimSumSql = "".equals(dimSumSql)?"":","+dimSumSql+" ";
        StringBuilder querySql = new StringBuilder("SELECT");
        // deptid and splitdeptid both read FSPLITDEPTID. Cost centre, product line, org duty,
        // assistant info and amount come from the joined detail entry.
        querySql.append(" T1.FSPLITDEPTID deptid,T1.fassetcatid assetcatid, T1.fsplitdeptid splitdeptid, T2.fcostcentrerid costcentrerid,T2.fproductlineid productlineid,");
        // orgdudyid资产时为0，forgdutyid，资产变动单时为Null，，故转型处理
        querySql.append(" T2.forgdutyid orgdutyid,T2.fassinfo assinfo, T2.fsplitamount fsplitamount ");
        querySql.append(dimSumSql);
        // Detail entries are joined by FDETAILSID, and the three placeholders are bound in order
        // to orgId, depreUseId and periodId.
        querySql.append(" FROM T_FA_DEPRESPLITDETAIL T1 ")
            .append(" INNER JOIN T_FA_DEPREDETAILENTRY T2 ON T1.FDETAILSID=T2.FDETAILSID ")
            .append(" WHERE T1.FORGID = ? AND T1.FDEPREUSEID= ? AND T1.FPERIODID = ?");
        //分组数据
        Map<Map<String,Object>, BigDecimal> sumGroupeMap = new HashMap<>(200);
        // try-with-resources closes the DataSet even when grouping throws.
        try (DataSet ds = DB.queryDataSet("DepreSplitSumUtilssetupDataSet", new DBRoute("fa"),
            querySql.toString(), new Object[] {orgId, depreUseId, periodId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                //分组字段 部门、资产类别、成本中心、产品线、核算业务组织、辅助核算项及维度字段 均一致才相同
                Map<String,Object> dimMap = new HashMap<>(10);
                dimMap.put("assetcatid", row.getLong("assetcatid"));
                dimMap.put("splitdeptid", row.getLong("splitdeptid"));
                dimMap.put("costcentrerid", row.getLong("costcentrerid"));
                dimMap.put("productlineid", row.getLong("productlineid"));
                // Each dimension value is read from the row under its alias and stored under the
                // entity field name, which is also the name used later to set it on the entry.
                for (Map.Entry<String, String> field: dimFieldMap.entrySet()) {
                    dimMap.put(field.getKey(), row.get(field.getValue()));
                }
                // With the null case mapped to 0, rows whose org duty is null and rows whose org
                // duty is 0 fall into the same group.
                dimMap.put("orgdutyid", row.getLong("orgdutyid")==null?0L:row.getLong("orgdutyid"));
                // A single trailing ';' is removed so the text matches the ';'-joined form built
                // in genReverseSumEntry. For example "A|1;B|2;" becomes "A|1;B|2", while a lone
                // ";" of length 1 is kept.
                String assinfo = row.getString("assinfo");
                int assinfoLength = assinfo.length();
                if (assinfoLength > 1) {
                    String lastChar = assinfo.substring(assinfoLength - 1, assinfoLength);
                    if (lastChar.equals(";")) {
                        assinfo = assinfo.substring(0, assinfoLength - 1);
                    }
                }
                dimMap.put("assinfo", assinfo);
               
                // Running sum per key: rows of 100.00 and 50.00 with the same key give 150.00.
                BigDecimal amount = sumGroupeMap.get(dimMap);
                if(amount == null) {
                    amount = row.getBigDecimal("fsplitamount");
                }else {
                    amount = row.getBigDecimal("fsplitamount").add(amount);
                }
                sumGroupeMap.put(dimMap, amount);
                
            }
            //补生成反向排除的记录
            if(generaSum && reverseSumIds.size()>0) {
                Map<Map<String, Object>, BigDecimal> reverseSumEntryMap = genReverseSumEntry(reverseSumIds,dimFieldMap,dimSumSql);
                for(Map.Entry<Map<String, Object>, BigDecimal> reverseSumEntryMapEntry: reverseSumEntryMap.entrySet()) {
                    // Adding the negated old amount to the new one leaves only the change. Old 300
                    // and new 300 give 0, and that group is then removed below.
                    if(sumGroupeMap.containsKey(reverseSumEntryMapEntry.getKey())){
                       BigDecimal amount = sumGroupeMap.get((reverseSumEntryMapEntry.getKey()));
                       amount = reverseSumEntryMapEntry.getValue().add(amount);
                       sumGroupeMap.put(reverseSumEntryMapEntry.getKey(),amount);
                    }else {
                        sumGroupeMap.put(reverseSumEntryMapEntry.getKey(),reverseSumEntryMapEntry.getValue());
                    }
                }
                //增加剔除合计为0的的记录
                List<Map<String, Object>> deleteSumGroupeMap = new ArrayList<>(16);
                 // Zero keys are collected first and removed afterwards, because removing them
                 // while iterating the map would throw ConcurrentModificationException. compareTo
                 // treats 0 and 0.00 alike. Zero groups are removed only in this branch.
                 for (Map.Entry<Map<String, Object>, BigDecimal> sumGroupeMapEntry: sumGroupeMap.entrySet()) {
                    if (sumGroupeMapEntry.getValue().compareTo((BigDecimal.ZERO)) == 0){
                        deleteSumGroupeMap.add(sumGroupeMapEntry.getKey());
                    }
                }
                for (Map<String, Object> deleteSumGroupeMapKey : deleteSumGroupeMap) {
                    sumGroupeMap.remove(deleteSumGroupeMapKey);
                }
            }
            DynamicObject entry = null;
            //将序号设置成在界面表现顺序
            int seq = 1;
            for (Map.Entry<Map<String,Object>, BigDecimal> group : sumGroupeMap.entrySet()) {
                entry = depreSumEntries.addNew();
                entry.set("seq", seq++);
                entry.set("totalsplitamount", group.getValue());
                // The result total is the sum of the groups that are written, so it excludes any
                // zero groups removed above.
                depreSplitResult.addAmount(group.getValue());
                entry.set("totalsplitdept", group.getKey().get("splitdeptid"));
                entry.set("orgduty", group.getKey().get("orgdutyid"));
                entry.set("totalcostcentrer", group.getKey().get("costcentrerid"));
                entry.set("totalproductline", group.getKey().get("productlineid"));
                for (Map.Entry<String, String> field: dimFieldMap.entrySet()) {
                    entry.set(field.getKey(), group.getKey().get(field.getKey()));
                }
                // The assistant text is expanded into sub-entries. An empty string produces none.
                Object assInfo = group.getKey().get("assinfo");
                if(assInfo!=null) {
                    setAssSubEntry(assInfo.toString(),entry.getDynamicObjectCollection("depresplitsubentry"));
                }
            }
        }
        // save and isSaveSum read this header total to decide whether to keep the bill.
        depreSum.set("totaldepreamount", depreSplitResult.getAmount());
        long SumUsedTime = System.currentTimeMillis() - sumStartTime;
        logger.info("------用时：生成汇总数据，一共用时" + SumUsedTime + "ms！");
    }

    /**
     * 生成总账 分录 【补 反向排除的记录】
     * @param reverseSumIds
     * @param dimFieldMap
     * @param dimSumSql
     * @return Map<Map<String,Object>, BigDecimal>
     */
    private static Map<Map<String,Object>, BigDecimal> genReverseSumEntry(Set<Long> reverseSumIds
        , Map<String, String> dimFieldMap, String dimSumSql) {
        // The query returns one row per sub-entry, so a summary entry id repeats once for each
        // assistant row. This map keeps one [key map, negated amount] pair per entry id.
        Map<Long,Object[]> sumEntryId2List = new HashMap<>(200);
        StringBuilder selectFields = new StringBuilder();
        // Each dimension field is added after the fixed columns unless defaultSelectFields already
        // contains its name. The sub-entry columns come last.
        selectFields.append("depresplitsum.id,depresplitsum.assetcat,depresplitsum.totalsplitdept,depresplitsum.totalsplitamount,depresplitsum.orgduty,depresplitsum.totalcostcentrer,depresplitsum.totalproductline,");
        for (Map.Entry<String, String> field: dimFieldMap.entrySet()) {
            if (!defaultSelectFields.contains(field.getKey())) {
                selectFields.append("depresplitsum.").append(field.getKey()).append(",");
            }
        }
        selectFields.append("depresplitsum.depresplitsubentry.asstype,depresplitsum.depresplitsubentry.assid");
        // The reverse ids are ids of fa_depre_sum bills, so every summary entry of those bills is
        // read.
        QFilter[] filters = {new QFilter("id","in",reverseSumIds.toArray())};
        DynamicObjectCollection existedVouncherSumes = QueryServiceHelper.query("fa_depre_sum",
            selectFields.toString(),
            filters);

        for (DynamicObject existedVouncherSum : existedVouncherSumes) {
            Long sumEntryId = existedVouncherSum.getLong("depresplitsum.id");
            //分组字段 部门、资产类别、成本中心、产品线、核算业务组织、辅助核算项及维度字段 均一致才相同
            if(sumEntryId2List.get(sumEntryId) == null) {
                Map<String, Object> sumEntryMap = new HashMap<>(16);
                sumEntryMap.put("assetcatid", existedVouncherSum.getLong("depresplitsum.assetcat"));
                sumEntryMap.put("splitdeptid", existedVouncherSum.getLong("depresplitsum.totalsplitdept"));
                sumEntryMap.put("costcentrerid", existedVouncherSum.getLong("depresplitsum.totalcostcentrer"));
                sumEntryMap.put("productlineid", existedVouncherSum.getLong("depresplitsum.totalproductline"));
                for (Map.Entry<String, String> field: dimFieldMap.entrySet()) {
                    Object value =  existedVouncherSum.get("depresplitsum."+field.getKey());
                    sumEntryMap.put(field.getKey(), value);
                }
                sumEntryMap.put("orgdutyid", existedVouncherSum.getLong("depresplitsum.orgduty"));
                //辅助核算项
                String asstype = existedVouncherSum.getString("depresplitsum.depresplitsubentry.asstype");
                String assid= existedVouncherSum.getString("depresplitsum.depresplitsubentry.assid");
                // Builds "type|id", or "" when the row has no sub-entry. Rows X/5 and then Y/7 end
                // up as "X|5;Y|7".
                String asstypeValue="";
                if(asstype!=null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(asstype).append("|").append(assid);
                    asstypeValue = sb.toString();
                }
                sumEntryMap.put("assinfo", asstypeValue);
                // Negated so that adding it to this period's total cancels the amount already
                // summarised.
                BigDecimal amount = existedVouncherSum.getBigDecimal("depresplitsum.totalsplitamount").negate();
                Object [] sumEntrykey_value = new Object[2];
                sumEntrykey_value[0] = sumEntryMap;
                sumEntrykey_value[1] = amount;
                sumEntryId2List.put(sumEntryId,sumEntrykey_value);
            }  else {
                Object [] sumEntrykey_value = sumEntryId2List.get(sumEntryId);
                Map<String,Object> sumEntryMap  = (Map<String,Object>) sumEntrykey_value[0];
                //处理assinfo
                String assinfo = (String)sumEntryMap.get("assinfo");
                String asstype = existedVouncherSum.getString("depresplitsum.depresplitsubentry.asstype");
                String assid= existedVouncherSum.getString("depresplitsum.depresplitsubentry.assid");
                StringBuilder sb = new StringBuilder();
                // If the first row had no sub-entry, the text becomes ";Y|7". setAssSubEntry skips
                // the empty piece that split yields for it.
                sb.append(assinfo);
                if(asstype!=null) {
                    sb.append(";").append(asstype).append("|").append(assid);
                }
                sumEntryMap.put("assinfo", sb.toString());
            }
        }
        // Different entry ids with equal keys are merged by summing their negated amounts.
        Map<Map<String,Object>, BigDecimal> sumEntryMap2Amount = new HashMap<>(200);
        for (Object[] sumEntrykey_value : sumEntryId2List.values()) {
            Map<String,Object> sumEntryMap  = (Map<String,Object>) sumEntrykey_value[0];
            BigDecimal totalsplitdept  = (BigDecimal) sumEntrykey_value[1];
            if (sumEntryMap2Amount.get(sumEntryMap) == null) {
                sumEntryMap2Amount.put(sumEntryMap,totalsplitdept);
            } else {
                BigDecimal updatedTotalsplitdept = sumEntryMap2Amount.get(sumEntryMap);
                updatedTotalsplitdept = updatedTotalsplitdept.add(totalsplitdept);
                sumEntryMap2Amount.put(sumEntryMap,updatedTotalsplitdept);
            }
        }
        return sumEntryMap2Amount;
    }
    
    /**
     * Rebuilds sub-entries from text such as "X|5;bad;Y|7". Only pieces with exactly two '|' parts
     * are kept, and seq counts kept pieces only, so this gives X/5 as seq 1 and Y/7 as seq 2.
     */
    private static void setAssSubEntry(String assInfo,DynamicObjectCollection subentries) {
        subentries.clear();
        String[] assCol = assInfo.split(";");
        int seq=1;
        for(String ass:assCol) {
            String[] arrass = ass.split("\\|");
            if(arrass.length ==2) {
                DynamicObject depreassDy =subentries.addNew();
                depreassDy.set("seq", seq);
                depreassDy.set("asstype", arrass[0]);//类型
                depreassDy.set("assid", arrass[1]);//id值
                seq++;
            }
        }
    }
    /** 初始化生成汇总表 */
    protected static DynamicObject initDepresplitSum(Long orgId, Long depreuseId,
        Long periodId, DynamicObject assetBook) {

        // The id comes from the T_FA_DEPRE id generator, and the bill number is the current time
        // formatted by Fa.getTF2.
        DynamicObject depresplit = BusinessDataServiceHelper.newDynamicObject("fa_depre_sum");
        depresplit.set("id", DBServiceHelper.genLongIds("T_FA_DEPRE", 1)[0]);
        depresplit.set("billno", Fa.getTF2().format(new Date()));
        depresplit.set("org", orgId);
        depresplit.set("depreuse", depreuseId);
        depresplit.set("period", periodId);

        // 业务日期取当前日期，超出期间范围时取期间的开始或结束日期
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId,
            "bd_period", "begindate,enddate");
        // The business date is clamped to the period. For a period from the 1st to the 31st, a
        // current date after the 31st gives the 31st, and the time part is then stripped.
        Date begindate = period.getDate("begindate");
        Date enddate = period.getDate("enddate");
        // 当前日期
        Date now = TimeServiceHelper.now();
        Date bizDate = now;
        if (now.before(begindate)) {
            bizDate = begindate;
        } else if (now.after(enddate)) {
            bizDate = enddate;
        } else {
            bizDate = now;
        }
        bizDate = DateUtil.stripTime(bizDate);

        depresplit.set("bizdate", bizDate);
        depresplit.set("creator", ContextUtil.getUserId());
        depresplit.set("createtime", new Date());
        depresplit.set("modifier", ContextUtil.getUserId());
        depresplit.set("modifytime", new Date());

        // The bill starts in status "B" with deprestatus "1". Because auditdate is also set here,
        // save switches a bill built by this method to "C"/"2" whenever it persists it.
        depresplit.set("billstatus", "B");
        depresplit.set("deprestatus", "1");

        // 保存单据的同时进行审核操作中
        // 审核人及审核日期
        depresplit.set("auditor", ContextUtil.getUserId());
        depresplit.set("auditdate", new Date());

        // 币别
        depresplit.set("currency", assetBook.getLong("basecurrency.id"));
        // 业务账簿
        depresplit.set("assetbook", assetBook.getLong("id"));

        return depresplit;
    }

    /** 用来确定是否变更档案方案 */

    protected static String isSameVersion(SortedMap<String, String> dimFieldMap, DynamicObject splitSchema, String oldVersion) {
        // The map is sorted, so the "key:alias;" text is the same for the same content in any
        // order of insertion.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : dimFieldMap.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(";");
        }
        // A 31/17 hash over the field text and the schema text. With an empty map and a null
        // schema both parts add 0, so the result is 31*(31*17) = 16337.
        int prime = 31;
        long result = 17;
        result = prime * result + ((sb.length() > 0) ? sb.toString().hashCode() : 0);

        StringBuilder sb2 = new StringBuilder();
        if(splitSchema != null) {
            sb2.append(";").append(splitSchema.getString("text"));
        }
        result = prime * result + ((sb2.length() > 0) ? sb2.toString().hashCode() : 0);

        String newVersion = result + "";
        // Returns null when the version is unchanged; otherwise returns the new version string for
        // the caller to store.
        return newVersion.equals(oldVersion) ? null : newVersion;
    }

    /**
     * 保存折旧汇总单据
     * @param depreSum
     * @param generaSum 是否汇总的基础数据
     */
    protected static void save(DynamicObject depreSum, boolean generaSum) {

        // Bills with nothing to keep are deleted instead of saved.
        if (isSaveSum(depreSum, generaSum)) {
            //已计提，设置其状态为已计提状态
            if (depreSum.getDate("auditdate") != null){
                depreSum.set("billstatus", "C");
                depreSum.set("deprestatus", "2");
            } else {
                // A reference id of 0 is taken to mean the reference was not loaded, and the raw
                // "org" and "period" fields are read instead.
                Long orgId = depreSum.getLong("org.id");
                Long periodid = depreSum.getLong("period.id");
                if (orgId == 0) {
                    orgId = depreSum.getLong("org");
                    periodid = depreSum.getLong("period");
                }
                QFilter [] depreFilters = {new QFilter("org","=",orgId),
                    new QFilter("period","=",periodid)};
                // Any summary bill for this org and period counts, including an earlier saved copy
                // of this same bill.
                boolean isExistDepre = QueryServiceHelper.exists("fa_depre_sum",depreFilters);
                if (isExistDepre) {
                    depreSum.set("billstatus", "C");
                    depreSum.set("deprestatus", "2");
                }
            }
            // Save comes first, then the cached copy is evicted by primary key so that later loads
            // read the stored row.
            SaveServiceHelper.save(new DynamicObject[] {depreSum});
            // 清空缓存
            DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_FA_DEPRE");
            cacheManager.removeByPrimaryKey(new Object[] {depreSum.getPkValue()});

            //新增/更新ai智能分录 同步新白名单操作
            List<Object> sumIds = new ArrayList<>();
            sumIds.add(depreSum.getPkValue());
            // The saved bill id is sent to the AI whitelist as an audit operation.
            saveIntelliWhitelist(sumIds.toArray(),"fa_depre_sum");
        } else {
            DeleteServiceHelper.delete(depreSum.getDataEntityType(), new Long[] {depreSum.getLong("id")});
        }
    }

    protected static boolean isSaveSum(DynamicObject depreSum, boolean generaSum) {
        // A non-zero total always keeps the bill. A zero total keeps it only if entries exist
        // (generaSum) or if a stored assistant entry exists.
        BigDecimal totalDepreAmount = depreSum.getBigDecimal("totaldepreamount");
        if (totalDepreAmount.compareTo(BigDecimal.ZERO) != 0) {
            return true;
        }
        if (generaSum) {
            DynamicObjectCollection sumEntry = depreSum.getDynamicObjectCollection("depresplitsum");
            if (sumEntry == null || sumEntry.size() == 0) {
                return false;
            }
        } else {
            // Only the first row is fetched; an assentry id of 0 means the bill has no assistant
            // entries.
            QFilter[] filters = {new QFilter("id", "=", depreSum.getLong("id"))};
            DynamicObjectCollection detailEntry =
                QueryServiceHelper.query("fa_depre_sum", "assentry.id", filters, null, 1);
            if (detailEntry == null || detailEntry.size() == 0) {
                return false;
            }
            DynamicObject detail0 = detailEntry.get(0);
            Long assentryId = detail0.getLong("assentry.id");
            if (assentryId == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 同步 智能服务 业务缓存表 数据
     * @param entityIds 不存在于 iep_businesstask entityid 中的才新增
     */
    @Deprecated
    public static void saveIntellBusiness(Object[] entityIds,String entityKey) {
        //判断 是否已存在
        QFilter [] filters = {new QFilter("business","=",entityKey),
            new QFilter("entityid","in",entityIds)};
        // Ids that already have a task for this business key are skipped, and the rest get new
        // "buildvoucher" tasks saved in one call.
        DynamicObjectCollection bizTasks = QueryServiceHelper.query("iep_businesstask",
                "entityid",filters);
        Set<Object> existEntityId = bizTasks.stream().map(v -> v.get("entityid")).collect(Collectors.toSet());
        List<DynamicObject> intellBusinesses = new ArrayList<>(entityIds.length);
        for(Object id : entityIds){
            if (!existEntityId.contains(id)){
                DynamicObject intellBusiness = createIntellBusinessDb(id,entityKey);
                intellBusinesses.add(intellBusiness);
            }
        }
        SaveServiceHelper.save(intellBusinesses.toArray(new DynamicObject[0]));
    }
    /**
     * 审核时同步智能服务新白名单
     * @param entityIds
     * @param entityKey
     */
    public static void saveIntelliWhitelist(Object[] entityIds,String entityKey) {
        // Empty input only logs. Otherwise the ai service is called with action "audit" and a
        // final flag of 1, while deleteIntelliWhitelist passes 0.
        if (entityIds == null || entityIds.length == 0){
            logger.info("entityKey[{}]: entityIds为空，不执行审核同步新白名单操作！",entityKey);
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService", "whiteListOperation"
                ,new Object[]{entityKey, "audit", Arrays.stream(entityIds).collect(Collectors.toList()),1});
    }
   
    /**
     * Returns an unsaved task; saveIntellBusiness saves it together with the others.
     */
    private static DynamicObject createIntellBusinessDb(Object entityId,String entityKey) {
        // 根据动态实体类型创建空实体
        DynamicObject intellBusiness = new DynamicObject(EntityMetadataCache.getDataEntityType("iep_businesstask"));
        // 写入实体子属性
        intellBusiness.set("business",entityKey);
        intellBusiness.set("oper","buildvoucher");
        intellBusiness.set("entityid",entityId);
        return intellBusiness;
    }
    /**
     * 删除 智能服务 业务缓存表 数据
     * @param entityIds
     */
    @Deprecated
    public static void deleteIntellBusiness(Object[] entityIds,String entityKey) {
        // Removes every task matching the business key and any of the given entity ids.
        QFilter [] filters = {new QFilter("business","=",entityKey),
            new QFilter("entityid","in",entityIds)};
        DeleteServiceHelper.delete("iep_businesstask", filters);

    }

    /**
     * 反审核时同步智能服务新白名单
     * @param entityIds
     * @param entityKey
     */
    public static void deleteIntelliWhitelist(Object[] entityIds,String entityKey) {
        // The same call as saveIntelliWhitelist except for the final flag of 0.
        if (entityIds == null || entityIds.length == 0){
            logger.info("entityKey[{}]: entityIds为空，不执行反审核同步新白名单操作！",entityKey);
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "ai", "DapCommonOperationService", "whiteListOperation"
                ,new Object[]{entityKey, "audit", Arrays.stream(entityIds).collect(Collectors.toList()),0});
    }

    /**
     * 初始化档案版本,找到所有的档案维度
     */
    protected static SortedMap<String, String> getDimFields() {
        // The TreeMap keeps keys sorted, which isSameVersion needs for a stable hash.
        SortedMap<String, String> dimFieldMap = new TreeMap<>();
        MainEntityType met = EntityMetadataCache.getDataEntityType("fa_card_real");
        EntityType depreSplitSum =
            EntityMetadataCache.getDataEntityType("fa_depre_sum").getAllEntities().get("depresplitsum");
        if (depreSplitSum != null) {
            Map<String, IDataEntityProperty> tt = depreSplitSum.getFields();
            for (String key : tt.keySet()) {
                // Fields of the depresplitsum entry are used, except dept and amount, and only if
                // fa_card_real also defines them. Each maps its name to its alias, and
                // genDepreSumEntry reads query columns by that alias.
                if ("totalsplitdept".equals(key) || "totalsplitamount".equals(key)) {
                    continue;
                }
                if (met.getProperty(key) != null) {
                    IDataEntityProperty prop = met.getProperty(key);
                    dimFieldMap.put(prop.getName(), prop.getAlias());
                }
            }
        }
        return dimFieldMap;
    }

    protected static void updateDepreStatus(DynamicObject depreObj, String depreStatus) {
        // Writes the status straight to the table without an entity save or cache eviction.
        DB.execute(DBRoute.of("fa"), "update t_fa_depre set fdeprestatus = ? where fid = ?",
            new Object[] {depreStatus, depreObj.getLong("id")});
    }
    // 填充汇总表辅助核算项，尽量补齐辅助核算项目
    protected static void initSumAssEntry(Long orgId, Long depreUseId, Long periodId, DynamicObject depreSum, List<String> schemaFields) {
        Long depreSumId = depreSum.getLong("id");
        // Rows of a bill loaded from the database are deleted first, so they are removed even when
        // no assistant type is found below.
        if (depreSum.getDataEntityState().getFromDatabase()) {
            String sql = "delete from t_fa_depresum_assentry where fid = " + depreSumId;
            DB.execute(DBRoute.of("fa"), sql);
        }

        Set<String> assTypeSet = new HashSet<>(8);
        if (schemaFields != null ) {
            for (String schemaField : schemaFields) {
                // Only the part before the first ':' of each schema field is taken as the
                // assistant type.
                String[] split = schemaField.split(":");
                assTypeSet.add(split[0]);
            }
        }
        // 取待拆分成本辅助核算项【设置】
        QFilter[] filters = {new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreUseId),
                new QFilter("beginperiod", "<=", periodId),
                new QFilter("endperiod", ">", periodId),
                new QFilter("status", "=", BillStatus.C.name())};
        // Only audited (status C) setups of this org and use whose begin period is at or before
        // the period and whose end period is after it are used.
        DynamicObject[] splitSetUpList = BusinessDataServiceHelper.load("fa_depresplitsetup",
                "asstypes", filters);
        for (DynamicObject splitSetUp : splitSetUpList) {
            DynamicObjectCollection mulAssTypesCollection = splitSetUp.getDynamicObjectCollection("asstypes");
            for (DynamicObject item : mulAssTypesCollection) {
                DynamicObject asstActType = item.getDynamicObject("fbasedataid");
                String valueSourceId = asstActType.getString("valuesource_id");
                // For assistant-data details the assistant type id is used; for any other source
                // the value source id itself is used. The set removes duplicates.
                if ("bos_assistantdata_detail".equals(valueSourceId)) {
                    String assistantTypeId = asstActType.getString("assistanttype_id");
                    assTypeSet.add(assistantTypeId);
                } else {
                    assTypeSet.add(valueSourceId);
                }
            }
        }

        // 插入分录
        if (assTypeSet.isEmpty()) {
            return;
        }

        // One generated id per type. Sequence numbers run from 1 in HashSet iteration order.
        long[] entryIds = DBServiceHelper.genLongIds("t_fa_depresum_assentry",
            assTypeSet.size());

        List<Object[]> params = new ArrayList<>(assTypeSet.size());
        int i = 0;
        for (String assType : assTypeSet) {
            Object[] objs = new Object[4];
            objs[0] = depreSumId;
            objs[1] = entryIds[i];
            objs[2] = i + 1;
            objs[3] = assType;
            params.add(objs);
            i++;
        }
        String sql =
            "INSERT INTO T_FA_DEPRESUM_ASSENTRY (FID, FENTRYID, FSEQ, FASSTYPE) VALUES (?, ?, ?, ?)";
        // All rows are inserted in one batch through the "fa" route.
        DB.executeBatch(DBRoute.of("fa"), sql, params);
    }
}
