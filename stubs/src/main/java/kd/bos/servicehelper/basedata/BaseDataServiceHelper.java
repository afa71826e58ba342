// Stand-in for the platform API, written from this project's callers: base-data sharing and exchange rates. An
// organization uses the base data created by itself and by its superiors in the accounting view ("10"). Exchange
// rates are kept in the stand-in's table t_bd_exrate (fexratetableid, fsourcecurrencyid, ftargetcurrencyid,
// feffectdate, fexrate); the rate in force on a date is the one with the latest effective date not after it.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
        orgIds.add(orgId);
        return new QFilter("org", "in", orgIds);
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
            Date date) {
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        try (PreparedStatement ps = Store.connection().prepareStatement("select top 1 fexrate from t_bd_exrate"
                + " where fexratetableid = ? and fsourcecurrencyid = ? and ftargetcurrencyid = ? and feffectdate <= ?"
                + " order by feffectdate desc")) {
            ps.setLong(1, exRateTableId);
            ps.setLong(2, sourceCurrencyId);
            ps.setLong(3, targetCurrencyId);
            ps.setTimestamp(4, new Timestamp(date.getTime()));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
