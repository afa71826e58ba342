package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

class FaBusyChgRecordUtilTest {

    // O8: each book with open cards gets one START_BUSY_RECORD_PERIOD parameter, the latest business period.
    @Test
    void writesTheStartPeriodOfEachBookOnce() throws SQLException {
        Connection c = Store.connection();
        exec(c, "insert into t_fa_assetbook (fid, forgid, fdepreuse) values (?,?,?)", 9_308_001L, 9_308_100L, 9_308_200L);
        exec(c, "insert into t_fa_assetbook (fid, forgid, fdepreuse) values (?,?,?)", 9_308_002L, 9_308_101L, 9_308_200L);
        String card = "insert into t_fa_card_fin (fid, forg, fdepreuseid, fbizperiodid, fendperiodid) values (?,?,?,?,?)";
        exec(c, card, 9_308_011L, 9_308_100L, 9_308_200L, 9_308_501L, 99_999_999_999L);
        exec(c, card, 9_308_012L, 9_308_100L, 9_308_200L, 9_308_503L, 99_999_999_999L);
        exec(c, card, 9_308_013L, 9_308_100L, 9_308_200L, 9_308_509L, 9_308_503L);
        QFilter[] mine = {new QFilter("id", "in", new Long[] {9_308_001L, 9_308_002L})};

        FaBusyChgRecordUtil.upgradeStartBusyRecordPeriod(QueryServiceHelper.query("fa_assetbook", "org,id,depreuse", mine));
        FaBusyChgRecordUtil.upgradeStartBusyRecordPeriod(QueryServiceHelper.query("fa_assetbook", "org,id,depreuse", mine));

        DynamicObjectCollection params = QueryServiceHelper.query("fa_billparam", "assetbook,org,depreuse,value,enable",
            new QFilter[] {new QFilter("param", "=", "START_BUSY_RECORD_PERIOD"), new QFilter("assetbook.org", "in",
                new Long[] {9_308_100L, 9_308_101L})});
        assertEquals(1, params.size());
        assertEquals(9_308_001L, params.get(0).getLong("assetbook"));
        assertEquals(9_308_100L, params.get(0).getLong("org"));
        assertEquals("9308503", params.get(0).getString("value"));
        assertEquals(true, params.get(0).getBoolean("enable"));
    }

    private static void exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }
}
