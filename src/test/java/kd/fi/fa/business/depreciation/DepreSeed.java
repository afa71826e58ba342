/*
 * Fixture shared by the depreciation and depretask tests. It inserts through the stub store's JDBC
 * connection and the platform DB API. book builds a whole book from one base id, and tests then
 * alter the seeded rows by their offsets. params stores system parameters, and one reads single
 * values back.
 */
package kd.fi.fa.business.depreciation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.param.ParameterReader;
import kd.bos.stub.Store;
import kd.fi.fa.business.utils.SystemParamHelper;

/**
 * Seeds one asset book with periods 1 to 6 of 2026 (current period 4) and one straight-line card (method type 7)
 * booked in period 3: cost 12000, residual 600, 60 periods, 2 periods (380) done, so 190 a month. Ids are b + offset:
 * org b+4, depreciation use b+5, book b+11, real card b+12, fin card b+13, period n b+100+n.
 */
public final class DepreSeed {

    /**
     * Only static helpers; no instances.
     */
    private DepreSeed() {
    }

    /**
     * Ids b+1 to b+13 and b+101 to b+106 are fixed offsets. A base can therefore be seeded only
     * once, and bases must lie at least 107 apart for their ids not to clash.
     */
    public static void book(long b) throws SQLException {
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_bd_currency (fid, famtprecision) values (" + (b + 1) + ", 2)");
            st.execute("insert into t_bd_periodtype (fid) values (" + (b + 2) + ")");
            st.execute("insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate) values (" + (b + 3)
                    + ", '2026-01-01', '2026-12-31')");
            // Only January to June are seeded. Period n has id b+100+n and number '2026' plus the
            // two-digit month, so b+104 is '202604'.
            for (int m = 1; m <= 6; m++) {
                st.execute(String.format("insert into t_bd_period (fid, fnumber, ftypeid, fperiodoutlineid, fperiodyear,"
                        + " fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (%d, '2026%02d', %d, %d, 2026, %d,"
                        + " '2026-%02d-01', dateadd(day, -1, dateadd(month, 1, date '2026-%02d-01')), '0')",
                        b + 100 + m, m, b + 2, b + 3, m, m, m));
            }
            st.execute("insert into t_org_org (fid, fnumber, fname) values (" + (b + 4) + ", 'O" + b + "', 'O" + b + "')");
            st.execute("insert into t_fa_depreuse (fid, fname) values (" + (b + 5) + ", 'U" + b + "')");
            st.execute("insert into t_fa_assetcategory (fid, flongnumber) values (" + (b + 6) + ", 'C" + b + "')");
            st.execute("insert into t_fa_usestatus (fid, fisdepre) values (" + (b + 7) + ", '1')");
            st.execute("insert into t_fa_depremethod (fid, ftype) values (" + (b + 8) + ", '7')");
            st.execute("insert into t_fa_depresystem (fid) values (" + (b + 9) + ")");
            // Tests switch off depreciation through this policy row's fentryid b+10 and change the
            // method through b+8.
            st.execute("insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdepremethodid, fnodepre, fdepretime)"
                    + " values (" + (b + 10) + ", " + (b + 9) + ", " + (b + 6) + ", " + (b + 8) + ", '0', 'CLEAR')");
            // The book's current period is b+104 (April) and its enable period is b+101 (January).
            st.execute("insert into t_fa_assetbook (fid, fmasterid, fname, forgid, fdepreuse, fdepresystemid,"
                    + " fbasecurrencyid, fperiodtypeid, fcurrentperiodid, fenableperiodid, fstatus) values (" + (b + 11)
                    + ", " + (b + 11) + ", 'B" + b + "', " + (b + 4) + ", " + (b + 5) + ", " + (b + 9) + ", " + (b + 1)
                    + ", " + (b + 2) + ", " + (b + 104) + ", " + (b + 101) + ", 'C')");
            // The card number 'N' + b is what the forecast and clearing tests select cards by.
            st.execute("insert into t_fa_card_real (fid, fmasterid, fnumber, fbizstatus, fassetcatid, fusestatusid,"
                    + " frealaccountdate) values (" + (b + 12) + ", " + (b + 12) + ", 'N" + b + "', 'READY', " + (b + 6)
                    + ", " + (b + 7) + ", '2026-01-10')");
            // The fin card is booked in b+101 and was last moved in b+103 (March). It has 60
            // periods with 2 done, 380 accumulated and a net of 12000 - 380 = 11620.
            st.execute("insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fassetbookid, fdepreuseid, frealcardid,"
                    + " frealcardmasterid, fdepremethodid, fperiodid, fbizperiodid, fendperiodid, ffinaccountdate, foriginalval,"
                    + " fpreresidualval, fpreusingamount, fdepredamount, faccumdepre, faddupyeardepre, fmonthdepre, fnetworth,"
                    + " fnetamount) values (" + (b + 13) + ", 'N" + b + "', 'C', " + (b + 4) + ", " + (b + 11) + ", "
                    + (b + 5) + ", " + (b + 12) + ", " + (b + 12) + ", " + (b + 8) + ", " + (b + 101) + ", " + (b + 103)
                    + ", 99999999999, '2026-01-10', 12000, 600, 60, 2, 380, 380, 190, 11620, 11620)");
        }
    }

    /** Stores {@code json} as the system parameters of this application for {@code org}, under id {@code id}. */
    public static void params(long id, long org, String json) {
        // The fixed-assets application's parameter id is looked up on every call and parsed as a
        // long.
        String paramId = ParameterReader.getParameterObject(null, SystemParamHelper.FA_APP_ID).getId();
        // The row goes on the base route keyed by org, with the JSON stored as given.
        DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, forgid, fdata) values (?, ?, ?, ?)",
                new Object[]{id, Long.parseLong(paramId), org, json});
    }

    /** The first column of the first row of a query, or null when it has no row. */
    public static Object one(String sql) throws SQLException {
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Only the first row's first column is read; any other rows and columns are ignored.
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
