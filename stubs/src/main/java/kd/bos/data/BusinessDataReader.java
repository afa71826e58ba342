// Stand-in for the platform API, written from this project's callers: reads whole entity objects by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Orm;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return Orm.load(type, pks);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] o = Orm.load(type, new Object[] {pk});
        return o.length == 0 ? null : o[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, Boolean loadReferenceData) {
        return loadSingle(pk, type);
    }
}
