/*
 * Zeroes the month and year original-value change columns in T_FA_CARD_FIN for rows whose
 * fbizperiodid and fperiodid are 0 and whose fendperiodid equals 99999999999. The work is scoped
 * by each org and depreuse pair found in fa_assetbook. The entry method groups the books' org ids
 * under their depreuse id. It then either issues one UPDATE per org, or, when there are more than
 * 1000 books, one UPDATE per batch of at most 10 orgs using an IN clause. Each UPDATE runs as its
 * own DB.update call on FaConstants.faDBRoute, and nothing here wraps them in a single
 * transaction.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 升级：开账期间的本期原值变动、本年原值变动置为0
 */
public class FaInitFinMonthOrigvalUpgradeUtils {

    public static void upgradeInitFinMonthOrigvalChg(){
        // 查询资产账簿数据，取组织和折旧套id值
        final String selectFields = Fa.comma("org", "depreuse");
        // A null filter loads every asset book, and each returned row contributes one org id to
        // its depreuse group.
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, null);
        // 计算需要更新月原值变动，年原值变动为0的资产卡片
        Map<Long, List<Long>> depreUseId2OrgIdListMap = new HashMap<>(2, 1f);
        for (DynamicObject book: books){
            Long depreUseId = book.getLong("depreuse");
            Long orgId = book.getLong("org");
            List<Long> orgIdList = depreUseId2OrgIdListMap.get(depreUseId);
            if (orgIdList == null) {
                // books.size() is an upper bound for any single group, so the list never has to
                // grow.
                orgIdList = new ArrayList<>(books.size());
                depreUseId2OrgIdListMap.put(depreUseId, orgIdList);
            }
            orgIdList.add(orgId);
        }
        // 分批，每批10个组织
        Map<Long, List<List<Long>>> depreUseId2OrgIdGroupList = new HashMap<>();
        boolean isManyOrg = false;
        // The threshold counts book rows rather than distinct orgs; 1000 rows still take the
        // one-statement-per-org path, while 1001 rows switch to batching.
        if(books.size() > 1000){
            isManyOrg = true;
            for (Map.Entry<Long, List<Long>> entry: depreUseId2OrgIdListMap.entrySet()){
                Long depreUseIdTemp = entry.getKey();
                List<Long> orgListTemp = entry.getValue();
                // Sized for the expected batch count; for example, 25 orgs give 25/10+1 = 3
                // batches holding 10, 10 and 5 orgs.
                List<List<Long>> orgListBatch = new ArrayList<>(orgListTemp.size() / 10 + 1);
                List<Long> orgListTemp2 = new ArrayList<>(10);
                orgListBatch.add(orgListTemp2);
                for (Long orgTemp: orgListTemp){
                    // A new batch opens only when the current one is full and before the next org
                    // is added, so no batch is left empty.
                    if (orgListTemp2.size() == 10){
                        orgListTemp2 = new ArrayList<>(10);
                        orgListBatch.add(orgListTemp2);
                    }
                    orgListTemp2.add(orgTemp);
                }
                depreUseId2OrgIdGroupList.put(depreUseIdTemp, orgListBatch);
            }
        }
        if(isManyOrg){
            for (Map.Entry<Long, List<List<Long>>> entry: depreUseId2OrgIdGroupList.entrySet()){
                Long depreUseIdTemp = entry.getKey();
                List<List<Long>> orgListBatch = entry.getValue();
                for (List<Long> orgListTemp: orgListBatch){
                    // One UPDATE per batch of at most 10 orgs sharing this depreuse id.
                    updateInitFinMonthOrigvalChg4Many(orgListTemp, depreUseIdTemp);
                }
            }
        } else {
            for (Map.Entry<Long, List<Long>> entry: depreUseId2OrgIdListMap.entrySet()){
                Long depreUseIdTemp = entry.getKey();
                List<Long> orgListTemp = entry.getValue();
                for (Long orgTemp: orgListTemp){
                    // Small installations issue one UPDATE per org and depreuse pair.
                    updateInitFinMonthOrigvalChg4One(orgTemp, depreUseIdTemp);
                }
            }
        }
    }

    /**
     * Binds orgId and depreUseId as parameters and applies the fixed opening-row filter to a
     * single org.
     */
    private static void updateInitFinMonthOrigvalChg4One(Long orgId, Long depreUseId){
        SqlBuilder sb = new SqlBuilder();
        sb.append("update T_FA_CARD_FIN set ")
                .append("fmonthorigvalchg = 0,")
                .append("fyearorigvalchg = 0")
                .append(" where ")
                .append("forg = ?", orgId)
                .append(" and fdepreuseid = ?", depreUseId)
                .append(" and fbizperiodid = 0")
                .append(" and fendperiodid = 99999999999")
                .append(" and fperiodid = 0");

        DB.update(FaConstants.faDBRoute, sb);
    }

    /**
     * Same filter as the single-org variant, but appendIn expands the batch into an IN list;
     * callers pass between 1 and 10 org ids.
     */
    private static void updateInitFinMonthOrigvalChg4Many(List<Long> orgIdList, Long depreUseId){
        SqlBuilder sb = new SqlBuilder();
        sb.append("update T_FA_CARD_FIN set ")
                .append("fmonthorigvalchg = 0,")
                .append("fyearorigvalchg = 0")
                .append(" where ")
                .appendIn("forg ", orgIdList.toArray())
                .append(" and fdepreuseid = ?", depreUseId)
                .append(" and fbizperiodid = 0")
                .append(" and fendperiodid = 99999999999")
                .append(" and fperiodid = 0");

        DB.update(FaConstants.faDBRoute, sb);
    }

}
