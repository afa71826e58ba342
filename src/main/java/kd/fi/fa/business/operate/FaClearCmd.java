/*
 * Audits and un-audits an asset clearing bill by moving its physical and financial asset cards
 * between versions and statuses. On audit, updateCard first backs up the physical cards that are
 * partly cleared by quantity and lowers their amounts. It then walks every asset book of the
 * bill's organisation: it builds per-book partial and full clearing values, copies the financial
 * cards through the audit handler, writes the new card ids back into the entries and saves the
 * bill. Un-audit goes through restoreCard, which reverses these steps through the un-audit
 * handlers. Both paths then recompute year-to-date depreciation and re-split depreciation, and all
 * methods read the inherited bill field.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.DispatchtypeEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.ClearBillAuditHandler;
import kd.fi.fa.business.dao.impl.ClearBillUnAuditHandler;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.dataasset.DataAssetBizStatusEnum;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.cache.FaBusinessImportCardThreadCacheUtil;

/**
 * @description 资产清理业务操作
 */
public class FaClearCmd extends AbstractFaOpCmd implements IFaOpCmd {

    /**
     * Financial card DAO from its factory. Its copyFinCards and restoreCard do the per-book card
     * versioning during audit and un-audit.
     */
    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
    /**
     * Physical card DAO. It backs up and restores only the physical cards that are partly cleared
     * by quantity.
     */
    IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();

    private static final String[] SELECTOR = new String[] { "org", "cleardate", "srcbill", "depreuse", "realcard", "fincard", "depreuse", "isclearall", "decval", "clearrate", "netamount",
            "preresidualval","assetvalue","addupdepre","clearqty","isclearall","clearsource" };

    /**
     * Field list handed to both copyFinCards and restoreCard, so audit and un-audit touch the same
     * financial card fields.
     */
    private static final String[] CLEARBILL_CARD_SELECTOR = new String[] { "clearperiod", "originalval", "monthorigvalchg", "yearorigvalchg", "monthdeprechg" };

    /**
     * Statuses handed to update_oneBill_bizStatus together with the DELETE target during audit.
     * The static block below fills it.
     */
    private static final List<BizStatusEnum> fromBizStatusAudit = new ArrayList<>(2);
    /**
     * Statuses handed to update_oneBill_bizStatus together with the CLEAR_ALL target during
     * un-audit.
     */
    private static final List<BizStatusEnum> fromBizStatusUnaudit = new ArrayList<>(2);

    static{
        //审核
        fromBizStatusAudit.add(BizStatusEnum.CLEAR_ALL);
        fromBizStatusAudit.add(BizStatusEnum.CLEAR_PART);
        //反审核
        fromBizStatusUnaudit.add(BizStatusEnum.READY);
        fromBizStatusUnaudit.add(BizStatusEnum.DELETE);
    }

