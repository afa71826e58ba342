/*
 * Copies and restores financial asset card versions around a given period, and answers lookups on
 * those cards. The public copyFinCards overloads and restoreCard load the financial cards of a set
 * of real cards and split them by business period into earlier, current and later ones. They then
 * run a fixed sequence: earlier cards are cloned into closed copies and reopened for the period
 * (newFinCards, then updateNewMainCard), and later cards are deleted after their ids are
 * remembered. Current and earlier cards then pass through the caller's handler in
 * updateCurrPeriodCard and may take over a deleted card's id, after which depreciation split sums
 * are deducted and future change links are reset. The remaining methods update single fields, or
 * query cards by real card, book, status or original financial card id through the inherited dao
 * or direct SQL.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.business.utils.FaAssetCardFinEntryOriginalFinUtils;
import kd.fi.fa.business.utils.FaCardVersionUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Relies on the inherited entityName, dao, id(...) and dot(...) members of FaBillDaoOrmImpl; the
 * no-argument constructor binds it to fa_card_fin.
 */
public class FaFinCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaFinCardDao {
    private static final Log logger = LogFactory.getLog(FaFinCardDaoOrmImpl.class);
    /**
     * Only these fields are loaded and copied from the caller's object in updateOriginalVal, so no
     * other column is written back.
     */
    protected static final String[] UPDATE_ORIGINALVAL_FIELDS = new String[]{"id", "originalval", "preresidualval", "networth", "netamount"};
    /**
     * Fields loaded when cards are classified: bizperiod and period choose the bucket, while
     * realcardmasterid and depreuse key the nested id maps.
     */
    public static final String[] ID_REALCARD_BIZPERIOD = {"period", "id", "realcard", dot("realcard", "masterid"), "bizperiod", "depreuse", "org", "realcardmasterid"};

    /**
     * Base properties for updateCurrPeriodCard; any caller selector fields are appended after
     * these, so the handler can read and change them along with the redundant depredept and
     * assetcat.
     */
    protected static final String[] FIN_CARD_SELECTOR = new String[]{
            "realcard", "endperiod", "isneeddepre", "depreuse", "bizperiod"
            , "assetbook", "decval", "depredept", "clearperiod", "accumdepre"
            , "netamount", "addupyeardepre", "originalamount", "networth"
            , "preresidualval", "assetcat", "monthdepre", "monthdeprerate", "depredamount", "addidepreamount", "monthdeprechg"
            , "monthaccumdeprechg", "realcardmasterid", "originalval", "monthorigvalchg", "yearorigvalchg"
            , "restartaddeddepre", "restartdepreamount"};

    public FaFinCardDaoOrmImpl() {
        super("fa_card_fin");
    }

    public FaFinCardDaoOrmImpl(String entityName) {
        super(entityName);
    }

