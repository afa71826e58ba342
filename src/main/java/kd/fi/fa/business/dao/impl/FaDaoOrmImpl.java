package kd.fi.fa.business.dao.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * ORM access to one entity through the platform helpers, and the property-name helpers
 * (id/dot/comma, the same as Fa's) that the DAO classes and their callers use statically.
 */
public class FaDaoOrmImpl {

    protected String entityName;

    public FaDaoOrmImpl(String entityName) {
        this.entityName = entityName;
    }

    public static String id(String field) {
        return Fa.id(field);
    }

    public static String dot(String... parts) {
        return Fa.dot(parts);
    }

    public static String comma(String... parts) {
        return Fa.comma(parts);
    }

    /**
     * Full objects of every match, in no set order.
     */
    public DynamicObject[] query(QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] dobjs = query(filters);
        return dobjs.length > 0 ? dobjs[0] : null;
    }

    /**
     * The stored object with only the given fields, ready for a partial update by updateOne. The
     * pk is taken from the object when one is passed.
     */
    public DynamicObject generateDynamicObject(Object pkOrObj, String selectFields) {
        Object pk = pkOrObj instanceof DynamicObject ? ((DynamicObject) pkOrObj).getPkValue() : pkOrObj;
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    public boolean updateOne(DynamicObject dobj) {
        return SaveServiceHelper.save(new DynamicObject[]{dobj}).length == 1;
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }
}
