// Stand-in for the platform API, written from this project's callers: mutexes on data objects (entity and object
// id) in this process, each remembering its holder (user id, lock time, group, operation). A held mutex is refused
// to every further request until released.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex implements Closeable {
    private static final Map<String, Map<String, String>> HELD = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(MutexLockInfo info) {
        String key = key(info.getEntityNumber(), info.getDataObjId());
        synchronized (HELD) {
            if (HELD.containsKey(key)) {
                return false;
            }
            Map<String, String> holder = new HashMap<>(8);
            holder.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            holder.put("lockedTime", String.valueOf(System.currentTimeMillis()));
            holder.put("groupId", info.getGroupId());
            holder.put("operationKey", info.getOperationKey());
            HELD.put(key, holder);
            return true;
        }
    }

    /** Requests given as maps of dataObjId, groupId, entityKey, operationKey, isStrict; the result by dataObjId. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>(requests.size());
        for (Map<String, Object> request : requests) {
            MutexLockInfo info = new MutexLockInfo();
            info.setDataObjId((String) request.get("dataObjId"));
            info.setGroupId((String) request.get("groupId"));
            info.setEntityNumber((String) request.get("entityKey"));
            info.setOperationKey((String) request.get("operationKey"));
            info.setStrict(Boolean.TRUE.equals(request.get("isStrict")));
            result.put(info.getDataObjId(), require(info));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>(requests.size());
        for (Map<String, Object> request : requests) {
            String id = (String) request.get("dataObjId");
            result.put(id, release(id, (String) request.get("entityKey"), (String) request.get("operationKey")));
        }
        return result;
    }

    /** Releases the mutex when it is held for that operation. */
    public boolean release(String dataObjId, String entityNumber, String operationKey) {
        String key = key(entityNumber, dataObjId);
        synchronized (HELD) {
            Map<String, String> holder = HELD.get(key);
            if (holder == null || operationKey != null && !operationKey.equals(holder.get("operationKey"))) {
                return false;
            }
            HELD.remove(key);
            return true;
        }
    }

    /** The holder (userid, lockedTime in milliseconds), or null when the mutex is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityNumber) {
        synchronized (HELD) {
            Map<String, String> holder = HELD.get(key(entityNumber, dataObjId));
            return holder == null ? null : new HashMap<>(holder);
        }
    }

    @Override
    public void close() throws IOException {
    }

    private static String key(String entityNumber, String dataObjId) {
        return entityNumber + "/" + dataObjId;
    }
}
