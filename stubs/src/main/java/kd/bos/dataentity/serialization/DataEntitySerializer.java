// Stand-in for the platform API, written from this project's callers: an entity object written as JSON of its values.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(DynamicObject obj) {
        return JSON.toJSONString(values(obj));
    }

    /** Property name to value; a referenced object by its id, an entry as its rows. */
    private static Map<String, Object> values(DynamicObject obj) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(values(row));
                }
                m.put(p.getName(), rows);
            } else if (v instanceof DynamicObject) {
                m.put(p.getName(), ((DynamicObject) v).getPkValue());
            } else {
                m.put(p.getName(), v == null || v instanceof Number || v instanceof Boolean || v instanceof Date ? v : v.toString());
            }
        }
        return m;
    }
}
