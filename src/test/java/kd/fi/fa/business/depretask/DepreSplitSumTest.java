package kd.fi.fa.business.depretask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.fa.business.depreciation.DepreSeed;
import kd.fi.fa.business.enums.SplitMode;

class DepreSplitSumTest {

    // C1 (and C4): splitting period 3 puts the card's 190 on one detail row at 100 %, sums it into an audited
    // summary and whitelists that summary for vouchers.
    @Test
    void splitsAPeriodIntoTheSummary() throws Exception {
        long b = 8810000L;
        DepreSeed.book(b);
        new DepreSplitSum().updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);

        Object sumId = DepreSeed.one("select fid from t_fa_depre where forgid = " + (b + 4) + " and fperiodid = " + (b + 103));
        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select ftotaldepreamount from t_fa_depre where fid = " + sumId)));
        assertEquals("C", DepreSeed.one("select fbillstatus from t_fa_depre where fid = " + sumId));
        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select fsplitamount from t_fa_depredetailentry where ffincardid = " + (b + 13) + " and fpercent = 100")));
        assertEquals(1L, ((Number) DepreSeed.one("select count(*) from t_fa_depre_dapw where fsourcebillid = " + sumId))
                .longValue());
    }

    // C1: the dimension types of an audited split setup (two) are written to the summary's assentry rows by SQL;
    // saving the summary afterwards keeps them.
    @Test
    void keepsTheSummaryDimensionTypes() throws Exception {
        long b = 6601000L;
        DepreSeed.book(b);
        DB.execute(DBRoute.of("fa"), "insert into t_bd_asstacttype (fid, fvaluesourceid) values (?, ?), (?, ?)",
                new Object[]{b + 60, b + 61, b + 62, b + 63});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_depresplitsetup (fid, forgid, fdepreuseid, frealcardid, fbeginperiodid,"
                + " fendperiodid, fstatus) values (?, ?, ?, ?, ?, ?, 'C')", new Object[]{b + 40, b + 4, b + 5, b + 12, b + 101,
                99999999999L});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_depresplitsetup_ass (fpkid, fid, fbasedataid) values (?, ?, ?), (?, ?, ?)",
                new Object[]{b + 41, b + 40, b + 60, b + 42, b + 40, b + 62});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_depresplitentry (fentryid, fid, fseq, forgdutyid, fpercent)"
                + " values (?, ?, 1, ?, 100)", new Object[]{b + 43, b + 40, b + 51});
        new DepreSplitSum().updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);

        assertEquals((b + 61) + "|" + (b + 63), DepreSeed.one("select listagg(fasstype, '|') within group (order by fasstype)"
                + " from t_fa_depresum_assentry e join t_fa_depre d on d.fid = e.fid where d.forgid = " + (b + 4)));
    }

    // C2: after the card's monthly depreciation of period 3 is changed to 150, re-splitting the summarised periods
    // reverses the old 190 and books 150: the summary total becomes 150.
    @Test
    void resplitsAfterACardChange() throws Exception {
        long b = 8811000L;
        DepreSeed.book(b);
        DepreSplitSum sum = new DepreSplitSum();
        sum.updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);
        DB.execute(DBRoute.of("fa"), "update t_fa_card_fin set fmonthdepre = 150 where fid = " + (b + 13));
        sum.updateDepreSplit4SetUp(b + 4, b + 5, b + 101, b + 106, true, null);

        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) DepreSeed.one(
                "select sum(ftotaldepreamount) from t_fa_depre where forgid = " + (b + 4))));
    }

    // C2: the period's summary is in a voucher and several summaries are allowed. Re-splitting the unchanged card
    // (details only) gives a new detail equal to the vouchered one, so neither it nor a reverse copy is kept.
    @Test
    void resplitsAnUnchangedCardWithoutReversing() throws Exception {
        long b = 6610000L;
        DepreSeed.book(b);
        DepreSeed.params(b + 71, b + 4, "{\"enable_sum_mutil_voucher\":true}");
        DepreSplitSum sum = new DepreSplitSum();
        sum.updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);
        voucher(b);
        sum.updateDepreSplit(b + 4, b + 5, b + 103, false, null, SplitMode.DETAILADDREVERSE);

        assertEquals(1L, ((Number) DepreSeed.one("select count(*) from t_fa_depredetailentry where ffincardid = "
                + (b + 13))).longValue());
    }

    // C2: the period's summary is in a voucher, several summaries a period are allowed, summary mode. Re-splitting the
    // unchanged card: the new +190 and the reverse of the vouchered summary's -190 (neither has dimension types)
    // fall in one group and net out, so only the vouchered summary's row is left.
    @Test
    void resplitsAnUnchangedCardIntoNoSummaryPair() throws Exception {
        long b = 6602000L;
        DepreSeed.book(b);
        DepreSeed.params(b + 71, b + 4, "{\"enable_sum_mutil_voucher\":true,\"isuse_depredetail\":true}");
        DepreSplitSum sum = new DepreSplitSum();
        sum.updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);
        voucher(b);
        sum.updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);

        assertEquals("190.00", DepreSeed.one("select listagg(cast(e.ftotalsplitamount as decimal(10, 2)), '|') from"
                + " t_fa_depresplitsum e join t_fa_depre d on d.fid = e.fid where d.forgid = " + (b + 4)));
    }

    // C2: the period's summary is in a voucher and several summaries a period are allowed. Re-splitting after the
    // card moved to another category books the reverse and the new 190 into a new summary of total 0, which is kept
    // because it has these detail rows.
    @Test
    void resplitAfterAVoucherKeepsTheNewSummaryAndItsRows() throws Exception {
        long b = 6603000L;
        DepreSeed.book(b);
        DepreSeed.params(b + 71, b + 4, "{\"enable_sum_mutil_voucher\":true}");
        DepreSplitSum sum = new DepreSplitSum();
        sum.updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);
        voucher(b);
        DB.execute(DBRoute.of("fa"), "update t_fa_card_real set fassetcatid = ? where fid = ?", new Object[]{b + 60, b + 12});
        sum.updateDepreSplit4SetUp(b + 4, b + 5, b + 101, b + 106, true, null);

        String newSum = "(select max(fid) from t_fa_depre where forgid = " + (b + 4) + ")";
        assertEquals(2L, ((Number) DepreSeed.one("select count(*) from t_fa_depre where forgid = " + (b + 4))).longValue());
        assertEquals("-190.00|190.00", DepreSeed.one("select listagg(cast(fsplitamount as decimal(10, 2)), '|') within group"
                + " (order by fsplitamount) from t_fa_depredetailentry where fid = " + newSum));
    }

    /** Puts the org's one summary in a voucher. */
    private static void voucher(long b) throws Exception {
        Object sumId = DepreSeed.one("select fid from t_fa_depre where forgid = " + (b + 4));
        DB.execute(DBRoute.of("fa"), "insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_depre_sum')",
                new Object[]{b + 70, sumId});
    }

    // C3: repairing the current period (4) after the summary lost its details rebuilds them from the card.
    @Test
    void repairsTheCurrentPeriodSplit() throws Exception {
        long b = 8812000L;
        DepreSeed.book(b);
        DB.execute(DBRoute.of("fa"), "update t_fa_card_fin set fbizperiodid = " + (b + 104) + " where fid = " + (b + 13));
        DepreSplitSum sum = new DepreSplitSum();
        sum.updateDepreSplit(b + 4, b + 5, b + 104, true, null, SplitMode.DETAILADDREVERSE);
        DB.execute(DBRoute.of("fa"), "delete from t_fa_depredetailentry where ffincardid = " + (b + 13));
        sum.repairDepreSplit(b + 4, b + 5, b + 104);

        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select sum(fsplitamount) from t_fa_depredetailentry where ffincardid = " + (b + 13))));
        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select sum(ftotaldepreamount) from t_fa_depre where forgid = " + (b + 4))));
        assertEquals("RESPLIT", DepreSeed.one("select foptype from t_fa_operation_log where fparams_tag like '%"
                + (b + 4) + "%'"));
    }

    // C1: an audited split setup of 33.33 % to each of three duties splits the card's 190 into 63.33 (190 * 33.33 %
    // rounded) twice, and the last row takes the rounding rest: 190 - 126.66 = 63.34.
    @Test
    void splitsBySetupWithTheRoundingRestOnTheLastRow() throws Exception {
        long b = 7717000L;
        DepreSeed.book(b);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_depresplitsetup (fid, forgid, fdepreuseid, frealcardid, fbeginperiodid,"
                + " fendperiodid, fstatus) values (?, ?, ?, ?, ?, ?, ?)", new Object[]{b + 40, b + 4, b + 5, b + 12, b + 101,
                99999999999L, "C"});
        for (int i = 1; i <= 3; i++) {
            DB.execute(DBRoute.of("fa"), "insert into t_fa_depresplitentry (fentryid, fid, fseq, forgdutyid, fpercent)"
                    + " values (?, ?, ?, ?, ?)", new Object[]{b + 40 + i, b + 40, i, b + 50 + i, new BigDecimal("33.33")});
        }
        new DepreSplitSum().updateDepreSplit(b + 4, b + 5, b + 103, true, null, SplitMode.DETAILADDREVERSE);

        assertEquals("63.33|63.33|63.34", DepreSeed.one("select listagg(cast(fsplitamount as decimal(10, 2)), '|')"
                + " within group (order by forgdutyid) from t_fa_depredetailentry where ffincardid = " + (b + 13)));
        assertEquals(0, new BigDecimal(190).compareTo((BigDecimal) DepreSeed.one(
                "select ftotaldepreamount from t_fa_depre where forgid = " + (b + 4) + " and fperiodid = " + (b + 103))));
    }
}
