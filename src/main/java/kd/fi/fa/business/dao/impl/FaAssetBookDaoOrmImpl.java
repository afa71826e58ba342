/*
 * Data access for asset books (entity fa_assetbook). It finds an organization's main book or all
 * of its books, and reads a book's current period, base currency, organization and depreciation
 * policy. It writes a book's current period and its period-close status. Policy entries are cached
 * in two per-instance maps, book id to policy id and policy id to entries, so repeated lookups
 * skip the queries. Nothing removes entries from them, so a policy change after the first lookup
 * is not seen by the same instance.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.constants.PCSubStatusEnum;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.AssetPolicyDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * desc: 默认实现账簿数据操作
 */
public class FaAssetBookDaoOrmImpl extends FaBaseDaoOrmImpl implements IFaAssetBookDao {
    /**
     * Policy id to its assetpolicy_entry rows, filled by queryAssetPolicyEntriesByBook.
     */
    private  Map<Object, DynamicObjectCollection> depresystemCache = new HashMap<>();
    /**
     * Book id to the id of its depresystem policy, filled lazily before depresystemCache is
     * consulted.
     */
    private  Map<Object, Object> bookIdAndassetPolicyId = new HashMap<>();
    //可用状态
    private static final String TAB_ENABLE = "1";
    private static final String ALGO = "kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl";
    public FaAssetBookDaoOrmImpl() {
        super("fa_assetbook");
    }

    /**
     * Resolves the main book, then its current period, and asks FaDepreUtil whether a depreciation
     * voucher exists for that org, depreciation use and period. A missing main book surfaces as
     * the KDBizException from queryMainBookByOrg.
     */
    @Override
    public boolean isExistDepredMainBook(Object orgPK) {
    	//查询主账簿
    	DynamicObject mainBook = queryMainBookByOrg(orgPK);
    	DynamicObject currentPeriod =  queryCurrentPeriodByBook(mainBook.getPkValue());
    	// 是否存在折旧凭证
    	boolean hasDepreVouchered = FaDepreUtil.hasVoucher(mainBook.getLong(Fa.id("org")) , mainBook.getLong(Fa.id("depreuse")), (Long)currentPeriod.getPkValue() , Boolean.TRUE);
    	return hasDepreVouchered ;
    }

    private boolean hasDepreVouchered(DynamicObject[] depreObjs) {
    
        return false;
    }

    /**
     * 根据组织查询对应的主账簿
     * @param orgid
     * @return
     */
    @Override
    public DynamicObject queryMainBookByOrg(Object orgid) {
        // Filters on org plus ismainbook = "1"; if several rows match, the first returned is used.
        DynamicObject[] dobjs = dao.query(getMainBookFilter(orgid));
        if (dobjs != null && dobjs.length > 0) {
            return dobjs[0];
        } else {
            throw new KDBizException(ResManager.loadKDString("组织数据异常，请重新设置主账簿", "FaAssetBookDaoOrmImpl_0", "fi-fa-business", new Object[0]));
        }
    }

    @Override
    public DynamicObject[] queryAllBookByOrg(Object orgid) {
        DynamicObject[] dobjs = dao.query(getAllBookFilter(orgid));
        // An empty array is returned as is; the exception is raised only for a null result.
        if (dobjs != null) {
            return dobjs;
        } else {
            throw new KDBizException(ResManager.loadKDString("组织数据异常，请重新设置主账簿", "FaAssetBookDaoOrmImpl_0", "fi-fa-business", new Object[0]));
        }
    }

    @Override
    public DynamicObject queryMainBookByRealCard(Object realCardPK) {
        // Loads the real card only to read its org, so a card whose org has no main book hits the
        // same exception.
        DynamicObject realCard = FaRealCardDaoFactory.getInstance().queryOne(realCardPK);
        return queryMainBookByOrg(realCard.get(id("org")));
    }

    @Override
    public DynamicObject queryCurrentPeriodByBook(Object pk) {
        // Reloads the whole book by key on each call; no caching is done for periods or currency.
        return queryOne(pk).getDynamicObject("curperiod");
    }
    
