// Stand-in for the platform API, written from this project's callers: the data-migration application's service that
// answers each organization's migration control date (yyyy-MM-dd, or null when it has none) for an application.
// The dates are kept in its own table t_dmw_controldate (fappid, forgid, fcontroldate).
package kd.bos.stub.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Store;

public class MigrateService {

    public Map<String, Object> GetControlDateByOrg(String appId, List<Long> orgIds) throws SQLException {
        Connection c = Store.connection();
        Map<Long, String> data = new HashMap<>(orgIds.size());
        try (PreparedStatement q = c.prepareStatement("select fcontroldate from t_dmw_controldate where fappid = ? and forgid = ?")) {
            for (Long orgId : orgIds) {
                q.setString(1, appId);
                q.setLong(2, orgId);
                try (ResultSet rs = q.executeQuery()) {
                    data.put(orgId, rs.next() ? rs.getString(1) : null);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
