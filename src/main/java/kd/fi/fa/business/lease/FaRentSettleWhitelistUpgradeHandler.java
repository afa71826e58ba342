/*
 * Copies rent-settlement bill ids from the general ledger business-task whitelist into the
 * fixed-asset whitelist table, adding only ids the new table lacks. doHandler first checks that
 * the target table exists, then reads both id sets and takes their difference. It splits the
 * remaining ids into batches, and each batch looks up the bill's org before inserting. Bills with
 * no row in the rent-settlement table get no whitelist entry.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * 将旧的总白名单中【摊销计息】单据补充到 fi-fa 库的新白名单表中。
 * {@link #doHandler} 执行入口
 */
public class FaRentSettleWhitelistUpgradeHandler {
    private static final Log log = LogFactory.getLog(FaRentSettleWhitelistUpgradeHandler.class);

    private static final int MAX_SIZE_ONE_BATCH = 20000;

    private static final String TABLE_NAME = "t_fa_lease_rent_settle_dapw";

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME +
            "(fid, fcreatetime, fsourcebillid, forgid, fbilltype, foper) VALUES(?, ?, ?, ?, 'fa_lease_rent_settle', 'audit');";


    /**
     * Returns quietly when the target table or the id difference is empty. Any exception is logged
     * and rethrown, so the caller sees the failure.
     */
    public void doHandler() {

        try {
            boolean exitsTable = DB.exitsTable(DBRoute.of("fa"), TABLE_NAME);
            if (!exitsTable) {
                log.info("FaRentSettleWhitelistUpgradeHandler -> 表[{}]不存在，不进行升级操作！", TABLE_NAME);
                return;
            }

            long startTime = System.currentTimeMillis();
            Set<Long> oldWhitelistEntityIds = queryOldWhitelist();
            Set<Long> newWhitelistEntityIds = queryNewWhitelist();

            // This aliases the old set rather than copying it, so removeAll changes that set in
            // place. For example, old {1,2,3} minus new {2} leaves {1,3} to insert.
            Set<Long> needUpgradeIds = oldWhitelistEntityIds;
            needUpgradeIds.removeAll(newWhitelistEntityIds);
            if (CollectionUtils.isEmpty(needUpgradeIds)) {
                log.info("needUpgradeIds为空，没有需要升级到新白名单的摊销计息数据。");
                return;
            }

            addNewWhitelist(needUpgradeIds);
            log.info("FaRentSettleWhitelistUpgradeHandler.doHandler cost [{}] ms", System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            log.error("FaRentSettleWhitelistUpgradeHandler error is :", e);
            throw e;
        }
    }

    /**
     * 查询旧的总白名单中的摊销计息界面的单据id
     *
     * @return 旧的总白名单中的摊销计息界面的单据id
     */
    private Set<Long> queryOldWhitelist() {
        // Duplicate business-task rows for the same bill collapse here, because the result is a
        // set.
        Set<Long> oldWhitelistEntityIds = new HashSet<>(16);

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentityid from t_gl_businesstask where fbusiness = ?;",
                new Object[]{"fa_lease_rent_settle"});

        try (DataSet dataSet = DB.queryDataSet("FaRentSettleWhitelistUpgradeHandler.queryOldWhitelist", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                oldWhitelistEntityIds.add(row.getLong("fentityid"));
            }
        }

        log.info("queryOldWhitelist -> oldWhitelistEntityIds size is : {}", oldWhitelistEntityIds.size());
        return oldWhitelistEntityIds;
    }

    /**
     * 查询新的白名单中的摊销计息界面的单据id
     *
     * @return 新的白名单中的摊销计息界面的单据id
     */
    private Set<Long> queryNewWhitelist() {
        Set<Long> newWhitelistEntityIds = new HashSet<>(16);

        SqlBuilder querySql = new SqlBuilder();
        // Every row in the new table counts as whitelisted, whatever its bill type or operation.
        querySql.append("select fsourcebillid from t_fa_lease_rent_settle_dapw;");

        try (DataSet dataSet = DB.queryDataSet("FaRentSettleWhitelistUpgradeHandler.queryNewWhitelist", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                newWhitelistEntityIds.add(row.getLong("fsourcebillid"));
            }
        }

        log.info("queryNewWhitelist -> newWhitelistEntityIds size is : {}", newWhitelistEntityIds.size());
        return newWhitelistEntityIds;
    }

    /**
     * 添加新的白名单
     *
     * @param needAddIds 需要添加的id
     */
    private void addNewWhitelist(Set<Long> needAddIds) {
        // Ids are split into lists of at most 20000, so each IN query and batch insert stays
        // bounded. For example, 45000 ids give three groups of 20000, 20000 and 5000.
        List<List<Long>> partitions = ListUtils.partition(needAddIds.stream().collect(Collectors.toList()), 20000);

        log.info("needAddIds size:[{}]; 分为[{}]组进行处理。", needAddIds.size(), partitions.size());
        for (List<Long> partList : partitions) {
            addOneBatch(partList);
        }
    }

    /**
     * 添加白名单的一批数据
     * <p>
     * forgid 要根据单据id从单据表查询到对应记录，如果查询不到，跳过这条数据。
     *
     * @param needAddIds 需要添加的id
     */
    private void addOneBatch(Collection<Long> needAddIds) {
        if (CollectionUtils.isEmpty(needAddIds)) {
            // 通常不会进入此分支，这里只是为了增强健壮性。
            log.info("addOneBatch -> needAddIds为空，不执行新增新白名单操作。");
            return;
        }
        Map<Long, Long> billId2OrgIdMap = queryBillId2OrgIdMap(needAddIds);
        // Happens when none of the batch's bills exist in the rent-settlement table, so nothing is
        // inserted for them.
        if (billId2OrgIdMap == null || billId2OrgIdMap.isEmpty()) {
            log.info("addOneBatch -> billId2OrgIdMap为空，不执行新增新白名单操作。");
            return;
        }

        // The number of keys comes from the map, not the input batch, because only found bills get
        // a row. For example, 5 ids with 3 found bills give 3 keys and 3 inserts.
        long[] ids = DB.genLongIds(TABLE_NAME, billId2OrgIdMap.size());
        // One timestamp is shared by every row in the batch.
        Date nowTime = new Date();


        List<Object[]> paramsList = new ArrayList<>(billId2OrgIdMap.size());
        int i = 0;

        // i advances once per entry, so each row takes the next generated key in order.
        for (Map.Entry<Long, Long> bill : billId2OrgIdMap.entrySet()) {
            Long billId = bill.getKey();
            Long orgId = bill.getValue();

            paramsList.add(new Object[]{
                    ids[i],
                    nowTime,
                    billId,
                    orgId
            });
            i++;
        }

        DB.executeBatch(DBRoute.of("fa"), INSERT_SQL, paramsList);
    }

    /**
     * Maps each found bill id to its org id. Ids that have no row in t_fa_lease_rent_settle are
     * simply absent from the result, which is how addOneBatch skips them.
     */
    private Map<Long, Long> queryBillId2OrgIdMap(Collection<Long> billIds) {
        Map<Long, Long> billId2OrgIdMap = new HashMap<>(billIds.size());

        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fid,forgid from t_fa_lease_rent_settle where ");
        querySql.appendIn(" fid ", billIds.toArray(new Long[0]));

        try (DataSet dataSet = DB.queryDataSet("FaRentSettleWhitelistUpgradeHandler.queryBillId2OrgIdMap", DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                Long id = row.getLong("fid");
                Long orgId = row.getLong("forgid");

                billId2OrgIdMap.put(id, orgId);
            }
        }

        return billId2OrgIdMap;
    }

}
