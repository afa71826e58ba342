// Stand-in for the platform API, written from this project's callers: a query condition: "property op value", or an expression with ? parameters (QFilter.of), and the
// conditions joined to it by and/or, which change this filter. The stand-in's ORM turns it into SQL.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter {
    private String property;
    private String cp;
    private Object value;
    private boolean compareToField;
    private String expression;
    private Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Compares the property with another property when valueIsField. */
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this(property, cp, value);
        this.compareToField = valueIsField;
    }

    private QFilter(String expression, Object[] params) {
        this.expression = expression;
        this.params = params;
    }

    /** A condition written as an expression over property names, with ? parameters bound in order. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params == null ? new Object[0] : params);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCompareToField() {
        return compareToField;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParams() {
        return params;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The conditions joined to this one; with true also theirs, flattened. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (recursive) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** The filter as text, kept with the results it selected. */
    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        String s = expression != null ? expression + " " + Arrays.toString(params)
            : property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        StringBuilder b = new StringBuilder("(").append(s);
        for (QFilterNest n : nests) {
            b.append(' ').append(n.getOp()).append(' ').append(n.getFilter());
        }
        return b.append(')').toString();
    }

    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
