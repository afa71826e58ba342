// Stand-in for the platform API, written from this project's callers: reads the entity metadata file (fa-entities.txt, format at its top) into
// entity types, and the columns of every table the store must hold.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class Meta {
    public static final String FILE = "fa-entities.txt";
    private static Map<String, MainEntityType> entities;
    /** Table name (lower case) to its columns (lower case) and their SQL types. */
    private static Map<String, Map<String, String>> tables;
    /** Table name (lower case) to the primary key column of the entity or entry it holds. */
    private static Map<String, String> pks;

    private Meta() {
    }

    public static MainEntityType entity(String name) {
        MainEntityType t = name == null ? null : entities().get(name.toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new IllegalArgumentException("Entity " + name + " is not in " + FILE);
        }
        return t;
    }

    public static boolean has(String name) {
        return name != null && entities().containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the entity is keyed by text (option textid), as base data keyed by its number. */
    public static boolean textKey(String name) {
        MainEntityType t = name == null ? null : entities().get(name.toLowerCase(Locale.ROOT));
        return t != null && t.getProperty("id").getKind() == 's';
    }

    public static synchronized Map<String, MainEntityType> entities() {
        if (entities == null) {
            load();
        }
        return entities;
    }

    public static synchronized Map<String, Map<String, String>> tables() {
        entities();
        return tables;
    }

    /** The primary key column of a table: its entity's or entry's, else fid where the table has it, else null. */
    public static String pkColumn(String table) {
        String t = table.toLowerCase(Locale.ROOT);
        String pk = tables().containsKey(t) ? pks.get(t) : null;
        return pk != null ? pk : tables.containsKey(t) && tables.get(t).containsKey("fid") ? "fid" : null;
    }

    private static void load() {
        entities = new LinkedHashMap<>();
        tables = new LinkedHashMap<>();
        pks = new HashMap<>();
        InputStream in = Meta.class.getClassLoader().getResourceAsStream(FILE);
        if (in == null) {
            throw new IllegalStateException(FILE + " is not on the class path");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<EntityType> levels = new ArrayList<>();
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#")) {
                    continue;
                }
                try {
                    level(w, levels);
                } catch (RuntimeException e) {
                    throw new IllegalStateException(FILE + " line " + no + ": " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void level(String[] w, List<EntityType> levels) {
        Map<String, String> opt = new HashMap<>();
        for (int i = 3; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            opt.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        switch (w[0]) {
            case "E": {
                MainEntityType t = new MainEntityType(w[1]);
                t.setPkColumn(opt.getOrDefault("pk", "fid"));
                declare(t, w[2], levels, 0, opt.containsKey("textid"));
                entities.put(w[1].toLowerCase(Locale.ROOT), t);
                if (opt.containsKey("like")) {
                    for (kd.bos.dataentity.metadata.IDataEntityProperty ip : entity(opt.get("like")).getProperties()) {
                        DynamicProperty p = (DynamicProperty) ip;
                        if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                            try {
                                add(t, p.getClass().getDeclaredConstructor().newInstance(), p.getName(), p.getKind(),
                                    p.getAlias(), p.getTable(), p.getRefEntity());
                            } catch (ReflectiveOperationException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                break;
            }
            case "N":
            case "L": {
                EntryType t = "L".equals(w[0]) ? new LinkEntryType(w[1]) : new EntryType(w[1]);
                t.setPkColumn(opt.getOrDefault("pk", "L".equals(w[0]) ? "fpkid" : "fentryid"));
                t.setParentColumn(opt.getOrDefault("parent", "fid"));
                declare(t, w[2], levels, 1, false);
                break;
            }
            case "S": {
                SubEntryType t = new SubEntryType(w[1]);
                t.setPkColumn(opt.getOrDefault("pk", "fdetailid"));
                t.setParentColumn(opt.getOrDefault("parent", "fentryid"));
                declare(t, w[2], levels, 2, false);
                break;
            }
            case "F":
                for (int i = 1; i < w.length; i++) {
                    field(levels.get(levels.size() - 1), w[i]);
                }
                break;
            case "T":
                for (int i = 2; i < w.length; i++) {
                    String[] c = w[i].split(":", 2);
                    column(w[1], c[0], sqlType(c.length > 1 ? c[1].charAt(0) : 's'));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown line kind " + w[0]);
        }
    }

    /** Puts a new type at the given nesting level, as an entry of the level above it. */
    private static void declare(EntityType t, String table, List<EntityType> levels, int depth, boolean textId) {
        t.setAlias(table);
        pks.put(table.toLowerCase(Locale.ROOT), t.getPkColumn());
        while (levels.size() > depth) {
            levels.remove(levels.size() - 1);
        }
        if (depth > 0) {
            EntityType owner = levels.get(depth - 1);
            EntryProp p = new EntryProp();
            p.init(t.getName(), 'e', null, null, null);
            p.setItemType(t);
            owner.addProperty(p);
            t.setParent(owner);
            column(table, t.getParentColumn(), "BIGINT DEFAULT 0");
        }
        levels.add(t);
        add(t, textId ? new TextProp() : new LongProp(), "id", textId ? 's' : 'l', t.getPkColumn(), null, null);
        if (depth > 0) {
            add(t, new IntegerProp(), "seq", 'i', "fseq", null, null);
        }
    }

    /** name[:kind][=column][@table]; kinds as in the file's header. */
    private static void field(EntityType t, String spec) {
        String table = null;
        int at = spec.indexOf('@');
        if (at > 0) {
            table = spec.substring(at + 1);
            spec = spec.substring(0, at);
        }
        String col = null;
        int eq = spec.indexOf('=');
        if (eq > 0) {
            col = spec.substring(eq + 1);
            spec = spec.substring(0, eq);
        }
        String[] nk = spec.split(":", 2);
        String name = nk[0];
        String kind = nk.length > 1 ? nk[1] : "s";
        char k = kind.charAt(0);
        switch (k) {
            case '>': {
                String ref = kind.substring(1);
                DynamicProperty p = "bos_org".equals(ref) ? new OrgProp() : "bos_user".equals(ref) ? new UserProp() : new BasedataProp();
                add(t, p, name, 'r', col != null ? col : "f" + name + "id", table, ref);
                break;
            }
            case '*': {
                DynamicObjectType item = new DynamicObjectType(name);
                item.setAlias(table);
                item.setPkColumn("fpkid");
                pks.put(table.toLowerCase(Locale.ROOT), "fpkid");
                item.setParentColumn("fid");
                add(item, new LongProp(), "id", 'l', "fpkid", null, null);
                add(item, new BasedataProp(), "fbasedataid", 'r', "fbasedataid", null, kind.substring(1));
                column(table, "fid", "BIGINT DEFAULT 0");
                MulBasedataProp p = new MulBasedataProp();
                p.init(name, 'n', null, null, kind.substring(1));
                p.setItemType(item);
                t.addProperty(p);
                item.setParent(t);
                break;
            }
            default: {
                char kd = k == 'a' || k == 'q' ? 'd' : k == 'T' ? 't' : k;
                DynamicProperty p = k == 'a' ? new AmountProp() : k == 'q' ? new QtyProp() : k == 'd' ? new DecimalProp()
                    : k == 'T' ? new DateTimeProp() : k == 't' ? new DateProp() : k == 'b' ? new BooleanProp()
                    : k == 'l' ? new LongProp() : k == 'i' ? new IntegerProp() : new TextProp();
                add(t, p, name, kd, col != null ? col : "f" + name, table, null);
            }
        }
    }

    private static void add(DynamicObjectType t, DynamicProperty p, String name, char kind, String col, String table, String ref) {
        if (t.getProperties().containsKey(name)) {
            throw new IllegalArgumentException("property " + name + " twice in " + t.getName());
        }
        p.init(name, kind, col, table, ref);
        t.addProperty(p);
        if (table != null) {
            column(table, "fid", "BIGINT DEFAULT 0");
        }
        column(table != null ? table : t.getAlias(), col, sqlType(kind == 'r' && textKey(ref) ? 's' : kind));
    }

    static String sqlType(char kind) {
        switch (kind) {
            case 'l':
            case 'r':
                return "BIGINT DEFAULT 0";
            case 'i':
                return "INT DEFAULT 0";
            case 'd':
            case 'a':
            case 'q':
                return "DECIMAL(28,10) DEFAULT 0";
            case 't':
            case 'T':
                return "TIMESTAMP";
            case 'b':
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    private static void column(String table, String col, String type) {
        tables.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>())
            .putIfAbsent(col.toLowerCase(Locale.ROOT), type);
    }
}
