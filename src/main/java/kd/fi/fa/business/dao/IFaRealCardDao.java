/*
 * Declares data-access operations for real asset cards on top of IFaBillDao: copying and restoring
 * cards, changing and locking their business status, and finding or deleting cards by source
 * number. Older overloads are marked @Deprecated. Each has a newer form with more parameters, such
 * as a FaCardVersionParameter for copy and restore, or a before status and organisation set for
 * status updates.
 */
package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;

public interface IFaRealCardDao extends IFaBillDao {

	@Deprecated
    Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler handler);
    
	@Deprecated
    Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler handler, Long creditBizOrg, 
            DynamicObjectCollection entryEntities, Map<String, Long[]> transFields, Object period);
	
	/**
	 * Current copy overload. It drops the deprecated forms' credit org, entry rows and transfer
	 * fields and takes a principal org and a FaCardVersionParameter instead.
	 */
	Map<Object, Object> copyCards(Object[] cardIds, IBizSetCardDataHandler handler,
			Long principalOrg, Object endPeriod, FaCardVersionParameter param);
	
	@Deprecated
    boolean restoreCards(Object cardIds[], Map<Object, Object> cardMap, BizStatusEnum fromBizStatus, IBizSetCardDataHandler handler);
    
	@Deprecated
    boolean restoreCards(Object cardIds[], Map<Object, Object> cardMap, BizStatusEnum fromBizStatus, IBizSetCardDataHandler handler, 
            Object endPeriod);
    /**
     * Current restore overload: the deprecated form above plus a FaCardVersionParameter.
     */
    boolean restoreCards(Object cardIds[], Map<Object, Object> cardMap, BizStatusEnum fromBizStatus, IBizSetCardDataHandler handler, 
            Object endPeriod, FaCardVersionParameter param);
    /**
     * 更新卡片业务状态
     */
    @Deprecated
    boolean updateBizStatus(Object id, BizStatusEnum status);
    
    @Deprecated
    boolean batchUpdateBizStatus(Object[] id, BizStatusEnum status);
    
    /**
     * The two non-deprecated batch updates differ only in taking one before status or a list of
     * them. Both also take the organisations, a period id and an error code, and return nothing,
     * unlike the deprecated boolean forms.
     */
    void batchUpdateBizStatus(Object[] cardIds, BizStatusEnum status, BizStatusEnum beforeStatus, Set<Long> orgs, Object recalLastPeriodId, String errorCode); 
    
    void batchUpdateBizStatus(Object[] cardIds, BizStatusEnum status, List<BizStatusEnum> beforeStatus, Set<Long> orgs, Object recalLastPeriodId, String errorCode);
    
    /**
     * Both lock overloads and batchUnLockCard2Book take the same map of FaCardBusCtrDetailPo keyed
     * by Long; the second lock overload adds a free-form parameter map.
     */
    void batchLockCard2Book(BizStatusEnum bizStatus, List<BizStatusEnum> beforeStatus, Map<Long, FaCardBusCtrDetailPo> cardIDChanges);
    
    void batchLockCard2Book(BizStatusEnum bizStatus, List<BizStatusEnum> beforeStatus, Map<Long, FaCardBusCtrDetailPo> cardIDChanges, Map<String, Object> param);
    
    void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> cardIDChanges);
    
    /**
     * queryCardBySrcNumber and deleteCardBySrcNumber take the same org, value and period-id set,
     * matching IFaFinCardDao.isExistAuditedBySrcNumber in shape.
     */
    DynamicObject[] queryCardBySrcNumber(Long fromBizOrg, Object number, Set<String> period_Ids);

    int deleteCardBySrcNumber(Long fromBizOrg, Object sourceId, Set<String> period_Ids);
    
    BizStatusEnum queryBizStatusByPk(Object pk);
    
    Optional<String> checkExistInitRealCardUnAudited(Object billIds);
}
