/*
 * Writes original financial-card ids into asset financial entries in one batch: each map entry
 * sets foriginalfincardid to the key on rows whose ffincardid equals the value. An empty map
 * returns without touching the database.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * @description: 处理资产卡片财务信息子单中关联的初始卡片财务信息字段
 * @Title: FaAssetCardFinEntryOriginalFinUtils.java
 */

public class FaAssetCardFinEntryOriginalFinUtils {

  private static final DBRoute DB_FA = DBRoute.of("fa");

  public static void updateOriginal4OriginalId(Map<Object, Object> originalId2Id) {
    if (originalId2Id.isEmpty()) {
      return;
    }
    List<Object[]> params = new ArrayList<>(FaUtils.getInitialCapacity43(originalId2Id.size()));
    for (Map.Entry<Object, Object> map : originalId2Id.entrySet()) {
      params.add(new Object[]{map.getKey(), map.getValue()});
    }
    if (!params.isEmpty()) {
      String updateSql = "update t_fa_asset_finentry set foriginalfincardid = ? where ffincardid = ?;";
      DB.executeBatch(DB_FA, updateSql, params);
    }
  }
}
