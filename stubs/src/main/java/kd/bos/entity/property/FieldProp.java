// Stand-in for the platform API, written from this project's callers: a kind of property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public boolean isMustInput() {
        return false;
    }
}
