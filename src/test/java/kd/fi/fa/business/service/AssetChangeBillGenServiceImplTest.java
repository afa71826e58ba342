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

class AssetChangeBillGenServiceImplTest {

    private static String rows(String sql) throws SQLException {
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

    // G2: a change bill is built from numbers (org, change type, card, depreciation use), submitted and
    // audited; the before value comes from the fin card, and an unknown card is refused.
    @Test
    void generatesAndAuditsChangeBillFromNumbers() throws SQLException {
        try (Statement st = Store.connection().createStatement()) {
            st.execute("insert into t_org_org (fid, fnumber) values (9306001, 'G2-ORG')");
            st.execute("insert into t_bd_period (fid, fnumber, fbegindate, fenddate) values (9306002, 'G2-P', '2026-04-01', '2026-04-30')");
            st.execute("insert into t_fa_depreuse (fid, fnumber) values (9306003, 'G2-U')");
            st.execute("insert into t_fa_assetbook (fid, forgid, fdepreuse, fcurrentperiodid, fismainbook, fstatus)"
                    + " values (9306004, 9306001, 9306003, 9306002, '1', 'C')");
            st.execute("insert into t_fa_change_item (fid, fnumber, ftopic) values (9306005, 'originalval', 'fa_card_fin')");
            st.execute("insert into t_fa_change_type (fid, fnumber) values (9306006, 'G2-T')");
            st.execute("insert into t_fa_change_typeentry (fentryid, fid, fseq, fchangeitemid) values (9306007, 9306006, 1, 9306005)");
            st.execute("insert into t_fa_card_real (fid, fmasterid, fnumber, forgid) values (9306008, 9306008, 'G2-1', 9306001)");
            st.execute("insert into t_fa_card_fin (fid, fnumber, forg, fassetbookid, fdepreuseid, frealcardid, frealcardmasterid,"
                    + " fendperiodid, foriginalval, fbasecurrencyid) values (9306009, 'G2-1', 9306001, 9306004, 9306003, 9306008, 9306008,"
                    + " 99999999999, 12000, 9306010)");
            st.execute("insert into t_bd_currency (fid, famtprecision) values (9306010, 2)");
        }
        String request = "{org:{number:'G2-ORG'},changedate:'2026-04-15',changetype:{number:'G2-T'},fieldentry:[{realcard1:{number:'%s'},"
                + "depreuse1:{number:'G2-U'},field:'fa_card_fin.originalval',aftervalue:'13200',bizdate1:'2026-04-15'}]}";
        Map<String, Object> params = JSON.parseObject(String.format(request, "G2-1"));

        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "fa",
                "AssetChangeBillGenService", "generateChangeBill", params);

        Object id = result.getSuccessPkIds().get(0);
        assertEquals(id, params.get("id"));
        assertEquals("[C|9306001|2026-04-15 00:00:00|5]", rows("select fbillstatus, forgid, fchangedate, fsourcetype from t_fa_changebill where fid = " + id));
        assertEquals("[9306008|9306009|9306003|fa_card_fin.originalval|12000.0000000000|13200|G2-1]", rows("select frealcardid, ffincardid,"
                + " fdepreuse1id, ffield, fbeforevalue, faftervalue, fassetnumber from t_fa_changefieldentry where fid = " + id));
        assertEquals("[9306008|9306009|9306003]", rows("select r.frealcardid, f.ffincardid, f.fdepreuseid from t_fa_changebillrealentry r"
                + " join t_fa_changebillfinentry f on f.fentryid = r.fentryid where r.fid = " + id));

        assertThrows(KDBizException.class, () -> new AssetChangeBillGenServiceImpl().generateChangeBill(JSON.parseObject(String.format(request, "G2-X"))));
    }
}
