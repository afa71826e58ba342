// Stand-in for the platform API, written from this project's callers: the intelligent-accounting application's
// whitelist service. Its one effect is on the bill type's whitelist table (the bill's table + "_dapw", laid out
// like the t_fa_lease_rent_settle_dapw table that the code reads): 1 adds the bills, 0 removes them.
package kd.bos.stub.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class DapCommonOperationService {

    public void whiteListOperation(String entityKey, String oper, List<Object> entityIds, int add) throws SQLException {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        String table = type.getAlias() + "_dapw";
        Connection c = Store.connection();
        try (PreparedStatement del = c.prepareStatement("delete from " + table + " where fsourcebillid = ? and fbilltype = ?")) {
            for (Object id : entityIds) {
                del.setObject(1, id);
                del.setString(2, entityKey);
                del.executeUpdate();
            }
        }
        if (add != 1) {
            return;
        }
        boolean hasOrg = type.getProperty("org") != null;
        QFilter[] filters = {new QFilter("id", "in", entityIds)};
        try (PreparedStatement ins = c.prepareStatement("insert into " + table
                + " (fid, fcreatetime, fsourcebillid, forgid, fbilltype, foper) values (?, ?, ?, ?, ?, ?)")) {
            for (DynamicObject bill : QueryServiceHelper.query(entityKey, hasOrg ? "id,org" : "id", filters)) {
                ins.setLong(1, Store.ids(table, 1)[0]);
                ins.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                ins.setLong(3, bill.getLong("id"));
                ins.setLong(4, hasOrg ? bill.getLong("org") : 0L);
                ins.setString(5, entityKey);
                ins.setString(6, oper);
                ins.executeUpdate();
            }
        }
    }
}
