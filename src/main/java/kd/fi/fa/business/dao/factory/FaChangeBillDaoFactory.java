/*
 * Supplies change-bill data access objects and one shared bill-generation service.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.DBTypeEnum;
import kd.fi.fa.business.dao.IFaChangeBillDao;
import kd.fi.fa.business.dao.impl.FaChangeBillDaoOrmImpl;
import kd.fi.fa.business.service.AssetChangeBillGenServiceImpl;
import kd.fi.fa.business.service.api.AssetChangeBillGenService;

public class FaChangeBillDaoFactory {
	
    /**
     * Builds a new FaChangeBillDaoOrmImpl on every call; dbType is not read, so any value gives
     * the same type.
     */
    public static IFaChangeBillDao getInstance(DBTypeEnum dbType){
        return new FaChangeBillDaoOrmImpl();
    }
    
    public static IFaChangeBillDao getInstance(){
        return getInstance(DBTypeEnum.ORM);
    }
    
    private static AssetChangeBillGenService genService = null;
    
    /**
     * Creates the service on the first call and returns that instance afterwards; synchronized so
     * that concurrent first calls cannot build two.
     */
    public static synchronized AssetChangeBillGenService getGenerateService(){
        if(genService == null)
            genService = new AssetChangeBillGenServiceImpl();
        return genService;
    }
}
