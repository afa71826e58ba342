/*
 * Rebuilds the rows of t_fa_asset_finentry from the current financial cards of each non-backup
 * real card, optionally limited to one organization and a list of asset numbers taken from the
 * constructor parameter. executeUpgradeService takes a distributed lock and then runs execute,
 * which streams real card ids in batches of 1000 into processBatch. processBatch deletes and
 * reinserts the batch's entry rows in a single transaction. When the split.currentperiod.enable
 * bill parameter exists with value true, updateOriFinCardId also links each current financial card
 * to its original one. countCards is used only for the progress log.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.fa.business.service.api.AssetCardFinEntryUpgradeService;
import kd.fi.fa.business.utils.FaBillParamUtils;

/**
 * 资产卡片财务分录升级：按实物卡片重建 t_fa_asset_finentry 中的财务分录数据。
 */
public class AssetCardFinEntryUpgradeServiceImpl implements AssetCardFinEntryUpgradeService {
    /**
     * Serves both as the logger name and as the algo key for the queries.
     */
    private static final String ALGO_KEY = AssetCardFinEntryUpgradeServiceImpl.class.getName();
    private static final Log logger = LogFactory.getLog(ALGO_KEY);
    /**
     * Shared by executeUpgradeService and unlockUpgradeLock, so forceUnlock can clear a lock left
     * behind by a stuck run.
     */
    private static final String LOCK_KEY = "fi/fa/AssetCardFinEntryUpgradeService";
    private final DBRoute faRoute = DBRoute.of("fa");

    /**
     * A null or blank value means every organization; it is parsed only by appendRealCardFilters.
     */
    private final String param;

    /**
     * 构造函数，前端接收自定义参数传递给后台，format为 "组织编码:1234;资产编码:0001,0002,0003,0004,0005"
     * 示例值为 “组织编码:1234”
     * 当全部组织中的资产升级，可以传递空字符串，或者null
     * 如果传递了非法数据，则抛异常。
     *
     * @param param 自定义升级参数
     */
    public AssetCardFinEntryUpgradeServiceImpl(String param) {
        this.param = param;
        logger.info("资产卡片财务分录升级：参数[{}]", param);
    }

    /**
     * 在分布式锁保护下执行资产卡片财务分录升级
     */
    @Override
    public void executeUpgradeService() {
        // tryLock does not wait, so a second concurrent call fails at once, and try-with-resources
        // releases the lock however execute ends.
        try (DLock lock = DLock.create(LOCK_KEY).fastMode()) {
            boolean tryLock = lock.tryLock();
            if (!tryLock) {
                // 获取不到锁，不再处理。
                logger.info("资产卡片财务分录升级：未获取到分布式锁，正在升级中，不再重复处理");
                throw new KDBizException(ResManager.loadKDString("正在升级中，请勿重复执行。", "AssetCardFinEntryUpgradeServiceImpl_0", "fi-fa-business", new Object[0]));
            }
            // 执行升级
            execute();
        } catch (Exception e) {
            logger.error("资产卡片财务分录升级：升级发生异常", e);
            // The busy-lock KDBizException also passes through this catch, so it is logged as an
            // error before it reaches the caller.
            throw e;
        }
    }

    /**
     * 强制释放升级锁
     */
    @Override
    public void unlockUpgradeLock() {
        DLock.forceUnlock(LOCK_KEY);
    }

    /**
     * 按参数条件查询实物卡片，然后重建其财务分录
     * 因为卡片数量可能很大，所以需要分批次处理
     */
    private void execute() {
        // 卡片总量
        int countCards = countCards();
        logger.info("资产卡片财务分录升级：卡片总量[{}]", countCards);
        SqlBuilder queryRealCardSql = new SqlBuilder();
        queryRealCardSql.append("select fid from t_fa_card_real ");
        appendRealCardFilters(queryRealCardSql);
        try (DataSet realCardDataSet = DB.queryDataSet(ALGO_KEY, faRoute, queryRealCardSql)) {
            // With 2500 matching cards, the loop flushes two full batches of 1000, and the
            // remaining 500 are handled after the loop.
            int cardBatchNum = 1000;
            List<Long> realCardIdList = new ArrayList<>(cardBatchNum);
            int processedCardNum = 0;
            for (Row row : realCardDataSet) {
                Long realCardId = row.getLong("fid");
                realCardIdList.add(realCardId);
                if (realCardIdList.size() >= cardBatchNum) {
                    processBatch(realCardIdList);
                    processedCardNum += realCardIdList.size();
                    realCardIdList.clear();
                    logger.info("资产卡片财务分录升级：处理完一批卡片，升级进度[{}/{}]", processedCardNum, countCards);
                }
            }
            // Flushes the last partial batch, which the in-loop size check never reaches.
            if (!realCardIdList.isEmpty()) {
                processBatch(realCardIdList);
                processedCardNum += realCardIdList.size();
                realCardIdList.clear();
            }
            logger.info("资产卡片财务分录升级：所有卡片升级完毕，升级进度[{}/{}]", processedCardNum, countCards);
        }
    }

