// Stand-in for the platform API, written from this project's callers: a user's stored settings by key, kept in the
// stand-in's table t_bas_userconfig (fuserid, fkey, fsetting).
package kd.bos.servicehelper.user;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.stub.Store;

public final class UserConfigServiceHelper {
    private UserConfigServiceHelper() {
    }

    public static String getSetting(Long userId, String key) {
        try (PreparedStatement ps = Store.connection().prepareStatement(
                "select fsetting from t_bas_userconfig where fuserid = ? and fkey = ?")) {
            ps.setLong(1, userId);
            ps.setString(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