    @Override
	public DynamicObject queryCurrencyByBook(Object pk) {
    	return queryOne(pk).getDynamicObject("basecurrency");
	}
    
    /**
     * 方法描述：根据账簿id获取到组织id
     * @param bookPk
     * @return Long
     */
    @Override
    public Long getOrgFromBook(Object bookPk){
        DynamicObject book = queryOne(bookPk);
        DynamicObject org = book.getDynamicObject("org");
        // The org reference's key is cast to Long, so the book must have an org set.
        return (Long)org.getPkValue();
    }

    /**
     * 方法描述：根据账簿id获取到当前期间的id
     * @param bookPk
     * @return Long
     */
    @Override
    public Long getPeriodFromBook(Object bookPk){
        DynamicObject book = queryOne(bookPk);
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        return (Long)curPeriod.getPkValue();
    }

    @Override
	public DynamicObjectCollection queryAssetPolicyEntriesByBook(Object pk) {
    	Object assetPolicyId =null;
    	// A null policy id is cached as null and so looks like a miss, which means it is
    	// re-queried on every call.
    	if(bookIdAndassetPolicyId.get(pk)!=null) {
    		assetPolicyId = bookIdAndassetPolicyId.get(pk);
    	}else {
    		assetPolicyId = getAssetPolicyId(pk);
    		bookIdAndassetPolicyId.put(pk, assetPolicyId);
    	}
    	
		// Books sharing a policy get the same collection object back, so a caller that modifies it
		// changes what later lookups return.
		if(depresystemCache.get(assetPolicyId)!= null)
			return depresystemCache.get(assetPolicyId);
		
		DynamicObjectCollection assetPolicEntry = AssetPolicyDaoFactory.getInstance().queryOne(assetPolicyId).getDynamicObjectCollection("assetpolicy_entry");
		depresystemCache.put(assetPolicyId, assetPolicEntry);
		
    	return assetPolicEntry;
	}

    @Override
    public BigDecimal queryNetResidualValRateByBookAndCat(Object pk, Object catPK) {
        // Unlike queryAssetPolicyEntriesByBook, this re-reads the book each time and bypasses both
        // caches.
        Object assetPolicyId = getAssetPolicyId(pk);
        return AssetPolicyDaoFactory.getInstance().queryNetResidualValRateByBookAndCat(assetPolicyId,catPK);
    }
    
    private Object getAssetPolicyId(Object assetBookPk) {
        DynamicObject book = dao.queryOne(assetBookPk);
        // Reads the id of the depresystem reference through the dotted property path.
        return book.get("depresystem.id");
    }

    @Override
    public boolean updatePCSubStatus(Object pk, PCSubStatusEnum subStatus) {
        // Builds a partial object with only id, pcStatus and pcSubStatus so updateOne writes just
        // those fields. pcStatus is the name of the parent status of the given sub-status.
        DynamicObject dbobj = dao.generateDynamicObject(pk,comma("id","pcStatus","pcSubStatus"));
        dbobj.set("id",pk);
        dbobj.set("pcStatus",subStatus.getPcStatus().name());
        dbobj.set("pcSubStatus", subStatus.name());
        return dao.updateOne(dbobj);
    }

    private QFilter[] getMainBookFilter(Object orgPK) {
        return new QFilter[] {new QFilter(id("org"), "=", orgPK),
                new QFilter("ismainbook", "=", "1")};
    }

    /**
     * 刷新账簿当前期间
     * @param pk 账簿id
     * @param periodPk 期间id
     */
    @Override
    public void updateCurrentPeriod(Object pk, Object periodPk) {
        // Plain SQL on the fa route instead of dao; the parameters follow the placeholders, new
        // period first and book id second.
        String sql = "UPDATE t_fa_assetBook SET fCurrentPeriodId = ? WHERE fid = ?";
        DB.execute(DBRoute.of("fa"), sql, new Object[]{periodPk, pk});
    }

    private QFilter[] getAllBookFilter(Object orgPK) {
        // Organization filter only, so main and non-main books are both returned.
        return new QFilter[] {new QFilter(id("org"), "=", orgPK)};
    }
}
