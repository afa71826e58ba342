package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.impl.FaBaseDaoOrmImpl;

public class FaBaseDaoFactory {

    /**
     * Each call returns a new accessor bound to the given entity.
     */
    public static IFaBillDao getInstance(String entityName) {
        return new FaBaseDaoOrmImpl(entityName);
    }
}
