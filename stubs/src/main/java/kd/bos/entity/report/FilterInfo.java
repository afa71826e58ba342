// Stand-in for the platform API, written from this project's callers: the filter values of a report, by field name, and its common filters by entity.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, QFilter> commFilters = new HashMap<>();
    private final Map<String, List<Object>> otherEntryFilter = new HashMap<>();

    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /** The value as a long: a base-data object gives its id, nothing gives 0. */
    public long getLong(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    public void addCommFilter(String entity, QFilter filter) {
        commFilters.put(entity, filter);
    }

    public QFilter getCommFilter(String entity) {
        return commFilters.get(entity);
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }
}
