/*
 * Declares data-access operations for financial asset cards on top of IFaBillDao. These cover
 * updating a card's original value and period, copying and restoring cards through an
 * IBizSetCardDataHandler, looking cards up by real card or master id, and checks and deletes by
 * filter or source number.
 */
package kd.fi.fa.business.dao;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

public interface IFaFinCardDao extends IFaBillDao {
    
    /*
     * 更新卡片原值
     */
    boolean updateOriginalVal(DynamicObject billObj);
    
    boolean updatePeriod(DynamicObject billObj);
    
    /**
     * Both copyFinCards overloads and restoreCard take a handler and the field names to copy, and
     * all three return a two-level map keyed by Long.
     */
    Map<Long, Map<Long, Long>> copyFinCards(long fromBizOrg, long period, Object[] cardIds, IBizSetCardDataHandler handler,
             String[] copyFieldNames, Map<Object, Object> customerParameters);
    
    Map<Long, Map<Long, Long>> copyFinCards(Long selectedOrg, long monthId, long targetPeriodId, long originPeriodId, 
             Set<String> decisionOrgList, IBizSetCardDataHandler handler, String [] copyFieldNames, Map<Object, Object> customerParameters);
    
    Map<Long, Map<Long, Long>> restoreCard(long fromBizOrg, long period, Object[] cardIds, IBizSetCardDataHandler handler, 
            String[] copyFieldNames);

    DynamicObject queryMainByRealCard(Object realCardId);
    
    DynamicObject[] queryByRealCard(Object realCardId);

    DynamicObject[] queryByRealMasterId(Object realCardMasterId);

    /**
     * The one-argument overload returns an array, while this one adds bookId and returns a single
     * DynamicObject.
     */
    DynamicObject queryByRealCard(Object realCardId, Object bookId);
    
    boolean isExistAuditedByRealCard(Object period_Id);
    
    boolean isExistAuditedBySrcNumber(Long fromBizOrg, Object number, Set<String> period_Ids);
    
    int deleteByFilter(QFilter[] filters);
    
    /**
     * Returns an Optional, so callers must handle the empty case instead of testing for null.
     */
    Optional<String> checkExistInitCardUnAudited(Object assetBookId, Object orgId);

    Map<Long, Long> findOriIdFinIdMap(Set<Object> fincardIds, Long mastIdVal);

    Map<Long, Long> findOriIdsByFinIds(Collection<Object> vs);
}
