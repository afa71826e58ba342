/*
 * Seeds the START_BUSY_RECORD_PERIOD asset-book parameter for asset books that already hold cards.
 * For each book, getMaxBizPeriodId looks up the highest fbizperiodid among t_fa_card_fin rows for
 * the book's org and depreciation use, and that id becomes the parameter value; books with no such
 * period are skipped. Two entry points do the same work: upgradeStartBusyRecordPeriod goes through
 * the ORM (fa_assetbook and fa_billparam entities, SaveServiceHelper), while
 * upgradeStartBusyRecordPeriodByDB reads and writes tables on the fa route with a batched insert.
 * Both first gather books that already have the parameter and skip them, so a repeated run adds
 * nothing for those books.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.common.util.Fa;

public class FaBusyChgRecordUtil {
    private static Log log = LogFactory.getLog(FaBusyChgRecordUtil.class);
    /**
     * Nine placeholders, filled in order by the Object[] built in the DB path: id, org,
     * depreciation use, book, parameter name, value, description, enable flag, creation date.
     */
    private static String INSERT_SQL = "INSERT INTO t_fa_billparam (fid, forgid, fdepreuseid, fassetbookid, fparam, fvalue, fdescription, fenable, fcreatedate) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /** 账簿参数所属的业务云和业务应用 */
    private static final String BIZCLOUD_ID = "83bfebc8000002ac";
    private static final String BIZAPP_ID = "83bfebc800001aac";
    /**
     * Written into the paramtype field of each parameter object created by the ORM path.
     */
    private static final Long PARAMTYPE_ID = 1703113502363011072L;

    /**
     * @Description : 存量资产卡片，升级参数，账簿参数启动期间
     *
     */
    public static void upgradeStartBusyRecordPeriod(DynamicObjectCollection paramBooks) {
        // A null argument means every fa_assetbook row is loaded; a caller-supplied collection
        // must carry the same org, id and depreuse fields read below.
        DynamicObjectCollection books = paramBooks;
        if (books == null) {
            String selectBookFields = Fa.comma("org", "id", "depreuse");
            books = QueryServiceHelper.query("fa_assetbook", selectBookFields, null);
        }
        // With no books the method returns before querying existing parameters or saving anything.
        if (books == null || books.size() == 0) {
            return;
        }

        int booksLength = books == null ? 8 : books.size();

        // First pass: one four-key map per book that has a period; the duplicate check happens
        // afterwards.
        List<Map<String, Long>> book2MaxBizPeriodList = new ArrayList<>(booksLength);
        Long orgId;
        Long depreUseId;
        Long maxBizPeriodId;
        Long bookId;
        for (DynamicObject book : books) {
            orgId = book.getLong("org");
            depreUseId = book.getLong("depreuse");
            bookId = book.getLong("id");
            // Issues one database query per book.
            maxBizPeriodId = getMaxBizPeriodId(orgId, depreUseId);
            // Null and 0 are both treated as no current period, so such books get no parameter.
            if(maxBizPeriodId == null || maxBizPeriodId == 0){
                continue;
            }
            // Capacity 4 with load factor 1.0 holds the four keys without resizing.
            Map<String, Long> book2MaxBizPeriodMap = new HashMap<>(4, 1.0f);

            book2MaxBizPeriodMap.put("orgId", orgId);
            book2MaxBizPeriodMap.put("depreUseId", depreUseId);
            book2MaxBizPeriodMap.put("maxBizPeriodId", maxBizPeriodId);
            book2MaxBizPeriodMap.put("bookId", bookId);

            book2MaxBizPeriodList.add(book2MaxBizPeriodMap);
        }

        // 检索是否存在已设置，防止重复插入账簿参数数据
        QFilter[] billParamFilters = {new QFilter("param", "=", "START_BUSY_RECORD_PERIOD")};
        // Loads the book ids of every existing START_BUSY_RECORD_PERIOD parameter, not only those
        // of the books collected above.
        DynamicObjectCollection billParams = QueryServiceHelper.query("fa_billparam",
                "assetbook", billParamFilters);
        Set<Long> existedBooks = new HashSet<>(8);
        for (DynamicObject dy : billParams) {
            existedBooks.add(dy.getLong("assetbook"));
        }

        List<DynamicObject> billParamList = new ArrayList<>(book2MaxBizPeriodList.size());
        MainEntityType billParamType = EntityMetadataCache.getDataEntityType("fa_billparam");
        for (Map<String, Long> book2MaxBizPeriod : book2MaxBizPeriodList) {
            bookId = book2MaxBizPeriod.get("bookId");
            if(existedBooks.contains(bookId)){
                // 过滤掉已存在的账簿参数，保证只执行一次
                continue;
            }
            // Each new parameter is built from the fa_billparam metadata and is only persisted by
            // the save call below.
            DynamicObject billParamDy = new DynamicObject(billParamType);
            billParamDy.set("bizcloud", BIZCLOUD_ID);
            billParamDy.set("bizapp", BIZAPP_ID);
            billParamDy.set("paramtype", PARAMTYPE_ID);
            billParamDy.set("org", book2MaxBizPeriod.get("orgId"));
            billParamDy.set("depreuse", book2MaxBizPeriod.get("depreUseId"));
            billParamDy.set("assetbook", bookId);
            billParamDy.set("param", "START_BUSY_RECORD_PERIOD");
            // The value is the period id itself; for example, a book whose highest period id is
            // 1001 gets value 1001.
            billParamDy.set("value", book2MaxBizPeriod.get("maxBizPeriodId"));
            billParamDy.set("description",
                    ResManager.loadKDString("启用卡片变动记录开始期间", "FaBusyChgRecordUtil_0", "fi-fa-business"));
            billParamDy.set("enable", Boolean.TRUE);

            billParamList.add(billParamDy);
        }
        if (billParamList.size() > 0) {
            // One save call persists all new parameters together; toArray grows the one-slot array
            // to the list size.
            SaveServiceHelper.save(billParamList.toArray(new DynamicObject[1]));
        }

    }

    /**
     * @Description : 存量资产卡片,直接写数据库升级
     * 
     */
    public static void upgradeStartBusyRecordPeriodByDB() {
        List<Map<String, Long>> book2MaxBizPeriodList = new ArrayList<>(16);
        SqlBuilder assetQuerySql = new SqlBuilder();
        // Reads every asset book with no filter, the table-level counterpart of the null-argument
        // query in the ORM path.
        assetQuerySql.append("select fid,forgid,fdepreuse from t_fa_assetbook;");
        try (DataSet ds = DB.queryDataSet("FaBusyChgRecordUtil.upgradeStartBusyRecordPeriodByDB",
                DBRoute.of("fa"), assetQuerySql)) {
            Long orgId;
            Long depreUseId;
            Long maxBizPeriodId;
            Long bookId;
            for (Row row : ds) {
                orgId = row.getLong("forgid");
                depreUseId = row.getLong("fdepreuse");
                bookId = row.getLong("fid");
                maxBizPeriodId = getMaxBizPeriodId(orgId, depreUseId);
                if (maxBizPeriodId == null || maxBizPeriodId == 0) {
                    continue;
                }
                Map<String, Long> book2MaxBizPeriodMap = new HashMap<>(4, 1.0f);

                book2MaxBizPeriodMap.put("orgId", orgId);
                book2MaxBizPeriodMap.put("depreUseId", depreUseId);
                book2MaxBizPeriodMap.put("maxBizPeriodId", maxBizPeriodId);
                book2MaxBizPeriodMap.put("bookId", bookId);
                book2MaxBizPeriodList.add(book2MaxBizPeriodMap);
            }
        }
        // Returning here also avoids requesting zero ids from genLongIds.
        if (CollectionUtils.isEmpty(book2MaxBizPeriodList)) {
            log.info("upgradeStartBusyRecordPeriodByDB : 账簿最大期间数据为空！不处理卡片变动记录数据！");
            return;
        }
        // 检索是否存在已设置，防止重复插入账簿参数数据
        Set<Long> existedBooks = new HashSet<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select fassetbookid from t_fa_billparam where fparam = 'START_BUSY_RECORD_PERIOD';");
        try (DataSet ds = DB.queryDataSet("FaBusyChgRecordUtil.upgradeStartBusyRecordPeriodByDB",
                DBRoute.of("fa"), sqlBuilder)) {
            for (Row row : ds) {
                existedBooks.add(row.getLong("fassetbookid"));
            }
        }
        List<Object[]> billParamList = new ArrayList<>(book2MaxBizPeriodList.size());
        Long bookId;
        String desc = ResManager.loadKDString("启用卡片变动记录开始期间", "FaBusyChgRecordUtil_0", "fi-fa-business");
        // Ids are requested for every collected book, but i advances only for rows actually
        // inserted; with three books where the second already has the parameter, the inserted rows
        // take fids[0] and fids[1].
        long[] fids = DB.genLongIds("t_fa_billparam", book2MaxBizPeriodList.size());
        int i = 0;
        for (Map<String, Long> book2MaxBizPeriod : book2MaxBizPeriodList) {
            bookId = book2MaxBizPeriod.get("bookId");
            if (existedBooks.contains(bookId)) {
                // 过滤掉已存在的账簿参数，保证只执行一次
                continue;
            }
            Object[] param = new Object[]{fids[i], book2MaxBizPeriod.get("orgId"),
                    book2MaxBizPeriod.get("depreUseId"), bookId, "START_BUSY_RECORD_PERIOD",
                    book2MaxBizPeriod.get("maxBizPeriodId"), desc, "1", new Date()};
            billParamList.add(param);
            i++;
        }
        if (billParamList.size() > 0) {
            // Runs INSERT_SQL once per parameter array on the fa route.
            DB.executeBatch(DBRoute.of("fa"), INSERT_SQL, billParamList);
        }
    }

    /**
     * @Description : 获取最大期间ID
     *
     */
    private static Long getMaxBizPeriodId(Long orgId, Long depreUseId) {
        // MAX without GROUP BY yields at most one row for the org and depreciation use pair.
        SqlBuilder queryMaxBizPeriodSql = new SqlBuilder();
        queryMaxBizPeriodSql
                .append("SELECT max(fbizperiodid) maxBizPeriodId from t_fa_card_fin  where");
        queryMaxBizPeriodSql.append("forg = ? ", orgId);
        queryMaxBizPeriodSql.append("and fdepreuseid = ? ", depreUseId);
        // Only card rows whose fendperiodid equals 99999999999 take part in the maximum.
        queryMaxBizPeriodSql.append("and fendperiodid = 99999999999 ");
        try (DataSet dsMaxBizPeriod = DB.queryDataSet(
                "FaBusyChgRecordUtil#getMaxBizPeriodId", new DBRoute("fa"),
                queryMaxBizPeriodSql)) {
            // An empty result gives null; when no cards match, the aggregate row's missing maximum
            // flows into getLong, and callers treat both null and 0 as no period.
            if (!dsMaxBizPeriod.hasNext()) {
                return null;
            }
            Row rowMaxBizPeriod = dsMaxBizPeriod.next();
            Long maxBizPeriodId = rowMaxBizPeriod.getLong("maxBizPeriodId");
            return maxBizPeriodId;
        }
    }
}
