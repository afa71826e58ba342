// Stand-in for the platform API, written from this project's callers: reads the source-to-target bill links of
// t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid), whose table ids are those of
// EntityMetadataCache.loadTableDefine(entity, entity).
package kd.bos.servicehelper.botp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public final class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** The bills pushed from the given bills, by target entity (under each entity stored in the target's table). */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<Long, List<String>> entitiesByTableId = new HashMap<>();
        for (String name : Meta.entities().keySet()) {
            entitiesByTableId.computeIfAbsent(tableId(name), t -> new ArrayList<>()).add(name);
        }
        Map<String, HashSet<Long>> targets = new HashMap<>();
        try (PreparedStatement ps = Store.connection().prepareStatement(
                "select fttableid, ftbillid from t_botp_billtracker where fstableid = ? and fsbillid = ?")) {
            for (Long billId : billIds) {
                ps.setLong(1, tableId(entity));
                ps.setLong(2, billId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        for (String target : entitiesByTableId.getOrDefault(rs.getLong(1), new ArrayList<>())) {
                            targets.computeIfAbsent(target, t -> new HashSet<>()).add(rs.getLong(2));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return targets;
    }

    /** Whether any bill was pushed from this one. */
    public static boolean isPush(String entity, Long billId) {
        try (PreparedStatement ps = Store.connection().prepareStatement(
                "select 1 from t_botp_billtracker where fstableid = ? and fsbillid = ?")) {
            ps.setLong(1, tableId(entity));
            ps.setLong(2, billId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long tableId(String entity) {
        return EntityMetadataCache.loadTableDefine(entity, entity).getTableId();
    }
}