    @Override
    protected String getEntityName() {
        // The same entity name is stored as srcbillentityname on the card version parameters built
        // below.
        return "fa_clearbill";
    }

    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.DELETE, BizStatusEnum.CLEAR_ALL);
    }

    @Override
    protected BillStatusCombo getBillStatusCombo() {
        return new BillStatusCombo(BillStatus.C, BillStatus.A);
    }

    public FaClearCmd(Object pk) {
        super(pk);
    }

    @Override
    protected void auditUpdateRealBizStatus() {
        // Audit: entry physical cards get the DELETE target with the audit status list.
        // Partial-clear statuses then get the READY/DELETE pair, and data assets are marked
        // DELETE.
        FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "detail_entry",
                "realcard", BizStatusEnum.DELETE, fromBizStatusAudit);
        FaModiRealStatsUtils.update_clearBill_partBizStatus(bill, BizStatusEnum.READY, BizStatusEnum.DELETE);
        // 如果是数据资产 - 回写 数据资产状态
        updateDataAssetAbandon(BizStatusEnum.CLEAR_ALL,DataAssetBizStatusEnum.DELETE);
    }

    @Override
    protected void unAuditUpdateRealBizStatus() {
        // Mirrors auditUpdateRealBizStatus with the targets reversed: CLEAR_ALL for the entry
        // cards, the CLEAR_PART/CLEAR_ALL pair for partial clears, and READY for data assets.
        FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "detail_entry",
                "realcard", BizStatusEnum.CLEAR_ALL, fromBizStatusUnaudit);
        FaModiRealStatsUtils.update_clearBill_partBizStatus(bill, BizStatusEnum.CLEAR_PART, BizStatusEnum.CLEAR_ALL);
        // 如果是数据资产 - 回写 数据资产状态
        updateDataAssetAbandon(BizStatusEnum.DELETE,DataAssetBizStatusEnum.READY);
    }

    /**
     * 更新数据资产的状态
     * @param bizStatus 实物卡片状态 清理和弃置
     * @param bizStatusEnum 数据资产 弃置和可用
     */
    private void updateDataAssetAbandon(BizStatusEnum bizStatus, DataAssetBizStatusEnum bizStatusEnum){
        // Collects the srcbillid of each entry's physical card whose sourceflag is DATAASSET and
        // whose bizstatus equals bizStatus, as loaded on the bill entry. It then sets all matching
        // data asset rows to the given status in one statement.
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detail_entry");
        // The set removes duplicates, so several entries that point at the same data asset add its
        // id only once.
        Set<Long> dataAssetIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            if(SourceFlagEnum.DATAASSET.name().equals(realCard.getString("sourceflag")) && bizStatus.name().equals(realCard.getString("bizstatus"))){
                dataAssetIds.add(realCard.getLong("srcbillid"));
            }
        }
        // Skips the statement when no data asset matched, so an empty IN list is never built.
        if(dataAssetIds.size() > 0){
            SqlBuilder updateSqlBuilder = new SqlBuilder();
            updateSqlBuilder.append("UPDATE t_fa_data_asset SET fbizstatus = ?",new Object[]{bizStatusEnum.name()}).appendIn(" where fid ",dataAssetIds.toArray());
            DB.execute(DBRoute.of("fa"),updateSqlBuilder);
        }
    }

    /**
     * 因为资产清理单取数有所不同，所以单独处理
     */
    @Override
    protected void updateCard() {
        DynamicObject bill = this.bill;

        Map<Long, FaPartClearValue> partClearObjs = new HashMap<>();//部分清理单据的属性
        Map<Long, FaClearAjustField> clearAllObjs = new HashMap<>();//全部清理的调整属性

        Long orgId = bill.getLong("org_id");
        // Each book of the organisation is handled separately, with its own current period and
        // depreciation use.
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        // Runs once before the book loop. Main-book partial clears are backed up a single time,
        // and the returned original-to-backup map feeds backrealcard for every book.
        Map<Object, Object> realId2BakIdMap = copyPartClearReal(bill,"audit");
        for (DynamicObject assetBook : assetBooks) {
            long periodId = assetBook.getLong("curperiod");
            Long depureId = assetBook.getLong("depreuse");
            //每个账簿处理之前清理partClearObjs值
            partClearObjs = new HashMap<>();
            Object[] pks = getRealCardPKs(bill, depureId, partClearObjs, clearAllObjs,periodId);
            // getRealCardPKs returns every entry's physical card id whatever the book, so this is
            // empty only when detail_entry has no rows. Returning then also skips updateEvaluate
            // and reSplit.
            if(FaCommonUtils.isEmpty(pks)){
                return;
            }
            ClearBillAuditHandler handle = new ClearBillAuditHandler(periodId,partClearObjs,clearAllObjs);

            // -- 按照账簿处理每个卡片
            Map<Long, Map<Long, Long>> mainRealID2FinID = fCardDao.copyFinCards( periodId, // 需要存在区间的期间id
                    depureId.longValue(), // 折旧用途id
                    pks, // 实物卡片id
                    handle, // 更新处理
                    CLEARBILL_CARD_SELECTOR,realId2BakIdMap);
            // --- 更新卡片中间表与清理单的关系
            DynamicObjectCollection enties = bill.getDynamicObjectCollection("detail_entry");
            for (DynamicObject entry : enties) {
                // 根据实物卡片ID 获取当前卡片详情
                Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(entry.getDynamicObject("realcard").getPkValue());
                long curDepreuse = entry.getLong("depreuse_id");
                // Entries of other books are skipped. Their fincard is set when the loop reaches
                // their own book.
                if(curDepreuse != depureId.longValue()){
                    continue;
                }
                // A missing id leaves the entry's fincard as it was.
                Long finID = depreUse2FinID.get(curDepreuse);
                if (finID != null) {
                    entry.set("fincard", finID);
                }
                Object realCardId = entry.get("realcard.id");
                // A backup exists only for cards copied by copyPartClearReal, that is main-book
                // entries with isclearall "2".
                Object bakRealId = realId2BakIdMap.get(realCardId);
                if(bakRealId != null){
                    entry.set("backrealcard",bakRealId);
                }
            }
            // 保存数据
            SaveServiceHelper.save(new DynamicObject[] { bill });

            // 非年度首期时更新本年累计折旧
            if(assetBook.getInt("periodNumber") != 1){
                updateCurPeriodYearDepre(assetBook,orgId);
            }
        }
        //清理来源为调拨时，回写评估金额
        String source = bill.getString("clearsource");
        // The clearing net amount is written back only when the bill was raised from a dispatch.
        if(source!=null&&"DISPATCH".equals(source)){
            updateEvaluate(bill);
        }
        //处理合并拆分任务的部分
        reSplit(bill);
    }


    /**
     * 因为资产清理单取数有所不同，所以单独处理
     */
    @Override
    protected void restoreCard() {

        DynamicObject clearBill = bill;
        Map<Long, FaPartClearValue> partClearObjs = new HashMap<>();//部分清理单据的属性
        Map<Long, FaClearAjustField> clearAllObjs = new HashMap<>();//全部清理的调整属性

        // 获取需要还原的卡片数据信息
        Long orgId = clearBill.getLong("org_id");
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        // 部分清理部分还原
        restorePartClearReal(bill,"unaudit");
        // Unlike updateCard, neither map is reset here, so both accumulate entries across books.
        for (DynamicObject assetBook : assetBooks) {
            // 按照账簿来还原
            long periodId = assetBook.getLong("curperiod");
            Long depureId = assetBook.getLong("depreuse");

            Object[] pks = getRealCardPKs(clearBill, depureId, partClearObjs, clearAllObjs,periodId);
            if(FaCommonUtils.isEmpty(pks)){
                // As in updateCard, an empty entry list ends the whole restore, including reSplit.
                return;
            }
            // 执行还原

            fCardDao.restoreCard(periodId,
                    depureId,
                    pks,
                    new ClearBillUnAuditHandler(partClearObjs,clearAllObjs),
                    CLEARBILL_CARD_SELECTOR);

            // 非年度首期时更新本年累计折旧
            if(assetBook.getInt("periodNumber") != 1){
                updateCurPeriodYearDepre(assetBook,orgId);
            }
        }

        //处理合并拆分任务的部分
        reSplit(clearBill);
    }

    /**
     * Selects the bill's cards whose current-period financial version needs no further
     * depreciation and hands them to FaDepreUtil. It recomputes year depreciation across the
     * periods of the clearing year up to the clearing period.
     */
    private void updateCurPeriodYearDepre(DynamicObject assetBook, Long orgId) {
        Long startPeriodId = assetBook.getLong("startperiod");

        // 获取清理当期期间所在年当前期间之前期间集合
        List<Object> lessQualsCurPeriodidsInThisYear = FaPeriodUtils.getLessEqualsCuPeriods(bill.getDynamicObject("clearperiod"));

        // 获取到所有的编码信息
        Set<String> allNumbers = new HashSet<>(16);
        DynamicObjectCollection enties = bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : enties) {
            allNumbers.add(entry.getString("number"));
        }

        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("org","=",orgId);
        filters[1] = new QFilter("depreuse","=",assetBook.getLong("depreuse"));
        filters[2] = new QFilter("bizperiod","=",assetBook.getLong("curperiod"));
        // Matches financial cards by the entries' card numbers, but only versions whose bizperiod
        // equals the book's current period.
        filters[3] = new QFilter("number","in",allNumbers);

        DynamicObjectCollection fins = QueryServiceHelper.query("fa_card_fin","number,isneeddepre,networth,preresidualval,preusingamount,depredamount",filters);
        // 获取不满足当前条件的编码信息
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject fin : fins) {
            BigDecimal networth = fin.getBigDecimal("networth");
            BigDecimal preresidualval = fin.getBigDecimal("preresidualval");
            BigDecimal preusingamount = fin.getBigDecimal("preusingamount");
            BigDecimal depredamount = fin.getBigDecimal("depredamount");
            // A card that needs no depreciation is always recomputed.
            if(fin.getString("isneeddepre").equals("0")){
                numbers.add(fin.getString("number"));
            }else if(networth.compareTo(preresidualval) >0 && preusingamount.compareTo(depredamount)>0){
                continue; //净值大于预计残值且预计使用期间大于已折旧期间时不处理
            } else {
                numbers.add(fin.getString("number"));
            }
        }
        // 不满足的调用折旧更新规则
        FaDepreUtil.updateLessQualsCurPeriodYearDepre(orgId,assetBook.getLong("depreuse"),startPeriodId,assetBook.getLong("curperiod"),numbers,lessQualsCurPeriodidsInThisYear);
    }

    /**
     * 按组织和折旧用途重新处理单据中卡片的折旧拆分信息，
     * 清理期间仍需计提折旧的卡片不处理。
     * @param bill 资产清理单
     */
    private void reSplit(DynamicObject bill){
        // Groups the bill's physical cards by organisation and depreciation use and rebuilds their
        // depreciation splits. Cards whose clearing-period financial version still needs
        // depreciation are left out.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detail_entry");
        // 先找出单据所有实物卡片 id
        Set<Long> allCardIds = new HashSet<>(entrys.size(),1);
        for (DynamicObject entry : entrys) {
            Long realCardId = entry.getLong("realcard.id");
            allCardIds.add(realCardId);
        }
        // 清理 期间
        Long clearperiodId = bill.getLong("clearperiod.id");

        Long orgId = bill.getLong("org.id");
        SqlBuilder finSbSql = new SqlBuilder();
        // Finds financial versions of these cards that begin in the clearing period, have the
        // given end period value, belong to the organisation and still depreciate.
        finSbSql.append("SELECT frealcardid realcardid FROM T_FA_CARD_FIN WHERE ", new Object[0]);
        finSbSql.appendIn("frealcardid",allCardIds.toArray());
        finSbSql.append("AND FBIZPERIODID = ?",new Object[]{clearperiodId});
        finSbSql.append("AND FENDPERIODID = ?",new Object[]{99999999999L});
        finSbSql.append("AND FORG = ?",new Object[]{orgId});
        // The flag is bound as the character '1'.
        finSbSql.append("AND fisneeddepre = ?",new Object[]{'1'});
        // 查询结果中的卡片不重新分割
        Set<Long> notSplitCardIds = new HashSet<>(entrys.size(),1);
        // try-with-resources closes the DataSet after the ids are read.
        try(DataSet dsNotSplit = DB.queryDataSet("clearCmd_reSplit",new DBRoute("fa"),finSbSql)){
            for (Row dsNotFin : dsNotSplit) {
                Long realcardid = dsNotFin.getLong("realcardid");
                notSplitCardIds.add(realcardid);
            }
        }


        // 按组织和折旧用途分类 重新处理所有分割信息
        // key 组织id_折旧用途id,value 实物卡片id
        Map<String,Set<Long>> needDepreSplit = new HashMap<>();
        for (DynamicObject entry : entrys) {
            Long depre = entry.getLong("depreuse.id");
            Long realCardId = entry.getLong("realcard.id");

            if(notSplitCardIds.contains(realCardId)){
                 continue;
            }

            // Every entry shares the bill's orgId, so the groups differ only by depreciation use.
            // For example, org 100 and use 7 give the key "100_7".
            String ckey = orgId + "_" +depre.toString();
            Set<Long> cardIds = needDepreSplit.get(ckey);
            if(cardIds==null){
                cardIds = new HashSet<>();
                needDepreSplit.put(ckey,cardIds);
            }
            cardIds.add(realCardId);
         }
        Iterator<Map.Entry<String, Set<Long>>> iterator = needDepreSplit.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Set<Long>> next = iterator.next();
            String key = next.getKey();
            Set<Long> value = next.getValue();
            // Both parts are numeric ids, so splitting on "_" yields exactly the organisation id
            // and the use id.
            String[] split = key.split("_");
             if(value.size() >0){
                 // One DepreSplitSum call per organisation and use group rebuilds the splits of
                 // that group's cards.
                 DepreSplitSum depreSplitSum = new DepreSplitSum();
                 // orgId,depreuseId,set<cardID>
                 depreSplitSum.updateDepreSplit4ChangeBill(Long.parseLong(split[0]),Long.parseLong(split[1]),value);
            }
         }

    }

    /**
     * Loads every financial card referenced by the entries, sets isneeddepre to true on each, and
     * saves them in one call.
     */
    private void updateNeedDepre(DynamicObject bill) {
        final DynamicObjectCollection entries = bill.getDynamicObjectCollection("detail_entry");
        Object[] fCardIds = entries.stream().map(v -> {
            return v.get("fincard_id");
        }).toArray();
        DynamicObject[] fCards = BusinessDataServiceHelper.load(fCardIds, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject fCard : fCards) {
            fCard.set("isneeddepre", true);
        }
        SaveServiceHelper.save(fCards);
    }

    /**
     * 将主账簿清理净额作为评估金额回写到来源调拨单
     * @param bill
     */
    private void updateEvaluate(DynamicObject bill) {

        DynamicObject org = bill.getDynamicObject("org");
        // With no organisation the id stays 0, and the book query below matches on 0.
        long orgId = 0;
        if(org!=null){
            orgId = org.getLong("id");
        }
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter mainFilter = new QFilter("ismainbook", "=", true);
        String fields = "id,org,depreuse";
        // Only the organisation's main book is used. Its depreciation use decides which entries
        // count.
        DynamicObject assetbook = QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[]{
                orgFilter, mainFilter});

        // Without a main book the id stays 0, so only entries with no depreciation use match
        // below.
        long depreuseId = 0;
        if(assetbook!=null){
            depreuseId = assetbook.getLong("depreuse");
        }
        long dispatchBillId = bill.getLong("srcbill");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detail_entry");

        // Keyed by physical card id despite the name. If a card appears in several main-book
        // entries, the last entry's net amount wins.
        Map<Object,Object> numberAndNetamount = new HashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject curDepreuse = entry.getDynamicObject("depreuse");
            long curDepreuseId = 0;
            if(curDepreuse!=null){
                 curDepreuseId = curDepreuse.getLong("id") ;
            }
            //只对主账簿数据进行处理
            if(depreuseId==curDepreuseId){
                long billid =0;
                DynamicObject realCard = (DynamicObject) entry.get("realcard");
                if(realCard!=null){
                    billid = realCard.getLong("id");
                }
                numberAndNetamount.put(billid, entry.getBigDecimal("netamount"));
            }
        }

        // The source dispatch bill is loaded from the clearing bill's srcbill.
        DynamicObject dispatchBill = BusinessDataServiceHelper.loadSingle(dispatchBillId, "fa_dispatch");
        DynamicObjectCollection dispatchEntries = null;
        String dispatchtype = "";
        if(dispatchBill!=null){
            dispatchEntries = dispatchBill.getDynamicObjectCollection("dispatchentry");
            dispatchtype = dispatchBill.getString("dispatchtype");
        }
        // Dispatches of type B are left unchanged.
        if(dispatchEntries!=null&&!DispatchtypeEnum.B.name().equals(dispatchtype)){
            for (DynamicObject dispatchEntry : dispatchEntries) {
                long billid =0;
                DynamicObject realCard = dispatchEntry.getDynamicObject("realcard");
                if(realCard!=null){
                    billid = realCard.getLong("id");
                }
                // A dispatch entry whose card has no main-book clearing entry gets a null
                // evaluate.
                dispatchEntry.set("evaluate",numberAndNetamount.get(billid) );
            }
            SaveServiceHelper.update(dispatchBill);
        }

    }

    /**
     * 根据折旧用途ID 获取当前单据中的卡片信息
     * @param depreuseId : 折旧用途ID （小于等于0为所有）
     * @param partClearObjs : 部分清理的数据
     * @param clearAllObjs : 调整属性，全部清理下的数据
     * @param bookCurperiod 当前账簿的当前期间id
     * @return : 卡片主键集合
     */
    private Object[] getRealCardPKs(DynamicObject bill,Long depreuseId,
                                    Map<Long, FaPartClearValue> partClearObjs,
                                    Map<Long, FaClearAjustField> clearAllObjs,Long bookCurperiod){


        // Fills the two maps for the entries of one depreciation use, keyed by financial card id.
        // It returns the physical card ids of all entries.
        DynamicObjectCollection dynamicObjects = bill.getDynamicObjectCollection("detail_entry");
        // Collected from every entry without filtering by book, duplicates included. The returned
        // array is therefore the same for each book.
        List<Object> realCardPKList = dynamicObjects.stream().map(v -> {
            return v.get("realcard_id");
        }).collect(Collectors.toList());

        // 当期的卡片关系可能存在合并和分割的关系, 由分录中的fincard跟realcard、book查询出多个当前卡片信息
        // key: 实物卡片id + 折旧用途id + 当前期间id, value: 财务卡片id
        Map<String, Long> idKeysMap = new HashMap<>();
        // The shown callers pass an autoboxed long, so this branch always runs for them.
        if(bookCurperiod != null){
            QFilter depreuseQ = new QFilter("depreuse","=",depreuseId);
            // Selects the financial version in force at the book's period: bizperiod <= period <
            // endperiod.
            QFilter bookCurperiodQ = new QFilter("bizperiod","<=",bookCurperiod).and(new QFilter("endperiod",">",bookCurperiod));
            QFilter realCardQ = new QFilter("realcard","in",realCardPKList);
            DynamicObjectCollection bookCurientFins = QueryServiceHelper.query("fa_card_fin", "id,realcard,depreuse,bizperiod",
                    new QFilter[]{depreuseQ,bookCurperiodQ,realCardQ}
            );
            for (DynamicObject bookCurientFin : bookCurientFins) {
                idKeysMap.put(bookCurientFin.getString("realcard")+bookCurientFin.getString("depreuse")+bookCurperiod,bookCurientFin.getLong("id"));
            }
        }

        // - 组装为单据中的分录信息
        for (DynamicObject entry : dynamicObjects) {
            // - 判断分录所属的账簿
            long curDepreuseId = entry.getDynamicObject("depreuse").getLong("id");
            // A depreciation use id of 0 or less selects the entries of every book.
            if((depreuseId > 0 && curDepreuseId == depreuseId.longValue()) ||
                    (depreuseId <= 0)){
                // Any isclearall value other than "1" is treated as a partial clear here.
                if(!"1".equals(entry.getString("isclearall"))){
                    FaPartClearValue faPartClearValue = new FaPartClearValue(
                            entry.getBigDecimal("assetvalue"),//原值
                            entry.getBigDecimal("addupdepre"),//累计折旧
                            entry.getBigDecimal("decval"),//减值准备
                            entry.getBigDecimal("netamount"),//净额
                            entry.getBigDecimal("preresidualval"),//预计残值
                            entry.getBigDecimal("clearrate"),//清理比例
                            entry.getBigDecimal("clearqty"),//清理数量
                            entry.getString("isclearall"),//是否全部清理
                            entry.getBoolean("isadjustdepre"),//是否调整当期折旧
                            entry.getBigDecimal("monthadjustdepreforcur")//调整当期折旧额
                    );
                    // partclear 中 key 为fincard_id
                    // 获取当前账簿卡片id
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    Long finCardCurperodid = finCard.getLong("bizperiod_id");
                    // When the entry's financial card starts at or before the book period, its own
                    // id is the key. Otherwise the version in force is looked up. For example,
                    // with book period 300 and card bizperiod 305, the lookup key is realcard +
                    // depreuse + "300".
                    if(bookCurperiod >= finCardCurperodid){
                        partClearObjs.put((Long) finCard.getPkValue(),faPartClearValue);
                    }else {
                        partClearObjs.put(idKeysMap.get(finCard.getString("realcard_id")+finCard.getString("depreuse_id")+bookCurperiod),faPartClearValue);

                    }

                }else{
                    FaClearAjustField faClearAjustField = new FaClearAjustField(
                            entry.getBoolean("isadjustdepre"),//是否调整当期折旧
                            entry.getBigDecimal("monthadjustdepreforcur")//调整当期折旧额
                    );
                    faClearAjustField.setAddupdepre(entry.getBigDecimal("addupdepre"));//累计折旧
                    faClearAjustField.setDepredamount(entry.getBigDecimal("depredamount"));
                    // The clearing period number comes from the bill and is the same for every
                    // full-clear entry.
                    faClearAjustField.setClearPeriodNumber(bill.getInt("clearperiod.periodnumber"));
                    faClearAjustField.setClearMethod(entry.getString("clearmethod"));//清理方式
                    // clearAllObjs 中 key 为fincard_id
                    DynamicObject finCard = entry.getDynamicObject("fincard");
                    Long finCardCurperodid = finCard.getLong("bizperiod_id");
                    if(bookCurperiod >= finCardCurperodid){
                        clearAllObjs.put((Long) finCard.getPkValue(),faClearAjustField);
                    }else {
                        clearAllObjs.put(idKeysMap.get(finCard.getString("realcard_id")+finCard.getString("depreuse_id")+bookCurperiod),faClearAjustField);

                    }
                }
            }

        }
        // An empty list becomes an empty array, which callers test with FaCommonUtils.isEmpty.
        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }
        return realCardPKList.toArray();
    }


    /**
     * 拷贝实物部分清理卡片。返回原id与备份id的映射。
     */
    private Map<Object, Object> copyPartClearReal(DynamicObject bill, String operType) {
        // Backs up the physical cards of main-book partial clears and lowers their quantity
        // through the audit handler. It returns original id to backup id, or an empty map when
        // nothing qualifies.
        Long orgId = bill.getLong("org_id");
        Map<Long, BigDecimal> realCapkClearNums = new HashMap<>();// 每个实物卡片清理数量
        // Passing null skips the backup pairing, which audit does not need.
        getPartClearReal( realCapkClearNums,null);
        if (realCapkClearNums.size() > 0) {
            // 回调处理
            IBizSetCardDataHandler handler = getClearPartNumCardHandler(realCapkClearNums, operType);
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            // The new card version is stamped with the clearing date and this bill's id.
            cardVersionParameter.setAccountdate(bill.getDate("cleardate"));
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_clearbill");
            return rCardDao.copyCards(realCapkClearNums.keySet().toArray(), handler, orgId, null, cardVersionParameter);
        }
        return new HashMap<>(8);
    }

    /**
     * 还原实物部分清理卡片
     */
    private void restorePartClearReal(DynamicObject bill, String operType) {
        // Reverses copyPartClearReal. The backup-to-original pairs come from the entries'
        // backrealcard, and the un-audit handler adds the quantity back.
        Map<Long, BigDecimal> realCapkClearNums = new HashMap<>(200);// 每个实物卡片清理数量
        Map<Object,Object> befAndAftChange = new HashMap<>(200);
        getPartClearReal(realCapkClearNums,befAndAftChange);
        if (realCapkClearNums.size() > 0) {
            IBizSetCardDataHandler handler = getClearPartNumCardHandler(realCapkClearNums, operType);
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setSrcbillid(bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_clearbill");
            // The original card ids are passed together with the backup-to-original map.
            rCardDao.restoreCards(befAndAftChange.values().toArray(), befAndAftChange, null, handler, null, cardVersionParameter);
        }
    }

    /**
     * 获取部分清理数据
     * @param realCapkClearNums
     * @param beforAfters 本次清理中卡片id的对应关系 key为备份卡id（未备份时为原卡id） val为原卡id
     */
    private void getPartClearReal(Map<Long, BigDecimal> realCapkClearNums,Map<Object,Object> beforAfters){
        // Collects clear quantities for main-book entries with isclearall "2". When beforAfters is
        // given, it also records backup-to-original card pairs.
        DynamicObjectCollection dynamicObjects = bill.getDynamicObjectCollection("detail_entry");
        for (DynamicObject entry : dynamicObjects) {
            // 判断是否全部清理
            if (!"1".equals(entry.getString("isclearall"))) {
                //判断是否为主账簿
                long bookPk = (long)entry.getDynamicObject("fincard").getDynamicObject("assetbook").getPkValue();
                boolean isMainBook = FaBusinessImportCardThreadCacheUtil.getIsMainBook(bookPk);
                //只对主账簿做数量减法操作
                if ("2".equals(entry.getString("isclearall")) && isMainBook){
                    realCapkClearNums.put(entry.getLong("realcard_id"), entry.getBigDecimal("clearqty"));
                    if(beforAfters!=null){
                        long bakRealCardId = entry.getLong("backrealcard_id");
                        // A backup id of 0 means no backup was made, so the original id maps to
                        // itself.
                        if(bakRealCardId==0){
                            beforAfters.put(entry.getLong("realcard_id"), entry.getLong("realcard_id"));// 表示未变化 val为原卡id
                        }else{
                            beforAfters.put(entry.getLong("backrealcard_id"), entry.getLong("realcard_id"));// 表示变化了 key为备份卡id val为原卡id
                        }
                    }
                }
            }
        }
    }


    /**
     * 获取部分清理数量变化处理器
     */
    private IBizSetCardDataHandler getClearPartNumCardHandler(Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // The handler captures the quantity map and operation type for the DAO callback.
        return card -> {
            updateCardHandler(card, realCapkClearNums, operType);
        };
    }


    /**
     * 先更新数量，金额属性在处理财务卡片的时候会处理。
     */
    private void updateCardHandler(DynamicObject fCard, Map<Long, BigDecimal> realCapkClearNums, String operType) {
        // Audit subtracts the cleared quantity and un-audit adds it back. For example, 10 - 3
        // gives 7, and un-audit returns it to 10. Any other operType leaves the card unchanged.
        if ("audit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").subtract(realCapkClearNums.get(fCard.getPkValue())));
        } else if ("unaudit".equals(operType)) {
            fCard.set("assetamount", fCard.getBigDecimal("assetamount").add(realCapkClearNums.get(fCard.getPkValue())));
        }
    }

}
