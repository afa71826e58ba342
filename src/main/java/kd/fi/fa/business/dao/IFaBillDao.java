package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Common data access for one entity: lookups by pk or filter, existence checks, save and delete.
 * The QFilter overloads sit beside the Object ones, so a filter never binds to the pk form.
 */
public interface IFaBillDao {

    DynamicObject queryOne(Object pk);

    DynamicObject queryOne(String selectFields, Object pk);

    DynamicObject queryOne(QFilter filter);

    /**
     * Returns null when nothing matches, otherwise the first match.
     */
    DynamicObject queryOne(QFilter[] filters);

    DynamicObject[] query(QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter filter);

    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter filter, String orderBy);

    DynamicObject[] query(String selectFields, QFilter filter, String orderBy, int top);

    boolean isExist(Object pk);

    boolean isExist(QFilter[] filters);

    /**
     * A new, unsaved object of the entity.
     */
    DynamicObject getEmptyDynamicObject();

    /**
     * Writes the objects, inserting those that are not stored yet.
     */
    void update(DynamicObject[] dataEntities);

    void save(DynamicObject[] dataEntities);

    void delete(Object[] pks);

    /**
     * Returns the number of deleted objects.
     */
    int deleteByFilter(QFilter[] filters);
}
