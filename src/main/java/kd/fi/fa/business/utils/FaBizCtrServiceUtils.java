package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Bill-level entry to the card business control of FaBizCtrUtils.
 */
public class FaBizCtrServiceUtils {

    /**
     * 单据-》分录-》实物卡片，更新卡片业务互斥控制记录
     *
     * @param bill               单据
     * @param entryKey           分录
     * @param realCardKey        分录上的实物卡片字段
     * @param fromSourceList     原来源单据
     * @param toSourceId         新来源单据id
     * @param toSourceEntityName 新来源单据实体名
     */
    public static void updateOneBillBizCtrForBill(DynamicObject bill, String entryKey, String realCardKey,
                                                  List<FaBizCtrSource> fromSourceList, Long toSourceId,
                                                  String toSourceEntityName) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        Set<Long> masterIds = new HashSet<>(entries.size());
        // Rows without a card are skipped; a card on several rows counts once.
        for (DynamicObject entry : entries) {
            DynamicObject realCard = entry.getDynamicObject(realCardKey);
            if (realCard != null) {
                masterIds.add(realCard.getLong("masterid"));
            }
        }
        FaBizCtrUtils.batchUpdateBizCtrForBill(masterIds, fromSourceList, toSourceId, toSourceEntityName);
    }
}
