/*
 * Integration test of turning an asset split bill into new cards. It writes raw rows through a
 * JDBC statement: form designs for both card entities, two enabled mapping schemes that each
 * target one of them, and field rows that read split sub-entry paths. It also writes a period, a
 * book whose current period that is, a source real card and fin card, and a split bill with one
 * entry and one sub-entry. It then loads the bill, converts it, and checks the new cards and the
 * link written back onto the sub-entry.
 */
package kd.fi.fa.business.assetsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.fi.fa.business.card.FaCardDTO;

class FaSplitBillAndCardHelperTest {

    // I2: a split row becomes a new real card and fin card through the SR01/SF01 mapping schemes; the fin
    // card takes the book's current period, and its depreciated periods leave out this period's extra ones.
    @Test
    void splitRowBecomesRealAndFinCard() throws SQLException {
        // try-with-resources closes the statement once all rows are written, before the bill is
        // loaded.
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_meta_formdesign (fid, fnumber) values (9308001, 'fa_card_real'), (9308002, 'fa_card_fin')");
            st.execute("insert into t_fa_billfieldmapping (fid, fnumber, fisenable, ftargetobjid) values (9308003, 'SR01', '1', 9308001),"
                    + " (9308004, 'SF01', '1', 9308002)");
            // Source columns are full paths from the bill entity through the entry to the
            // sub-entry, ending in the field name.
            String path = "fa_assetsplitbill.assetsplitentry.subassetsplitentry.";
            st.execute("insert into t_fa_billfieldmappingentry (fentryid, fid, fseq, fsourcebillcol, ftargetobjcol, fselecttype) values"
                    + " (9308005, 9308003, 1, '" + path + "aft_cardnumber', 'number', '0'),"
                    + " (9308006, 9308003, 2, '" + path + "assetamount', 'assetamount', '0'),"
                    + " (9308007, 9308004, 1, '" + path + "aft_originalval', 'originalval', '0'),"
                    + " (9308008, 9308004, 2, '" + path + "aft_accumdepre', 'accumdepre', '0')");
            st.execute("insert into t_bd_period (fid, fnumber) values (9308009, 'I2-P')");
            // The book's current period is the period inserted just above; the new fin card is
            // expected to take it.
            st.execute("insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid) values (9308010, 9308011, 9308012, 9308009)");
            st.execute("insert into t_fa_card_real (fid, fmasterid, fnumber, fjustrealcard) values (9308013, 9308013, 'I2-1', '0')");
            // The source fin card has original value 10000, accumulated depreciation 500,
            // depredamount 5 and addidepreamount 1. The last two produce the expected 4.
            st.execute("insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, fbizperiodid, fendperiodid,"
                    + " foriginalval, faccumdepre, fdepredamount, faddidepreamount) values (9308014, 'I2-1', 9308011, 9308010, 9308012,"
                    + " 9308013, 9308009, 99999999999, 10000, 500, 5, 1)");
            st.execute("insert into t_fa_assetsplitbill (fid, fbillno, fsplit_realcardid, fisautocarry) values (9308015, 'I2-B', 9308013, '0')");
            st.execute("insert into t_fa_assetsplitentry (fentryid, fid, fseq, frealcardid, fdepreuseid, fbef_fincardid)"
                    + " values (9308016, 9308015, 1, 9308013, 9308012, 9308014)");
            // The single sub-entry has issourcecard '0', card number I2-2, asset amount 1,
            // original value 4000 and accumulated depreciation 200. These are the values the new
            // cards should carry.
            st.execute("insert into t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, findex, fissourcecard, fdepreuseid, fcardnumber,"
                    + " fassetamount, faft_originalval, faccumdepre) values (9308017, 9308016, 1, 1, '0', 9308012, 'I2-2', 1, 4000, 200)");
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(9308015L, "fa_assetsplitbill");

        // The second argument is null. The map is read at key 1, which matches both the seq and
        // the index of the single sub-entry.
        Map<Integer, FaCardDTO> cards = new FaSplitBillAndCardHelper().splitBillConvert2RealFinCardMap(bill, null);

        DynamicObject real = cards.get(1).getRealCard();
        DynamicObject row = bill.getDynamicObjectCollection("assetsplitentry").get(0).getDynamicObjectCollection("subassetsplitentry").get(0);
        // The conversion writes the new real card's id back onto the sub-entry of the bill object
        // that was loaded.
        assertEquals(real.getLong("id"), row.getLong("aft_realcard_id"));
        assertEquals("I2-2", real.getString("number"));
        assertEquals(0, BigDecimal.ONE.compareTo(real.getBigDecimal("assetamount")));
        DynamicObject fin = cards.get(1).getFinCardList().get(0);
        assertEquals("I2-2", fin.getString("number"));
        assertEquals(0, new BigDecimal(4000).compareTo(fin.getBigDecimal("originalval")));
        assertEquals(0, new BigDecimal(200).compareTo(fin.getBigDecimal("accumdepre")));
        // The business period comes from the book's current period, and the end period is the
        // source fin card's.
        assertEquals(9308009L, fin.getLong("bizperiod_id"));
        assertEquals(99999999999L, fin.getLong("endperiod_id"));
        // 5 depreciated periods minus the 1 added this period gives 4.
        assertEquals(0, new BigDecimal(4).compareTo(fin.getBigDecimal("depredamount")));
    }
}
