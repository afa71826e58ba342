// Stand-in for the platform API, written from this project's callers: the ORM on the store. Select lists, filters and order-by lists name
// property paths ("a.b.c" through references, entries and sub-entries); they are turned into SQL joins over the
// tables of fa-entities.txt. A filter on an entry that the select list does not join becomes an EXISTS, so that
// header rows are not repeated. Whole objects are read table by table and written back entries included.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s+|'(?:[^']|'')*'|\\?|<>|[<>!=]=?|[(),]|[A-Za-z_][A-Za-z0-9_.]*|\\d+(?:\\.\\d+)?");
    private static final Set<String> WORDS = new LinkedHashSet<>(
        Arrays.asList("and", "or", "not", "null", "is", "in", "like", "true", "false"));

    private Orm() {
    }

    /** A column reached from a query's root; past an entry the query does not join, the EXISTS it must sit in. */
    static final class Col {
        String sql;
        DynamicProperty p;
        Q sub;
        String corr;

        String wrap(String cond) {
            return sub == null ? cond : "EXISTS (SELECT 1 FROM " + sub.from() + " WHERE " + corr + " AND " + cond + ")";
        }
    }

    /** The FROM part of one query: the root table and the joins that the paths asked for. */
    static final class Q {
        final DynamicObjectType root;
        final String alias;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> joined = new HashMap<>();
        final int[] n;
        boolean frozen;

        Q(DynamicObjectType root, int[] n) {
            this.root = root;
            this.n = n;
            this.alias = "t" + n[0]++;
        }

        String from() {
            return root.getAlias() + " " + alias + joins;
        }

        String join(String key, String table, String col, String on) {
            String a = joined.get(key);
            if (a == null) {
                a = "t" + n[0]++;
                joined.put(key, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
                    .append(col).append(" = ").append(on);
            }
            return a;
        }

        Col col(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType t = root;
            String a = alias;
            String prefix = "";
            int i = segs.length > 1 && segs[0].equalsIgnoreCase(root.getName()) ? 1 : 0;
            for (; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = t.getProperty(s);
                if (p == null && last && s.toLowerCase(Locale.ROOT).endsWith("_id")) {
                    p = t.getProperty(s.substring(0, s.length() - 3));
                    p = p != null && p.getKind() == 'r' ? p : null;
                }
                if (p == null) {
                    throw new IllegalArgumentException("No property " + path + " in " + root.getName());
                }
                String key = prefix + p.getName().toLowerCase(Locale.ROOT);
                char k = p.getKind();
                if (k == 'e' || k == 'n') {
                    DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    String on = a + "." + t.getPkColumn();
                    if (last) {
                        throw new IllegalArgumentException("Entry " + path + " has no column");
                    }
                    if (frozen && !joined.containsKey(key)) {
                        Q sub = new Q(item, n);
                        Col c = sub.col(String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length)));
                        c.sub = sub;
                        c.corr = sub.alias + "." + item.getParentColumn() + " = " + on;
                        return c;
                    }
                    a = join(key, item.getAlias(), item.getParentColumn(), on);
                    t = item;
                    prefix = key + ".";
                    continue;
                }
                String owner = p.getTable() == null ? a
                    : join(prefix + "@" + p.getTable(), p.getTable(), "fid", a + "." + t.getPkColumn());
                if (last || k == 'r' && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
                    Col c = new Col();
                    c.sql = owner + "." + p.getAlias();
                    c.p = p;
                    return c;
                }
                if (k != 'r') {
                    throw new IllegalArgumentException("No property " + path + " in " + root.getName());
                }
                MainEntityType rt = Meta.entity(p.getRefEntity());
                a = join(key, rt.getAlias(), rt.getPkColumn(), owner + "." + p.getAlias());
                t = rt;
                prefix = key + ".";
            }
            throw new IllegalArgumentException("No property " + path + " in " + root.getName());
        }
    }

    // ---- reading rows

    /** Rows of the select list "path [alias], ...": keys as selected, references as ids. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.entity(entity);
        Q q = new Q(t, new int[1]);
        DynamicObjectType rowType = new DynamicObjectType(t.getName());
        List<String> cols = new ArrayList<>();
        Map<String, String> aliases = new HashMap<>();
        for (String item : splitFields(fields)) {
            String[] w = item.trim().split("\\s+");
            String key = w[w.length - 1];
            DynamicProperty p;
            if (w[0].startsWith("\"") || w[0].startsWith("'")) {
                cols.add("'" + w[0].substring(1, w[0].length() - 1) + "'");
                p = new DynamicProperty().init(key, 's', null, null, null);
            } else {
                Col c = q.col(w[0]);
                cols.add(c.sql);
                char k = c.p.getKind();
                p = new DynamicProperty().init(key, k == 'r' ? 'l' : k == 'm' ? 's' : k, null, null, k == 'r' ? c.p.getRefEntity() : null);
            }
            if (rowType.getProperties().containsKey(key)) {
                cols.remove(cols.size() - 1);
            } else {
                rowType.addProperty(p);
                aliases.put(key.toLowerCase(Locale.ROOT), cols.get(cols.size() - 1));
            }
        }
        q.frozen = true;
        List<Object> params = new ArrayList<>();
        String where = where(q, filters, params);
        String order = orderBy(q, orderBy, aliases);
        String sql = "SELECT " + String.join(", ", cols) + " FROM " + q.from() + where + order;
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        run(sql, params, top, rs -> {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < cols.size(); i++) {
                row.set(rowType.getProperties().get(i).getName(), rs.getObject(i + 1));
            }
            rows.add(row);
        });
        return rows;
    }

    /** The primary keys of the entity's objects that pass the filters. */
    public static List<Object> ids(MainEntityType t, QFilter[] filters, String orderBy, int top) {
        Q q = new Q(t, new int[1]);
        q.frozen = true;
        List<Object> params = new ArrayList<>();
        String where = where(q, filters, params);
        String order = orderBy(q, orderBy, new HashMap<>());
        List<Object> ids = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        run("SELECT " + q.alias + "." + t.getPkColumn() + " FROM " + q.from() + where + order, params, top, rs -> {
            Object id = rs.getLong(1);
            if (seen.add(id)) {
                ids.add(id);
            }
        });
        return ids;
    }

    public static DynamicObject[] load(MainEntityType t, QFilter[] filters, String orderBy, int top) {
        return load(t, ids(t, filters, orderBy, top).toArray());
    }

    /** Whole objects by primary key, in the order of the keys; absent keys are left out. */
    public static DynamicObject[] load(DynamicObjectType t, Object[] pks) {
        return load(t, pks, new HashMap<>());
    }

    /** As load, within the objects of one load: each row is read once, so a reference read twice is one object. */
    private static DynamicObject[] load(DynamicObjectType t, Object[] pks, Map<String, DynamicObject> objs) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            Object v = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
            if (v != null && !v.toString().trim().isEmpty()) {
                keys.add(t.getProperty("id").getKind() == 's' ? v.toString() : Long.valueOf(v.toString().trim()));
            }
        }
        Map<Object, List<DynamicObject>> m = read(t, t.getPkColumn(), keys, objs);
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : new LinkedHashSet<>(keys)) {
            if (m.containsKey(k)) {
                out.add(m.get(k).get(0));
                objs.putIfAbsent(t.getName() + ":" + k, m.get(k).get(0));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The object a reference points to, or null; within a load (objs), the one object of that row. */
    public static DynamicObject loadRef(String entity, Object id, Map<String, DynamicObject> objs) {
        if (objs == null) {
            objs = new HashMap<>();
        }
        String key = Meta.entity(entity).getName() + ":" + id;
        if (!objs.containsKey(key)) {
            DynamicObject[] o = load(Meta.entity(entity), new Object[] {id}, objs);
            objs.put(key, o.length == 0 ? null : o[0]);
        }
        return objs.get(key);
    }

    private static Map<Object, List<DynamicObject>> read(DynamicObjectType t, String keyCol, Collection<?> keys,
        Map<String, DynamicObject> objs) {
        Map<Object, List<DynamicObject>> out = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return out;
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        List<DynamicProperty> cols = columns(t, null);
        String sql = "SELECT " + keyCol + cols(cols) + " FROM " + t.getAlias() + " WHERE " + keyCol + in(keys.size())
            + (t.getParentColumn() != null && t.getProperties().containsKey("seq") ? " ORDER BY fseq" : "");
        run(sql, new ArrayList<>(keys), 0, rs -> {
            DynamicObject o = new DynamicObject(t);
            o.setLoad(objs);
            for (int i = 0; i < cols.size(); i++) {
                set(o, cols.get(i), rs.getObject(i + 2));
            }
            o.getDataEntityState().setFromDatabase(true);
            out.computeIfAbsent(rs.getObject(1), k -> new ArrayList<>()).add(o);
            byPk.put(o.get("id"), o);
        });
        for (String table : tables(t)) {
            List<DynamicProperty> more = columns(t, table);
            run("SELECT fid" + cols(more) + " FROM " + table + " WHERE fid" + in(byPk.size()),
                new ArrayList<>(byPk.keySet()), 0, rs -> {
                    DynamicObject o = byPk.get(rs.getObject(1));
                    for (int i = 0; i < more.size(); i++) {
                        set(o, more.get(i), rs.getObject(i + 2));
                    }
                });
        }
        byPk.values().forEach(o -> o.getDataEntityState().setFromDatabase(true));
        for (EntryProp e : entries(t)) {
            DynamicObjectType item = e.getDynamicCollectionItemPropertyType();
            read(item, item.getParentColumn(), byPk.keySet(), objs).forEach((pk, rows) -> {
                DynamicObjectCollection held = byPk.get(pk).getDynamicObjectCollection(e.getName());
                held.addAll(rows);
                rows.forEach(row -> held.getStoredPks().add(row.getLong("id")));
            });
        }
        return out;
    }

    /** A value read from the store; a reference holds its id until the object is asked for. */
    private static void set(DynamicObject o, DynamicProperty p, Object v) {
        o.set(p.getKind() == 'r' ? p.getName() + "_id" : p.getName(), v);
    }

    // ---- writing

    public static Object[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    if (o != null) {
                        write(o, null);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static void write(DynamicObject o, Long parentId) {
        DynamicObjectType t = o.getDynamicObjectType();
        long id = o.getLong("id");
        if (id == 0L) {
            id = Store.ids(t.getAlias(), 1)[0];
            o.set("id", id);
        }
        // A new object with a master id gets its own id as master id when it has none.
        if (parentId == null && !o.getDataEntityState().getFromDatabase() && o.containsProperty("masterid")
            && o.getLong("masterid") == 0L) {
            o.set("masterid", id);
        }
        // An object read from the store updates only the properties set since. An entry deletes only the rows it
        // read or saved and no longer holds; rows written by others stay.
        boolean onlyChanged = o.getDataEntityState().getFromDatabase();
        upsert(t.getAlias(), t.getPkColumn(), id, t.getParentColumn(), parentId, columns(t, null), o, onlyChanged);
        for (String table : tables(t)) {
            upsert(table, "fid", id, null, null, columns(t, table), o, onlyChanged);
        }
        for (EntryProp e : entries(t)) {
            DynamicObjectType item = e.getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getName());
            Set<Long> gone = new HashSet<>(rows.getStoredPks());
            rows.forEach(row -> gone.remove(row.getLong("id")));
            deleteRows(item, item.getPkColumn(), gone);
            rows.getStoredPks().clear();
            for (DynamicObject row : rows) {
                write(row, id);
                rows.getStoredPks().add(row.getLong("id"));
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void upsert(String table, String pkCol, long id, String parentCol, Long parentId,
        List<DynamicProperty> cols, DynamicObject o, boolean onlyChanged) {
        List<String> names = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : cols) {
            if (!p.getAlias().equalsIgnoreCase(pkCol) && (!onlyChanged || o.getDataEntityState().isChanged(p.getName()))) {
                names.add(p.getAlias());
                vals.add(toDb(p, o.getRaw(p)));
            }
        }
        if (parentCol != null) {
            if (onlyChanged && names.isEmpty()) {
                return;
            }
            names.add(0, parentCol);
            vals.add(0, parentId);
        }
        vals.add(id);
        int[] n = new int[1];
        if (names.isEmpty()) {
            run("SELECT 1 FROM " + table + " WHERE " + pkCol + " = ?", vals, 0, rs -> n[0]++);
        } else {
            n[0] = update("UPDATE " + table + " SET " + String.join(" = ?, ", names) + " = ? WHERE " + pkCol + " = ?", vals);
        }
        if (n[0] == 0 && onlyChanged) {
            upsert(table, pkCol, id, parentCol, parentId, cols, o, false);
        } else if (n[0] == 0) {
            names.add(pkCol);
            update("INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (?" + String.join("",
                Collections.nCopies(names.size() - 1, ", ?")) + ")", vals);
        }
    }

    public static void delete(DynamicObjectType t, Object[] pks) {
        List<Long> keys = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            keys.add(Long.valueOf(pk.toString().trim()));
        }
        try (TXHandle tx = TX.required()) {
            try {
                deleteRows(t, t.getPkColumn(), keys);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void deleteRows(DynamicObjectType t, String keyCol, Collection<Long> keys) {
        if (keys.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(keys);
        List<EntryProp> entries = entries(t);
        Set<String> tables = tables(t);
        if (!entries.isEmpty() || !tables.isEmpty()) {
            List<Long> pks = new ArrayList<>();
            run("SELECT " + t.getPkColumn() + " FROM " + t.getAlias() + " WHERE " + keyCol + in(keys.size()), params, 0,
                rs -> pks.add(rs.getLong(1)));
            for (EntryProp e : entries) {
                DynamicObjectType item = e.getDynamicCollectionItemPropertyType();
                deleteRows(item, item.getParentColumn(), pks);
            }
            for (String table : tables) {
                if (!pks.isEmpty()) {
                    update("DELETE FROM " + table + " WHERE fid" + in(pks.size()), new ArrayList<>(pks));
                }
            }
        }
        update("DELETE FROM " + t.getAlias() + " WHERE " + keyCol + in(keys.size()), params);
    }

    // ---- metadata helpers

    private static List<DynamicProperty> columns(DynamicObjectType t, String table) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getAlias() != null && (table == null ? p.getTable() == null : table.equals(p.getTable()))) {
                cols.add(p);
            }
        }
        return cols;
    }

    private static Set<String> tables(DynamicObjectType t) {
        Set<String> s = new LinkedHashSet<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (((DynamicProperty) p).getTable() != null && p.getAlias() != null) {
                s.add(((DynamicProperty) p).getTable());
            }
        }
        return s;
    }

    private static List<EntryProp> entries(DynamicObjectType t) {
        List<EntryProp> l = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                l.add((EntryProp) p);
            }
        }
        return l;
    }

    private static String cols(List<DynamicProperty> cols) {
        StringBuilder b = new StringBuilder();
        for (DynamicProperty p : cols) {
            b.append(", ").append(p.getAlias());
        }
        return b.toString();
    }

    private static String in(int n) {
        return " IN (?" + String.join("", Collections.nCopies(n - 1, ", ?")) + ")";
    }

    // ---- filters and order

    private static String where(Q q, QFilter[] filters, List<Object> params) {
        List<String> conds = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conds.add(cond(q, f, params));
            }
        }
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    /** The filter and the ones joined to it, grouped from the left as they were joined. */
    private static String cond(Q q, QFilter f, List<Object> params) {
        String s = leaf(q, f, params);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            s = "(" + s + " " + n.getOp().toUpperCase(Locale.ROOT) + " " + cond(q, n.getFilter(), params) + ")";
        }
        return s;
    }

    private static String leaf(Q q, QFilter f, List<Object> params) {
        if (f.getExpression() != null) {
            return expression(q, f.getExpression(), f.getParams(), params);
        }
        Object v = f.getValue();
        if (v instanceof QEmptyValue) {
            return "1 = 1";
        }
        Col c = q.col(f.getProperty());
        String op = f.getCP().trim().toLowerCase(Locale.ROOT);
        if (f.isCompareToField()) {
            Col other = q.col(String.valueOf(v));
            return c.wrap(c.sql + " " + sqlOp(op) + " " + other.sql);
        }
        String cond;
        if (op.equals("is null") || op.equals("is not null")) {
            cond = c.sql + " " + op.toUpperCase(Locale.ROOT);
        } else if (op.equals("in") || op.equals("not in")) {
            List<Object> vals = values(v);
            if (vals.isEmpty()) {
                return op.equals("in") ? "1 = 0" : "1 = 1";
            }
            for (Object o : vals) {
                params.add(toDb(c.p, o));
            }
            cond = c.sql + (op.equals("in") ? "" : " NOT") + in(vals.size());
        } else if (v == null) {
            cond = c.sql + (op.equals("=") ? " IS NULL" : " IS NOT NULL");
        } else if (op.contains("like")) {
            params.add(String.valueOf(v));
            cond = c.sql + " " + op.toUpperCase(Locale.ROOT) + " ?";
        } else {
            params.add(toDb(c.p, v));
            cond = c.sql + " " + sqlOp(op) + " ?";
        }
        return c.wrap(cond);
    }

    private static String sqlOp(String op) {
        return op.equals("!=") || op.equals("<>") ? "<>" : op.equals("==") ? "=" : op;
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return v == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(v));
    }

    /** QFilter.of: property names become columns, ? take the parameters in order, typed by the last column named. */
    private static String expression(Q q, String expr, Object[] args, List<Object> params) {
        StringBuilder b = new StringBuilder();
        Matcher m = TOKEN.matcher(expr);
        DynamicProperty last = null;
        int arg = 0;
        int at = 0;
        while (m.find()) {
            if (m.start() != at) {
                throw new IllegalArgumentException("Cannot read filter " + expr);
            }
            at = m.end();
            String t = m.group();
            if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                if (WORDS.contains(t.toLowerCase(Locale.ROOT))) {
                    b.append(t.toUpperCase(Locale.ROOT));
                } else {
                    Col c = q.col(t);
                    last = c.p;
                    b.append(c.sql);
                }
            } else if (t.equals("?")) {
                params.add(last == null ? args[arg++] : toDb(last, args[arg++]));
                b.append('?');
            } else {
                b.append(t.equals("!=") ? "<>" : t);
            }
        }
        if (at != expr.length()) {
            throw new IllegalArgumentException("Cannot read filter " + expr);
        }
        return "(" + b + ")";
    }

    /** "path|alias [asc|desc], ...": an alias of the select list first, else a property path. */
    private static String orderBy(Q q, String orderBy, Map<String, String> aliases) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        boolean frozen = q.frozen;
        q.frozen = false;
        List<String> keys = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            String col = aliases.get(w[0].toLowerCase(Locale.ROOT));
            keys.add((col != null ? col : q.col(w[0]).sql) + (w.length > 1 && w[1].equalsIgnoreCase("desc") ? " DESC" : ""));
        }
        q.frozen = frozen;
        return " ORDER BY " + String.join(", ", keys);
    }

    private static List<String> splitFields(String fields) {
        List<String> l = new ArrayList<>();
        for (String s : fields.split(",")) {
            if (!s.trim().isEmpty()) {
                l.add(s.trim());
            }
        }
        return l;
    }

    /** A value as the column of the property holds it. */
    static Object toDb(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            v = ((Enum<?>) v).name();
        } else if (v instanceof Character) {
            v = v.toString();
        }
        switch (p == null ? ' ' : p.getKind()) {
            case 'b':
                return v instanceof Boolean && (Boolean) v || v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())) ? "1" : "0";
            case 't':
                return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
            case 'l':
            case 'r':
            case 'i':
                return v instanceof String && ((String) v).trim().matches("-?\\d+") ? Long.valueOf(((String) v).trim()) : v;
            case 'd':
                return v instanceof String && !((String) v).trim().isEmpty() ? new BigDecimal(((String) v).trim()) : v;
            case 's':
            case 'm':
                return v == null ? null : v.toString();
            default:
                return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
        }
    }

    // ---- JDBC

    interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private static void run(String sql, List<Object> params, int top, RowReader reader) {
        Connection c = Store.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            if (top > 0) {
                ps.setMaxRows(top);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }
}
