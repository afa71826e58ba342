package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;

class DeleteAssetChangeBillServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // G3: the change bills generated from a source are unaudited and deleted; an unknown source is an error.
    @Test
    void changeBillsOfSourceAreUnauditedAndDeleted() {
        long source = 9_303_900L;
        String bill = "insert into t_fa_changebill (fid, fbillno, fbillstatus, fsourceid, fauditdate) values (?,?,?,?,?)";
        DB.execute(FA, bill, new Object[]{9_303_101L, "G3-1", "C", source, Timestamp.valueOf("2023-01-05 00:00:00")});
        DB.execute(FA, bill, new Object[]{9_303_102L, "G3-2", "C", source, Timestamp.valueOf("2023-01-06 00:00:00")});

        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                "DeleteAssetChangeBillService", "deleteBySourceIds", new HashSet<>(Collections.singleton(source)));
        assertTrue(result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList(9_303_101L, 9_303_102L)), new HashSet<>(result.getSuccessPkIds()));
        assertEquals(Boolean.FALSE, DB.query(FA, "select fid from t_fa_changebill where fsourceid = ?", new Object[]{source}, rs -> rs.next()));

        OperationResult none = new DeleteAssetChangeBillServiceImpl().deleteBySourceIds(Collections.singleton(source));
        assertFalse(none.isSuccess());
        assertEquals("未生成资产变更单", none.getAllErrorInfo().get(0).getMessage());
    }
}
