/*
 * Tests the asset-book DAO from FaAssetBookDaoFactory against rows inserted directly: an org, two
 * consecutive monthly periods and a main book pointing at the first. Reads of the main book, its
 * org and its current period are checked, then updateCurrentPeriod is called. The period reads are
 * repeated to show they reflect the stored change.
 */
package kd.fi.fa.business.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;

class FaAssetBookDaoOrmImplTest {
    private static final DBRoute FA = DBRoute.of("fa");

    // J5: the book's current period is read from the store, and follows updateCurrentPeriod.
    @Test
    void currentPeriodOfBookFollowsTheStore() {
        long org = 9_107_001L;
        long jan = 9_107_002L;
        long feb = 9_107_003L;
        long book = 9_107_010L;
        DB.execute(FA, "insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{org, "J5"});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{jan, "J5-01", 2023, 1, Timestamp.valueOf("2023-01-01 00:00:00"), Timestamp.valueOf("2023-01-31 00:00:00")});
        DB.execute(FA, "insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                new Object[]{feb, "J5-02", 2023, 2, Timestamp.valueOf("2023-02-01 00:00:00"), Timestamp.valueOf("2023-02-28 00:00:00")});
        // fismainbook '1' makes this the book queryMainBookByOrg finds for org, with January as
        // its current period.
        DB.execute(FA, "insert into t_fa_assetbook (fid, fnumber, forgid, fcurrentperiodid, fismainbook) values (?,?,?,?,?)",
                new Object[]{book, "J5-BOOK", org, jan, "1"});

        IFaAssetBookDao dao = FaAssetBookDaoFactory.getInstance();
        // queryCurrentPeriodByBook returns the whole period object, while getPeriodFromBook below
        // returns only its id.
        assertEquals(book, dao.queryMainBookByOrg(org).getPkValue());
        assertEquals("J5-01", dao.queryCurrentPeriodByBook(book).getString("number"));
        assertEquals(org, dao.getOrgFromBook(book));

        // After the update both reads agree on February: the id from getPeriodFromBook and
        // periodnumber 2 from the period object.
        dao.updateCurrentPeriod(book, feb);
        assertEquals(feb, dao.getPeriodFromBook(book));
        assertEquals(2, dao.queryCurrentPeriodByBook(book).getInt("periodnumber"));
    }
}
