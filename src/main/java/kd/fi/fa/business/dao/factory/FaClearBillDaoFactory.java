/*
 * Builds a new clear bill accessor on each call and returns it as the concrete class.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.impl.FaClearBillDaoOrmImpl;

public class FaClearBillDaoFactory {

    public static FaClearBillDaoOrmImpl getInstance() {
        return new FaClearBillDaoOrmImpl();
    }
}
