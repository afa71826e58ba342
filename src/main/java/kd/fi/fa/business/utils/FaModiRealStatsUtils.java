/*
 * Changes the business status of physical cards referenced by bills. Each method collects card
 * primary keys and masterid values, then passes them with a target status, a source status list,
 * the bill pk and an entity name to FaRealCardDaoFactory.getInstance().batchUpdateBizStatus. The
 * saveUpdate methods take operation arguments and reload the persisted copy of each bill by pk.
 * They first update the cards on those stored copies with the two statuses swapped, then update
 * the cards on the incoming bills with the statuses in their given order. Overloads that take a
 * single source status wrap it in a one-element list and delegate to the list version. The split,
 * merge and clear methods check the bill's entity name and throw KDBizException when it does not
 * match.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;

public class FaModiRealStatsUtils {

    /**
     * 单据-》分录-》实物卡片(无组织)，修改实物卡片业务状态
     * 适用情况：修改组织不影响到的分录上面的实物(比如负责部门)
     * @param e
     * @param realEntity
     * @param realField
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String realEntity, String realField, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // 取出单据数据（包含新值）
        DynamicObject[] bills = e.getDataEntities();
        // Returns early on null or empty input; otherwise bills[0] below would fail.
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }
        // 单据类型
        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        // Every bill is reloaded as the first bill's entity type, so the batch is expected to hold
        // a single bill type.
        String entityType = typeDo.getName();

        // 取出旧值
        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        // The number of returned objects may differ from the number of incoming bills; each one
        // returned is processed.
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityType));

        // 分录-》实物卡片
        for (DynamicObject oldBill : oldBills) {
            // The arguments are passed in swapped order against the (toBizStatus, fromBizStatus)
            // parameters, so cards on the stored bill are set to fromBizStatus from toBizStatus.
            update_oneBill_bizStatus(oldBill, realEntity, realField, fromBizStatus, toBizStatus);
        }
        for (DynamicObject bill : bills) {
            // Runs after the swapped pass, so a card present on both the stored and the incoming
            // bill receives the swapped update first and then this one.
            update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatus);
        }

    }

    /**
     * 单据-》分录-》实物卡片(无组织)，修改实物卡片业务状态
     * 适用情况：修改组织不影响到的分录上面的实物(比如负责部门)
     * @param e
     * @param realEntity
     * @param realField
     */
    public static void saveUpdate_allBill_bizStatus(BeginOperationTransactionArgs e, String realEntity, String realField, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus){
        // 取出单据数据（包含新值）
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }
        // 单据类型
        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        String entityType = typeDo.getName();

        // 取出旧值
        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityType));

        // 分录-》实物卡片
        for (DynamicObject oldBill : oldBills) {
            // Only the first element of the list is used as the swapped target; an empty list
            // throws IndexOutOfBoundsException. For example, a list of [READY, CLEAR_PART] sends
            // stored cards to READY.
            update_oneBill_bizStatus(oldBill, realEntity, realField, fromBizStatus.get(0), toBizStatus);
        }
        for (DynamicObject bill : bills) {
            // The incoming bill's cards use the full source list.
            update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatus);
        }

    }

    /**
     * 单据-》分录-》实物卡片(无组织)，修改实物卡片业务状态
     * 适用情况：单据无组织，单据分录有实物卡片字段
     * @param bill
     * @param realEntity
     * @param realField
     */
    public static void update_oneBill_bizStatus(DynamicObject bill, String realEntity, String realField, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // Single-element list so that both overloads share one implementation.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_oneBill_bizStatus(bill, realEntity, realField, toBizStatus, fromBizStatusList);
    }

    /**
     * 单据-》分录-》实物卡片(无组织)，修改实物卡片业务状态
     * 适用情况：单据无组织，单据分录有实物卡片字段
     *
     * @param bill         单据
     * @param realEntity   分录
     * @param realField    分录上面的字段
     * @param fromBizStatus 业务状态
     */
    public static void update_oneBill_bizStatus(DynamicObject bill, String realEntity, String realField, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus) {
        // 单据类型名称
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        // The name passed to the DAO is normalised: fa_dispatch_in, fa_asset_drawback_admin and
        // fa_asset_transfer_admin become fa_dispatch, fa_asset_drawback and fa_asset_transfer; any
        // other name passes through unchanged.
        String entityType = typeDo.getName();
        // 调拨单拆分查询
        if (entityType.equals("fa_dispatch_in")) {
            entityType = "fa_dispatch";
        }
        //处置单拆分查询
        if (entityType.equals("fa_asset_drawback_admin")) {
            entityType = "fa_asset_drawback";
        }
        //资产调配拆分查询
        if (entityType.equals("fa_asset_transfer_admin")) {
            entityType = "fa_asset_transfer";
        }
        // 单据分录
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(realEntity);
        //取实物卡片
        Set<Object> rCardPkSet = new HashSet<>();
        Set<Long> rMasterIdSet = new HashSet<>();
        // Rows with an empty card field are skipped, and the sets remove cards repeated across
        // rows. The DAO is called even when both sets are empty, unlike the clear and restart
        // methods below.
        for (DynamicObject entry : entries) {
            //取实物卡片id
            DynamicObject realDo = entry.getDynamicObject(realField);
            if(realDo != null){
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }
        //计算业务状态
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus,fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 修改拆分单据上面的实物卡片业务状态，拆分单据
     * 适用情况：拆分单据上面的实物卡片为字段，不是单据体
     * @param bill
     */
    public static void update_splitbill_bizStatus(DynamicObject bill, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // 单据类型名称
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // Only fa_assetsplitbill is accepted; the card comes from the header field split_realcard
        // rather than from entry rows.
        boolean isSplitBill = typeDo.getName() != null && typeDo.getName().equals("fa_assetsplitbill");
        if(!isSplitBill){
            throw new KDBizException(ResManager.loadKDString("错误调用资产拆分单方法。", "FaModiRealStatsUtils_0", "fi-fa-business", new Object[0]));
        }

        //拆分源实物卡片
        DynamicObject splitReal = bill.getDynamicObject("split_realcard");

        //取实物卡片
        Set<Object> rCardPkSet = new HashSet<>();
        //实物卡片master id
        Set<Long> rMasterIdSet = new HashSet<>();
        // When split_realcard is empty, the DAO still receives empty arrays and sets.
        if(splitReal != null){
            rCardPkSet.add(splitReal.getPkValue());
            rMasterIdSet.add(splitReal.getLong("masterid"));
        }
        //计算业务状态
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus,fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 修改合并单据上面的实物卡片业务状态，合并单据
     * 合并单-》已合并实物卡片-》合并前实物卡片
     * @param bill
     */
    public static void updateMergeBillCardBizStatus(DynamicObject bill, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // 单据类型名称
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // Only fa_mergebill is accepted.
        boolean isMergeBill = typeDo.getName() != null && typeDo.getName().equals("fa_mergebill");
        if(!isMergeBill){
            throw new KDBizException(ResManager.loadKDString("错误调用资产合并单方法。", "FaModiRealStatsUtils_1", "fi-fa-business", new Object[0]));
        }

        //已合并实物卡片，-》当前实物卡片
        DynamicObjectCollection inEntry = bill.getDynamicObjectCollection("inentryentity");
        // Only the first inentryentity row is read, and an empty collection throws here. Its
        // nested outentryentity rows hold the source cards, so the set capacity is that count plus
        // one for the merged card.
        DynamicObject in = (DynamicObject) inEntry.get(0);
        DynamicObjectCollection outEntry = in.getDynamicObjectCollection("outentryentity");
        //取实物卡片
        Set<Object> rCardPkSet = new HashSet<>(outEntry.size() + 1);
        //实物卡片master id
        Set<Long> rMasterIdSet = new HashSet<>(outEntry.size() + 1);

        //已合并实物卡片
        DynamicObject realCard = bill.getDynamicObject("realcard");
        // The merged header card and all source cards are updated in one call with the same
        // statuses.
        if(realCard != null){
            rCardPkSet.add(realCard.getPkValue());
            rMasterIdSet.add(realCard.getLong("masterid"));
        }

        // Source rows with no card are skipped.
        for(DynamicObject out : outEntry) {
            DynamicObject outRealCard = out.getDynamicObject("outrealcard");
            if(outRealCard != null){
                rCardPkSet.add(outRealCard.getPkValue());
                rMasterIdSet.add(outRealCard.getLong("masterid"));
            }
        }

        //计算业务状态
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus,fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
    }

    /**
     * 修改清理单据上面的实物卡片业务状态
     * 适用情况：单据-》分录-》实物卡片(无组织)，
     * @param e
     * @param realEntity
     * @param realField
     */
    public static void saveUpdate_clearBill_bizStatus(BeginOperationTransactionArgs e, String realEntity, String realField){
        // 取出单据数据（包含新值）
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || e.getDataEntities().length == 0) {
            return;
        }
        // 单据类型
        DynamicObjectType typeDo = bills[0].getDynamicObjectType();
        String entityType = typeDo.getName();
        // Accepts both fa_clearbill and fa_clearapplybill.
        if (!entityType.equals("fa_clearbill") && !entityType.equals("fa_clearapplybill")){
            throw new KDBizException(ResManager.loadKDString("错误调用资产清理单方法。", "FaModiRealStatsUtils_2", "fi-fa-business", new Object[0]));
        }

        // 取出旧值
        Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
        DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityType));

        // 分录-》实物卡片
        for (DynamicObject oldBill : oldBills) {
            // Cards on the stored bill go back to READY when they are currently CLEAR_ALL or
            // CLEAR_PART.
            List<BizStatusEnum> fromBizStatusList = new ArrayList<>(2);
            fromBizStatusList.add(BizStatusEnum.CLEAR_ALL);
            fromBizStatusList.add(BizStatusEnum.CLEAR_PART);
            update_oneBill_bizStatus(oldBill, realEntity, realField, BizStatusEnum.READY, fromBizStatusList);
        }
        for (DynamicObject bill : bills) {
            // Incoming cards go from READY to CLEAR_ALL regardless of each row's isclearall flag;
            // partial-clear rows are handled only by update_clearBill_partBizStatus, which this
            // method does not call.
            update_oneBill_bizStatus(bill, realEntity, realField, BizStatusEnum.CLEAR_ALL, BizStatusEnum.READY);
        }

    }

    /**
     * 修改清理单据上面的实物卡片-》清理方式为部分业务状态-》部分清理
     * 适用情况：单据-》分录-》实物卡片(无组织)，
     * @param bill
     * @param toBizStatus
     * @param fromBizStatus
     */
    public static void update_clearBill_partBizStatus(DynamicObject bill, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // Single-element list so that both overloads share one implementation.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_clearBill_partBizStatus(bill, toBizStatus, fromBizStatusList);
    }

    /**
     * 修改清理单据上面的实物卡片-》清理方式为部分业务状态-》部分清理
     * 适用情况：单据-》分录-》实物卡片(无组织)，
     * @param bill
     * @param toBizStatus
     * @param fromBizStatus
     */
    public static void update_clearBill_partBizStatus(DynamicObject bill, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus){
        //取实物卡片
        Set<Object> rCardPkSet = new HashSet<>();
        //实物卡片master id
        Set<Long> rMasterIdSet = new HashSet<>();
        // 单据类型名称
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        // Narrower than the save method: only fa_clearbill is accepted here, because the rows come
        // from its detail_entry collection.
        if (!entityType.equals("fa_clearbill")){
            throw new KDBizException(ResManager.loadKDString("错误调用资产清理单方法。", "FaModiRealStatsUtils_2", "fi-fa-business", new Object[0]));
        }

        for (DynamicObject everyRow : bill.getDynamicObjectCollection("detail_entry")){
            // A row is collected unless isclearall is exactly "1"; for example, "0", an empty
            // value or null are all collected.
            String isClearAll = everyRow.getString("isclearall");
            DynamicObject realDo = everyRow.getDynamicObject("realcard");
            if(realDo != null && !"1".equals(isClearAll)){
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }
        //计算业务状态
        if(rMasterIdSet.size() > 0){
            // The DAO is called only when at least one card was collected.
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus,fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
        }
    }

    /**
     * 修改清理重启单据上面的实物卡片-》重启类型为全部清理业务状态-》清理完成
     * @param bill
     * @param toBizStatus
     * @param fromBizStatus
     */
    public static void update_clearRestartBill_DeleteBizStatus(DynamicObject bill, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus){
        // Single-element list so that both overloads share one implementation.
        List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
        fromBizStatusList.add(fromBizStatus);
        update_clearRestartBill_DeleteBizStatus(bill, toBizStatus, fromBizStatusList);
    }

    /**
     * Collects cards from restartentity rows whose restarttype is exactly "1". No entity-name
     * check is made here, and the DAO is called only when at least one card was collected.
     */
    public static void update_clearRestartBill_DeleteBizStatus(DynamicObject bill, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatus){
        //取实物卡片
        Set<Object> rCardPkSet = new HashSet<>();
        //实物卡片master id
        Set<Long> rMasterIdSet = new HashSet<>();

        // 单据类型名称
        DynamicObjectType typeDo = bill.getDynamicObjectType();
        String entityType = typeDo.getName();
        for (DynamicObject everyRow : bill.getDynamicObjectCollection("restartentity")){
            String isClearAll = everyRow.getString("restarttype");
            DynamicObject realDo = everyRow.getDynamicObject("realcard");
            // The local variable isClearAll holds the restarttype value.
            if(realDo != null && "1".equals(isClearAll)){
                rCardPkSet.add(realDo.getPkValue());
                rMasterIdSet.add(realDo.getLong("masterid"));
            }
        }
        //计算业务状态
        if(rMasterIdSet.size() > 0){
            FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(rCardPkSet.toArray(), toBizStatus, fromBizStatus, rMasterIdSet, bill.getPkValue(), entityType);
        }
    }
}
