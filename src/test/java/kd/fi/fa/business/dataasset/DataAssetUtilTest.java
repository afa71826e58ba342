/*
 * Tests DataAssetUtil on data assets and their details. updateDataAsset takes a route, an asset
 * id, a last-modify time to compare and the ids of details being disabled. It sets the asset's
 * scale and modify time from the newest enabled detail that remains. buildDataAssetByDetail fills
 * a new asset object from detail objects. Rows are inserted straight through DB, and results are
 * read back as fa_dataasset_card.
 */
package kd.fi.fa.business.dataasset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataAssetUtilTest {

    // J12: disabling the newest detail sets the asset's scale to the newest detail left enabled, unless
    // the asset was modified meanwhile.
    @Test
    void updateDataAssetTakesNewestEnabledDetail() {
        DBRoute fa = DBRoute.of("fa");
        long asset = 9_821_001L;
        Timestamp t0 = Timestamp.valueOf("2023-01-01 00:00:00");
        Timestamp t1 = Timestamp.valueOf("2023-02-01 00:00:00");
        // The asset starts with scale 7 and modify time t0.
        DB.execute(fa, "insert into t_fa_data_asset (fid, fnumber, fscaleqty, flastmodifytime) values (?, ?, ?, ?)",
                new Object[]{asset, "J12", new BigDecimal("7"), t0});
        // Three details: 5 enabled at t1, 7 enabled later, and 9 disabled ('0') but newest of all.
        DB.executeBatch(fa, "insert into t_fa_dataassetdetail (fid, fdataassetid, fdetailqty, fdetailstatus, fdetailmdftime) values (?, ?, ?, ?, ?)",
                Arrays.asList(new Object[]{9_821_010L, asset, new BigDecimal("5"), "1", t1},
                        new Object[]{9_821_011L, asset, new BigDecimal("7"), "1", Timestamp.valueOf("2023-03-01 00:00:00")},
                        new Object[]{9_821_012L, asset, new BigDecimal("9"), "0", Timestamp.valueOf("2023-04-01 00:00:00")}));

        // Disabling 9_821_011 leaves 5 at t1 as the newest enabled detail, and the newer 9 is
        // skipped as disabled. The stored time still equals t0, so the call returns true.
        assertEquals(true, DataAssetUtil.updateDataAsset(fa, asset, t0, Collections.singleton(9_821_011L)));
        // The first call moved the modify time to t1, so t0 no longer matches and false is
        // returned. The assertions below show the first call's values kept.
        assertEquals(false, DataAssetUtil.updateDataAsset(fa, asset, t0, Collections.emptySet()));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(asset, "fa_dataasset_card");
        assertEquals(0, new BigDecimal("5").compareTo(stored.getBigDecimal("scaleqty")));
        // The asset's modify time is taken from the chosen detail, t1, not from the call time.
        assertEquals(t1.getTime(), stored.getDate("lastmodifytime").getTime());
    }

    // J12: disabling the asset's last enabled detail leaves no scale: the asset is updated to 0.
    @Test
    void updateDataAssetWithNoDetailLeft() {
        DBRoute fa = DBRoute.of("fa");
        long asset = 9_821_101L;
        Timestamp t0 = Timestamp.valueOf("2023-01-01 00:00:00");
        DB.execute(fa, "insert into t_fa_data_asset (fid, fnumber, fscaleqty, flastmodifytime) values (?, ?, ?, ?)",
                new Object[]{asset, "J12B", new BigDecimal("5"), t0});
        DB.execute(fa, "insert into t_fa_dataassetdetail (fid, fdataassetid, fdetailqty, fdetailstatus, fdetailmdftime) values (?, ?, ?, ?, ?)",
                new Object[]{9_821_110L, asset, new BigDecimal("5"), "1", t0});

        // Disabling the only enabled detail leaves none, so the scale becomes zero; t0 still
        // matches, so the call returns true.
        assertEquals(true, DataAssetUtil.updateDataAsset(fa, asset, t0, Collections.singleton(9_821_110L)));

        assertEquals(0, BusinessDataServiceHelper.loadSingle(asset, "fa_dataasset_card").getBigDecimal("scaleqty").signum());
    }

    // J12: a new data asset built from its details takes an id, and the newest enabled detail gives both its
    // scale and its initial quantity.
    @Test
    void newDataAssetTakesInitialQuantity() {
        DynamicObject asset = BusinessDataServiceHelper.newDynamicObject("fa_dataasset_card");

        // The details are listed newest first; the newest enabled, 8, sets both initqty and
        // scaleqty, and the build also assigns a nonzero id.
        DataAssetUtil.buildDataAssetByDetail(asset, Arrays.asList(detail("8", "2023-02-01"), detail("3", "2023-01-01")));

        assertEquals(true, asset.getLong("id") != 0L);
        assertEquals(0, new BigDecimal("8").compareTo(asset.getBigDecimal("initqty")));
        assertEquals(0, new BigDecimal("8").compareTo(asset.getBigDecimal("scaleqty")));
    }

    /**
     * Builds an unsaved enabled ('1') detail with the given quantity and a midnight modify time
     * from the date text.
     */
    private static DynamicObject detail(String qty, String date) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("fa_dataassetdetail_base");
        detail.set("detailqty", new BigDecimal(qty));
        detail.set("detailstatus", "1");
        detail.set("detailmdftime", Timestamp.valueOf(date + " 00:00:00"));
        return detail;
    }
}
