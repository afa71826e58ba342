/*
 * Seeds a complete book inline with fixed ids from 8801001 onwards, including all twelve periods
 * of 2026. It then posts period 4 through depreFinCardsAndRecordLog and reads the card row back.
 * The read covers the month charge, accumulated amount, periods done, net and business period.
 * Unlike the in-memory runs of the other tests, this call stores its result.
 */
package kd.fi.fa.business.depreciation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class DepreBookTest {

    // A1: posts period 4 of 2026 for a straight-line card (method type 7) last depreciated in period 3:
    // 12000 cost, 600 residual, 60 periods, 2 periods (380) done. Monthly depreciation = (12000 - 600) / 60 = 190.
    @Test
    void depreciatesTheCurrentPeriodStraightLine() throws SQLException {
        // Rows go straight in through the stub store's JDBC connection, and try-with-resources
        // closes the statement before the book is loaded.
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_bd_currency (fid, famtprecision) values (8801001, 2)");
            st.execute("insert into t_bd_periodtype (fid) values (8801002)");
            st.execute("insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate)"
                    + " values (8801003, '2026-01-01', '2026-12-31')");
            // Period ids are 8801100 + month, so 8801101 is January (the enable period) and
            // 8801104 is April (the current period). Each end date is the day before the next
            // month's first day.
            for (int m = 1; m <= 12; m++) {
                st.execute(String.format("insert into t_bd_period (fid, fnumber, ftypeid, fperiodoutlineid, fperiodyear,"
                        + " fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (%d, '2026%02d', 8801002, 8801003,"
                        + " 2026, %d, '2026-%02d-01', dateadd(day, -1, dateadd(month, 1, date '2026-%02d-01')), '0')",
                        8801100 + m, m, m, m, m));
            }
            st.execute("insert into t_org_org (fid, fnumber, fname) values (8801004, 'A1', 'A1')");
            st.execute("insert into t_fa_depreuse (fid, fname) values (8801005, 'A1')");
            st.execute("insert into t_fa_assetcategory (fid, flongnumber) values (8801006, 'A1CAT')");
            st.execute("insert into t_fa_usestatus (fid, fisdepre) values (8801007, '1')");
            st.execute("insert into t_fa_depremethod (fid, ftype) values (8801008, '7')");
            st.execute("insert into t_fa_depresystem (fid) values (8801009)");
            st.execute("insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdepremethodid, fnodepre, fdepretime)"
                    + " values (8801010, 8801009, 8801006, 8801008, '0', 'CLEAR')");
            st.execute("insert into t_fa_assetbook (fid, fname, forgid, fdepreuse, fdepresystemid, fbasecurrencyid,"
                    + " fperiodtypeid, fcurrentperiodid, fenableperiodid) values (8801011, 'A1', 8801004, 8801005, 8801009,"
                    + " 8801001, 8801002, 8801104, 8801101)");
            st.execute("insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fassetcatid, fusestatusid,"
                    + " frealaccountdate) values (8801012, 8801012, 'A1-1', 'READY', 8801006, 8801007, '2026-01-10')");
            // The card was last moved to business period 8801103 (March). Its accumulated 380 is 2
            // periods of 190, and its net is 12000 - 380 = 11620.
            st.execute("insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid,"
                    + " frealcardmasterid, fdepremethodid, fperiodid, fbizperiodid, fendperiodid, ffinaccountdate,"
                    + " foriginalval, fpreresidualval, fpreusingamount, fdepredamount, faccumdepre, faddupyeardepre,"
                    + " fmonthdepre, fnetworth, fnetamount) values (8801013, 'A1-1', 8801004, 8801011, 8801005, 8801012,"
                    + " 8801012, 8801008, 8801101, 8801103, 99999999999, '2026-01-10', 12000, 600, 60, 2, 380, 380, 190,"
                    + " 11620, 11620)");
        }

        DepreBook book = new DepreBook(BusinessDataServiceHelper.loadSingle(8801011L, "fa_assetbook"));
        // The result is written back to t_fa_card_fin, which the query below reads.
        book.depreFinCardsAndRecordLog("fa_depre", Collections.singleton(8801013L), true, true, false);

        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery("select fmonthdepre,"
                + " faccumdepre, fdepredamount, fnetworth, fbizperiodid from t_fa_card_fin where fid = 8801013")) {
            rs.next();
            assertEquals(0, new BigDecimal(190).compareTo(rs.getBigDecimal(1)));
            assertEquals(0, new BigDecimal(570).compareTo(rs.getBigDecimal(2)));
            // Periods done go from 2 to 3.
            assertEquals(0, new BigDecimal(3).compareTo(rs.getBigDecimal(3)));
            // Net is 12000 - 570 = 11430, again without deducting the residual.
            assertEquals(0, new BigDecimal(11430).compareTo(rs.getBigDecimal(4)));
            // The business period moves from March (8801103) to the book's current period, April.
            assertEquals(8801104L, rs.getLong(5));
        }
    }
}
