/*
 * Supplies real card data access objects, with one implementation class per method.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaAssetCardDaoOrmImpl;
import kd.fi.fa.business.dao.impl.FaBaseRealCardDaoOrmImpl;
import kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl;

public class FaRealCardDaoFactory {
	
    /**
     * Each call returns a new FaRealCardDaoOrmImpl, whatever dbType is passed; getBaseInstance
     * does the same with FaBaseRealCardDaoOrmImpl.
     */
    public static IFaRealCardDao getInstance(DBTypeEnum dbType){
        return new FaRealCardDaoOrmImpl();
    }
    
    public static IFaRealCardDao getInstance(){
        return getInstance(DBTypeEnum.ORM);
    }

    public static IFaRealCardDao getBaseInstance(DBTypeEnum dbType){
        return new FaBaseRealCardDaoOrmImpl();
    }

    public static IFaRealCardDao getBaseInstance(){
        return getBaseInstance(DBTypeEnum.ORM);
    }
    
    /**
     * Has no DBTypeEnum overload and returns a new FaAssetCardDaoOrmImpl on each call.
     */
    public static IFaRealCardDao getAssetCardInstance(){
        return new FaAssetCardDaoOrmImpl();
    }
}
