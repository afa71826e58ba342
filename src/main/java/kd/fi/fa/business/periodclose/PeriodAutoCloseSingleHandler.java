/*
 * Runs period close for a single asset book. Both public entry points go through
 * monthCloseProcessCore. It requires an enabled book, takes the book's function lock for
 * fa_periodclosebill, and hands the close log work to PeriodCloseCenterLogProcessor with the
 * operation plug-in given at construction. On an exception it builds a failed close-check item
 * and, when a cache key was given, stores it serialized in the gl app cache.
 */
package kd.fi.fa.business.periodclose;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FunctionMutexHelper;

/**
 * 结账输出日志
	可以期望返回的键有: Boolean和Exception
	
	如果期望返回结账是否成功，那么键是Boolean，value是Boolean，如果是true那么结账成功。
	
	如果期望返回结账产生的异常数据，那么键是Exception，value是异常。
 */
public class PeriodAutoCloseSingleHandler {

	private final static String ALGO= "kd.fi.fa.business.periodclose.PeriodAutoCloseSingleHandler";
	private IFaAssetBookDao bookDao = FaAssetBookDaoFactory.getInstance();
	/**
	 * Passed to every PeriodCloseCenterLogProcessor created by writeInfoToCenter.
	 */
	private AbstractOperationServicePlugIn opPlugin;
	public PeriodAutoCloseSingleHandler(AbstractOperationServicePlugIn opPlugin){
		this.opPlugin= opPlugin;
		
	}

	/**
	 * Ignores the result and passes no cache key, so a failure here is neither returned nor
	 * cached.
	 */
	public void forIntelligence(DynamicObject bookObj){
	    monthCloseProcessCore(bookObj, null);
	}
	
	/**
	 * With a key, the caller can read a failed close-check item from the gl cache under
	 * periodClose_ followed by the key.
	 */
	public Map<Class<?>, Object> forCenter(DynamicObject bookObj, String closeCacheKey){
		return monthCloseProcessCore(bookObj, closeCacheKey);
	}


	/**
	 * 执行一个资产账簿的结账操作
	 * 
	 * @param bookObj 账簿动态对象
	 * @return 执行的结果数据，包含结账是否成功、是否有结账异常等信息。
	 */
	private Map<Class<?>, Object> monthCloseProcessCore(final DynamicObject bookObj, final String closeCacheKey) {
		Long bookID = (Long) bookObj.getPkValue();
		final Map<Class<?>,Object> map =  new HashMap<>();
	
		try {
			// A book that is not in status C raises KDBizException, which the catch below handles
			// like any other close failure.
			if (!"C".equals(bookObj.get("status"))){
				throw new KDBizException(ResManager.loadKDString("资产账簿未启用。", "PeriodAutoCloseSingleHandler_0", "fi-fa-business", new Object[0]));
			}
			
			// success is written from inside the lock. If the lock or the close log throws an
			// Exception, the catch records the failure instead.
			FunctionMutexHelper.lockWithBook("fa_periodclosebill", bookObj, () -> {
				boolean success = writeInfoToCenter(bookObj, closeCacheKey);
				map.put(Boolean.class, success);
			});
		} catch (Exception e) {

		    DynamicObject closecheck = createFailInfo(bookID, e.getMessage());
		    
		    if(closeCacheKey!=null){
		        IAppCache cache=AppCache.get("gl");
		        cache.put("periodClose_"+closeCacheKey, DataEntitySerializer.serializerToString(closecheck));
		    }
			
			map.put(Boolean.class, false);
			map.put(Exception.class, e);
		}
		return map;
	}
	
	/**
	 * Cuts the message to 100 characters; e.g. a 250-character message keeps its first 100. A null
	 * message gets a localized default text. The org and period are read from the book through the
	 * DAO.
	 */
	DynamicObject createFailInfo(Object bookId, String mess){
	    if (mess != null && mess.length() > 100){
	        mess = mess.substring(0, 100);
        }

	    Long org = bookDao.getOrgFromBook(bookId);
	    Long periodid = bookDao.getPeriodFromBook(bookId);

        DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
        closecheck.set("company", org);
        closecheck.set("period", periodid);
        closecheck.set("subsysformnum", "fa_assetbook");
        closecheck.set("accountbooks", bookId);
        // One entry row carries the failure state and message.
        DynamicObjectCollection entitys = (DynamicObjectCollection) closecheck.getDynamicObjectCollection("entryentity");
        DynamicObject entity =new DynamicObject(entitys.getDynamicObjectType());
        
        entity.set("checkitem", ResManager.loadKDString("结账失败", "PeriodAutoCloseSingleHandler_1", "fi-fa-business", new Object[0]));
        entity.set("checkstate", ResManager.loadKDString("结账失败", "PeriodAutoCloseSingleHandler_1", "fi-fa-business", new Object[0]));
        entity.set("menuid", "0");
        entity.set("formquery", null);
        entity.set("formnumber", null);
        entity.set("message", mess == null ? ResManager.loadKDString("结账内部错误", "PeriodAutoCloseSingleHandler_2", "fi-fa-business", new Object[0]): mess);
        entitys.add(entity);
        return closecheck;
    }

	private boolean writeInfoToCenter(DynamicObject bookObj, String closeCacheKey) {
		return new PeriodCloseCenterLogProcessor(opPlugin).createOrUpdateCloseLog(bookObj,closeCacheKey);
	}

}
