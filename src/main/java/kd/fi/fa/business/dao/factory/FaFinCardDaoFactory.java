/*
 * Supplies fin card data access while exposing the ORM implementation only through the
 * IFaFinCardDao interface.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;

public class FaFinCardDaoFactory {

    /**
     * Each call builds a new FaFinCardDaoOrmImpl.
     */
    public static IFaFinCardDao getInstance() {
        return new FaFinCardDaoOrmImpl();
    }
}
