// Stand-in for the platform API, written from this project's callers: the ORM of log entities, on the same store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class LogORM {
    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** Saves the new log objects and returns their ids. */
    public long[] insert(List<DynamicObject> objs) {
        Orm.save(objs.toArray(new DynamicObject[0]));
        long[] ids = new long[objs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = objs.get(i).getLong("id");
        }
        return ids;
    }

    /** Rows of the selected fields (id among them), at most top rows. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int top, int start) {
        return Orm.query(entity, fields, filters, null, top);
    }

    /** Writes the values of query rows back to their objects, found by the rows' id. */
    public void update(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            DynamicObject[] objs = Orm.load(Meta.entity(row.getDataEntityType().getName()), new Object[] {row.get("id")});
            for (DynamicObject o : objs) {
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    o.set(p.getName(), row.get(p.getName()));
                }
            }
            Orm.save(objs);
        }
    }
}
