// Stand-in for the platform API, written from this project's callers: a reference to a base-data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public String getBaseEntityId() {
        return getRefEntity();
    }

    public String getNumberProp() {
        return "number";
    }

    public String getDisplayProp() {
        return "name";
    }

    public boolean isMustInput() {
        return false;
    }
}
