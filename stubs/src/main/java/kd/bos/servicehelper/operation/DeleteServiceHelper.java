// Stand-in for the platform API, written from this project's callers: deletes entity objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = Meta.entity(entity);
        Object[] pks = Orm.ids(t, filters, null, -1).toArray();
        Orm.delete(t, pks);
        return pks.length;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete(type, pks);
    }
}
