// Stand-in for the platform API, written from this project's callers: a grouping of a DataSet; each aggregate call
// adds a result field named after the field it reads.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
        for (String k : keys) {
            add("", k);
        }
    }

    private GroupbyDataSet add(String function, String field) {
        String f = "T." + DataSet.quote(field);
        items.add(function.isEmpty() ? f : function + "(" + f + ") AS " + DataSet.quote(field));
        names.add(field.trim());
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("SUM", field);
    }

    public GroupbyDataSet max(String field) {
        return add("MAX", field);
    }

    public GroupbyDataSet min(String field) {
        return add("MIN", field);
    }

    public DataSet finish() {
        StringBuilder group = new StringBuilder();
        for (String k : keys) {
            group.append(group.length() > 0 ? ", T." : " GROUP BY T.").append(DataSet.quote(k));
        }
        return DataSet.query("SELECT " + String.join(", ", items) + " FROM {0} T" + group, names.toArray(new String[0]), source);
    }
}
