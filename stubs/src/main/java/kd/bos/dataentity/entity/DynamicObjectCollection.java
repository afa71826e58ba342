// Stand-in for the platform API, written from this project's callers: the rows of an entry (or a query result), as a list.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType type;
    private final transient Object parent;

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
