// Stand-in for the platform API, written from this project's callers: the fields of a DataSet; lookup ignores case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The position of the field, or -1. */
    int find(String name) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int indexOf(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in " + String.join(",", getFieldNames()));
        }
        return i;
    }

    int size() {
        return fields.length;
    }
}
