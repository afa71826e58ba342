/*
 * Exercises two book locks. The first takes a function lock on an asset book and runs a callback
 * while it is held; a bill's child lock on the same book must be refused until the callback
 * returns, and the lock row in fa_pc_lock_n is read both inside and after the callback. The second
 * runs the book-and-use lock twice with the same ids and counts the t_fa_transaction rows under
 * its key.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class FunctionMutexHelperTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // L3: while a function holds the book's parent lock, a bill's child lock on the book is refused; afterwards
    // the lock is gone and the child lock is taken.
    @Test
    void bookLockExcludesChildLocksWhileRunning() {
        long book = 9_414_010L;
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid) values (?,?,?,?)", new Object[]{book, "L3-BOOK", book, 9_414_001L});
        DynamicObject assetbook = BusinessDataServiceHelper.loadSingle(book, "fa_assetbook");
        // The card is built in memory with only its id and number set.
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        card.set("id", 9_414_020L);
        card.set("number", "L3-CARD");
        // The list carries the holder name out of the lambda, because a lambda cannot assign a
        // local variable.
        List<String> held = new ArrayList<>();

        FunctionMutexHelper.lockWithBook("fa_depre_task", assetbook, () -> {
            // Inside the callback, the book's lock row exists and names fa_depre_task as its
            // holder.
            held.add(QueryServiceHelper.queryOne("fa_pc_lock_n", "holdentityname", lockOf(book)).getString("holdentityname"));
            assertThrows(KDBizException.class, () -> FunctionMutexHelper.childLockWithBook(assetbook, "fa_card_fin", card));
        });
        assertEquals("[fa_depre_task]", held.toString());
        // Once lockWithBook returns, no lock row for the book remains.
        assertEquals(0, QueryServiceHelper.query("fa_pc_lock_n", "id", lockOf(book)).size());
        // The child lock is now granted and is unlocked straight away so it does not stay behind.
        FunctionMutexHelper.childLockWithBook(assetbook, "fa_card_fin", card).unlock();
    }

    // L3: the book-and-use lock records the key in t_fa_transaction inside its transaction and runs the work.
    @Test
    void faBookLockMarksTheTransactionRow() {
        List<String> ran = new ArrayList<>();
        FaFunctionMutexHelper.lockWithBook(9_414_001L, 9_414_002L, () -> ran.add("ran"));
        // A second call with the same org and use must run its work again.
        FaFunctionMutexHelper.lockWithBook(9_414_001L, 9_414_002L, () -> ran.add("again"));
        assertEquals("[ran, again]", ran.toString());
        // The key "fi/fa/9414001_9414002" joins the two ids; one row after two calls shows that
        // the key is not added again on each call.
        Integer rows = DB.query(FA, "select count(*) from t_fa_transaction where fid = ?", new Object[]{"fi/fa/9414001_9414002"},
                rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, rows.intValue());
    }

    /**
     * Selects the lock rows on this book: entity fa_assetbook with a master id equal to the book
     * id.
     */
    private static QFilter[] lockOf(long book) {
        return new QFilter[]{new QFilter("lockedentityname", "=", "fa_assetbook"), new QFilter("lockeddatamasterid", "=", book)};
    }
}
