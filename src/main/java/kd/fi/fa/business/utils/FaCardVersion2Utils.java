/*
 * Builds card version 2 records from audited department change bills as a one-off upgrade step. It
 * runs a fixed chain of queries, each narrowing the set of change bill ids and returning early
 * once nothing is left. It checks that the fa_future_chg_fin_rel form is deployed, then takes
 * bills whose isgenfin is '0' and drops those already present as fsrcbillid in t_fa_card_version2.
 * It loads the rest with status C and maps each bill's real card to its master card through
 * t_fa_card_real. One fa_card_version2 object per usable bill is then saved in a single batch.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片版本2工具类
 */
public class FaCardVersion2Utils {

    /**
     * 根据变动单生成卡片版本2数据, 仅升级使用！！！
     */
    public static void upgradeFaCardVersion2() {

        /*1、判断是否已经部署了变动单关联财务卡片基础表*/
        QFilter[] formMetaFilters = new QFilter[]{new QFilter("bizappid", "=", "83bfebc800001aac"),
            new QFilter("number", "=", "fa_future_chg_fin_rel")};
        // The lookup is scoped to this app id and form number, so a form with the same number in
        // another app does not count as deployed.
        boolean existFaFutureChgFinRel = QueryServiceHelper.exists("bos_formmeta", formMetaFilters);
        if (!existFaFutureChgFinRel) {
            // 如果未部署指定单据，则不升级
            return;
        }

        /*2、根据变动单关联财务卡片中isgenfin字段，为否的，代表未生成财务卡片版本*/
        // 未生成财务卡片的变动单id集合
        QFilter[] filters = new QFilter[] {new QFilter("isgenfin", QCP.equals, '0')};
        // Only the changebillid column is read; duplicates collapse in the set built below, so a
        // bill linked to several rows is processed once.
        DynamicObjectCollection futureChgFinRelData =
            QueryServiceHelper.query("fa_future_chg_fin_rel", "changebillid", filters);
        if (futureChgFinRelData == null || futureChgFinRelData.size() == 0) {
            return;
        }
        Set<Long> changeBillIds =
            futureChgFinRelData.stream().map(v -> v.getLong("changebillid")).collect(Collectors.toSet());

        /*3、排除已存在卡片版本2的变动单*/
        Set<Long> excludeChangeBillIds = new HashSet<>(changeBillIds.size());
        // Bills already recorded as a version source are removed so that running the upgrade again
        // does not save a second version for the same change bill.
        SqlBuilder excludeChangeBillSql = new SqlBuilder();
        excludeChangeBillSql.append("SELECT fsrcbillid from t_fa_card_version2 where ");
        excludeChangeBillSql.appendIn("fsrcbillid", changeBillIds.toArray());
        DataSet excludeChangeBillDs = DB.queryDataSet("FaCardVersion2UpgradeService_excludeChangeBillSql",
            new DBRoute("fa"), excludeChangeBillSql);
        // The data set is closed in finally so the database cursor is released even if reading a
        // row throws.
        try {
            while (excludeChangeBillDs.hasNext()) {
                Row excludeChg = excludeChangeBillDs.next();
                excludeChangeBillIds.add(excludeChg.getLong("fsrcbillid"));
            }
        } finally {
            if (excludeChangeBillDs != null) {
                excludeChangeBillDs.close();
            }
        }
        // Example: with candidate ids {11, 12, 13} and 12 already in t_fa_card_version2, only {11,
        // 13} go on to the bill query.
        changeBillIds.removeAll(excludeChangeBillIds);
        if (changeBillIds.size() == 0) {
            return;
        }

        /*4、查询出排除后的变动单*/
        QFilter[] changeBillFilters = new QFilter[] {new QFilter("id", QCP.in, changeBillIds),
            new QFilter("billstatus", QCP.equals, BillStatus.C.name())};
        // Selecting the realentry fields flattens the result to one row per real entry, so a bill
        // with several entries yields several rows and later several versions.
        String selectChangeFields =
            Fa.comma("id", "org", "changedate", "auditdate", Fa.dot("realentry", "realcard"), Fa.dot("realentry", "aftrealcard"));
        // Bills not in status C are filtered out here, so unaudited change bills get no version
        // even though they are still flagged isgenfin '0'.
        DynamicObjectCollection changeBillData =
            QueryServiceHelper.query("fa_change_dept", selectChangeFields, changeBillFilters);
        if (changeBillData == null || changeBillData.size() == 0) {
            return;
        }

        /*5、通过查询出来的变动单，获取其实物卡片id*/
        Set<Long> befRealIds = new HashSet<>(changeBillData.size());
        // A zero or missing real card id can enter this set; it simply finds no fid match in
        // t_fa_card_real and is skipped in the build loop.
        for (DynamicObject changeBill : changeBillData) {
            befRealIds.add(changeBill.getLong(Fa.dot("realentry", "realcard")));
        }
        if (befRealIds.size() == 0) {
            return;
        }

        /*6、通过实物卡片获取主资产卡片*/
        Map<Long, Long> realId2MasterIdMap = new HashMap<>(befRealIds.size(), 1f);
        // One IN query resolves every real card to its master card instead of one query per bill.
        SqlBuilder queryMasterIdSql = new SqlBuilder();
        queryMasterIdSql.append("SELECT fid,fmasterid from t_fa_card_real where ");
        queryMasterIdSql.appendIn("FID", befRealIds.toArray());
        DataSet dsMasterIds =
            DB.queryDataSet("FaCardVersion2UpgradeService_queryMasterIdSql", new DBRoute("fa"), queryMasterIdSql);
        try {
            // A real card id absent from t_fa_card_real gets no map entry, so its bill row is
            // later skipped on the null master id check.
            while (dsMasterIds.hasNext()) {
                Row dsMasterId = dsMasterIds.next();
                Long realId = dsMasterId.getLong("fid");
                Long masterid = dsMasterId.getLong("fmasterid");
                realId2MasterIdMap.put(realId, masterid);
            }
        } finally {
            if (dsMasterIds != null) {
                dsMasterIds.close();
            }
        }

        /*7、将变动单数据生成卡片版本2*/
        List<DynamicObject> faCardVerson2List = new ArrayList<>(changeBillData.size());
        // 生成卡片版本2单据类型
        MainEntityType cardVersion2BillType =
            EntityMetadataCache.getDataEntityType("fa_card_version2");
        // Each row needs a before real card, a master card and an after real card; if any is null
        // or zero the row is skipped and no version is saved for it.
        for (DynamicObject changeBill : changeBillData) {

            // 版本生成对象
            DynamicObject cardVersion2Dy = new DynamicObject(cardVersion2BillType);
            // 组织
            cardVersion2Dy.set("org", changeBill.getLong("org"));
            // 变动前实物卡片
            Long befRealId = changeBill.getLong(Fa.dot("realentry", "realcard"));
            // A bill row without a before real card has no master card to attach the version to.
            if (befRealId == null || befRealId == 0) {
                continue;
            }
            // A null result means the real card was not found in t_fa_card_real during the master
            // id lookup.
            Long masterId = realId2MasterIdMap.get(befRealId);
            if (masterId == null || masterId == 0) {
                continue;
            }
            // 资产卡片id
            cardVersion2Dy.set("cardmasterid", masterId);
            // 账簿期间字段
            cardVersion2Dy.set("accountdate", changeBill.getDate("changedate"));
            // 版本日期
            cardVersion2Dy.set("versiontime", changeBill.getDate("auditdate"));
            // 生成版本前实物卡片id
            cardVersion2Dy.set("befrealcard", befRealId);

            // The after real card is read only once org, master id, dates and before card are
            // already set, so a row that fails here drops an object that is partly filled.
            Long aftRealId = changeBill.getLong(Fa.dot("realentry", "aftrealcard"));
            if (aftRealId == null || aftRealId == 0) {
                continue;
            }
            // 生成版本后实物卡片id
            cardVersion2Dy.set("aftrealcard", aftRealId);
            // 源头单据id
            cardVersion2Dy.set("srcbillid", changeBill.getLong("id"));
            // 源头单据实体标识
            cardVersion2Dy.set("srcbillentityname", "fa_change_dept");

            // Only objects that passed all three id checks reach the list that is saved.
            faCardVerson2List.add(cardVersion2Dy);
        }

        // Saving is skipped when every row was filtered out, which avoids calling save with an
        // empty array.
        if (faCardVerson2List.size() > 0) {
            SaveServiceHelper.save(faCardVerson2List.toArray(new DynamicObject[1]));
        }
    }
}
