/*
 * Checks that the whitelist upgrade handler copies rent settlements, which are found through
 * business-task rows, into t_fa_lease_rent_settle_dapw along with each settlement's org. The seed
 * has three tasks, two matching settlements and one whitelist row that already exists. The handler
 * then runs once, and each source bill's whitelist rows are read back as one joined string of
 * count, org, bill type and operation.
 */
package kd.fi.fa.business.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaRentSettleWhitelistUpgradeHandlerTest {
    /**
     * The seeding inserts and the read-back query both run on this route, so the handler sees
     * exactly these rows.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    // O6: rent settlements of the old whitelist are copied, with their org, into the new one; those already there or unknown are not.
    @Test
    void copiesTheMissingRentSettlementsIntoTheNewWhitelist() {
        long org = 9_276_001L;
        String task = "insert into t_gl_businesstask (fid, fentityid, fbusiness) values (?,?,?)";
        // The three tasks point at settlements 021, 022 and 023, but only 021 and 022 are inserted
        // below, so 023 is the unknown one.
        DB.execute(FA, task, new Object[]{9_276_011L, 9_276_021L, "fa_lease_rent_settle"});
        DB.execute(FA, task, new Object[]{9_276_012L, 9_276_022L, "fa_lease_rent_settle"});
        DB.execute(FA, task, new Object[]{9_276_013L, 9_276_023L, "fa_lease_rent_settle"});
        DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, forgid) values (?,?)", new Object[]{9_276_021L, org});
        DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, forgid) values (?,?)", new Object[]{9_276_022L, org});
        // Settlement 022 is whitelisted before the handler runs, with no bill type or operation;
        // the assertion for it shows the row was neither duplicated nor rewritten.
        DB.execute(FA, "insert into t_fa_lease_rent_settle_dapw (fid, fsourcebillid, forgid) values (?,?,?)",
                new Object[]{9_276_032L, 9_276_022L, org});

        new FaRentSettleWhitelistUpgradeHandler().doHandler();

        // The missing settlement gets exactly one new row, with its own org, the settlement bill
        // type and the audit operation.
        assertEquals("1:" + org + ":fa_lease_rent_settle:audit", whitelist(9_276_021L));
        assertEquals("1:" + org + "::", whitelist(9_276_022L));
        // With no rows the count is 0, max() yields SQL nulls, getLong turns null into 0 and
        // concatenating a null String gives "null".
        assertEquals("0:0:null:null", whitelist(9_276_023L));
    }

    /**
     * The aggregates collapse any number of rows into one result row, so a single rs.next() is
     * enough, even for a bill with no whitelist rows.
     */
    private static String whitelist(long bill) {
        return DB.query(FA, "select count(*), max(forgid), max(fbilltype), max(foper) from t_fa_lease_rent_settle_dapw where fsourcebillid = ?",
                new Object[]{bill}, rs -> {
                    rs.next();
                    return rs.getInt(1) + ":" + rs.getLong(2) + ":" + rs.getString(3) + ":" + rs.getString(4);
                });
    }
}
