// Stand-in for the platform API, written from this project's callers: the type of an entity or entry, with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this level: every property but the entries, the key "id" and the entry row's "seq". */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }
}
