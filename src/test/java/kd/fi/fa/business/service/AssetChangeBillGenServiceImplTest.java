/*
 * Drives the change-bill generation service with a JSON request that names everything by number.
 * It then checks the generated bill, its field and card entries, and the updated fin card directly
 * in the tables. seed builds a depreciated card through DepreSeed and gives it the numbers the
 * request refers to. change sends one request and returns the bill id that the service writes back
 * into the request map. Both helpers are static, so the deletion tests reuse them with their own
 * base ids.
 */
package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Store;
import kd.fi.fa.business.depreciation.DepreSeed;

class AssetChangeBillGenServiceImplTest {

    /**
     * Runs raw SQL on the stub store and renders each row as its columns joined by '|', with rows
     * in List.toString form, e.g. '[C|9306004|2026-04-15 00:00:00|5]'; a null column shows as
     * 'null'.
     */
    static String rows(String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out.toString();
    }

    /** The card of {@link DepreSeed#book} (cost 12000, 190 a month) in main book b+11 and change type "T"+b of originalval. */
    static void seed(long b) throws SQLException {
        DepreSeed.book(b);
        try (Statement st = Store.connection().createStatement()) {
            // Ids are offsets from b: depreciation use b+5 is renamed 'U'+b so that a request can
            // find it by number.
            st.execute("update t_fa_depreuse set fnumber = 'U" + b + "' where fid = " + (b + 5));
            // Makes book b+11 the main book.
            st.execute("update t_fa_assetbook set fismainbook = '1' where fid = " + (b + 11));
            // Puts real card b+12 under org b+4, which the request names as 'O'+b.
            st.execute("update t_fa_card_real set forgid = " + (b + 4) + " where fid = " + (b + 12));
            st.execute("update t_fa_card_fin set fbasecurrencyid = " + (b + 1) + " where fid = " + (b + 13));
            // A change item for originalval on fa_card_fin, plus change type 'T'+b whose single
            // entry allows it; the request's field 'fa_card_fin.originalval' refers to this pair.
            st.execute("insert into t_fa_change_item (fid, fnumber, ftopic) values (" + (b + 20) + ", 'originalval', 'fa_card_fin')");
            st.execute("insert into t_fa_change_type (fid, fnumber) values (" + (b + 21) + ", 'T" + b + "')");
            st.execute("insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (" + (b + 22) + ", " + (b + 21) + ", 1, " + (b + 20) + ")");
        }
    }

