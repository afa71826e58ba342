package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl;

public class FaAssetBookDaoFactory {

    /**
     * Each call builds a new FaAssetBookDaoOrmImpl, so its policy caches are not shared.
     */
    public static IFaAssetBookDao getInstance() {
        return new FaAssetBookDaoOrmImpl();
    }
}
