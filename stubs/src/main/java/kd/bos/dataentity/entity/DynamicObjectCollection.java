// Stand-in for the platform API, written from this project's callers: the rows of an entry (or a query result), as a list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final transient Object parent;
    /** Primary keys of the rows read from the store or saved: a save deletes those no longer held. */
    private final transient Set<Long> stored = new HashSet<>();

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public Set<Long> getStoredPks() {
        return stored;
    }

    /** Adds a new row, numbered after the rows there are. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.getProperties().containsKey("seq")) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
