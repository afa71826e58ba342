/*
 * Seeds a main book, twelve periods and a card through Store's JDBC connection, audits and then
 * unaudits a change bill through FaOpCmdFactory, and compares query results rendered as strings.
 * seed sets up the book with April current, ids passes every seed statement through a prefix swap
 * so each test gets its own rows, and rows renders any select for comparison. FIN lists the fin
 * card versions of the seeded card master by business period.
 */
package kd.fi.fa.business.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;

class FaChangeCmdTest {
    /**
     * The second test reuses this query with 9305012 replaced by its own master id.
     */
    private static final String FIN = "select fbizperiodid, fendperiodid, foriginalval, faccumdepre, fnetworth, fmonthorigvalchg"
            + " from t_fa_card_fin where frealcardmasterid = 9305012 order by fbizperiodid";

    /**
     * Columns are joined by "|" and BigDecimals made plain without trailing zeros (12000.00 reads
     * 12000); the list's toString gives "[a, b]", or "[]" when nothing matches.
     */
    private static String rows(String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    b.append(i > 1 ? "|" : "").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                }
                out.add(b.toString());
            }
        }
        return out.toString();
    }

    // one main book in April 2026 and a card depreciated to March (accumulated 380, 190 a month), and a change
    // bill of 15 April with the given field rows; ids start with p
    private static void seed(String p, String... fields) throws SQLException {
        // Every fixed statement goes through ids, so a different prefix gives each test disjoint
        // ids and names.
        try (Statement st = Store.connection().createStatement()) {
            st.execute(ids(p, "insert into t_bd_currency (fid, famtprecision) values (9305001, 2)"));
            st.execute(ids(p, "insert into t_bd_periodtype (fid) values (9305002)"));
            st.execute(ids(p, "insert into t_bd_periodoutline (fid, foutlinebegindate, foutlineenddate) values (9305003, '2026-01-01', '2026-12-31')"));
            // Ids 9305101 to 9305112 are January to December 2026; each end date is the day before
            // the next month's first, computed in SQL.
            for (int m = 1; m <= 12; m++) {
                st.execute(ids(p, String.format("insert into t_bd_period (fid, fnumber, ftypeid, fperiodoutlineid, fperiodyear,"
                        + " fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (%d, 'G1%02d', 9305002, 9305003,"
                        + " 2026, %d, '2026-%02d-01', dateadd(day, -1, dateadd(month, 1, date '2026-%02d-01')), '0')",
                        9305100 + m, m, m, m, m)));
            }
            st.execute(ids(p, "insert into t_org_org (fid, fnumber, fname) values (9305004, 'G1', 'G1')"));
            st.execute(ids(p, "insert into t_fa_depreuse (fid, fname) values (9305005, 'G1')"));
            st.execute(ids(p, "insert into t_fa_assetcategory (fid, flongnumber) values (9305006, 'G1CAT')"));
            st.execute(ids(p, "insert into t_fa_usestatus (fid, fisdepre) values (9305007, '1')"));
            st.execute(ids(p, "insert into t_fa_depremethod (fid, ftype) values (9305008, '7')"));
            st.execute(ids(p, "insert into t_fa_depresystem (fid) values (9305009)"));
            st.execute(ids(p, "insert into t_fa_assetpolicy (fentryid, fid, fassetcatid, fdepremethodid, fnodepre, fdepretime)"
                    + " values (9305010, 9305009, 9305006, 9305008, '0', 'CLEAR')"));
            // Current period 9305104 (April) and enable period 9305101 (January).
            st.execute(ids(p, "insert into t_fa_assetbook (fid, fname, forgid, fdepreuse, fdepresystemid, fbasecurrencyid, fperiodtypeid,"
                    + " fcurrentperiodid, fenableperiodid, fismainbook) values (9305011, 'G1', 9305004, 9305005, 9305009, 9305001,"
                    + " 9305002, 9305104, 9305101, '1')"));
            // The real card starts in business status CHG, the status the unaudit returns it to.
            st.execute(ids(p, "insert into t_fa_card_real (fid, fmasterid, fnumber, forgid, fbizstatus, fassetcatid, fusestatusid, frealaccountdate)"
                    + " values (9305012, 9305012, 'G1-1', 9305004, 'CHG', 9305006, 9305007, '2026-01-10')"));
            // Worked: (12000 - 600) / 60 = 190 a month; two months give 380 accumulated and 12000
            // - 380 = 11620 net, with March (9305103) as business period.
            st.execute(ids(p, "insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                    + " fdepremethodid, fperiodid, fbizperiodid, fendperiodid, ffinaccountdate, foriginalval, fpreresidualval,"
                    + " fpreusingamount, fdepredamount, faccumdepre, faddupyeardepre, fmonthdepre, fnetworth, fnetamount, fdecval,"
                    + " fmonthorigvalchg, fyearorigvalchg) values (9305013, 'G1-1', 9305004, 9305011, 9305005, 9305012, 9305012,"
                    + " 9305008, 9305101, 9305103, 99999999999, '2026-01-10', 12000, 600, 60, 2, 380, 380, 190, 11620, 11620, 0, 0, 0)"));
            st.execute(ids(p, "insert into t_fa_changebill (fid, fbillno, fbillstatus, forgid, fchangedate, fchtypedetail)"
                    + " values (9305201, 'G1-B', 'B', 9305004, '2026-04-15', '3')"));
            st.execute(ids(p, "insert into t_fa_changebillrealentry (fentryid, fid, fseq, frealcardid, frealcardmasterid)"
                    + " values (9305401, 9305201, 1, 9305012, 9305012)"));
            st.execute(ids(p, "insert into t_fa_changebillfinentry (fdetailid, fentryid, fseq, ffincardid, fdepreuseid)"
                    + " values (9305501, 9305401, 1, 9305013, 9305005)"));
            // Field tuples are appended as given, not passed through ids, so callers write them
            // with their own prefix.
            for (String f : fields) {
                st.execute("insert into t_fa_changefieldentry (fentryid, fid, fseq, frealcardid, ffincardid, fdepreuse1id,"
                        + " frealcardmasterid, ffield, fbeforevalue, faftervalue) values " + f);
            }
        }
    }

    /**
     * With prefix "9305" the ids are unchanged and only names such as 'G101' become 'G930501'.
     */
    private static String ids(String p, String sql) {
        return sql.replace("9305", p).replace("'G1", "'G" + p);
    }

    // G1: auditing a change of the original value and the dept in the current period (April 2026) versions the
    // real card, re-values the fin card and depreciates April on it, keeps the March version and the before/after
    // backups; unaudit restores it all.
    @Test
    void changeBillAuditRevaluesFinCard() throws SQLException {
        // Two changes: original value 12000 to 13200, and head use dept 0 to 9305004.
        seed("9305", "(9305301, 9305201, 1, 9305012, 9305013, 9305005, 9305012, 'fa_card_fin.originalval', '12000', '13200')",
                "(9305302, 9305201, 2, 9305012, 9305013, 9305005, 9305012, 'fa_card_real.headusedept', '0', '9305004')");

        FaOpCmdFactory.getInstance("fa_change_dept", 9305201L).doAudit();

        // Audit moves the bill from B to C and the card from CHG to READY.
        assertEquals("[C]", rows("select fbillstatus from t_fa_changebill where fid = 9305201"));
        assertEquals("[READY]", rows("select fbizstatus from t_fa_card_real where fid = 9305012"));
        // the real card keeps its id with the new dept; the old version is a backup the entry and the March fin card point to
        String bak = rows("select fid from t_fa_card_real where fmasterid = 9305012 and fisbak = '1'");
        assertNotEquals("[]", bak);
        assertEquals("[9305004]", rows("select fheadusedeptid from t_fa_card_real where fid = 9305012"));
        // The version record points from the backup (before) to the card that kept id 9305012
        // (after).
        assertEquals(bak, rows("select fbefrealcardid from t_fa_card_version2 where faftrealcardid = 9305012 and fsrcbillid = 9305201"));
        assertEquals(bak, rows("select frealcardid from t_fa_changebillrealentry where fid = 9305201"));
        assertEquals(bak, rows("select frealcardid from t_fa_card_fin where frealcardmasterid = 9305012 and fbizperiodid = 9305103"));
        assertEquals("[1]", rows("select fisgenfin from t_fa_future_chg_fin_rel where fchangebillid = 9305201"));
        // March kept as a closed version; April on 13200: (13200 - 600) / 60 = 210 depreciated, 380 + 210 = 590.
        assertEquals("[9305103|9305104|12000|380|11620|0, 9305104|99999999999|13200|590|12610|1200]", rows(FIN));
        // Two change backups, before and after, both still at 380 accumulated.
        assertEquals("[12000|380, 13200|380]", rows("select foriginalval, faccumdepre from t_fa_changebak_fin"
                + " where fchangebillid = 9305201 and fcardid = 9305013 order by fid"));

        FaOpCmdFactory.getInstance("fa_change_dept", 9305201L).doUnaudit();
        assertEquals("[A]", rows("select fbillstatus from t_fa_changebill where fid = 9305201"));
        assertEquals("[CHG]", rows("select fbizstatus from t_fa_card_real where fid = 9305012"));
        // A single real card is left for the master, back on dept 0, so the backup version is
        // gone.
        assertEquals("[9305012|0]", rows("select fid, fheadusedeptid from t_fa_card_real where fmasterid = 9305012"));
        assertEquals("[1]", rows("select fisdeleted from t_fa_future_chg_fin_rel where fchangebillid = 9305201"));
        // April depreciated again on 12000: 380 + 190 = 570; the backups are gone.
        assertEquals("[9305103|9305104|12000|380|11620|0, 9305104|99999999999|12000|570|11430|0]", rows(FIN));
        assertEquals("[]", rows("select fid from t_fa_changebak_fin where fchangebillid = 9305201"));
    }

    // G1: a change of a plain real-card field (the dept) versions the real card and the fin card, but, as the
    // field does not affect depreciation, April is not depreciated on audit (accumulated stays 380, not 380 + 190).
    @Test
    void plainFieldChangeDoesNotDepreciate() throws SQLException {
        // A single dept change and no value field, with prefix 9319.
        seed("9319", "(9319302, 9319201, 1, 9319012, 9319013, 9319005, 9319012, 'fa_card_real.headusedept', '0', '9319004')");
        FaOpCmdFactory.getInstance("fa_change_dept", 9319201L).doAudit();

        assertEquals("[9319004]", rows("select fheadusedeptid from t_fa_card_real where fid = 9319012"));
        // Both versions read 12000 and 380: the fin card is versioned, but April is not
        // depreciated.
        assertEquals("[9319103|9319104|12000|380|11620|0, 9319104|99999999999|12000|380|11620|0]", rows(FIN.replace("9305012", "9319012")));
    }
}
