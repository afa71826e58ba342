/*
 * Backs up a raw-seeded contract in full, changes it, backs it up again in base-data mode, then
 * restores from the first backup with LeaseContractBackupUtils and checks the result. The second
 * backup shares the first's settles, and the restore reads the pair of ids from a
 * RestoreLeaseContractInfo: the contract gets its amounts back, keeps its row ids and what was
 * paid later, and the second backup is deleted.
 */
package kd.fi.fa.business.lease.backup;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.lease.BackupMode;
import kd.fi.fa.business.lease.LeaseSeed;

class LeaseContractBackupUtilsTest {

    // D6: a full backup, a change, a base-data backup (sharing the first backup's settles), then a restore to the first
    // backup: the contract gets its old amounts and settles back, keeps what was paid since, and the later backup (a copy
    // of the audited contract, so in status C) goes.
    @Test
    void restoresTheContractFromThePreviousBackup() {
        // The plan entry, settle and interest detail ids follow the contract id so each can be
        // checked after the restore.
        long org = 9_470_000L, contract = 9_470_100L, plan = contract + 1, settle = contract + 2, detail = contract + 3;
        LeaseSeed.org(org, 1);
        // The live contract: not a backup (fisbak '0'), no previous backup (0), liability 100,
        // status C.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, forgid, fcurrencyid, fmasterid, fversion, fsourcetype, fisbak,"
                + " fpreviousbackid, fleaseliab, fbillstatus) values (?, 'LC-D6', ?, ?, ?, 1, 'A', '0', 0, 100, 'C')", new Object[]{contract, org, org + 1, contract});
        // One plan row with rent 10 and nothing paid yet.
        DB.execute(FA, "insert into t_fa_lease_payplan (fentryid, fid, fseq, fplan_payitemid, frent, frealpayamount) values (?, ?, 1, ?, 10, 0)",
                new Object[]{plan, contract, org + 2});
        DB.execute(FA, "insert into t_fa_lease_rent_settle (fid, fbillno, fleasecontractid, frent) values (?, 'LC-D6-1', ?, 10)",
                new Object[]{settle, contract});
        DB.execute(FA, "insert into t_fa_interest_detail (fid, fleasecontractid, fdailyrate) values (?, ?, 0.5)", new Object[]{detail, contract});

        // The first, full backup; only its id is kept, as the restore target.
        long first = LeaseContractBackupUtils.backup(contract, BackupMode.ALLDATA).getLong("id");
        // Raw updates stand for the change made between the backups: the liability becomes 200 and
        // 4 is paid.
        DB.execute(FA, "update t_fa_lease_contract_new set fleaseliab = 200 where fid = ?", new Object[]{contract});
        DB.execute(FA, "update t_fa_lease_payplan set frealpayamount = 4 where fentryid = ?", new Object[]{plan});
        // The base-data backup points back at the first one and reuses its settles through
        // settlesharesrcid instead of holding its own.
        DynamicObject second = LeaseContractBackupUtils.backup(contract, BackupMode.BASICDATA);
        assertEquals(first, second.getLong("previousbackid"));
        assertEquals(first, second.getLong("settlesharesrcid"));

        // Before is the first backup being restored from, after is the second backup being
        // discarded.
        RestoreLeaseContractInfo info = new RestoreLeaseContractInfo();
        info.setBeforeBackupedContrId(first);
        info.setAfterBackupedContrId(second.getLong("id"));
        LeaseContractBackupUtils.restore(info);

        DynamicObject restored = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract");
        assertFalse(restored.getBoolean("isbak"));
        // The liability comes back as 100 from the first backup, yet the plan row keeps its id and
        // the 4 paid after that backup.
        assertEquals(0, new BigDecimal("100").compareTo(restored.getBigDecimal("leaseliab")));
        DynamicObject planRow = restored.getDynamicObjectCollection("payplanentryentity").get(0);
        assertEquals(plan, planRow.getLong("id"));
        assertEquals(0, new BigDecimal("4").compareTo(planRow.getBigDecimal("realpayamount")));
        DynamicObject settleRow = QueryServiceHelper.queryOne("fa_lease_rent_settle", "id, rent",
                new QFilter[]{new QFilter("leasecontract", "=", contract)});
        // The settle keeps its original id, and exactly one interest detail remains for the
        // contract.
        assertEquals(settle, settleRow.getLong("id"));
        assertEquals(1, QueryServiceHelper.query("fa_interest_detail", "id", new QFilter[]{new QFilter("leasecontract", "=", contract)}).size());
        // Only the later backup is deleted; the first backup stays.
        assertFalse(QueryServiceHelper.exists("fa_lease_contract", second.getLong("id")));
        assertTrue(QueryServiceHelper.exists("fa_lease_contract", first));
    }
}
