// Stand-in for the platform API, written from this project's callers: the values of several new entry rows, by row index and field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
