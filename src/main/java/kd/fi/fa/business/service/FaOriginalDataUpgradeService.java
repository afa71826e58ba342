/*
 * Upgrades fixed-asset cards one organisation at a time. For each current card it saves a separate
 * copy flagged as original data, whose amounts leave out the current period's depreciation and
 * changes. run guards the work with a lock row in t_fa_billparam, and executeUpgrade picks the
 * organisations not yet logged as successful. upgradeByOrg then runs two phases in order: real
 * cards first, then finance cards, because the finance phase looks up the backup real cards that
 * the first phase saved. Each phase splits card ids into batches for a shared pool and spins until
 * a shared counter reaches the number of batches submitted. Batch failures gather in the static
 * errorList, which decides whether the organisation's upgrade log ends as SUCCESS or ERROR.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * Used as a single process-wide instance. run is the entry point that performs the upgrade, and
 * upgradeLocked can be queried on its own to see whether a run holds the lock.
 */
public class FaOriginalDataUpgradeService implements Runnable{

    private static Log log = LogFactory.getLog(FaOriginalDataUpgradeService.class);

    private static FaOriginalDataUpgradeService instance;

    private static final String KEY_CONNECTOR = "_";
    /**
     * Pool size comes from the system property prop.fi.fa.depre.threadcount and defaults to 3. A
     * non-numeric value makes Integer.parseInt throw during class initialisation.
     */
    public static final int THREAD_SIZE = Integer
            .parseInt(System.getProperty("prop.fi.fa.depre.threadcount", "3"));
    /**
     * One fixed pool shared by all organisations and phases. At most THREAD_SIZE batches run at
     * once and the rest queue.
     */
    private final static ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "kd.fi.fa.business.service.FaOriginalDataUpgradeServiceImpl", THREAD_SIZE);

    private static final String PREFIX_TABLE = "t_";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * Batch size per pool task. An organisation with 12000 cards is split into batches of 5000,
     * 5000 and 2000, and each batch runs in its own transaction.
     */
    private static final int MAX_SIZE_ONE_THREAD = 5000;

    /**
     * Counts batches that have finished, whether they succeeded or not. Each phase replaces it
     * with a fresh counter before submitting and waits until it equals the number of batches it
     * submitted.
     */
    private AtomicInteger finishThreadCount = new AtomicInteger(0);

    /**
     * Errors gathered from the batch threads of the current organisation. upgradeByOrg replaces
     * the list for each organisation, and writers synchronise on the list itself. An empty list
     * after a phase is the only signal that the phase succeeded.
     */
    private static List<Throwable> errorList;

    /**
     * Running totals across organisations, reported only in the final log line of executeUpgrade.
     */
    private int realCardSize = 0;
    private int finCardSize = 0;

    /**
     * Names of finance-card header fields, meaning those owned directly by the main entity type,
     * filled by initFinCardFields. Change records for any other field are ignored when original
     * cards are rebuilt.
     */
    private static Set<String> finCardFields = new HashSet<>(16);


    /**
     * Lazily creates the single instance. It is synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized FaOriginalDataUpgradeService getInstance(){
        if (instance == null){
            instance = new FaOriginalDataUpgradeService();
        }
        return instance;
    }

    private FaOriginalDataUpgradeService(){

    }

    /**
     * The row with fid 100000 serves as the upgrade lock: upgradeLocked tests for its presence,
     * and DBLOCK_DELETE_SQL removes the same row.
     */
    private static final String DBLOCK_INSERT_SQL= "insert into t_fa_billparam (fid, fparam, fvalue) values (100000, 'original.upgrade.lock', 'true');";

    private static final String DBLOCK_DELETE_SQL = "delete from t_fa_billparam where fid = 100000;";

    @Override
    public void run() {
        // Set only after this run has inserted the lock row. A run that returned because the lock
        // was already held therefore never deletes another run's lock.
        boolean lockTaken = false;
        try{
            if (upgradeLocked()){
                log.info("数据正在升级中，请勿重复操作。");
                return;
            }
            DB.execute(DBRoute.of("fa"), DBLOCK_INSERT_SQL);
            lockTaken = true;
            // Exceptions from the upgrade are logged and swallowed, and the finally block still
            // releases the lock.
            executeUpgrade();
        } catch (Exception e){
            log.error("FaOriginalDataUpgradeService error is :",e);
        } finally {
            if (lockTaken) {
                DB.execute(DBRoute.of("fa"), DBLOCK_DELETE_SQL);
            }
        }

    }

    /**
     * Looks for the lock row through the fa_billparam entity. It returns true as long as the row
     * inserted by run exists.
     */
    public boolean upgradeLocked(){
        return QueryServiceHelper.exists("fa_billparam", new QFilter[]{new QFilter("id", "=", 100000L)});
    }

    /**
     * Processes organisations one at a time. A failure in one is written to that organisation's
     * log row and the loop continues with the next.
     */
    private void executeUpgrade(){
        long startTime = System.currentTimeMillis();
        // Must run before any finance batch, because createOriginalData filters change records
        // against finCardFields.
        initFinCardFields();
        List<FaOriginalDataUpgradeService.UnSuccessOrgDTO> orgList = findUnUpgradeOrgs();
        int orgSize = 0;
        for (FaOriginalDataUpgradeService.UnSuccessOrgDTO unSuccessOrg : orgList){
            Long logId = unSuccessOrg.getLogId();
            try{
                DynamicObject orgObj = unSuccessOrg.getOrgObj();
                Long orgId = orgObj.getLong("id");
                // Organisations without a previous log row get a new one here, so that success or
                // failure can be recorded against it. Organisations that failed before reuse their
                // existing log id.
                if(logId == null) {
                    FaAssetBookDataUpgradeLogPo insertLog = new FaAssetBookDataUpgradeLogPo(orgId,
                            0L,
                            ResManager.loadKDString("卡片原始数据升级", "FaOriginalDataUpgradeServiceImpl_0", "fi-fa-business"));
                    logId = FaAssetBookDataUpgradeLogUtils.insertLog(insertLog, false);
                    unSuccessOrg.setLogId(logId);
                }
                // Holds the per-organisation function mutex while the upgrade runs, inside a new
                // transaction that is committed only if upgradeByOrg returns normally. Batch
                // threads open their own transactions, so their writes commit independently of
                // this one.
                FunctionMutexHelper.lockWithOrg(orgId, ()->{
                    TXHandle tx = TX.requiresNew();
                    try{
                        upgradeByOrg(unSuccessOrg);
                        tx.commit();
                    } finally {
                        if (tx != null) tx.close();
                    }
                });
                // Counts every organisation from which no exception escaped. This includes
                // organisations whose log was set to ERROR inside upgradeByOrg, because that
                // method catches its own failures.
                orgSize++;
            } catch (Exception e){
                log.error("executeUpgrade: 出现错误，错误信息为：", e);
                // logId is still null here if inserting the log row itself failed, and then no log
                // row is updated.
                if(logId != null) {
                    FaAssetBookDataUpgradeLogUtils.updateLog(logId,
                            FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR, e.getMessage());
                }
            }
        }
        // upgradeByOrg writes split.currentperiod.enable with plain SQL, bypassing the entity
        // layer. Cached t_fa_billparam entries are therefore dropped so the new values are read
        // from the table.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_fa_billparam");
        cacheManager.removeByDt();
        log.info(
                "FaOriginalDataUpgradeServiceImpl.executeUpgrade, 组织数：[{}], 实物卡片数[{}], 财务卡片数[{}], 执行耗时[{}]ms",
                orgSize, realCardSize, finCardSize,(System.currentTimeMillis() - startTime));
    }

    /**
     * Collects the header-field names of fa_card_fin. Properties whose parent is an entry type
     * rather than the main entity type are left out.
     */
    private void initFinCardFields(){
        MainEntityType finEntityType = EntityMetadataCache.getDataEntityType("fa_card_fin");
        Map<String, IDataEntityProperty> finPropertyMap = finEntityType.getAllFields();
        IDataEntityType parent = null;
        for (IDataEntityProperty pro : finPropertyMap.values()){
            String proName = pro.getName();
            parent = pro.getParent();
            if (parent instanceof MainEntityType){
                finCardFields.add(proName);
            }
        }
    }


    /**
     * Builds the organisation list from asset books, not from the log. Each organisation that owns
     * an asset book is returned unless its log for this purpose has status SUCCESS. Example: books
     * for orgs 1, 2 and 3, with org 1 logged SUCCESS and org 2 logged ERROR under log 55, yield
     * org 2 with log 55 and org 3 with a null log id.
     */
    private List<FaOriginalDataUpgradeService.UnSuccessOrgDTO> findUnUpgradeOrgs(){
        long startTime = System.currentTimeMillis();
        List<String> queryFields = new ArrayList<>(2);
        queryFields.add("id");
        queryFields.add("org");
        queryFields.add("status");
        DynamicObjectCollection logObjs = FaAssetBookDataUpgradeLogUtils
                .queryByPurpose(ResManager.loadKDString("卡片原始数据升级", "FaOriginalDataUpgradeServiceImpl_0", "fi-fa-business"),
                        queryFields);
        Set<Long> successOrgIds = new HashSet<>(16);
        Map<Long, Long> failedLogMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(logObjs)) {
            for(DynamicObject logObj: logObjs) {
                Long orgId = logObj.getLong("org");
                Long logId = logObj.getLong("id");
                String status = logObj.getString("status");
                if(FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.SUCCESS.name().equals(status)) {
                    successOrgIds.add(orgId);
                } else {
                    // Any status other than SUCCESS counts as failed. If an organisation has
                    // several such rows, the last one read is kept.
                    failedLogMap.put(orgId, logId);
                }
            }
        }
        // The id != 0 filter loads every asset book except one with id 0, and only its id and org
        // are read.
        DynamicObject[] assetBookArray = BusinessDataServiceHelper.load("fa_assetbook",
                Fa.comma("id", "org"), new QFilter[]{
                        new QFilter("id", "!=", 0L)
                });
        Set<DynamicObject> allOrgSet = new HashSet<>(assetBookArray.length);
        for(DynamicObject assetBook: assetBookArray) {
            DynamicObject org = assetBook.getDynamicObject("org");
            // Books without an organisation contribute nothing.
            if(org != null) {
                allOrgSet.add(assetBook.getDynamicObject("org"));
            }
        }
        List<FaOriginalDataUpgradeService.UnSuccessOrgDTO> unSuccessOrgList = new ArrayList<>(16);
        int needUpgradeOrgSize = 0;
        for(DynamicObject orgObj: allOrgSet) {
            Long orgId = orgObj.getLong("id");
            Long failedLogId = failedLogMap.get(orgId);
            // The emptiness check only skips the lookup. Organisations absent from successOrgIds
            // are always queued.
            if(CollectionUtils.isNotEmpty(successOrgIds) && successOrgIds.contains(orgId)) {
                continue;
            }
            needUpgradeOrgSize++;
            unSuccessOrgList.add(new FaOriginalDataUpgradeService.UnSuccessOrgDTO(orgObj, failedLogId));
        }
        log.info("FaOriginalDataUpgradeServiceImpl.findUnUpgradeOrgs（查询需要升级的组织）执行完毕, " +
                        "账簿表组织总数[{}], 需要升级的组织数[{}], 耗时[{}]ms",
                allOrgSet.size(), needUpgradeOrgSize, System.currentTimeMillis() - startTime);
        return unSuccessOrgList;
    }

    /**
     * Runs the real-card phase, runs the finance phase only if the first left errorList empty, and
     * marks the log SUCCESS only if both did. On success it also sets this organisation's
     * split.currentperiod.enable to 'true'. Failures are written to the log as ERROR and not
     * rethrown, so the caller's transaction still commits.
     */
    private void upgradeByOrg(UnSuccessOrgDTO orgDTO){
        long startTime = System.currentTimeMillis();
        DynamicObject org = orgDTO.getOrgObj();
        Long orgId = org.getLong("id");
        Long logId = orgDTO.getLogId();
        try{
            // A fresh list per organisation keeps an earlier organisation's errors from failing a
            // later one. Each phase waits for all its batches, so no thread of the previous
            // organisation still writes to the old list.
            errorList = new ArrayList<>(16);
            upgradeRealCards(orgId);
            if (CollectionUtils.isEmpty(errorList)){
                // Finance cards need the backup real cards saved by the first phase, which
                // getOriginalRealCardMap looks up. Without them each audited finance card would be
                // rejected with an error.
                upgradeFinCards(orgDTO);
                if (CollectionUtils.isEmpty(errorList)){
                    // 更新该组织下的升级状态为success
                    FaAssetBookDataUpgradeLogUtils.updateLog(logId,
                            FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.SUCCESS, " ");
                    // 更新split.currentperiod.enable 参数值为true
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // Only the parameter row of this organisation is changed.
                    sqlBuilder.append("update t_fa_billparam set fvalue = 'true' where fparam = 'split.currentperiod.enable' and forgid = ?;", new Object[]{orgId});
                    DB.execute(DBRoute.of("fa"), sqlBuilder);
                    log.info("upgradeByOrg: 更新组织[{}]的业务参数[split.currentperiod.enable]为true。", orgId);
                } else {
                    for (Throwable e : errorList){
                        log.error("upgradeByOrg-upgradeFinCards: 出现错误，错误信息为：", e);
                    }
                    // All collected errors, each rendered by ThrowableHelper.toString, are joined
                    // with ';' into one log message.
                    String errorMsg = errorList.stream().map(ThrowableHelper::toString).collect(Collectors.joining(";"));
                    FaAssetBookDataUpgradeLogUtils.updateLog(logId,
                            FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR, errorMsg);
                }
            } else {
                for (Throwable e : errorList){
                    log.error("upgradeByOrg-upgradeRealCards: 出现错误，错误信息为：", e);
                }
                String errorMsg = errorList.stream().map(ThrowableHelper::toString).collect(Collectors.joining(";"));
                FaAssetBookDataUpgradeLogUtils.updateLog(logId,
                        FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR, errorMsg);
            }
        } catch (Exception e){
            log.error("upgradeByOrg: 出现错误，错误信息为：", e);
            if(logId != null) {
                FaAssetBookDataUpgradeLogUtils.updateLog(logId,
                        FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR, e.getMessage());
            }
        }

        log.info("upgradeByOrg: 组织[{}]升级完毕！耗时：{} ms", orgId, System.currentTimeMillis() - startTime);
    }

    /**
     * Selects this organisation's audited (status C) real cards that are not backups and are still
     * flagged as original data. It then batches their fid values and waits for every batch before
     * returning.
     */
    private void upgradeRealCards(Long orgId){
        finishThreadCount = new AtomicInteger(0);
        long startTime = System.currentTimeMillis();
        // 查询实物卡片范围
        SqlBuilder realQuerySql = new SqlBuilder();
        realQuerySql.append("select fid,fmasterid from t_fa_card_real where forgid = ? and fisbak = '0' and foriginaldata = '1' and fbillstatus = 'C'",
                new Object[]{orgId});
        try(DataSet dataSet = DB.queryDataSet("upgradeRealCards", DBRoute.of("fa"), realQuerySql)) {
            int i = 0;
            int batchCount = 0;
            int orgCardSize = 0;
            List<Long> batchRealCardIds = new ArrayList<>(16);
            Iterator<Row> itRow = dataSet.iterator();
            while (itRow.hasNext()) {
                // A full batch is submitted before the current row is read. The continue skips
                // next(), so the row that triggered the check is read on the following pass. With
                // exactly 5000 rows the loop ends holding a full list, which the block below
                // submits.
                if (i == MAX_SIZE_ONE_THREAD) {
                    batchCount++;
                    RealUpgradeThread thread = new RealUpgradeThread(batchRealCardIds);
                    threadPool.executeIncludeRequestContext(thread);
                    // A new list is needed because the submitted thread keeps a reference to the
                    // old one.
                    batchRealCardIds = new ArrayList<>(MAX_SIZE_ONE_THREAD);
                    i = 0;
                    continue;
                }
                orgCardSize++;
                Row row = itRow.next();
                Long realCardId = row.getLong("fid");
                batchRealCardIds.add(realCardId);
                i++;
            }
            // Submits the last batch. When no card matches, nothing is submitted, batchCount stays
            // 0 and the wait below ends at once.
            if (CollectionUtils.isNotEmpty(batchRealCardIds)) {
                batchCount++;
                log.info("batchCount为[{}]; 分批之后剩余batchRealCardIds size为[{}]",
                        batchCount, batchRealCardIds.size());
                RealUpgradeThread thread = new RealUpgradeThread(batchRealCardIds);
                threadPool.executeIncludeRequestContext(thread);
            }
            // 等待所有批次线程执行完毕
            while (batchCount != finishThreadCount.get()) {

            }
            // Reached only once finishThreadCount equals batchCount, meaning every batch thread
            // has run its finally block.
            realCardSize += orgCardSize;
            log.info(
                    "组织[{}]下实物卡片原始数据备份（多线程）执行完毕！ 本批次处理[{}]张，耗时：[{}] ms", orgId,
                    orgCardSize, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Considers this organisation's finance cards whose period equals their business period and is
     * non-zero. It keeps one card per real-card master and depreciation-use pair and skips pairs
     * that already have an original-data card. The chosen ids are then batched and waited on as in
     * upgradeRealCards.
     */
    private void upgradeFinCards(UnSuccessOrgDTO orgDTO){
        finishThreadCount = new AtomicInteger(0);
        long startTime = System.currentTimeMillis();
        DynamicObject orgObj = orgDTO.getOrgObj();
        Long orgId = orgObj.getLong("id");
        // 查询财务卡片范围
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,frealcardmasterid,foriginaldata,fdepreuseid from t_fa_card_fin where forg = ? and fperiodid = fbizperiodid and fperiodid != 0;",
                new Object[]{orgId});
        // 按实物卡片与折旧用途归集当期新增的财务卡片，排除已经升级过原始数据的部分
        Map<String, Long> allSourceFinCardMap = new HashMap<>(16);
        Set<String> hasOriginalFinCards = new HashSet<>(16);
        int size = 0;
        try(DataSet dataSet = DB.queryDataSet("upgradeFinCards", DBRoute.of("fa"), sqlBuilder)) {
            for (Row row : dataSet) {
                Boolean originalData = row.getBoolean("foriginaldata");
                Long realCardMasterId = row.getLong("frealcardmasterid");
                Long depreuseId = row.getLong("fdepreuseid");
                Long finCardId = row.getLong("fid");
                // The key is the master id, '_', then the depreciation-use id, so master 1001 with
                // use 7 gives "1001_7". createOriginalData and
                // findRealMasterDepreuse2NewestFinIdMap build the same format, so all three must
                // stay in step.
                String cardKey = realCardMasterId + KEY_CONNECTOR + depreuseId;
                // If a key has several non-original rows, the last one read wins in
                // allSourceFinCardMap.
                if (originalData) {
                    hasOriginalFinCards.add(cardKey);
                } else {
                    allSourceFinCardMap.put(cardKey, finCardId);
                }
                size++;
            }
        }
        // Removal happens after the scan, so row order does not matter. If "1001_7" has fid 10 as
        // non-original and fid 11 as original data, the key is dropped whichever row comes first.
        for (String cardKey : hasOriginalFinCards){
            allSourceFinCardMap.remove(cardKey);
        }

        log.info("upgradeFinCards: 组织[{}]下查询到新增当期财务卡片[{}]张，其中有[{}]张财务卡片升级过原始数据，已经去处该部分数据。",
                orgId, size - hasOriginalFinCards.size(), hasOriginalFinCards.size());

        // Returns before anything is submitted, so there is no wait and finCardSize is unchanged.
        if (allSourceFinCardMap.isEmpty()){
            return;
        }

        List<Long> batchFincardIds = new ArrayList<>(MAX_SIZE_ONE_THREAD);
        int i = 0;
        int batchCount = 0;

        Iterator<Long> it = allSourceFinCardMap.values().iterator();
        while (it.hasNext()) {
            if (i == MAX_SIZE_ONE_THREAD) {
                batchCount++;
                FinUpgradeThread thread = new FinUpgradeThread(batchFincardIds);
                threadPool.executeIncludeRequestContext(thread);
                batchFincardIds = new ArrayList<>(MAX_SIZE_ONE_THREAD);
                i = 0;
                continue;
            }
            Long finCardId = it.next();
            batchFincardIds.add(finCardId);
            i++;
        }

        if (CollectionUtils.isNotEmpty(batchFincardIds)) {
            batchCount++;
            log.info("batchCount为[{}]; 分批之后剩余batchFincardIds size为[{}]",
                    batchCount, batchFincardIds.size());
            FinUpgradeThread thread = new FinUpgradeThread(batchFincardIds);
            threadPool.executeIncludeRequestContext(thread);
        }
        // 等待所有批次线程执行完毕
        while (batchCount != finishThreadCount.get()) {

        }
        // Counts the cards submitted, not the cards successfully upgraded.
        finCardSize += allSourceFinCardMap.size();
        log.info("组织[{}]下财务卡片原始数据备份（多线程）执行完毕！ 本批次处理[{}]张，耗时：[{}] ms",
                orgId, allSourceFinCardMap.size(), (System.currentTimeMillis() - startTime));
    }

    /**
     * Runs one finance batch. The increment in finally happens even when the batch throws, which
     * is what lets the waiting phase end.
     */
    class FinUpgradeThread implements Runnable{

        private List<Long> finCardIds;

        public FinUpgradeThread(List<Long> finCardIds){
            this.finCardIds = finCardIds;
        }

        @Override
        public void run() {
            try{
                batchUpgradeFinCard(finCardIds);
            } finally {
                finishThreadCount.getAndIncrement();
            }
        }
    }

    /**
     * Runs one real-card batch and always counts itself as finished, like FinUpgradeThread.
     */
    class RealUpgradeThread implements Runnable{

        private List<Long> realCardIds;

        public RealUpgradeThread(List<Long> realCardIds){
            this.realCardIds = realCardIds;
        }

        @Override
        public void run() {
            try{
                batchUpgradeRealCard(realCardIds);
            } finally {
                finishThreadCount.getAndIncrement();
            }
        }
    }

    /**
     * Order inside the transaction matters. createOriginalData yields pairs of newest card id and
     * original card id, and the next three steps use them to repoint voucher tracking rows, asset
     * finance entries and attachments. Any exception rolls back the whole batch and goes into
     * errorList. Errors that createOriginalData records without throwing still let the batch
     * commit.
     */
    private void batchUpgradeFinCard(List<Long> finCardIds){
        TXHandle tx = TX.requiresNew();
        try{
            // 创建原始财务卡片，重置当期财务卡片状态
            Map<Long, Long> idRelationMap = createOriginalData(finCardIds);
            // 更新凭证依赖的财务卡片主键
            updateVoucherFinCardId(idRelationMap);
            // 更新资产财务分录引用的原始财务卡片id
            updateAssetFinCardEntry(idRelationMap);
            // 复制财务卡片附件
            copyFinAttachments(idRelationMap);
            tx.commit();
        } catch (Exception failure){
            log.error("batchUpgradeFinCard error is : ", failure);
            // Several batch threads can fail at once, so additions are synchronised on the shared
            // list.
            synchronized(errorList) {
                errorList.add(failure);
            }
            tx.markRollback();
            return;
        } finally {
            if (tx != null) tx.close();
        }

    }

    /**
     * Clears the original-data flag on the batch's current real cards. It then saves a clone of
     * each, flagged as backup and original data, and copies attachments onto the clones, all in
     * one transaction.
     */
    private void batchUpgradeRealCard(List<Long> realCardIds) {
        TXHandle tx = TX.requiresNew();
        log.info("batchUpgradeRealCard doing! size : {}", realCardIds.size());
        try {
            // 将当前实物卡片标记为非原始数据
            SqlBuilder updateSql = new SqlBuilder();
            // Runs before the cards are loaded, so the loaded cards already carry originaldata
            // false until their clones are flagged below.
            updateSql.append("update t_fa_card_real set foriginaldata = '0' where ");
            updateSql.appendIn(" fmasterid ", realCardIds.toArray());
            DB.execute(DBRoute.of("fa"), updateSql);
            log.info("batchUpgradeRealCard update t_fa_card_real foriginaldata done! ");
            List<DynamicObject> originalRealCards = new ArrayList<>(realCardIds.size());
            // 复制实物卡片和对应的附件
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_real"));

            for (DynamicObject realCard : realCards) {
                CloneUtils cloneUtils = new CloneUtils(true, true);
                DynamicObject originalRealCard = (DynamicObject) cloneUtils.clone(realCard);
                // These two flags are exactly what getOriginalRealCardMap later selects on (fisbak
                // = '1' and foriginaldata = '1').
                originalRealCard.set("isbak", Boolean.TRUE);
                originalRealCard.set("originaldata", Boolean.TRUE);
                originalRealCards.add(originalRealCard);
            }
            SaveServiceHelper.save(originalRealCards.toArray(new DynamicObject[0]));
            // Called after save, so each clone's id is read from the saved object.
            copyRealAttachments(originalRealCards);
            log.info("batchUpgradeRealCard save realcards done! size : {}",
                    originalRealCards.size());
        } catch (Exception failure) {
            log.error("batchUpgradeRealCard error is : ", failure);
            synchronized(errorList) {
                errorList.add(failure);
            }
            tx.markRollback();
            return;
        } finally {
            if (tx != null)
                tx.close();
        }

    }

    /**
     * Maps each clone's masterid to a single target, the clone's own id, so attachments stored
     * under that master id are copied onto the clone. If two clones share a master id, only the
     * last one is kept as the target.
     */
    private void copyRealAttachments(List<DynamicObject> originalRealCards) {
        Map<Object, List<Object>> sourceId2TargetIdMap = new HashMap<>(originalRealCards.size());
        for (DynamicObject realCard : originalRealCards){
            Long masterId = realCard.getLong("masterid");
            List<Object> targetIds = new ArrayList<>(1);
            targetIds.add(realCard.getLong("id"));
            sourceId2TargetIdMap.put(masterId, targetIds);
        }
        AttachmentUtils.copyAttachments("fa_card_real", "fa_card_real", ATTACHMENT_PANEL, sourceId2TargetIdMap);
    }

    /**
     * The source is the newest finance card id and the target is the original card created for it.
     * Keys come from idRelationMap, so cards without a newest counterpart get no attachments.
     */
    private void copyFinAttachments(Map<Long, Long> finIdOriFinIdMap){
        Map<Object, List<Object>> sourceId2TargetIdMap = new HashMap<>(finIdOriFinIdMap.size());
        for (Map.Entry<Long, Long> entry : finIdOriFinIdMap.entrySet()){
            Long finId = entry.getKey();
            Long oriFinId = entry.getValue();
            List<Object> targetIds = new ArrayList<>(1);
            targetIds.add(oriFinId);
            sourceId2TargetIdMap.put(finId, targetIds);
        }
        if (!sourceId2TargetIdMap.isEmpty()){
            AttachmentUtils.copyAttachments("fa_card_fin", "fa_card_fin", ATTACHMENT_PANEL, sourceId2TargetIdMap);
        }

    }

    /**
     * 拷贝原始财务卡片，复制之前的财务卡片到原始卡片，设置基础信息；未审核的财务卡片直接标记为原始数据
     */
    private Map<Long, Long> createOriginalData(List<Long> finCardIds){

        // Audited cards (status C, compared case-insensitively) each get a new original-data
        // clone, and all other cards are updated in place to become original data. The returned
        // map links each newest finance card id to the clone built for its master/use pair. It is
        // empty when no audited card matched.
        DynamicObject[] finCards = BusinessDataServiceHelper
                .load(finCardIds.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));

        List<Long> auditFinCardIds = new ArrayList<>(finCardIds.size());
        Set<Long> auditFinRealMasterIds = new HashSet<>(finCardIds.size());
        List<DynamicObject> auditFinCards = new ArrayList<>(16);
        Set<Long> unAuditFinCardIds = new HashSet<>(16);
        for (DynamicObject finCard : finCards){
            String billStatus = finCard.getString("billstatus");
            if (BillStatus.C.name().equalsIgnoreCase(billStatus)){
                auditFinCards.add(finCard);
                auditFinCardIds.add(finCard.getLong("id"));
                auditFinRealMasterIds.add(finCard.getLong("realcardmasterid"));
            } else {
                unAuditFinCardIds.add(finCard.getLong("id"));
            }
        }

        // Looked up once per batch for all audited masters, using the same key format as
        // upgradeFinCards.
        Map<String, Long> realMasterDepreuse2NewestFinIdMap = findRealMasterDepreuse2NewestFinIdMap(auditFinRealMasterIds);
        Map<Long, Long> idRelationMap = new HashMap<>(auditFinCardIds.size());
        // 复制已经审核的财务卡片信息
        if (CollectionUtils.isNotEmpty(auditFinCards)){
            // 查询原值、原始实物卡片id、卡片变更前值和资产减值信息
            Map<Long, BigDecimal> finCardOriginalValMap = new HashMap<>(auditFinCardIds.size());
            Map<Long, Long> originalRealMap = new HashMap<>(auditFinCardIds.size());
            CardBizDTO bizDTO = new CardBizDTO(auditFinCardIds.size());
            fieldsInfoFromOtherBills(finCardOriginalValMap, originalRealMap, bizDTO, auditFinCardIds, auditFinRealMasterIds);

            Map<Long, List<CardChangeDTO>> finChangeFieldsMap = bizDTO.getFinChangeFieldsMap();
            Map<String, BigDecimal> devalueMap = bizDTO.getDevalueMap();
            // Reduces each card's change history to one record per field: the one with the
            // earliest audit time.
            Map<Long, Map<String, CardChangeDTO>> earliestChangeMap = new HashMap<>(finChangeFieldsMap.size());
            for (Map.Entry<Long, List<CardChangeDTO>> changeEntry : finChangeFieldsMap.entrySet()){
                earliestChangeMap.put(changeEntry.getKey(), getEarliestChange(changeEntry.getValue()));
            }
            // 生成不重复的财务卡片主键
            long[] cardIds = DB.genLongIds("t_fa_card_fin", auditFinCardIds.size());
            // Index into cardIds, advanced only for cards actually cloned. Example: with 3 audited
            // cards and the second one skipped, the clones get cardIds[0] and cardIds[1], and
            // cardIds[2] stays unused.
            int i = 0;
            List<DynamicObject> originalFinCards = new ArrayList<>(auditFinCardIds.size());
            for (DynamicObject finCard : auditFinCards){
                Long finCardId = finCard.getLong("id");
                String cardNumber = finCard.getString("number");
                Long periodId = finCard.getLong(Fa.id("period"));
                Long realCardMasterId = finCard.getLong("realcardmasterid");
                Long depreuseId = finCard.getLong(Fa.id("depreuse"));

                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                // A missing asset book is recorded as an error and the card is skipped without
                // throwing. The other clones in the batch are still saved and committed, and
                // upgradeByOrg then marks the organisation ERROR.
                if (assetBook == null){
                    synchronized (errorList){
                        errorList.add(new KDBizException(String.format(ResManager
                                .loadKDString("财务卡片[%s]未找到关联的账簿，请先修复数据。",
                                        "FaOriginalDataUpgradeServiceImpl_2",
                                        "fi-fa-business"), cardNumber)));
                    }
                    continue;
                }
                // 查出原始实物卡片信息
                Long originalRealId = originalRealMap.get(realCardMasterId);
                // The backup real card comes from the first phase. A zero id is treated the same
                // as none.
                if (originalRealId == null || originalRealId == 0L){
                    synchronized(errorList) {
                        errorList.add(new KDBizException(String.format(ResManager
                                .loadKDString("财务卡片[%s]未找到关联的原始实物卡片。",
                                        "FaOriginalDataUpgradeServiceImpl_1",
                                        "fi-fa-business"), cardNumber)));
                    }
                    continue;
                }
                // The period type of the card's asset book, used below to map each change date to
                // a period.
                Long periodTypeId = assetBook.getDynamicObject("periodtype").getLong("id");
                BigDecimal iOriginalValue = finCardOriginalValMap.get(finCardId);
                // The clone gets a fresh id from cardIds, and createtime is set back from the
                // source card.
                DynamicObject originalFinCard = (DynamicObject) new CloneUtils(true, true).clone(finCard);
                originalFinCard.set("id", cardIds[i]);
                originalFinCard.set("createtime", finCard.get("createtime"));
                // bizperiod and endperiod are both set to the card's own period, so the clone
                // covers only that period.
                originalFinCard.set("bizperiod", finCard.get("period"));
                originalFinCard.set("endperiod", originalFinCard.get("period"));
                // 设置原值，从i表获取
                if (iOriginalValue != null && new BigDecimal("-1").compareTo(iOriginalValue) != 0){
                    // The initial original value from the i table wins unless it is absent or
                    // numerically equal to -1. Because compareTo is used, -1.00 also counts as -1.
                    originalFinCard.set("originalval", iOriginalValue);
                }

                // The month and year original-value changes are set to the clone's full original
                // value, and the month impairment change is zeroed.
                originalFinCard.set("monthorigvalchg", originalFinCard.get("originalval"));
                originalFinCard.set("yearorigvalchg", originalFinCard.get("originalval"));
                originalFinCard.set("monthdeprechg", new BigDecimal("0"));
                // 减值准备
                BigDecimal originalDecval = finCard.getBigDecimal("decval").subtract(finCard.getBigDecimal("monthdeprechg"));
                // The key matches devalueMap's "card_period" format, so only impairment bills of
                // the card's own period apply.
                String devKey = finCardId + KEY_CONNECTOR + periodId;
                BigDecimal billDevalue = devalueMap.get(devKey);
                // 有资产减值单
                if (billDevalue != null){
                    originalDecval = finCard.getBigDecimal("decval").subtract(billDevalue);
                }
                // Without bills, decval 500 and monthdeprechg 100 leave 400. With bills totalling
                // 150, the result is 500 − 150 = 350.
                originalFinCard.set("decval", originalDecval);
                // 设置原始卡片特征值
                // 本期折旧留在最新的财务卡片上
                originalFinCard.set("addupyeardepre", finCard.getBigDecimal("addupyeardepre").subtract(finCard.getBigDecimal("monthdepre")));
                // Year and accumulated depreciation drop the current month's depreciation, and
                // depredamount drops the additional amount.
                originalFinCard.set("accumdepre", finCard.getBigDecimal("accumdepre").subtract(finCard.getBigDecimal("monthdepre")));
                originalFinCard.set("depredamount", finCard.getBigDecimal("depredamount").subtract(finCard.getBigDecimal("addidepreamount")));
                // Worked example: original value 10000, accumdepre 3000 and monthdepre 200 give
                // accumdepre 2800 and networth 7200. With decval 350, netamount is 6850.
                originalFinCard.set("networth", originalFinCard.getBigDecimal("originalval")
                        .subtract(originalFinCard.getBigDecimal("accumdepre")));
                originalFinCard.set("netamount", originalFinCard.getBigDecimal("networth").subtract(originalDecval));
                // Together with the zeroed monthdepre and addidepreamount below, current-period
                // depreciation stays only on the newest card.
                originalFinCard.set("isneeddepre", false);  // 原始卡片不需要进行折旧计提
                originalFinCard.set("monthdepre", new BigDecimal("0"));
                originalFinCard.set("addidepreamount", new BigDecimal("0")); // 本期数据在新卡片
                originalFinCard.set("originaldata", Boolean.TRUE);
                // modifytime is refreshed only when the source had one, and an empty one stays
                // empty.
                if (originalFinCard.getDate("modifytime") != null){
                    originalFinCard.set("modifytime", new Date());
                }
                // Both the reference and its id column point to the backup real card from the
                // first phase.
                originalFinCard.set("realcard", originalRealId);
                originalFinCard.set(Fa.id("realcard"), originalRealId);
                // 财务卡片字段逐个还原，取审核时间最早的变更记录，变更日期落在本期的还原为变更前值
                Map<String, CardChangeDTO> earliestFieldChangeMap = earliestChangeMap.get(finCardId);
                // Restores header fields changed in this card's period. For each field the
                // earliest audited change is taken, and its before-value is written only when its
                // change date falls in the card's period. Example: originalval changed this period
                // from 8000 is restored to 8000, while a change dated in an earlier period is
                // ignored.
                if (earliestFieldChangeMap != null && !earliestFieldChangeMap.isEmpty()){
                    for (Map.Entry<String, CardChangeDTO> fieldChangeEntry : earliestFieldChangeMap.entrySet()){
                        String changeField = fieldChangeEntry.getKey();
                        if (!finCardFields.contains(changeField)){
                            continue;
                        }
                        Date changeTime = fieldChangeEntry.getValue().getChangeTime();
                        DynamicObject changePeriod = PeriodUtil.getPeriodByDate(changeTime, "id", periodTypeId);
                        // A change date that maps to no period is skipped as well.
                        if (changePeriod == null || periodId.longValue() != changePeriod.getLong("id")){
                            continue;
                        }
                        originalFinCard.set(changeField, fieldChangeEntry.getValue().getBeforeValue());
                    }
                }
                // Link rows copied from the source are removed before createBotpRelation adds
                // links for the clones.
                DynamicObjectCollection billHeads = originalFinCard.getDynamicObjectCollection("billhead_lk");
                billHeads.clear();
                originalFinCards.add(originalFinCard);
                String key = realCardMasterId + KEY_CONNECTOR + depreuseId;
                Long newestFinId = realMasterDepreuse2NewestFinIdMap.get(key);
                // 最新的财务卡片可能不存在
                if (newestFinId != null){
                    // Without a newest card for the pair, the clone is still saved but nothing is
                    // repointed to it.
                    idRelationMap.put(newestFinId, cardIds[i]);
                }
                i++;
            }
            // 已经审核的财务卡片关联新拆分的原始卡片单据
            FaCardBotpUtil.createBotpRelation(originalFinCards.toArray(new DynamicObject[0]));
            // 保存原始财务卡片
            SaveServiceHelper.save(originalFinCards.toArray(new DynamicObject[0]));

        }
        // 未审核的财务卡片直接标记为原始数据
        if (CollectionUtils.isNotEmpty(unAuditFinCardIds)){
            SqlBuilder updateBuilder = new SqlBuilder();
            // Unaudited cards are not copied. They end in their own period, become original data
            // and are no longer depreciated.
            updateBuilder.append("update t_fa_card_fin set fendperiodid = fperiodid,foriginaldata = '1',fisneeddepre = '0' where ");
            updateBuilder.appendIn("fid", unAuditFinCardIds.toArray());
            DB.execute(DBRoute.of("fa"), updateBuilder);
        }

        return idRelationMap;
    }


    /**
     * Returns, per "master_use" key, the id of the finance card whose end period id equals the
     * fixed value in the query. A later row with the same key overwrites an earlier one. An empty
     * input returns an empty map without querying.
     */
    private Map<String, Long> findRealMasterDepreuse2NewestFinIdMap(Set<Long> auditFinRealMasterIds){
        Map<String, Long> realMasterDepreuse2NewestFinIdMap = new HashMap<>(auditFinRealMasterIds.size());
        if (auditFinRealMasterIds.isEmpty()){
            return realMasterDepreuse2NewestFinIdMap;
        }
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,frealcardmasterid,fdepreuseid from t_fa_card_fin where fendperiodid = ? and ", new Object[]{99999999999L});
        querySql.appendIn(" frealcardmasterid ", auditFinRealMasterIds.toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet("findRealMasterDepreUse2NewestFinIdMap", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long finId = row.getLong("fid");
                Long realMasterid = row.getLong("frealcardmasterid");
                Long depreuseId = row.getLong("fdepreuseid");
                String key = realMasterid + KEY_CONNECTOR + depreuseId;
                realMasterDepreuse2NewestFinIdMap.put(key, finId);
            }
        }
        return realMasterDepreuse2NewestFinIdMap;
    }

    /**
     * 要批量查询的信息，财务卡片原值、实物卡片主键、财务卡片变更单、财务卡片资产减值单信息
     * @param finCardOriginalValMap 原值信息
     * @param originalRealMap 实物卡片主键->实物原始卡片id映射
     * @param bizDTO 财务卡片字段变更map、资产减值单map
     * @param finCardIds 财务卡片id列表
     * @param realMasterId 实物卡片主键列表
     */
    private void fieldsInfoFromOtherBills(Map<Long, BigDecimal> finCardOriginalValMap,
                                          Map<Long, Long> originalRealMap,
                                          CardBizDTO bizDTO,
                                          List<Long> finCardIds,
                                          Set<Long> realMasterId){
        // 查询财务卡片i表，获得财务卡片的原值
        SqlBuilder builder = new SqlBuilder();
        // Reads the i table's initial original value per card. A card without a row there keeps
        // its own original value in createOriginalData.
        builder.append("select fid,finitoriginalval from t_fa_card_fin_i where ");
        builder.appendIn("fid", finCardIds.toArray());
        try(DataSet iDataSet = DB.queryDataSet("fieldsInfoFromOtherBills_0", DBRoute.of("fa"), builder)) {
            for (Row row : iDataSet) {
                finCardOriginalValMap.put(row.getLong("fid"), row.getBigDecimal("finitoriginalval"));
            }
        }

        // 查询原始卡片
        getOriginalRealCardMap(realMasterId, originalRealMap);

        // 收集已审核变更单中财务卡片字段的变更记录
        Map<Long, List<CardChangeDTO>> finChangeFieldsMap = bizDTO.getFinChangeFieldsMap();
        Map<String, BigDecimal> devalueMap = bizDTO.getDevalueMap();
        SqlBuilder chgBuilder = new SqlBuilder();
        chgBuilder.append("select chg.fauditdate audittime,chg.fchangedate changetime," +
                "entry.ffield field,entry.ffincardid fincardid,entry.fbeforevalue befval " +
                "from t_fa_changefieldentry entry left join t_fa_changebill chg on chg.fid = entry.fid where chg.fbillstatus = 'C' and ");
        // Change rows are selected by real-card master, not by finance card, so they may cover
        // cards outside the batch. createOriginalData only looks up the cards it clones.
        chgBuilder.appendIn("frealcardmasterid", realMasterId.toArray());
        try(DataSet chgDataSet = DB.queryDataSet("fieldsInfoFromOtherBills_1", DBRoute.of("fa"), chgBuilder)) {
            for (Row row : chgDataSet) {
                Date auditTime = row.getDate("audittime");
                Date changeTime = row.getDate("changetime");
                String field = row.getString("field");
                Long finCardId = row.getLong("fincardid");
                Object befVal = row.get("befval");
                // Field names are stored as entity.field. "fa_card_fin.originalval" is kept under
                // originalval, while entries for other entities are ignored.
                String[] fieldArray = field.split("\\.");
                if (fieldArray[0].equals("fa_card_fin")) {
                    List<CardChangeDTO> finChangeList = finChangeFieldsMap.get(finCardId);
                    if (finChangeList == null) {
                        finChangeList = new ArrayList<>(8);
                        finChangeFieldsMap.put(finCardId, finChangeList);
                    }
                    finChangeList.add(new CardChangeDTO(auditTime, changeTime, fieldArray[1], befVal));
                }
            }
        }
        // 查询资产减值信息，按财务卡片和减值期间汇总
        SqlBuilder devalueBuilder = new SqlBuilder();
        devalueBuilder.append("select a.ffincardid fincardid,a.fdecval decval,b.fdevalueperiod devalueperiodid from t_fa_asset_devalue_info a left join t_fa_asset_devalue b on a.fid = b.fid where ");
        devalueBuilder.appendIn("a.ffincardid", finCardIds.toArray());
        try(DataSet devalueDataSet = DB.queryDataSet("fieldsInfoFromOtherBills_2", DBRoute.of("fa"), devalueBuilder)) {
            for (Row row : devalueDataSet) {
                Long fincardId = row.getLong("fincardid");
                BigDecimal decval = row.getBigDecimal("decval");
                Long devaluePeriodId = row.getLong("devalueperiodid");
                // Sums impairment per card and period. Rows of 100 and 50 for card 7 in period 3
                // give "7_3" → 150.
                BigDecimal oldDecval = devalueMap.get(fincardId + KEY_CONNECTOR + devaluePeriodId);
                if (oldDecval != null) {
                    decval = decval.add(oldDecval);
                }
                devalueMap.put(fincardId + KEY_CONNECTOR + devaluePeriodId, decval);
            }
        }
    }

    /**
     * Fills master id → id of the backup real card that has both the original-data and backup
     * flags set. If several exist for one master, the last one read wins.
     */
    private void getOriginalRealCardMap(Set<Long> realMasterId, Map<Long, Long> originalRealMap){
        SqlBuilder bakBuilder = new SqlBuilder();
        bakBuilder.append("select fid,fmasterid from t_fa_card_real where foriginaldata = '1' and fisbak = '1' and ");
        bakBuilder.appendIn("fmasterid", realMasterId.toArray());
        try(DataSet bakDataSet = DB.queryDataSet("getOriginalRealCardMap", DBRoute.of("fa"), bakBuilder)) {
            for (Row row : bakDataSet) {
                Long realCardId = row.getLong("fid");
                Long masterId = row.getLong("fmasterid");
                originalRealMap.put(masterId, realCardId);
            }
        }
    }

    /**
     * Groups records by field and keeps the one with the earliest audit time. Each group holds at
     * least one record, so orElse(null) never yields null here.
     */
    private Map<String, CardChangeDTO> getEarliestChange(List<CardChangeDTO> changeList){
        Map<String, CardChangeDTO> minByAuditTime = changeList.stream()
                .collect(Collectors.groupingBy(CardChangeDTO::getField,
                        Collectors.minBy(CardChangeDTO::compareByAuditTime)))
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().orElse(null)
                ));
        return minByAuditTime;
    }


    /**
     * Pairs an organisation with its upgrade log id. A null log id means no log row exists yet,
     * and executeUpgrade inserts one.
     */
    public static class UnSuccessOrgDTO{
        private DynamicObject orgObj;
        private Long logId;

        public UnSuccessOrgDTO(DynamicObject orgObj, Long logId) {
            this.orgObj = orgObj;
            this.logId = logId;
        }

        public DynamicObject getOrgObj() {
            return orgObj;
        }

        public void setOrgObj(DynamicObject orgObj) {
            this.orgObj = orgObj;
        }

        public Long getLogId() {
            return logId;
        }

        public void setLogId(Long logId) {
            this.logId = logId;
        }
    }

    /**
     * One audited change of a finance-card field: when it was audited, its change date, and the
     * field's value before the change.
     */
    public static class CardChangeDTO{
        private Date auditTime;
        private Date changeTime;
        private String field;
        private Object beforeValue;

        public CardChangeDTO(Date auditTime, Date changeTime, String field, Object beforeValue) {
            this.auditTime = auditTime;
            this.changeTime = changeTime;
            this.field = field;
            this.beforeValue = beforeValue;
        }

        public Date getAuditTime() {
            return auditTime;
        }

        public void setAuditTime(Date auditTime) {
            this.auditTime = auditTime;
        }

        public Date getChangeTime() {
            return changeTime;
        }

        public void setChangeTime(Date changeTime) {
            this.changeTime = changeTime;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public Object getBeforeValue() {
            return beforeValue;
        }

        public void setBeforeValue(Object beforeValue) {
            this.beforeValue = beforeValue;
        }

        /**
         * Used by getEarliestChange, and needs a non-null audit time on this record.
         */
        public int compareByAuditTime(CardChangeDTO other){
            return auditTime.compareTo(other.getAuditTime());
        }
    }

    /**
     * Holds two maps that fieldsInfoFromOtherBills fills and createOriginalData reads: change
     * records per finance card id, and summed impairment per "card_period" key.
     */
    public static class CardBizDTO{

        Map<Long, List<CardChangeDTO>> finChangeFieldsMap;
        Map<String, BigDecimal> devalueMap;

        public CardBizDTO(int size) {
            this.finChangeFieldsMap = new HashMap<>(size);
            this.devalueMap =  new HashMap<>(size);
        }

        public Map<Long, List<CardChangeDTO>> getFinChangeFieldsMap() {
            return finChangeFieldsMap;
        }

        public void setFinChangeFieldsMap(Map<Long, List<CardChangeDTO>> finChangeFieldsMap) {
            this.finChangeFieldsMap = finChangeFieldsMap;
        }

        public Map<String, BigDecimal> getDevalueMap() {
            return devalueMap;
        }

        public void setDevalueMap(Map<String, BigDecimal> devalueMap) {
            this.devalueMap = devalueMap;
        }
    }

    /**
     * Repoints t_ai_daptracker rows of bill type fa_card_fin from the newest card id to the
     * original card id, as one batched update per pair.
     */
    private void updateVoucherFinCardId(Map<Long, Long> idRelationMap){
        if (idRelationMap == null || idRelationMap.isEmpty()){
            return;
        }
        List<Object[]> params = new ArrayList<>(idRelationMap.size());
        for (Map.Entry<Long, Long> relationEntry : idRelationMap.entrySet()){
            // Parameter order matches the placeholders: the new id for the set clause, the old id
            // for the where clause.
            params.add(new Object[]{relationEntry.getValue(), relationEntry.getKey()});
        }
        DB.executeBatch(DBRoute.of("fa"), "update t_ai_daptracker set fsourcebillid = ? where fsourcebillid = ? and fbilltype = 'fa_card_fin';", params);
    }

    /**
     * Sets foriginalfincardid on asset finance entries that reference the newest card, so they
     * point at the original card created for it.
     */
    private void updateAssetFinCardEntry(Map<Long, Long> idRelationMap){
        if (idRelationMap == null || idRelationMap.isEmpty()){
            return;
        }
        List<Object[]> params = new ArrayList<>(idRelationMap.size());
        for (Map.Entry<Long, Long> relationEntry : idRelationMap.entrySet()){
            params.add(new Object[]{relationEntry.getValue(), relationEntry.getKey()});
        }
        String updateSql = "update t_fa_asset_finentry set foriginalfincardid = ? where ffincardid = ?;";
        DB.executeBatch(DBRoute.of("fa"), updateSql, params);
    }
}
