// Stand-in for the platform API, written from this project's callers: saves entity objects: new ones inserted, loaded ones updated, entries rewritten.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }
}