    /** Generates and audits a change bill of the seeded card's cost through the service; returns its id. */
    static Object change(long b, String card, String cost) {
        // %1$d is the base id b, %2$s is the card number and %3$s is the new cost; the one field
        // entry changes the cost under use 'U'+b.
        String request = "{org:{number:'O%1$d'},changedate:'2026-04-15',changetype:{number:'T%1$d'},fieldentry:[{realcard1:{number:'%2$s'},"
                + "depreuse1:{number:'U%1$d'},field:'fa_card_fin.originalval',aftervalue:'%3$s',bizdate1:'2026-04-15'}]}";
        // The parsed JSONObject is passed as the params map, and the service puts the new bill's
        // id into it under 'id'.
        Map<String, Object> params = JSON.parseObject(String.format(request, b, card, cost));
        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                "AssetChangeBillGenService", "generateChangeBill", params);
        // The first successful pk id must equal the id written back into params.
        assertEquals(result.getSuccessPkIds().get(0), params.get("id"));
        return params.get("id");
    }

    // G2: a change bill is built from numbers (org, change type, card, depreciation use), submitted and audited; the
    // before value comes from the fin card, the audit puts the new cost on the card, and an unknown card is refused.
    @Test
    void generatesAndAuditsChangeBillFromNumbers() throws SQLException {
        // Each test uses its own base id so that seeded rows from different tests don't collide.
        long b = 9_306_000L;
        seed(b);

        Object id = change(b, "N" + b, "13200");

        // The bill is audited (status C) for org b+4 on the change date, with source type 5.
        assertEquals("[C|" + (b + 4) + "|2026-04-15 00:00:00|5]", rows("select fbillstatus, forgid, fchangedate, fsourcetype from t_fa_changebill where fid = " + id));
        // The before value, 12000, is read from fin card b+13; the after value is the requested
        // 13200, and the asset number is the card's number 'N'+b.
        assertEquals("[" + (b + 12) + "|" + (b + 13) + "|" + (b + 5) + "|fa_card_fin.originalval|12000.0000000000|13200|N" + b + "]", rows("select frealcardid,"
                + " ffincardid, fdepreuse1id, ffield, fbeforevalue, faftervalue, fassetnumber from t_fa_changefieldentry where fid = " + id));
        assertEquals("[" + (b + 12) + "|" + (b + 13) + "|" + (b + 5) + "]", rows("select r.frealcardid, f.ffincardid, f.fdepreuseid from t_fa_changebillrealentry r"
                + " join t_fa_changebillfinentry f on f.fentryid = r.fentryid where r.fid = " + id));
        // After the audit the fin card holds the new cost, 12000 becoming 13200, and business
        // period b+104.
        assertEquals("[13200.0000000000|" + (b + 104) + "]", rows("select foriginalval, fbizperiodid from t_fa_card_fin where fid = " + (b + 13)));

        // A card number the seed never created makes generation throw KDBizException.
        assertThrows(KDBizException.class, () -> change(b, "G2-X", "13200"));
    }

    // G2: a card changed under two depreciation uses on different business dates; each use's fin entry takes the
    // date of its own row, not of the card's last row.
    @Test
    void eachFinEntryTakesTheDateOfItsOwnUse() throws SQLException {
        long b = 5_401_000L;
        seed(b);
        try (Statement st = Store.connection().createStatement()) {
            // Adds a second depreciation use, 'V'+b, with id b+30.
            st.execute("insert into t_fa_depreuse (fid, fnumber) values (" + (b + 30) + ", 'V" + b + "')");
            // Book b+31 copies book b+11's org, system, currency and periods but serves use b+30.
            st.execute("insert into t_fa_assetbook (fid, fmasterid, forgid, fdepreuse, fdepresystemid, fbasecurrencyid, fperiodtypeid,"
                    + " fcurrentperiodid, fenableperiodid, fstatus) select " + (b + 31) + ", " + (b + 31) + ", forgid, " + (b + 30)
                    + ", fdepresystemid, fbasecurrencyid, fperiodtypeid, fcurrentperiodid, fenableperiodid, fstatus from t_fa_assetbook where fid = " + (b + 11));
            // Fin card b+33 copies fin card b+13 into book b+31 and use b+30, so the same real
            // card has one fin card per use.
            st.execute("insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                    + " fdepremethodid, fperiodid, fbizperiodid, fendperiodid, ffinaccountdate, foriginalval, fbasecurrencyid) select " + (b + 33)
                    + ", fnumber, fbillstatus, forg, " + (b + 31) + ", " + (b + 30) + ", frealcardid, frealcardmasterid, fdepremethodid, fperiodid,"
                    + " fbizperiodid, fendperiodid, ffinaccountdate, foriginalval, fbasecurrencyid from t_fa_card_fin where fid = " + (b + 13));
        }
        // Both rows change the same card to 13200, one row per use, dated 10 April and 20 April.
        String request = "{org:{number:'O%1$d'},changedate:'2026-04-15',changetype:{number:'T%1$d'},fieldentry:["
                + "{realcard1:{number:'N%1$d'},depreuse1:{number:'U%1$d'},field:'fa_card_fin.originalval',aftervalue:'13200',bizdate1:'2026-04-10'},"
                + "{realcard1:{number:'N%1$d'},depreuse1:{number:'V%1$d'},field:'fa_card_fin.originalval',aftervalue:'13200',bizdate1:'2026-04-20'}]}";
        Map<String, Object> params = JSON.parseObject(String.format(request, b));
        DispatchServiceHelper.invokeBizService("fi", "fa", "AssetChangeBillGenService", "generateChangeBill", params);

        // Ordered by use id, b+5 comes before b+30, so each fin entry shows the date of its own
        // use's row rather than 20 April for both.
        assertEquals("[" + (b + 5) + "|2026-04-10 00:00:00, " + (b + 30) + "|2026-04-20 00:00:00]", rows("select f.fdepreuseid, f.fbizdate"
                + " from t_fa_changebillrealentry r join t_fa_changebillfinentry f on f.fentryid = r.fentryid where r.fid = " + params.get("id")
                + " order by f.fdepreuseid"));
    }
}
