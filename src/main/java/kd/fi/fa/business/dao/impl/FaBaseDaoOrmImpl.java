/*
 * Implements IFaBillDao by passing each call to a platform service helper with the entity name
 * fixed at construction. Reads go through BusinessDataServiceHelper and existence checks through
 * QueryServiceHelper. Writes go through SaveServiceHelper and DeleteServiceHelper. The
 * single-filter overloads wrap the filter in an array and reuse the array versions, so each kind
 * of query has one real path.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaBillDao;

/**
 * Default IFaBillDao for any entity. The dao field is a plain accessor of the same entity, so
 * subclasses reach the ORM directly even where they override the methods below.
 */
public class FaBaseDaoOrmImpl extends FaDaoOrmImpl implements IFaBillDao {

    protected FaDaoOrmImpl dao;

    public FaBaseDaoOrmImpl(String entityName) {
        super(entityName);
        this.dao = new FaDaoOrmImpl(entityName);
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        // Only the fields named in selectFields are loaded for the given primary key.
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    @Override
    public DynamicObject queryOne(QFilter filter) {
        // Goes to the inherited array overload, which loads full objects of every match and
        // returns the first, or null when nothing matches; with several matches, which one comes
        // first is not fixed.
        return queryOne(new QFilter[]{filter});
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        // Wraps the filter so the field-limited array overload below does the loading.
        return query(selectFields, new QFilter[]{filter});
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter}, orderBy);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter, String orderBy, int top) {
        // Orders by orderBy and then loads at most top rows, so a top of 1 with a descending order
        // gives the latest row.
        return BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[]{filter}, orderBy, top);
    }

    @Override
    public boolean isExist(Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    @Override
    public boolean isExist(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    @Override
    public DynamicObject getEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public void update(DynamicObject[] dataEntities) {
        // update and save both call SaveServiceHelper.save, so new and existing objects take the
        // same path.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void delete(Object[] pks) {
        // The entity type is taken from the metadata cache by entity name, because the delete
        // helper needs the type, not the name.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }
}
