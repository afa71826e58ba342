// Stand-in for the platform API, written from this project's callers: the ORM object of the platform.
package kd.bos.orm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Whole objects of the entity that pass the filters. */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        return Arrays.asList(Orm.load(Meta.entity(entity), filters, null, -1));
    }
}
