// Stand-in for the platform API, written from this project's callers: an entity object (or query row) holding values by property name, typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** Ids of references read from the store or set as "<ref>_id" (text for an entity keyed by text): the referenced
     * object is read when first asked. A reference set to an id by name holds that id as its value. */
    private final Map<String, Object> refIds = new HashMap<>();
    /** The objects of the load this object came from, by entity and id: a reference read twice is one object. */
    private Map<String, DynamicObject> load;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof EntryProp) {
                values.put(key(dp.getName()), new DynamicObjectCollection(((EntryProp) dp).getDynamicCollectionItemPropertyType(), this));
            } else if (dp.getKind() != 'r') {
                values.put(key(dp.getName()), convert(dp, null));
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return type.getProperties().containsKey("id") ? get("id") : null;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            if (p.getKind() != 'r') {
                return values.get(key(name));
            }
            String k = key(name);
            if (!values.containsKey(k)) {
                Object id = refIds.get(k);
                values.put(k, blank(id) ? null : Orm.loadRef(p.getRefEntity(), id, load));
            }
            return values.get(k);
        }
        if (name.endsWith("_id")) {
            DynamicProperty r = type.getProperty(name.substring(0, name.length() - 3));
            if (r != null && r.getKind() == 'r') {
                return refId(key(r.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty r = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (r != null && r.getKind() == 'r') {
                if ("id".equalsIgnoreCase(rest)) {
                    return refId(key(r.getName()));
                }
                DynamicObject o = getDynamicObject(r.getName());
                return o == null ? null : o.get(rest);
            }
            // A query row holds a selected reference as its id, and carries the number and name of what it refers to.
            if (r != null && r.getKind() == 'l' && r.getRefEntity() != null && ("number".equalsIgnoreCase(rest) || "name".equalsIgnoreCase(rest))) {
                long id = toLong(values.get(key(r.getName())));
                DynamicObject o = id == 0L ? null : Orm.loadRef(r.getRefEntity(), id, load);
                return o == null ? null : o.get(rest);
            }
            // A query row holds a selected reference as its id: "<ref>.id" reads that id. A reference to a form's
            // metadata is held as the form's number (text), which is that metadata's id.
            if (r != null && (r.getKind() == 'l' || r.getKind() == 's') && "id".equalsIgnoreCase(rest)) {
                return values.get(key(r.getName()));
            }
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private Object refId(String k) {
        Object o = values.get(k);
        if (o instanceof DynamicObject) {
            Object pk = ((DynamicObject) o).getPkValue();
            return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk instanceof String ? pk : 0L;
        }
        if (o != null) {
            return refKey(type.getProperty(k), o);
        }
        Object id = refIds.get(k);
        return id == null ? 0L : id;
    }

    /** The id a reference holds: text for an entity keyed by text, else a long. */
    private static Object refKey(DynamicProperty p, Object v) {
        return Meta.textKey(p.getRefEntity()) ? (v == null ? "" : v.toString()) : toLong(v);
    }

    private static boolean blank(Object id) {
        return id == null || id.equals(0L) || id.toString().trim().isEmpty();
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            String k = key(name);
            state.setChanged(k);
            if (p.getKind() == 'r') {
                values.put(k, value);
                refIds.remove(k);
            } else {
                // A query row's value (it has no column) stays null where its joined row is missing.
                values.put(k, value == null && p.getAlias() == null ? null : convert(p, value));
            }
            return;
        }
        if (name.endsWith("_id")) {
            DynamicProperty r = type.getProperty(name.substring(0, name.length() - 3));
            if (r != null && r.getKind() == 'r') {
                state.setChanged(r.getName());
                values.remove(key(r.getName()));
                refIds.put(key(r.getName()), refKey(r, value));
                return;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    /** The value as the property's kind holds it. */
    static Object convert(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject && p.getKind() != 'e' && p.getKind() != 'n') {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (p.getKind()) {
            case 'l':
                return toLong(v);
            case 'i':
                return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case 'd':
                return toDecimal(v);
            case 'b':
                return toBoolean(v);
            case 's':
                return v == null ? "" : v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
            case 'm':
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v == null ? "" : v.toString());
            default:
                return v;
        }
    }

    static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    /** The referenced object; a reference set to an id gives the object of that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        DynamicProperty p = type.getProperty(name);
        if (v != null && !(v instanceof DynamicObject) && p != null && p.getKind() == 'r') {
            Object id = refKey(p, v);
            return blank(id) ? null : Orm.loadRef(p.getRefEntity(), id, load);
        }
        return (DynamicObject) v;
    }

    /** Joins this object to the objects of one load (for the store). */
    public void setLoad(Map<String, DynamicObject> load) {
        this.load = load;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The held values without reading references: for the store. */
    public Object getRaw(DynamicProperty p) {
        return p.getKind() == 'r' ? refId(key(p.getName())) : values.get(key(p.getName()));
    }

    /** Gives the copy this object's reference as held: the object or id set, or the id still to read. */
    void copyRef(DynamicObject copy, DynamicProperty p) {
        String k = key(p.getName());
        if (values.containsKey(k)) {
            copy.values.put(k, values.get(k));
        } else if (refIds.containsKey(k)) {
            copy.refIds.put(k, refIds.get(k));
        }
        copy.load = load;
    }

    @Override
    public String toString() {
        Map<String, Object> m = new HashMap<>(values);
        refIds.forEach((k, v) -> m.putIfAbsent(k, v));
        return type.getName() + m;
    }
}
