/*
 * Reads card version 2 records and picks the one that applies to an accounting period.
 * getCardVerisons2 loads the versions for a set of master card ids and groups them per master id,
 * newest version time first. getTargetCardVersion2 searches that map and relies on its order: it
 * returns the first record in the same org whose account date is not after the period end date.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 卡片版本2工具类
 */
public class FaCardVersionUtils {

    /**
     * 需要查询的资产卡片版本字段
     */
    private static final String selectCardVersionFields = Fa.comma("org",
        "cardmasterid", "accountdate", "versiontime",
        "befrealcard", "aftrealcard");

    /**
     * 根据主资产卡片id，获取卡片生成版本记录信息 注意：
     * 如果要调用本方法，需要确认调用此方法的查询卡片版本记录的业务是否需要考虑“卡片包含”与“编辑/删除卡片”时，对卡片版本记录产生的影响
     *
     * @param masterIdSet 主资产卡片id集合
     * @return 主资产卡片id与其版本记录（按版本时间降序）的映射
     */
    public static Map<Long, List<DynamicObject>> getCardVerisons2(Set<Long> masterIdSet) {

        // An empty set gives back an empty map without querying.
        Map<Long, List<DynamicObject>> masterId2DyMap = new HashMap<>(masterIdSet.size());
        if (masterIdSet.size() > 0) {
            QFilter[] filters = new QFilter[] {new QFilter("cardmasterid", QCP.in, masterIdSet)};

            // Sorting by cardmasterid and then versiontime descending makes each per-card list
            // newest first, which is the order getTargetCardVersion2 depends on.
            DynamicObjectCollection cardVersions2 = QueryServiceHelper.query("fa_card_version2",
                selectCardVersionFields, filters, "cardmasterid" + ","
                    + "versiontime" + " desc");

            for (DynamicObject cardVersion2 : cardVersions2) {
                Long cardMasterId = cardVersion2.getLong("cardmasterid");

                // A new list is created the first time a master id is seen; later rows for the
                // same id are appended, so the descending order is kept.
                List<DynamicObject> list = masterId2DyMap.get(cardMasterId);
                if (list == null || list.size() == 0) {
                    list = new ArrayList<>(16);
                    masterId2DyMap.put(cardMasterId, list);
                }

                list.add(cardVersion2);
            }
        }

        return masterId2DyMap;
    }

    /**
     * 获取当前主资产卡片，在某个账簿期间前的最后一次版本记录
     *
     * @param orgId 会计主体id
     * @param masterId 主资产卡片id
     * @param curPeriod 当前账簿期间
     * @param masterId2DyMap 所有查询出来的卡片版本记录
     * @return 符合条件的版本记录，没有时为null
     */
    public static DynamicObject getTargetCardVersion2(Long orgId, Long masterId, DynamicObject curPeriod,
        Map<Long, List<DynamicObject>> masterId2DyMap) {

        // A master card with no versions in the map gives null rather than an empty result.
        List<DynamicObject> cardVersionList = masterId2DyMap.get(masterId);
        if (cardVersionList == null || cardVersionList.size() <= 0) {
            return null;
        }
        Date endDate = curPeriod.getDate("enddate");
        // 最新一个版本的信息
        DynamicObject cardVersion;
        // 最新一个版本的信息，所在会计主体
        Long orgIdTemp;
        // 取开账日期小于等于当前期间的最新一个版本
        Date accountdate;
        // 这个版本肯定是按版本时间降序排列
        for (int index = 0, len = cardVersionList.size(); index < len; index++) {

            // Versions from another org are skipped; the first remaining one whose account date is
            // on or before the period end wins. For example, if the newest version's account date
            // falls after the end date and the next one's falls before it, the next one is
            // returned.
            cardVersion = cardVersionList.get(index);
            orgIdTemp = cardVersion.getLong("org");
            // 卡片版本需要会计主体相同
            if (orgId.longValue() != orgIdTemp.longValue()) {
                continue;
            }
            // 开账日期小于等于当前期间
            accountdate = cardVersion.getDate("accountdate");
            // Using !after makes an account date equal to the period end date count as inside the
            // period.
            if (!accountdate.after(endDate)) {
                return cardVersion;
            }
        }
        // Null means no version of this card in this org falls on or before the period end.
        return null;
    }
}