    /**
     * Resolves the given real card ids to their master ids first, because financial card versions
     * are matched here by realcardmasterid, not by real card id. Returns an empty map when no real
     * card PK is given. Otherwise it returns the private copyFinCards result, which is a map from
     * master id to depreuse id to financial card id.
     */
    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap) {
        if (realCardPKs.length == 0) {
            return new HashMap();
        } else {
            //根据realCardPKs拿到对应的realmasterid
            QFilter filterReal = new QFilter("id", "in", realCardPKs);
            DynamicObjectCollection realMasterList = QueryServiceHelper.query("fa_card_real", "masterid", filterReal.toArray());
            // The capacity equals the row count with load factor 1.0, so the set never resizes
            // even when every master id differs.
            Set<Long> masterIdSet = new HashSet(realMasterList.size(), 1.0F);
            for (DynamicObject realDy : realMasterList) {
                masterIdSet.add(realDy.getLong("masterid"));
            }
            //用realmasterid作为条件查询
            QFilter filter = (new QFilter("realcardmasterid", "in", masterIdSet)).and(new QFilter("endperiod", ">", periodId));
            // With periodId 0 or less there is no period to look up, so the account date limit is
            // dropped; otherwise only cards with finaccountdate on or before the period's end date
            // are copied.
            if (periodId > 0L) {
                DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                        new QFilter("id", "=", periodId).toArray());
                Date endDate = period.getDate("enddate");
                filter = filter.and(new QFilter("finaccountdate", "<=", endDate));
            }

            // A depreuse id of 0 or less means every depreciation use of the cards is copied.
            if (depreuseId > 0L) {
                filter = filter.and(new QFilter("depreuse", "=", depreuseId));
            }
            // Loads only the light field list, since the private copyFinCards reloads full cards
            // by id where it needs them.
            DynamicObject[] finCards = BusinessDataServiceHelper.load(this.entityName, Fa.join(ID_REALCARD_BIZPERIOD, ","),
                    filter.toArray());
            return this.copyFinCards(periodId, depreuseId, finCards, handler, selector, realCardIdMap, false);
        }
    }

    /**
     * Same flow as the other overload, but the cards are chosen by org, card number and depreuse
     * directly; the depreuse condition is applied even when depreuseId is 0.
     */
    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(Long orgId, long assetBookId, long depreuseId, long periodId, Set<String> numberSet, IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap) {
        if (numberSet.size() == 0) {
            return new HashMap();
        } else {
            QFilter filter = (new QFilter("org", "=", orgId)).and(new QFilter("depreuse", "=", depreuseId)).and(new QFilter("endperiod", ">", periodId)).and(new QFilter("number", "in", numberSet));
            if (periodId > 0L) {
                DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                        new QFilter("id", "=", periodId).toArray());
                Date endDate = period.getDate("enddate");
                filter = filter.and(new QFilter("finaccountdate", "<=", endDate));
            }
            DynamicObject[] finCards = BusinessDataServiceHelper.load(this.entityName, Fa.join(ID_REALCARD_BIZPERIOD, ","),
                    filter.toArray());
            return this.copyFinCards(periodId, depreuseId, finCards, handler, selector, realCardIdMap, false);
        }
    }

    /**
     * Core of the copy: it classifies the cards, clones and reopens earlier ones, deletes later
     * ones, and reprocesses the rest through the handler. The returned map covers every loaded
     * card, keyed by realcardmasterid and then depreuse id.
     */
    private Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, DynamicObject[] finCards, IBizSetCardDataHandler handler,
                                                    String[] selector, Map<Object, Object> realCardIdMap, Boolean isResetClear) {
        Set<Object> cpCardIdSet = new HashSet();
        Set<Object> npCardIdSet = new HashSet();
        Set<Object> ppCardIdSet = new HashSet();
        Map<Long, Map<Long, Long>> mainRealID2FinID = new HashMap();
        // Sorting ascending by bizperiod makes the last put into mainRealID2FinID win. For
        // example, if cards with bizperiod 5 and 7 share a master and depreuse, the map ends up
        // holding the card of period 7.
        Arrays.sort(finCards, (a, b) -> {
            return Long.compare(a.getLong(this.id("bizperiod")), b.getLong(this.id("bizperiod")));
        });
        Set<Long> npCardMasterIdSet = new HashSet(finCards.length);

        Map depreUse2FinID;
        for (DynamicObject finCard : finCards) {
            // With periodId 10, a card with bizperiod 12 goes to the later set, one with bizperiod
            // 10 to the current set, and one with bizperiod 8 to the earlier set.
            if (finCard.getLong(this.id("bizperiod")) > periodId) {
                npCardIdSet.add(finCard.getLong("id"));
                // Master ids of later cards are kept so that resetFutureChange can undo change
                // links tied to the versions about to be deleted.
                npCardMasterIdSet.add(finCard.getLong("realcardmasterid"));
            } else if (finCard.getLong(this.id("bizperiod")) == periodId) {
                cpCardIdSet.add(finCard.getLong("id"));
            } else {
                ppCardIdSet.add(finCard.getLong("id"));
            }

            long realID = finCard.getLong("realcardmasterid");
            if (mainRealID2FinID.get(realID) == null) {
                depreUse2FinID = new HashMap();
                mainRealID2FinID.put(realID, depreUse2FinID);
            } else {
                depreUse2FinID = (Map) mainRealID2FinID.get(realID);
            }

            ((Map) depreUse2FinID).put(finCard.getLong(this.id("depreuse")), finCard.getLong("id"));
        }

        // Cloning must come first. newFinCards copies the stored state of each earlier card as a
        // version closed at periodId, and only afterwards does updateNewMainCard move the same
        // rows to periodId and zero their monthly figures; swapped, the copies would carry the
        // reset values.
        this.newFinCards(ppCardIdSet.toArray(), periodId);
        this.updateNewMainCard(ppCardIdSet.toArray(), periodId, handler);
        //realCardIdMap存的是真卡id，finCards需要更新真卡的id才能用到对应的真卡财务信息
        if (realCardIdMap != null && realCardIdMap.size() > 0) {
            this.updateRefRCard(periodId, depreuseId, finCards, realCardIdMap);
        }
        // Holds, for later cards still at endperiod 99999999999L, master id to depreuse id to card
        // id; updateCurrPeriodCard reassigns these ids to the matching current cards.
        Map<Long, Map<Long, Long>> realID2mainIDMap = new HashMap();
        logger.info("npCardIdSet.isEmpty() " + npCardIdSet);
        if (!npCardIdSet.isEmpty()) {
            // Only the later cards that also have endperiod 99999999999L enter realID2mainIDMap,
            // yet every card in npCardIdSet is deleted below.
            DynamicObject[] futureFinCards = BusinessDataServiceHelper.load(this.entityName,
                    Fa.join(ID_REALCARD_BIZPERIOD, ","),
                    new QFilter[]{new QFilter("id", "in", npCardIdSet),
                    new QFilter("endperiod", "=", Long.valueOf(99999999999L))});


            for (DynamicObject fuCard : futureFinCards) {
                long realID = fuCard.getLong("realcardmasterid");
                if (realID2mainIDMap.get(realID) == null) {
                    depreUse2FinID = new HashMap();
                    realID2mainIDMap.put(realID, depreUse2FinID);
                } else {
                    depreUse2FinID = (Map) realID2mainIDMap.get(realID);
                }

                ((Map) depreUse2FinID).put(fuCard.getDynamicObject("depreuse").getLong("id"), fuCard.getLong("id"));
            }

            // Deletion happens before updateCurrPeriodCard rewrites other rows' fid to these ids,
            // so no row still holds an id when it is reassigned.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_fin"), npCardIdSet.toArray());
            logger.info("DeleteServiceHelper.delete npCardIdSet success" + npCardIdSet);
        }

        // In the normal path both current and earlier cards are reopened through the handler; the
        // earlier ones were already moved to periodId by updateNewMainCard.
        if (!isResetClear) {
            if (!cpCardIdSet.isEmpty()) {
                this.updateCurrPeriodCard(cpCardIdSet.toArray(), handler, selector, realID2mainIDMap);
            }

            if (!ppCardIdSet.isEmpty()) {
                this.updateCurrPeriodCard(ppCardIdSet.toArray(), handler, selector, realID2mainIDMap);
            }
        } else {
            // In the reset path only current-period cards are handled. When a
            // ClearBillUnAuditHandler carries a non-empty part-clear map they are narrowed to its
            // keys; for example, current cards {1,2,3} with part-clear keys {2} leave only card 2.
            Set<Object> finCardIds = new HashSet();
            finCardIds.addAll(cpCardIdSet);
            if (handler instanceof ClearBillUnAuditHandler) {
                ClearBillUnAuditHandler clearHandler = (ClearBillUnAuditHandler) handler;
                Map<Long, FaPartClearValue> partClearObj = clearHandler.getPartClearObjs();
                if (null != partClearObj && partClearObj.size() > 0) {
                    finCardIds = finCardIds.stream().filter((id) -> {
                        return partClearObj.containsKey(id);
                    }).collect(Collectors.toSet());
                }
            }

            this.updateCurrPeriodCard(finCardIds.toArray(), handler, selector, realID2mainIDMap);
        }

        // The deduction runs over all loaded cards, including those whose later versions were just
        // deleted.
        DepreSplitSum depreSum = new DepreSplitSum();
        depreSum.deduct(finCards, false, false);
        // Future change links are reset only when later versions existed and were deleted.
        if (npCardMasterIdSet.size() > 0) {
            this.resetFutureChange(periodId, npCardMasterIdSet);
        }

        return mainRealID2FinID;
    }

    /**
     * Finds the future change links (fa_future_chg_fin_rel) of the given masters that lie after
     * periodId, are flagged isgenfin 1 and are not deleted, and clears the flag to 0. On the
     * linked change bills it then zeros the before and after financial info references of the fin
     * entries and deletes the backup financial cards those references named.
     */
    private void resetFutureChange(long periodId, Set<Long> npCardMasterIdSet) {
        String selectFields = Fa.comma(new String[]{"id", "changebillid", "isgenfin"});
        QFilter[] filters = new QFilter[]{new QFilter("masterid", "in", npCardMasterIdSet),
                new QFilter("chgdateperiod", ">", periodId),
                new QFilter("isgenfin", "=", "1"),
                new QFilter("isdeleted", "=", "0")};

        DynamicObject[] futureChgFinRelArr = BusinessDataServiceHelper.load("fa_future_chg_fin_rel", selectFields,
                filters);
        // Without links there is nothing to undo, so no change bill query or SQL runs.
        if (futureChgFinRelArr.length != 0) {
            Set<Long> changeIdSet = new HashSet(8);
            DynamicObject[] relArr = futureChgFinRelArr;
            int relCount = futureChgFinRelArr.length;

            for (int idx = 0; idx < relCount; ++idx) {
                DynamicObject futureChgFinRel = relArr[idx];
                futureChgFinRel.set("isgenfin", "0");
                changeIdSet.add(futureChgFinRel.getLong("changebillid"));
            }

            // The cleared flags are saved before the change bills are queried, and that query uses
            // the change bill ids collected while clearing them.
            SaveServiceHelper.save(futureChgFinRelArr);
            String selectChangeFields = Fa.comma(new String[]{"id",
                    Fa.dot(new String[]{"realentry", "finentry"}),
                    Fa.dot(new String[]{"realentry", "finentry", "bf_fin_info"}),
                    Fa.dot(new String[]{"realentry", "finentry", "af_fin_info"})});
            QFilter[] changeFilters = new QFilter[]{new QFilter("id", "in", changeIdSet)};
            DynamicObjectCollection changeArr = QueryServiceHelper.query("fa_change_dept", selectChangeFields, changeFilters);
            List<Long> changeBackCards = new ArrayList(changeIdSet.size() * 2);
            List<Long> finEntryIdList = new ArrayList(changeIdSet.size() * 2);

            // The query selects entry-level fields, so each row is one fin entry of a change bill,
            // and one bill can yield several rows.
            for (DynamicObject bill : changeArr) {
                Long bfFinInfoId = bill.getLong(Fa.dot(new String[]{"realentry", "finentry", "bf_fin_info"}));
                if (bfFinInfoId != null && bfFinInfoId != 0L) {
                    changeBackCards.add(bfFinInfoId);
                }

                Long aftFinInfoId = bill.getLong(Fa.dot(new String[]{"realentry", "finentry", "af_fin_info"}));
                if (aftFinInfoId != null && aftFinInfoId != 0L) {
                    changeBackCards.add(aftFinInfoId);
                }

                // An entry is reset only if it references at least one backup; for example
                // bf_fin_info 5 and af_fin_info 0 add backup 5 for deletion and put the entry on
                // the reset list.
                if (bfFinInfoId != null && bfFinInfoId != 0L || aftFinInfoId != null && aftFinInfoId != 0L) {
                    finEntryIdList.add(bill.getLong(Fa.dot(new String[]{"realentry", "finentry"})));
                }
            }

            if (finEntryIdList.size() > 0) {
                SqlBuilder sb = new SqlBuilder();
                // Plain SQL sets both reference columns to 0 for exactly the collected entry ids
                // (FDetailID).
                sb.append("update t_fa_changebillfinentry set ", new Object[0]).append("fbeforefininfo = 0," + "fafterfininfo = 0", new Object[0]).append(" where ", new Object[0]).appendIn("FDetailID", finEntryIdList.toArray());
                DB.update(FaConstants.faDBRoute, sb);
            }

            if (changeBackCards.size() > 0) {
                // The backup cards are deleted by id through the entity metadata of
                // fa_changebak_fin.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"), changeBackCards.toArray());
            }

        }
    }

    /**
     * Each map entry maps an old real card id (key) to a new one (value). In t_fa_card_fin,
     * t_fa_depresplitdetail and t_fa_depredetailentry the code repoints only rows of periods
     * before periodId, optionally limited to one depreuse. The backup and merge-in tables are
     * repointed without any period filter, and the current period's split detail is left to
     * FaDepreUtil.
     */
    private void updateRefRCard(long periodId, long depreuseId, DynamicObject[] finCards, Map<Object, Object> realCardIdMap) {
        Set<Entry<Object, Object>> mapSet = realCardIdMap.entrySet();
        List<Object[]> params = new ArrayList();
        List<Object[]> changeBakParams = new ArrayList(realCardIdMap.size());
        for (Entry<Object, Object> entry : mapSet) {
            Object value = entry.getValue();
            // All values are checked inside this loop before any statement executes, so one null
            // or "0" value aborts the whole call with no rows changed.
            if (value != null && !value.toString().equals("0")) {
                if (depreuseId > 0L) {
                    params.add(new Object[]{value, periodId, entry.getKey(), depreuseId});
                } else {
                    params.add(new Object[]{value, periodId, entry.getKey()});
                }

                changeBakParams.add(new Object[]{value, entry.getKey()});
            } else {
                throw new KDBizException(ResManager.loadKDString(
                        "FaFinCardDaoOrmImpl#copyFinCards: 难以跟踪的bug出现了，请暂停操作保留数据，记住产生此错误的操作并联系管理员",
                        "FaFinCardDaoOrmImpl_0",
                        "fi-fa-business",
                        new Object[0]));
            }
        }

        if (params != null && params.size() > 0) {
            // depreuseId is fixed for the call, so every parameter array has the same length; the
            // first one decides which statement set applies, with the layout new id, period, old
            // id and optionally depreuse.
            int paramLen = ((Object[]) params.get(0)).length;
            if (paramLen == 4) {
                // 修改t_fa_card_fin 中的真卡id值，需要修改一下在基准期间在使用期间发生过折旧记录，同样需要修改一下折旧分摊状况表中的真卡id值
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?", params);
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?", params);
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_depredetailentry set frealcardid =?  where fperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?", params);
            } else {
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ? ", params);
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid<? and FREALCARDID = ? ", params);
                DB.executeBatch(DBRoute.of("fa"), "update t_fa_depredetailentry set frealcardid =?  where fperiodid<? and FREALCARDID = ? ", params);
            }

        }

        // Each pair here is new id then old id, so every backup and merge-in row pointing at the
        // old card is switched.
        if (!changeBakParams.isEmpty()) {
            DB.executeBatch(DBRoute.of("fa"), "update t_fa_changebak_fin set FREALCARDID = ?  where FREALCARDID = ? ", changeBakParams);
            // 替换合并进退单中的卡片版本
            DB.executeBatch(DBRoute.of("fa"), "update t_fa_merge_in set finrealcardbak = ?  where finrealcardbak = ? ", changeBakParams);
        }
        FaDepreUtil.updateRefRCard4CurPeriodSplitDetail(periodId, realCardIdMap);
    }

    /**
     * Restores with isResetClear false, so both current and earlier cards go through the handler.
     */
    @Override
    public Map<Long, Map<Long, Long>> restoreCard(long periodId, long depureId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector) {
        return this.restoreCard(Long.valueOf(periodId), Long.valueOf(depureId), realCardPKs, handler, selector, false);
    }

    /**
     * Unlike copyFinCards, realCardPKs are matched directly against realcardmasterid, the input is
     * not limited by account date, and an empty input returns null. The result is
     * realID2mainIDMap, holding the ids of the deleted later versions, rather than a map of all
     * loaded cards.
     */
    public Map<Long, Map<Long, Long>> restoreCard(Long periodId, Long depureId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector, Boolean isResetClear) {
        if (realCardPKs.length == 0) {
            return null;
        } else {
            String fields = Fa.join(ID_REALCARD_BIZPERIOD, ",");
            QFilter filter = new QFilter("realcardmasterid", "in", realCardPKs);
            filter.and(new QFilter("endperiod", ">", periodId));
            if (depureId > 0L) {
                filter.and(new QFilter("depreuse", "=", depureId));
            }

            DynamicObject[] finCards = BusinessDataServiceHelper.load(this.entityName, fields, filter.toArray());
            Set<Long> npdFinCardIdSet = new HashSet();
            Set<Long> cpdFinCardIdSet = new HashSet();
            Set<Long> npCardMasterIdSet = new HashSet(finCards.length);
            Set<Object> ppCardIdSet = new HashSet(finCards.length);
            DynamicObject[] finCardsArr = finCards;
            int cardCount = finCards.length;

            for (int idx = 0; idx < cardCount; ++idx) {
                DynamicObject finCard = finCardsArr[idx];
                long bizPeriodId = finCard.getLong(this.id("bizperiod"));
                long recordPeriodId = finCard.getLong(this.id("period"));
                if (bizPeriodId == periodId.longValue()) {
                    cpdFinCardIdSet.add(finCard.getLong("id"));
                } else if (bizPeriodId > periodId.longValue()) {
                    // A later card is deleted only if its business period is past its record
                    // period. With periodId 10, a card at bizperiod 12 and period 11 is deleted,
                    // while one at bizperiod 12 and period 12 is neither deleted nor reprocessed.
                    if (bizPeriodId > recordPeriodId) {
                        npdFinCardIdSet.add(finCard.getLong("id"));
                        npCardMasterIdSet.add(finCard.getLong("realcardmasterid"));
                    }
                } else {
                    ppCardIdSet.add(finCard.getLong("id"));
                }
            }

            // The same clone-then-reopen order as in copyFinCards applies here, but it is skipped
            // entirely when no earlier card exists.
            if (ppCardIdSet.size() > 0) {
                this.newFinCards(ppCardIdSet.toArray(), periodId);
                this.updateNewMainCard(ppCardIdSet.toArray(), periodId, handler);
            }

            Map<Long, Map<Long, Long>> realID2mainIDMap = new HashMap();
            if (!npdFinCardIdSet.isEmpty()) {
                QFilter[] filters = new QFilter[]{new QFilter("id", "in", npdFinCardIdSet),
                        new QFilter("endperiod", "=", Long.valueOf(99999999999L))};
                DynamicObject[] futureFinCards = BusinessDataServiceHelper.load(this.entityName, fields, filters);
                DynamicObject[] futureCardArr = futureFinCards;
                int futureCount = futureFinCards.length;

                for (int idx = 0; idx < futureCount; ++idx) {
                    DynamicObject fuCard = futureCardArr[idx];
                    long realID = fuCard.getLong("realcardmasterid");
                    Map depreUse2FinID;
                    if (realID2mainIDMap.get(realID) == null) {
                        depreUse2FinID = new HashMap();
                        realID2mainIDMap.put(realID, depreUse2FinID);
                    } else {
                        depreUse2FinID = (Map) realID2mainIDMap.get(realID);
                    }

                    ((Map) depreUse2FinID).put(fuCard.getDynamicObject("depreuse").getLong("id"), fuCard.getLong("id"));
                }

                // As in copyFinCards, the deletion precedes updateCurrPeriodCard, which reuses
                // these ids.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_fin"), npdFinCardIdSet.toArray());
            }

            if (isResetClear) {
                Set<Object> finCardIds = new HashSet();
                finCardIds.addAll(cpdFinCardIdSet);
                // Here the part-clear filter comes from ClearBillAuditHandler, while the reset
                // branch of copyFinCards checks ClearBillUnAuditHandler.
                if (handler instanceof ClearBillAuditHandler) {
                    ClearBillAuditHandler clearHandler = (ClearBillAuditHandler) handler;
                    Map<Long, FaPartClearValue> partClearObj = clearHandler.getPartClearObjs();
                    if (null != partClearObj && partClearObj.size() > 0) {
                        finCardIds = finCardIds.stream().filter((id) -> {
                            return partClearObj.containsKey(id);
                        }).collect(Collectors.toSet());
                    }
                }

                this.updateCurrPeriodCard(finCardIds.toArray(), handler, selector, realID2mainIDMap);
            } else {
                if (!cpdFinCardIdSet.isEmpty()) {
                    this.updateCurrPeriodCard(cpdFinCardIdSet.toArray(), handler, selector, realID2mainIDMap);
                }

                if (!ppCardIdSet.isEmpty()) {
                    this.updateCurrPeriodCard(ppCardIdSet.toArray(), handler, selector, realID2mainIDMap);
                }
            }

            DepreSplitSum depreSum = new DepreSplitSum();
            depreSum.deduct(finCards, false, false);
            if (npCardMasterIdSet.size() > 0) {
                this.resetFutureChange(periodId, npCardMasterIdSet);
            }

            return realID2mainIDMap;
        }
    }

    /**
     * Clones each loaded card into a version closed at periodPK with a new id and createtime set
     * to now. The clones are saved through FaCopyFinCardService, and the loaded cards are saved as
     * well after they may be pointed at a newer real card version. Returns a map from real card id
     * to clone id; cards sharing a real card id leave only the last clone in it.
     */
    private Map<Object, Object> newFinCards(Object[] pks, Object periodPK) {
        if (pks.length == 0) {
            return new HashMap(0);
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        if (cards.length == 0) {
            return new HashMap(0);
        }
        DynamicObject[] finCards = new DynamicObject[cards.length];
        int len = cards.length;
        Map<Object, DynamicObject> finCardMap = new HashMap(len);
        Map<Object, Object> onFinCardIdMap = new HashMap(len);

        int i = 0;
        FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);

        Set<Long> masterIdSet = new HashSet(cards.length);
        for (DynamicObject finCard : cards) {
            // Master ids are gathered first so that card versions for the whole batch come from
            // one FaCardVersionUtils call.
            masterIdSet.add(finCard.getLong("realcard.masterid"));
        }
        Map<Long, List<DynamicObject>> masterId2DyMap = FaCardVersionUtils.getCardVerisons2(masterIdSet);

        List<DynamicObject> toSaveFinList = new LinkedList();
        // Caches the period record per org and depreuse pair, so PeriodUtil is queried at most
        // once per pair.
        Map<String, DynamicObject> orgIdDepreUseId2Period = new HashMap(8);
        Map<Object, Object> initOriginalCopyMap = new HashMap(len);

        // One id is generated per card up front, and clone i takes copyFinIds[i].
        long[] copyFinIds = DBServiceHelper.genLongIds("t_fa_card_fin", len);
        for (i = 0; i < len; ++i) {
            DynamicObject maxNewCard = cards[i];
            DynamicObject bakCard = copycard.clone(cards[i]);
            bakCard.set(this.id("endperiod"), periodPK);
            bakCard.set("createtime", new Date());
            finCards[i] = bakCard;
            long finRealID = cards[i].getLong(this.id("realcard"));
            bakCard.set("id", copyFinIds[i]);
            finCardMap.put(finRealID, bakCard);
            long bizPeriodId = bakCard.getLong(this.id("bizperiod"));
            // Clones of cards with bizperiod 0 are recorded as clone id to source id, so their
            // original financial entries can be updated after saving.
            if (0L == bizPeriodId) {
                initOriginalCopyMap.put(bakCard.getPkValue(), maxNewCard.getPkValue());
            }

            Long masterId = maxNewCard.getLong("realcard.masterid");
            Long realCardId = maxNewCard.getLong("realcard.id");
            Long orgId = maxNewCard.getLong("org.id");
            Long depreUseId = maxNewCard.getLong("depreuse.id");
            DynamicObject targetPeriod = orgIdDepreUseId2Period.get(orgId + "_" + depreUseId);
            if (targetPeriod == null) {
                targetPeriod = PeriodUtil.getBdPeriod((Long) periodPK);
                orgIdDepreUseId2Period.put(orgId + "_" + depreUseId, targetPeriod);
            }

            DynamicObject cardVersion2 = FaCardVersionUtils.getTargetCardVersion2(orgId, masterId, targetPeriod, masterId2DyMap);
            // A clone is repointed only while its card still refers to the master real card
            // itself. For example, with realcard 100, master 100 and a version whose aftrealcard
            // is 205, the clone gets realcard 205 and the copy service is told the mapping.
            if (realCardId.longValue() == masterId.longValue() && cardVersion2 != null) {
                Long bakRealcardId = cardVersion2.getLong("aftrealcard");
                bakCard.set(this.id("realcard"), bakRealcardId);
                copycard.updateFinRealIdMap(cards[i].getLong("id"), bakRealcardId);
            }

            // When a version exists for the target period the source card always moves to its
            // aftrealcard, whatever its current real card.
            if (cardVersion2 != null) {
                Long targetRealcardId = cardVersion2.getLong("aftrealcard");
                maxNewCard.set(this.id("realcard"), targetRealcardId);
            }
            toSaveFinList.add(maxNewCard);
        }

        // The clones are saved through the copy service before the modified source cards are
        // saved.
        copycard.saveService(finCards);
        if (toSaveFinList.size() > 0) {
            SaveServiceHelper.save(cards);
        }

        if (!initOriginalCopyMap.isEmpty()) {
            FaAssetCardFinEntryOriginalFinUtils.updateOriginal4OriginalId(initOriginalCopyMap);
        }

        for (Entry<Object, DynamicObject> set : finCardMap.entrySet()) {
            onFinCardIdMap.put(set.getKey(), ((DynamicObject) set.getValue()).getPkValue());
        }

        return onFinCardIdMap;
    }

    /**
     * Reopens each card with endperiod 99999999999L, runs the handler, copies the redundant fields
     * and saves. Afterwards, any card whose master and depreuse match a deleted later version
     * takes that version's id in t_fa_card_fin and t_fa_card_fin_i. For example, card 501 with
     * master 9 and depreuse 3, and a map entry 9 to {3 to 777}, becomes row 777.
     */
    private void updateCurrPeriodCard(Object[] pks, IBizSetCardDataHandler handler, String[] selector, Map<Long, Map<Long, Long>> realID2mainIDMap) {
        if (pks.length == 0) {
            return;
        }
        String[] sel = FIN_CARD_SELECTOR;
        if (selector != null) {
            // Caller fields are appended after the base list; duplicates collapse when
            // getSubEntityType turns the list into a set.
            sel = Arrays.copyOf(FIN_CARD_SELECTOR, FIN_CARD_SELECTOR.length + selector.length);
            System.arraycopy(selector, 0, sel, FIN_CARD_SELECTOR.length, selector.length);
        }
        DynamicObjectType type = getSubEntityType("fa_card_fin", Fa.join(sel, ","));
        DynamicObject[] cards = BusinessDataReader.load(pks, type, true);
        List<Object[]> params = new ArrayList();

        for (DynamicObject card : cards) {
            card.set(this.id("endperiod"), 99999999999L);
            if (realID2mainIDMap != null) {
                Map<Long, Long> depreUse2FinID = realID2mainIDMap.get(card.getLong("realcardmasterid"));
                if (depreUse2FinID != null) {
                    Long mainFinCardID = depreUse2FinID.get(card.getLong(this.id("depreuse")));
                    if (mainFinCardID != null) {
                        Object[] param = new Object[]{mainFinCardID, card.getLong("id")};
                        params.add(param);
                    }
                }
            }

            if (handler != null) {
                handler.handle(card);
            }

            // This runs after the handler, so the department and category follow whatever real
            // card the handler left on the card.
            this.copyRedundantFields(card);
        }

        // Cards are saved under their old ids first, because the fid rewrite below changes the key
        // that the save would match on.
        SaveServiceHelper.save(cards);
        if (params.size() > 0) {
            int[] result = DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set fid =? where fid = ?", params);
            logger.info("FaFinCardDaoOrmImpl -> update t_fa_card_fin：" + result.length);
            // The same id swap is applied to t_fa_card_fin_i so that both tables agree on the new
            // fid.
            int[] result2 = DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin_i set fid =? where fid = ?", params);
            logger.info("FaFinCardDaoOrmImpl -> update t_fa_card_fin_i：" + result2.length);
        }

    }

    /**
     * Copies the real card's headusedept and assetcat onto the financial card, so it carries the
     * values current at save time.
     */
    private void copyRedundantFields(DynamicObject finCard) {
        finCard.set("depredept", finCard.get(dot("realcard", "headusedept")));
        finCard.set("assetcat", finCard.get(dot("realcard", "assetcat")));
    }

    /**
     * Splits the comma list into a set of property names and returns the entity's sub-type limited
     * to those properties, so only they are loaded.
     */
    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet(properties.length);
        Collections.addAll(select, properties);
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Moves the given cards to periodPK with endperiod 99999999999L, marks them as needing
     * depreciation and zeros the per-period change and depreciation amounts. Yearly figures are
     * zeroed only when the period's number is 1; with period number 5 they are kept, and if the
     * period row is not found they are kept too.
     */
    private void updateNewMainCard(Object[] pks, Object periodPK, IBizSetCardDataHandler handler) {
        if (pks.length == 0) {
            return;
        }
        //期间信息
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodnumber",
                new QFilter("id", "=", periodPK).toArray());
        DynamicObject[] dbobjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject dbobj : dbobjs) {
            dbobj.set(this.id("bizperiod"), periodPK);
            dbobj.set(this.id("endperiod"), 99999999999L);
            dbobj.set("monthorigvalchg", BigDecimal.ZERO);
            dbobj.set("monthdeprechg", BigDecimal.ZERO);
            dbobj.set("monthdepre", BigDecimal.ZERO);
            //月折旧率
            dbobj.set("monthdeprerate", BigDecimal.ZERO);
            //本期增加折旧
            dbobj.set("addidepreamount", BigDecimal.ZERO);
            //月累计折旧额变动
            dbobj.set("monthaccumdeprechg", BigDecimal.ZERO);
            dbobj.set("isneeddepre", "1");
            //本期修改累计折旧调整额
            dbobj.set("restartaddeddepre", BigDecimal.ZERO);
            //实时重启累计折旧金额
            dbobj.set("restartdepreamount", BigDecimal.ZERO);
            if (period != null && period.getInt("periodnumber") == 1) {
                dbobj.set("yearorigvalchg", BigDecimal.ZERO);
                dbobj.set("addupyeardepre", BigDecimal.ZERO);
            }
        }

        SaveServiceHelper.save(dbobjs);
    }

    @Override
    public boolean updateOriginalVal(DynamicObject dobj) {
        DynamicObject dbobj = this.dao.generateDynamicObject(dobj, Fa.join(UPDATE_ORIGINALVAL_FIELDS, ","));
        FaCommonUtils.copyField(dbobj, dobj, UPDATE_ORIGINALVAL_FIELDS);
        return this.dao.updateOne(dbobj);
    }

    @Override
    public boolean updatePeriod(DynamicObject dobj) {
        final String[] fieldArray = new String[]{"id", "preusingamount"};
        String field = Fa.join(fieldArray, ",");
        DynamicObject dbobj = this.dao.generateDynamicObject(dobj, field);
        FaCommonUtils.copyField(dbobj, dobj, fieldArray);
        return this.dao.updateOne(dbobj);
    }

    @Override
    public DynamicObject queryMainByRealCard(Object realCardPK) {
        DynamicObject book = FaAssetBookDaoFactory.getInstance().queryMainBookByRealCard(realCardPK);
        return this.queryByRealCard(realCardPK, book.getPkValue());
    }

    @Override
    public DynamicObject[] queryByRealCard(Object realCardPK) {
        QFilter[] filters = new QFilter[]{new QFilter("realcard", "=", realCardPK)};
        return this.dao.query(filters);
    }

    @Override
    public DynamicObject[] queryByRealMasterId(Object realCardPK) {
        QFilter[] filters = new QFilter[]{new QFilter("realcardmasterid", "=", realCardPK)};
        return this.dao.query(filters);
    }

    @Override
    public DynamicObject queryByRealCard(Object realCardPK, Object bookPK) {
        QFilter[] filters = new QFilter[]{new QFilter("realcard", "=", realCardPK), new QFilter("assetbook", "=", bookPK)};
        return this.dao.queryOne(filters);
    }

    @Override
    public boolean isExistAuditedByRealCard(Object realCardPK) {
        DynamicObject[] dobjs = this.queryByRealCard(realCardPK, BillStatus.C);
        return dobjs != null && dobjs.length > 0;
    }

    @Override
    public boolean isExistAuditedBySrcNumber(Long orgId, Object srcNumber, Set<String> realNumbers) {
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().queryCardBySrcNumber(orgId, srcNumber, realNumbers);
        Object[] realCardPKs = new Object[realCards.length];
        for (int idx = 0; idx < realCardPKs.length; ++idx) {
            realCardPKs[idx] = realCards[idx].getPkValue();
        }

        QFilter[] filters = new QFilter[]{new QFilter("realcard", "in", realCardPKs), new QFilter("billstatus", "=",
                BillStatus.C.toString())};
        return this.isExist(filters);
    }

    @Override
    public int deleteByFilter(QFilter[] filters) {
        if (this.isExist(filters)) {
            DynamicObject[] finCards = this.dao.query(filters);
            List<DynamicObject> finCardList = Arrays.asList(finCards);
            List<Long> finCardIdLst = (List) finCardList.stream().filter((v) -> {
                return BillStatus.C.name().equals(v.getString("billstatus"));
            }).map((v) -> {
                return v.getLong("id");
            }).collect(Collectors.toList());
            return this.dao.deleteByFilter(filters);
        } else {
            return 0;
        }
    }

    private DynamicObject[] queryByRealCard(Object realCardPK, BillStatus billStatus) {
        QFilter[] filters = new QFilter[]{new QFilter("realcard", "=", realCardPK),
                new QFilter("billstatus", "=", billStatus.name())};
        return this.dao.query(filters);
    }

    @Override
    public Optional<String> checkExistInitCardUnAudited(Object org, Object asstBook) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fassetname, a.fsourceflag from t_fa_card_real a inner join t_fa_card_fin b on a.fid = b.frealcardid"
                , new Object[0]);
        sql.append(" and b.fassetbookid = ?", new Object[]{asstBook});
        sql.append(" and b.fbillstatus != 'C'", new Object[0]);
        sql.append(" and b.fbizperiodid = 0", new Object[0]);
        sql.append(" where a.forgid = ?", new Object[]{org});
        sql.append(" and a.fisinitialcard = '1' and a.foriginaldata = '1' and a.fjustrealcard = '0' and a.fbizstatus = 'ADD'", new Object[0]);
        DataSet dataSet = DB.queryDataSet("closeInitCheckInitRealCard", DBRoute.of("fa"), sql);
        Throwable e1 = null;
        try {
            if (dataSet.hasNext()) {
                Set<String> sourceFlags = new HashSet(2);
                Map<String, String> assetName2SourceFlag = new HashMap(4);
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    sourceFlags.add(next.getString("fsourceflag"));
                    // The map is keyed by asset name, so cards sharing a name appear once, with
                    // the flag of the last row read.
                    assetName2SourceFlag.put(next.getString("fassetname"), next.getString("fsourceflag"));
                }

                boolean isMainBook = true;
                // The book is checked for main book status only if at least one row carries the
                // lease contract flag.
                if (sourceFlags.contains(SourceFlagEnum.INITLEASECONTRACT.name())) {
                    isMainBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{new QFilter("id", "=", asstBook),
                            new QFilter("ismainbook", "=", true)});
                }

                StringBuilder names = new StringBuilder();
                for (Entry<String, String> entry : assetName2SourceFlag.entrySet()) {
                    String value = entry.getValue();
                    if (SourceFlagEnum.INITLEASECONTRACT.name().equals(value) && !isMainBook) {
                        continue;
                    }

                    if (names.length() > 0) {
                        names.append("，");
                    }

                    names.append(entry.getKey());
                }
                // Reached when every matching card was a lease contract card skipped for a
                // non-main book.
                if (StringUtils.isEmpty(names.toString())) {
                    return Optional.empty();
                }
                return Optional.of(names.toString());
            }
            return Optional.empty();
        } catch (Throwable e2) {
            e1 = e2;
            throw e2;
        } finally {
            // Closes the data set on both paths, attaching any close failure to the primary
            // exception instead of masking it.
            if (dataSet != null) {
                if (e1 != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable exp) {
                        e1.addSuppressed(exp);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
    }

    @Override
    public Map<Long, Long> findOriIdFinIdMap(Set<Object> realMasterIds, Long depreUserId) {
        Map<Long, Long> idRelationMap = new HashMap<>(realMasterIds.size());
        if(CollectionUtils.isEmpty(realMasterIds)){
            return idRelationMap;
        }
        SqlBuilder queryFinEntrySql = new SqlBuilder();
        queryFinEntrySql.append("select a.ffincardid,a.foriginalfincardid from t_fa_asset_finentry a left join t_fa_card_fin b on a.ffincardid = b.fid where b.fdepreuseid = ? and ",
                new Object[]{depreUserId});
        queryFinEntrySql.appendIn(" a.fid ", realMasterIds.toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), queryFinEntrySql)) {
            for(Row row : dataSet) {
                // If two entries share an original card id, the row read last decides the mapping.
                idRelationMap.put(row.getLong("foriginalfincardid"), row.getLong("ffincardid"));
            }
        }
        return idRelationMap;
    }

    @Override
    public Map<Long, Long> findOriIdsByFinIds(Collection<Object> finIds) {
        if (CollectionUtils.isEmpty(finIds)){
            return new HashMap<>(0);
        }
        Map<Long, Long> idRelationMap = new HashMap<>(finIds.size());
        SqlBuilder queryFinEntrySql = new SqlBuilder();
        queryFinEntrySql.append("select ffincardid,foriginalfincardid from t_fa_asset_finentry where ", new Object[]{});
        queryFinEntrySql.appendIn(" ffincardid ", finIds.toArray(new Long[0]));
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), queryFinEntrySql)) {
            for(Row row : dataSet) {
                Long finId = row.getLong("ffincardid");
                Long oriFinId = row.getLong("foriginalfincardid");
                idRelationMap.put(finId, oriFinId);
            }
        }
        return idRelationMap;
    }


}
