// Stand-in for the platform API, written from this project's callers: the type of a whole entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> m = new LinkedHashMap<>();
        collect(this, m, null);
        return m;
    }

    /** The fields of every level, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        collect(this, null, m);
        return m;
    }

    private static void collect(EntityType t, Map<String, EntityType> types, Map<String, IDataEntityProperty> fields) {
        if (types != null) {
            types.put(t.getName(), t);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                collect((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType(), types, fields);
            } else if (fields != null) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The application of the entity: the prefix of its name. */
    public String getAppId() {
        int i = getName().indexOf('_');
        return i < 0 ? getName() : getName().substring(0, i);
    }
}
