// Stand-in for the platform API, written from this project's callers: reads whole entity objects, entries included; the *FromCache forms read
// the store each time (the stand-in keeps no cache).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Orm;

/**
 * Every load and loadSingle form goes to Orm.load for whole objects, and the fields argument is
 * never read, unlike the platform, which loads only the listed properties.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entity(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Orm.load(Meta.entity(entity), filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.load(Meta.entity(entity), filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.load(Meta.entity(entity), filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return first(Orm.load(Meta.entity(entity), new Object[] {pk}));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(Orm.load(type, new Object[] {pk}));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return first(Orm.load(Meta.entity(entity), filters, null, 1));
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(Orm.load(Meta.entity(entity), filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return byPk(Orm.load(Meta.entity(entity), filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(Orm.load(Meta.entity(entity), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(Orm.load(type, pks));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
