// Stand-in for the platform API, written from this project's callers: queries of entity rows; see kd.bos.stub.Orm.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataSets;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Orm.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy, int top) {
        return Orm.query(entity, fields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.ids(Meta.entity(entity), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return Orm.ids(Meta.entity(entity), filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
        return Orm.ids(Meta.entity(entity), filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /** The rows of query(...) as a DataSet, fields named and typed as selected. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        DynamicObjectCollection rows = Orm.query(entity, fields, filters, orderBy, top);
        DynamicObjectType type = rows.getDynamicObjectType();
        Field[] meta = new Field[type.getProperties().size()];
        for (int i = 0; i < meta.length; i++) {
            DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
            char k = p.getKind();
            meta[i] = new Field(p.getName(), k == 'l' ? DataType.LongType : k == 'i' ? DataType.IntegerType
                : k == 'd' ? DataType.BigDecimalType : k == 't' ? DataType.DateType : k == 'b' ? DataType.BooleanType
                : DataType.StringType);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[meta.length];
            int i = 0;
            for (IDataEntityProperty p : type.getProperties()) {
                v[i++] = row.get(p.getName());
            }
            values.add(v);
        }
        return DataSets.of(new RowMeta(meta), values);
    }
}
