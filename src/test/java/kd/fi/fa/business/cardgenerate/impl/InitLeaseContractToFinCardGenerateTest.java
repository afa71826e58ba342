/*
 * Seeds one org with one asset book, a lease contract and a real card whose fsrcbillid points at
 * that contract. It then runs InitLeaseContractToFinCardGenerate on the loaded real card and
 * checks the single fin card returned. The book ties the org to its depreciation system, base
 * currency and current period. The real card's category leads to the policy entry that supplies
 * the residual rate.
 */
package kd.fi.fa.business.cardgenerate.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InitLeaseContractToFinCardGenerateTest {

    // J9 (through its public entry): a real card pushed from an initial lease contract gets, per book of its org, a
    // fin card linked to it, carrying the contract's asset value and depreciation, the policy's residual value and the
    // day-based method.
    @Test
    void finCardTakesTheContractValues() {
        DBRoute fa = DBRoute.of("fa");
        long org = 9_833_001L;
        long book = 9_833_002L;
        long real = 9_833_003L;
        exec(fa, "insert into t_org_org (fid, fnumber) values (?, ?)", org, "J9");
        exec(fa, "insert into t_bd_currency (fid, fnumber, famtprecision) values (?, ?, ?)", 9_833_010L, "J9", 2);
        exec(fa, "insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (?, ?, ?, ?)", 9_833_011L, "J9",
                Timestamp.valueOf("2023-03-01 00:00:00"), Timestamp.valueOf("2023-03-31 00:00:00"));
        exec(fa, "insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", 9_833_012L, "J9", "98.33.01");
        exec(fa, "insert into t_fa_depresystem (fid, fnumber) values (?, ?)", 9_833_013L, "J9");
        // The policy's rate of 5 for category 98.33.01 is what turns the contract's 12000 into a
        // residual of 600.
        exec(fa, "insert into t_fa_assetpolicy (fid, fentryid, fseq, fassetcatid, fnetresidualvalrate) values (?, ?, ?, ?, ?)",
                9_833_013L, 9_833_014L, 1, 9_833_012L, new BigDecimal("5"));
        // This method row's ftype, 51, is what the last assertion reads back through the card's
        // depremethod.
        exec(fa, "insert into t_fa_depremethod (fid, fnumber, ftype) values (?, ?, ?)", 9_833_015L, "J9", "51");
        exec(fa, "insert into t_fa_assetbook (fid, fnumber, forgid, fdepresystemid, fbasecurrencyid, fcurrentperiodid) values (?, ?, ?, ?, ?, ?)",
                book, "J9", org, 9_833_013L, 9_833_010L, 9_833_011L);
        // The contract supplies 12000 of leased asset value, 24 depreciation months and 1000 of
        // accumulated depreciation. Its months already run (2) and year-to-date depreciation (300)
        // are seeded but not checked here.
        exec(fa, "insert into t_fa_lease_contract_new (fid, fnumber, fleaseassets, fdepremonths, fassetsaccumdepre, fhasdepremonths,"
                + " fassetsaddupyeardepre, fdepretype) values (?, ?, ?, ?, ?, ?, ?, ?)",
                9_833_020L, "J9", new BigDecimal("12000"), 24, new BigDecimal("1000"), 2, new BigDecimal("300"), "1");
        exec(fa, "insert into t_fa_card_real (fid, fmasterid, fnumber, forgid, fassetcatid, fsrcbillid) values (?, ?, ?, ?, ?, ?)",
                real, real, "J9", org, 9_833_012L, 9_833_020L);

        // Only the real card is passed in; the books, contract and policy are all found from its
        // org, fsrcbillid and category.
        List<DynamicObject> cards = new InitLeaseContractToFinCardGenerate().generate(
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(real, "fa_card_real")));

        // The org has one book, so exactly one fin card is expected.
        assertEquals(1, cards.size());
        DynamicObject card = cards.get(0);
        assertEquals(book, card.getLong("assetbook_id"));
        // The first billhead_lk row links the new card back to the real card it came from.
        assertEquals(real, card.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));
        assertAmount("12000", card.getBigDecimal("originalval"));
        assertAmount("24", card.getBigDecimal("preusingamount"));
        assertAmount("600", card.getBigDecimal("preresidualval"));
        assertAmount("1000", card.getBigDecimal("accumdepre"));
        // Net worth and net amount are both expected as 12000 - 1000 = 11000, with nothing else
        // taken off between them.
        assertAmount("11000", card.getBigDecimal("networth"));
        assertAmount("11000", card.getBigDecimal("netamount"));
        // The account date is expected to be the begin date of the book's current period, compared
        // in epoch milliseconds.
        assertEquals(Timestamp.valueOf("2023-03-01 00:00:00").getTime(), card.getDate("finaccountdate").getTime());
        assertEquals("51", card.getDynamicObject("depremethod").getString("type"));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // The message is built by a supplier only when the check fails. compareTo makes 11000 and
        // 11000.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    private static void exec(DBRoute route, String sql, Object... params) {
        DB.execute(route, sql, params);
    }
}
