/*
 * Checks the change-bill deletion service against bills made with the helpers of
 * AssetChangeBillGenServiceImplTest. Deleting by source id unaudits and removes the bills and
 * restores the card's cost. A source with no bills, or a bill that is not audited, is reported as
 * a failure. A book lock held by another function makes the call throw with the lock's message.
 * Each test has its own base id and links its bills to a source id by a direct update.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fa.business.utils.FunctionMutexHelper;

class DeleteAssetChangeBillServiceImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // G3: the two change bills generated from a source (cost 12000 -> 13200 -> 14000) are unaudited newest first and
    // deleted, which gives the card its cost back; an unknown source is an error.
    @Test
    void changeBillsOfSourceAreUnauditedAndDeleted() throws SQLException {
        // The source id b+900 only serves to tag the bills.
        long b = 9_303_000L, source = b + 900;
        AssetChangeBillGenServiceImplTest.seed(b);
        Object first = AssetChangeBillGenServiceImplTest.change(b, "N" + b, "13200");
        Object second = AssetChangeBillGenServiceImplTest.change(b, "N" + b, "14000");
        // The test itself links both generated bills to the source id.
        DB.execute(FA, "update t_fa_changebill set fsourceid = ? where fid in (?, ?)", new Object[]{source, first, second});

        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                "DeleteAssetChangeBillService", "deleteBySourceIds", new HashSet<>(Collections.singleton(source)));
        assertTrue(result.isSuccess());
        // Both bill ids come back as successful, in any order.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(result.getSuccessPkIds()));
        // rs.next() is false when no bill row is left for the source.
        assertEquals(Boolean.FALSE, DB.query(FA, "select fid from t_fa_changebill where fsourceid = ?", new Object[]{source}, rs -> rs.next()));
        // Once both changes, 13200 and then 14000, are undone, the cost is back at 12000 and the
        // business period is still b+104.
        assertEquals("[12000.0000000000|" + (b + 104) + "]", AssetChangeBillGenServiceImplTest.rows(
                "select foriginalval, fbizperiodid from t_fa_card_fin where fid = " + (b + 13)));

        // A second call for the same source, which now has no bills, fails with the service's
        // no-bill message.
        OperationResult none = new DeleteAssetChangeBillServiceImpl().deleteBySourceIds(Collections.singleton(source));
        assertFalse(none.isSuccess());
        assertEquals("未生成资产变更单", none.getAllErrorInfo().get(0).getMessage());
    }

    // G3: while another function (the split setup) holds the book, unauditing the change bill of a source is refused;
    // the service's error carries that refusal's message.
    @Test
    void refusalWhileTheBookIsHeldKeepsItsMessage() throws SQLException {
        long b = 6_612_000L, source = b + 900;
        AssetChangeBillGenServiceImplTest.seed(b);
        Object bill = AssetChangeBillGenServiceImplTest.change(b, "N" + b, "13200");
        DB.execute(FA, "update t_fa_changebill set fsourceid = ? where fid = ?", new Object[]{source, bill});

        // A one-slot array lets the lambda hand the caught exception out.
        KDException[] refused = new KDException[1];
        DynamicObject book = BusinessDataServiceHelper.loadSingle(b + 11, "fa_assetbook");
        // The deletion runs inside the split-setup lock on book b+11, so its unaudit meets the
        // lock.
        FunctionMutexHelper.lockWithBook("fa_depresplitsetup", book, false, () -> refused[0] = assertThrows(KDException.class,
                () -> new DeleteAssetChangeBillServiceImpl().deleteBySourceIds(Collections.singleton(source))));
        FunctionMutexHelper.releaseLockWithBook("fa_depresplitsetup", book);

        // Walks the cause chain to its root, whose message must contain '锁定'.
        Throwable cause = refused[0];
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause.getMessage().contains("锁定"), cause.getMessage());
        // The top-level message equals the root's, so callers see the refusal text itself.
        assertEquals(cause.getMessage(), refused[0].getMessage());
    }

    // G3: a change bill that is not audited is refused by the unaudit; the service reports that refusal once.
    @Test
    void refusedUnauditIsReportedOnce() throws SQLException {
        long b = 5_402_000L;
        AssetChangeBillGenServiceImplTest.seed(b);
        Object bill = AssetChangeBillGenServiceImplTest.change(b, "N" + b, "13200");
        // Status 'B' takes the bill out of the audited state.
        DB.execute(FA, "update t_fa_changebill set fbillstatus = 'B' where fid = ?", new Object[]{bill});

        OperationResult result = new DeleteAssetChangeBillServiceImpl().deleteByIds(Collections.singleton((Long) bill));
        assertFalse(result.isSuccess());
        // Exactly one error is reported for the single refused bill.
        assertEquals(1, result.getAllErrorInfo().size());
    }
}
