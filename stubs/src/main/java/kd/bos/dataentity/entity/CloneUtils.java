// Stand-in for the platform API, written from this project's callers: deep copies of entity objects, entries included, references kept.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Walks the type's properties and recurses into entry and multi-basedata rows, so when clearPk is
 * true, id stays unset on the copy and on every nested row.
 */
public class CloneUtils {
    private final boolean clearPk;

    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty ip : src.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object v = src.getRaw(p);
            if (p.getKind() == 'e' || p.getKind() == 'n') {
                DynamicObjectCollection to = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add((DynamicObject) clone(row));
                }
            } else if (p.getKind() == 'r') {
                src.copyRef(copy, p);
            } else if (!(clearPk && "id".equals(p.getName()))) {
                copy.set(p.getName(), v);
            }
        }
        return copy;
    }

    public Object clone(IDataEntityType type, DynamicObject src) {
        return clone(src);
    }
}
