// Stand-in for the platform API, written from this project's callers: a join of two DataSets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final String type;
    private final List<String> on = new ArrayList<>();
    private final List<String> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add("L." + DataSet.quote(leftField) + " = R." + DataSet.quote(rightField));
        return this;
    }

    /** Fields {@code name [alias]}, each taken from the left side when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    /** Fields {@code name [alias]} of the left side, then of the right side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            add(f, left.meta.find(f.trim().split("\\s+")[0]) >= 0 ? "L" : "R");
        }
        for (String f : rightFields) {
            add(f, "R");
        }
        return this;
    }

    private void add(String field, String side) {
        String[] parts = field.trim().split("\\s+");
        String name = parts[parts.length - 1];
        items.add(side + "." + DataSet.quote(parts[0]) + " AS " + DataSet.quote(name));
        names.add(name);
    }

    public DataSet finish() {
        if (items.isEmpty()) {
            select(left.meta.getFieldNames());
        }
        return DataSet.query("SELECT " + String.join(", ", items) + " FROM {0} L " + type + " JOIN {1} R ON "
                + (on.isEmpty() ? "1 = 1" : String.join(" AND ", on)), names.toArray(new String[0]), left, right);
    }
}
