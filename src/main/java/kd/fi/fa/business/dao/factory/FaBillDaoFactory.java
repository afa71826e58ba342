package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.impl.FaBillDaoOrmImpl;

public class FaBillDaoFactory {

    /**
     * Each call returns a new accessor bound to the given bill entity.
     */
    public static IFaBillDao getInstance(String entityName) {
        return new FaBillDaoOrmImpl(entityName);
    }
}