    /**
     * 查询出卡片的全部财务卡片，然后对此部分卡片中的财务数据生成新的财务分录标识行
     * 1.删除旧有的分录数据
     * 2.写入新的分录数据
     *
     * @param realCardIdList 实物卡片id列表
     */
    private void processBatch(List<Long> realCardIdList) {
        // 通过实物卡片id查询到当前有效的财务卡片（结束期间为最大值）
        SqlBuilder queryFinCardSql = new SqlBuilder();
        queryFinCardSql.append("select b.fid, b.frealcardid, b.frealcardmasterid ");
        queryFinCardSql.append(" from t_fa_assetbook a left join t_fa_card_fin b ");
        queryFinCardSql.append(" on a.fid = b.fassetbookid ");
        // 99999999999 as the end period selects only the currently valid financial card versions.
        queryFinCardSql.append(" where b.fendperiodid = ? ", 99999999999L);
        queryFinCardSql.appendIn(" and b.frealcardid ", realCardIdList.toArray());
        // 按照主账簿优先排序
        queryFinCardSql.append(" order by b.frealcardid, a.fismainbook desc");
        try (DataSet finCardDataSet = DB.queryDataSet(ALGO_KEY, faRoute, queryFinCardSql)) {
            int countFinCard;
            // Counting uses a copy so that finCardDataSet can still be iterated below; the count
            // sizes both the id generation and the parameter list.
            try (DataSet countDataSet = finCardDataSet.copy()) {
                countFinCard = countDataSet.count("fid", false);
            }
            // 预生成分录id
            long[] entryIdArr = DBServiceHelper.genLongIds("t_fa_asset_finentry", countFinCard);
            // 前一个循环中的卡片id，默认为0，保证不影响下面自增的初始化
            long lastRealCardId = 0L;
            // 自增序号
            int seq = 1;
            // entryId取值数组的下标
            int idIndex = 0;
            // 参数数组
            List<Object[]> insertParams = new ArrayList<>(countFinCard);
            // 资产卡片主体id
            Set<Long> realCardMasterIds = new HashSet<>(16);
            for (Row row : finCardDataSet) {
                Long realCardId = row.getLong("frealcardid");
                Long finCardId = row.getLong("fid");
                Long realMasterId = row.getLong("frealcardmasterid");
                // 关联资产卡片主干，查询原始财务资产卡片
                realCardMasterIds.add(realMasterId);
                // lastRealCardId starts at 0, so the first row always resets seq. For rows of card
                // 10 (main book), card 10, then card 11, seq becomes 1, 2, 1.
                if (realCardId != lastRealCardId) {
                    seq = 1;
                } else {
                    seq++;
                }
                // Column fid holds the real card id, and each row consumes the next pre-generated
                // entry id.
                Object[] params = new Object[]{realCardId, entryIdArr[idIndex++], seq, finCardId};
                insertParams.add(params);
                lastRealCardId = realCardId;
            }
            SqlBuilder deleteHisDataSql = new SqlBuilder();
            deleteHisDataSql.append("delete from t_fa_asset_finentry where ");
            // Old rows are removed for every real card in the batch, including cards that have no
            // current financial card.
            deleteHisDataSql.appendIn(" fid ", realCardIdList.toArray());
            String insertNewDataSql = "insert into t_fa_asset_finentry"
                    + "(fid, fentryid, fseq, ffincardid) values (?, ?, ?, ?);";
            // When no card in the batch has a current financial card, nothing is deleted, so the
            // old entry rows of those cards stay.
            if (insertParams.isEmpty()) {
                return;
            }
            // The delete, the insert and the optional original-card update share one transaction,
            // and markRollback undoes the delete if any step throws.
            try (TXHandle txHandle = TX.required()) {
                try {
                    DB.execute(faRoute, deleteHisDataSql);
                    DB.executeBatch(faRoute, insertNewDataSql, insertParams);
                    List<QFilter> customFilters = new ArrayList<>();
                    QFilter customFilter = new QFilter("value", "=", "true");
                    customFilters.add(customFilter);
                    boolean exists = FaBillParamUtils.exists("split.currentperiod.enable", customFilters);
                    if (exists) {
                        updateOriFinCardId(realCardMasterIds);
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 查询出卡片主干下的当前及原始财务卡片，然后根据masterid和depreuseid为每张当前财务卡片匹配原始财务卡片，
     * 若有匹配成功的，则foriginalfincardid给配上，没有匹配成功，赋为0
     *
     * @param realCardMasterId 卡片主干id
     */
    private void updateOriFinCardId(Set<Long> realCardMasterId) {
        // 查询出当前及原始财务卡片
        SqlBuilder querySql = new SqlBuilder();
        // Reads both the current versions and the original-data versions under the same card
        // masters, so that both can be paired in memory.
        querySql.append("select fid,frealcardmasterid,fdepreuseid,foriginaldata "
                + "from t_fa_card_fin where "
                + "(fendperiodid = ? or foriginaldata = '1') and ", 99999999999L);
        querySql.appendIn(" frealcardmasterid ", realCardMasterId.toArray(new Long[0]));
        Map<Long, String> finId2MasterIdDepreuseIdMap = new HashMap<>(realCardMasterId.size());
        Map<String, Long> masterIdDepreuseId2OriFinIdMap = new HashMap<>(realCardMasterId.size());
        try (DataSet dataSet = DB.queryDataSet("updateOriFinCardId", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long finId = row.getLong("fid");
                Long realMasterId = row.getLong("frealcardmasterid");
                Long depreuseId = row.getLong("fdepreuseid");
                Boolean originalData = row.getBoolean("foriginaldata");
                // A card under master 500 with depreciation use 7 gets the key "500_7", which
                // pairs current and original cards.
                String masterIdDepreuseIdKey = realMasterId + "_" + depreuseId;
                if (originalData) {
                    // If several original cards share a key, the last one read overwrites the
                    // others.
                    masterIdDepreuseId2OriFinIdMap.put(masterIdDepreuseIdKey, finId);
                } else {
                    finId2MasterIdDepreuseIdMap.put(finId, masterIdDepreuseIdKey);
                }
            }
        }
        // 为每张当前财务卡片找到对应的原始财务卡片
        if (!finId2MasterIdDepreuseIdMap.isEmpty()) {
            Map<Long, Long> finId2OriFinIdMap = new HashMap<>(finId2MasterIdDepreuseIdMap.size());
            for (Map.Entry<Long, String> entry : finId2MasterIdDepreuseIdMap.entrySet()) {
                Long originalFinId = masterIdDepreuseId2OriFinIdMap.get(entry.getValue());
                // A current card with no original under the same key is stored with 0.
                originalFinId = (originalFinId == null) ? 0L : originalFinId;
                finId2OriFinIdMap.put(entry.getKey(), originalFinId);
            }
            List<Object[]> params = new ArrayList<>(finId2OriFinIdMap.size());
            for (Map.Entry<Long, Long> relationEntry : finId2OriFinIdMap.entrySet()) {
                // The parameter order is the original id and then the current card id, matching
                // the SET and WHERE placeholders.
                params.add(new Object[]{relationEntry.getValue(), relationEntry.getKey()});
            }
            String updateSql = "update t_fa_asset_finentry set foriginalfincardid = ? where ffincardid = ?;";
            DB.executeBatch(DBRoute.of("fa"), updateSql, params);
        }
    }

    /**
     * 处理可选参数，读取前端传递过来的自定义参数，升级指定组织和指定编码的资产
     *
     * @param sqlBuilder sql
     */
    private void appendRealCardFilters(SqlBuilder sqlBuilder) {
        // Backup cards are always excluded, whether or not a parameter is given.
        sqlBuilder.append(" where fisbak = '0' ");
        if (StringUtils.isNotBlank(param)) {
            try {
                // 以；进行拆分
                String[] splitParams = param.split(";");
                // 以：进行拆分，编码在后面
                String[] splitOrgParams = splitParams[0].split(":");
                String orgNumber = splitOrgParams[1].trim();
                SqlBuilder queryOrgSql = new SqlBuilder();
                queryOrgSql.append("select fid from t_org_org where fnumber = ?;", orgNumber);
                long orgId = 0L;
                try (DataSet orgDataSet = DB.queryDataSet(ALGO_KEY, DBRoute.basedata, queryOrgSql)) {
                    for (Row row : orgDataSet) {
                        Long fid = row.getLong("fid");
                        // The first match sets orgId, and a second row with the same number aborts
                        // with the duplicate-organization error.
                        if (orgId == 0L) {
                            orgId = fid;
                        } else {
                            throw new KDBizException(ResManager.loadKDString("存在多个相同编码的组织。", "AssetCardFinEntryUpgradeServiceImpl_1", "fi-fa-business", new Object[0]));
                        }
                    }
                }
                if (orgId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("根据编码未找到对应的组织。", "AssetCardFinEntryUpgradeServiceImpl_2", "fi-fa-business", new Object[0]));
                }
                sqlBuilder.append(" and fassetunitid = ? ", orgId);
                // 判断是不是有编码参数传递过来
                if (splitParams.length > 1) {
                    String[] splitNumberParams = splitParams[1].split(":");
                    // 以：进行拆分，编码在后面
                    String numberStr = splitNumberParams[1];
                    String[] numberArr = numberStr.split(",");
                    Object[] numbers = Arrays.stream(numberArr).map(String::trim).toArray();
                    sqlBuilder.appendIn(" and fnumber ", numbers);
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                logger.error("资产卡片财务分录升级：解析参数异常", e);
                throw new KDBizException(ResManager.loadKDString("解析参数异常，请检查参数是否有误。", "AssetCardFinEntryUpgradeServiceImpl_3", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 统计非备份的实物卡片数量
     *
     * @return 待升级卡片数
     */
    private int countCards() {
        // Applies no organization or number filter, so with a parameter the logged total can
        // exceed the processed count.
        String countSql = "select count(1) as countcard from t_fa_card_real where fisbak = '0';";
        try (DataSet dataSet = DB.queryDataSet(ALGO_KEY, DBRoute.of("fa"), countSql)) {
            Row next = (Row) dataSet.iterator().next();
            return next.getInteger("countcard");
        }
    }
}
