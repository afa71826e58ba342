/*
 * Checks how renewal contracts are built and saved. The first test feeds LeaseContractGenerator a
 * converter whose map goes from a source contract id to the new end date, then inspects the single
 * contract it returns. The second test terminates an exempt contract with a renewal end date
 * through LeaseTerminationHandler, then follows the renewal id written back onto the old contract,
 * loads the renewal and backs it up. Rows come from LeaseSeed plus direct inserts for discount
 * rates and the source contract.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.LeaseSeed.FA;
import static kd.fi.fa.business.lease.LeaseSeed.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.lease.BackupMode;
import kd.fi.fa.business.lease.backup.LeaseContractBackupUtils;
import kd.fi.fa.business.lease.convert.LeaseContract2LeaseContractConverter;
import kd.fi.fa.business.model.LeaseTerminationParam;

class LeaseContractGeneratorTest {

    // D5: a renewal of a contract ending 2024-12-31 up to 2027-12-31 runs from 2025-01-01: 36 months, a new unsaved
    // version-0 contract of source type A linked to the old one, with its discount rate (4.75 for up to 60 months).
    @Test
    void buildsTheRenewalContract() {
        // Source contract ids sit above the org block so they don't collide with the ids
        // LeaseSeed.org derives from the base.
        long org = 9_500_000L, src = 9_500_100L;
        // Zero months seeds the org, the currency org+1, the pay item, the period type and the
        // lease init, but no periods.
        LeaseSeed.org(org, 0);
        // A rate scheme for the org and currency org+1, effective before the renewal starts; its
        // single entry, for terms up to 60 months at 4.75, covers a 36-month renewal.
        DB.execute(FA, "insert into t_fa_discount_rate (fid, fnumber, forgid, fcurrencyid, feffectivedate, fenable) values (?, 'DR-D5', ?, ?, ?, '1')",
                new Object[]{org + 5, org, org + 1, day("2024-01-01")});
        DB.execute(FA, "insert into t_fa_discount_rate_e (fentryid, fid, fseq, fterm, fannualizedrate) values (?, ?, 1, 60, 4.75)",
                new Object[]{org + 6, org + 5});
        // The source is version 2 with business status B and ends 2024-12-31; its master id is its
        // own id.
        DB.execute(FA, "insert into t_fa_lease_contract_new (fid, fnumber, fname, fassetname, forgid, fcurrencyid, fmasterid, fversion, fsourcetype,"
                + " fleasestartdate, fleaseenddate, fbizstatus) values (?, 'LC-D5', 'Office', 'Floor 3', ?, ?, ?, 2, 'A', ?, ?, 'B')",
                new Object[]{src, org, org + 1, src, day("2022-01-01"), day("2024-12-31")});

        // The converter gets one source id mapped to the new end date, so exactly one renewal is
        // expected.
        List<DynamicObject> contracts = new LeaseContractGenerator(new LeaseContract2LeaseContractConverter(
                Collections.singletonMap(src, day("2027-12-31")))).generate(true);

        assertEquals(1, contracts.size());
        DynamicObject renewal = contracts.get(0);
        assertTrue(renewal.getLong("id") != 0L);
        // The renewal refers back to the source both through srccontract_id and through the first
        // link entry's source bill id.
        assertEquals(src, renewal.getLong("srccontract_id"));
        assertEquals(src, renewal.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));
        assertEquals("Office", renewal.getString("name"));
        assertEquals("A", renewal.getString("sourcetype"));
        assertEquals("A", renewal.getString("bizstatus"));
        // The version restarts at 0 even though the source is at version 2.
        assertEquals(0, renewal.getInt("version"));
        // The start is the day after the source end: 2024-12-31 + 1 = 2025-01-01. From 2025-01 to
        // 2027-12 is 36 whole months, which both the lease months and the depreciation months
        // expect.
        assertEquals(day("2025-01-01").getTime(), renewal.getDate("leasestartdate").getTime());
        assertEquals(day("2025-01-01").getTime(), renewal.getDate("initconfirmdate").getTime());
        assertEquals(36, renewal.getInt("leasemonths"));
        assertEquals(36, renewal.getInt("depremonths"));
        assertEquals(0, new BigDecimal("4.75").compareTo(renewal.getBigDecimal("discountrate")));
        // The daily rate is a percentage: 1.0475^(1/365) - 1 ≈ 0.00012715 a day, which is 0.012715
        // percent.
        assertEquals(0, new BigDecimal("0.012715").compareTo(renewal.getBigDecimal("dailydiscountrate")));
    }

    // D5 (saved by D1, backed up by D6): the renewal saved at the termination of an exempt contract gets its own id
    // as master id, so it can be backed up.
    @Test
    void savedRenewalIsItsOwnMasterAndCanBeBackedUp() {
        long org = 6_605_000L;
        // Three months seeds the January to March periods that terminableContract refers to.
        LeaseSeed.org(org, 3);
        long contract = LeaseSeed.terminableContract(org);
        // Marking the contract exempt takes the termination path that saves a renewal, as
        // LeaseTerminationHandlerTest also shows.
        DB.execute(FA, "update t_fa_lease_contract_new set fisexempt = '1' where fid = ?", new Object[]{contract});
        // The arguments are the contract, a termination on its lease end 03-31, the change mode
        // org+9 and the renewal end 2024-12-31.
        new LeaseTerminationHandler(Collections.singletonList(new LeaseTerminationParam(contract, day("2024-03-31"), org + 9,
                day("2024-12-31")))).handle();

        // The handler writes the saved renewal's id back onto the terminated contract.
        long renewal = BusinessDataServiceHelper.loadSingle(contract, "fa_lease_contract").getLong("renewalcontractid");
        assertEquals(renewal, BusinessDataServiceHelper.loadSingle(renewal, "fa_lease_contract").getLong("masterid"));
        // An ALLDATA backup keeps the renewal's own id as its master id.
        assertEquals(renewal, LeaseContractBackupUtils.backup(renewal, BackupMode.ALLDATA).getLong("masterid"));
    }
}
