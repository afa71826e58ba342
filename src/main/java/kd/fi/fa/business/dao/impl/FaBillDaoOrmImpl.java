package kd.fi.fa.business.dao.impl;

import kd.fi.fa.business.dao.IFaBillDao;

/**
 * IFaBillDao for bill and card entities; the card DAOs build on it.
 */
public class FaBillDaoOrmImpl extends FaBaseDaoOrmImpl implements IFaBillDao {

    public FaBillDaoOrmImpl(String entityName) {
        super(entityName);
    }
}
