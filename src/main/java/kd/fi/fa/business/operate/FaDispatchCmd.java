/*
 * Audits and unaudits a dispatch-in bill stored as fa_dispatch_in. On audit, the source real cards
 * on the dispatchentry rows get their business control updated and their status moved from READY
 * to DISPATCH. New real cards are then generated from the bill and made their own masters, a clear
 * bill is generated from the dispatch, and only after that is the bill status saved. Unaudit saves
 * the status first, unaudits and deletes that clear bill, deletes the real cards this bill
 * generated, and finally sets the source cards back to READY.
 */
package kd.fi.fa.business.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.clear.ClearBillGenerateFacade;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.utils.FaBizCtrServiceUtils;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.common.util.Fa;

public class FaDispatchCmd extends AbstractFaOpCmd implements IFaOpCmd{

    public FaDispatchCmd(Object pk) {
        super(pk);
    }

    @Override
    protected String getEntityName() {
        return "fa_dispatch_in";
    }

    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.CLEAR_ALL, BizStatusEnum.DISPATCH);
    }

    @Override
    protected BillStatusCombo getBillStatusCombo() {
        // Following the base class, audit saves status D and unaudit saves status C.
        return new BillStatusCombo(BillStatus.D, BillStatus.C);
    }

    @Override
    protected void updateCard() {
        DynamicObject bill = this.bill;


        // Generates the inbound real cards from the bill and returns their primary keys, which
        // drive the update below.
        Object[] pks = CardGenerateHelper.generateRealCard(bill);


        // One placeholder is added per key, so three keys build "where fid in  (?,?,?)", and each
        // new card becomes its own master by copying fid into fmasterid.
        StringBuilder sql = new StringBuilder();
        sql.append("update t_fa_card_real set fmasterid = fid where fid in ");
        for (int i = 0; i < pks.length; i++) {
            sql.append(i == 0 ? " (" : ",").append("?");
        }
        sql.append(")");
        DB.execute(DBRoute.of("fa"), sql.toString(), pks);

        // The clear bill is generated last, from the dispatch pk rather than from the loaded bill
        // object.
        ClearBillGenerateFacade clearFacade = new ClearBillGenerateFacade();
        clearFacade.generateClearBillByDispt(this.pk);
    }

    /**
     * Returning false makes the base audit save the bill status only after card generation and the
     * clear bill succeed, so an exception in those steps leaves the status unsaved.
     */
    protected boolean updateBillStatusBeforeBusy() {
        return false;
    }

    /** 若可以折旧算法变更，就调用此方法（暂时没有此处使用）changeDynDepreAlgoAll */
    private void changeDynDepreAlgoAll(DynamicObject bill, Object[] pks) {
        // 动卡中保存算法变更信息
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        List<DynamicObject> dynamicCards = new ArrayList<DynamicObject>();


        DynamicObjectCollection dispatchEntry = bill.getDynamicObjectCollection("dispatchentry");
        List<Long> srcRealCardIds = new ArrayList<Long>();
        for (DynamicObject row : dispatchEntry) {
            // 变更前实物卡片id
            Object cardId = row.getDynamicObject("realcard").getPkValue();
            srcRealCardIds.add(Long.parseLong((cardId != null) ? cardId.toString() : "0"));
        }

        // 获取【调入】对应财务组织下的所有账簿的折旧方案原本对应的变更前实物卡片的可以折旧算法
        Object inorgId = bill.get("inorg_id");
        String selectFields = Fa.comma("id", "depreuse");
        QFilter[] filters = new QFilter("org", "=", inorgId).toArray();
        DynamicObjectCollection inBooks = QueryServiceHelper.query("fa_assetbook", selectFields, filters);

        // 获取调入组织实物卡片masterid
        selectFields = Fa.comma("id", "sourceentryid", "masterid");
        filters = new QFilter("id", "in", pks).toArray();
        DynamicObjectCollection inRealCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);


        // 调拨入对应的实物卡片
        selectFields = Fa.comma("id", "sourceentryid", "realaccountdate");
        filters = new QFilter("id", "in", srcRealCardIds).toArray();
        DynamicObjectCollection srcrealCardObjCol = QueryServiceHelper.query("fa_card_real", selectFields, filters);


        for (DynamicObject srcrealCard : srcrealCardObjCol)
            for (DynamicObject inBook : inBooks)
                for (DynamicObject inRealCard : inRealCards) {
                    DynamicObject dynamicCard = new DynamicObject(type);
                    dynamicCard.set("realcard", inRealCard.get("masterid"));
                    dynamicCard.set("assetbook", inBook.get("id"));
                    dynamicCard.set("depreuse", inBook.get("depreuse"));
                    dynamicCard.set("date", srcrealCard.getDate("realaccountdate"));
                    dynamicCard.set("entityname", "fa_dispatch_in");
                    dynamicCard.set("changebillid", bill.get("id"));
                    dynamicCards.add(dynamicCard);
                }

        if (dynamicCards.size() > 0) {
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }

    }

    /** 若可以折旧算法变更，就调用此方法（暂时没有此处使用）changeDynDepreAlgo */
    private void changeDynDepreAlgo(DynamicObject bill, Object[] pks) {
        // 动卡中保存算法变更信息
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_card_dynamic");
        List<DynamicObject> dynamicCards = new ArrayList<DynamicObject>();


        DynamicObjectCollection dispatchEntry = bill.getDynamicObjectCollection("dispatchentry");
        Set<Object> srcRealCardIds = new HashSet<Object>();
        for (DynamicObject row : dispatchEntry) {
            // 变更前实物卡片id
            Object cardId = row.getDynamicObject("realcard").getPkValue();
            srcRealCardIds.add(cardId);
        }

        // 获取本次调拨涉及到的所有实物卡片的可以折旧算法（通过账簿数据一行一行定位更合理，但功能不好实现，这里只考虑获取算法id）
        String selectFields = Fa.comma("realcard", "depreuse", "realcard.realaccountdate");
        QFilter[] filters = new QFilter("realcard", "in", srcRealCardIds).toArray();
        DynamicObjectCollection srcDynamicCards = QueryServiceHelper.query("fa_card_dynamic", selectFields, filters);


        // 获取【调入】对应财务组织下的所有账簿的折旧方案
        Object inorgId = bill.get("inorg_id");
        selectFields = Fa.comma("id", "depreuse");
        filters = new QFilter("org", "=", inorgId).toArray();
        DynamicObjectCollection inBooks = QueryServiceHelper.query("fa_assetbook", selectFields, filters);

        // 获取调入组织实物卡片masterid
        selectFields = Fa.comma("id", "sourceentryid");
        filters = new QFilter("id", "in", pks).toArray();
        DynamicObjectCollection inRealCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);

        for (DynamicObject srcDynCard : srcDynamicCards) {
            Object depreuseId = srcDynCard.get("depreuse");
            Object srcRealCardId = srcDynCard.get("realcard");
            for (DynamicObject inBook : inBooks)
                if (inBook.get("depreuse").equals(depreuseId)) {// 只考虑相同算法的账簿
                    for (DynamicObject inRealCard : inRealCards)
                        if (inRealCard.get("sourceentryid").equals(srcRealCardId)) {
                            DynamicObject dynamicCard = new DynamicObject(type);
                            dynamicCard.set("realcard", inRealCard.get("id"));
                            dynamicCard.set("assetbook", inBook.get("id"));
                            dynamicCard.set("depreuse", depreuseId);
                            dynamicCard.set("date", srcDynCard.getDate("realcard.realaccountdate"));
                            dynamicCard.set("entityname", "fa_dispatch_in");
                            dynamicCard.set("changebillid", bill.get("id"));
                            dynamicCards.add(dynamicCard);
                            break;
                        }
                    break;
                }
        }
        if (dynamicCards.size() > 0) {
            SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
        }

    }

    @Override
    protected void restoreCard() {
        DynamicObject bill = this.bill;
        if (bill == null) {
            return;
        }
        //取反审核时操作更新清理单
        DynamicObject clearBill = FaClearBillDaoFactory.getInstance().queryOneByDispatch(pk);
        if (clearBill != null) {
            //使用收发类的反审核方法,不进行生成清理单
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("ispatch", "true");
            //调拨单关闭工作流
            operate.setVariableValue("ishasright", String.valueOf(true));
            operate.setVariableValue("WF", "FALSE");

            // The clear bill is unaudited before it is deleted, and each operation's result is
            // passed to FaCommonUtils.handleOperationResult.
            OperationResult unresult = OperationServiceHelper
                .executeOperate("unaudit", "fa_clearbill", new Object[] { clearBill.getPkValue() }, operate);
            FaCommonUtils.handleOperationResult(unresult);
            //删除新生成的清理单
            operate = OperateOption.create();
            operate.setVariableValue("deleteClearBillByUnAudit", "true");
            operate.setVariableValue("ishasright", String.valueOf(true));

            OperationResult result = OperationServiceHelper
                .executeOperate("delete", "fa_clearbill", new Object[] { clearBill.getPkValue() }, operate);
            FaCommonUtils.handleOperationResult(result);
        }

        long srcbillId = bill.getLong("id");
        // Matches only the real cards this bill generated: the same inbound asset unit, the source
        // entity fa_dispatch_in and this bill's ID.
        QFilter[] cardFilter = new QFilter[] {
            new QFilter("assetunit", "=", bill.getLong(Fa.dot("inassetunit", "id"))),
            new QFilter("srcbillentityname", "=", "fa_dispatch_in"),
            new QFilter("srcbillid", "=", srcbillId), };
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "id", cardFilter);
        Long[] realCardIds = realCards.stream().map(v -> v.getLong("id")).toArray(Long[]::new);
        OperateOption deleteRealOp = OperateOption.create();
        deleteRealOp.setVariableValue("deleteByDispatch", "true");
        deleteRealOp.setVariableValue("ishasright", String.valueOf(true));
        OperationResult deleteResult = OperationServiceHelper
            .executeOperate("delete", "fa_card_real", realCardIds, deleteRealOp);
        // Error and validation messages are joined with spaces, so "A" and "B" become "A B".
        // Throwing here stops the unaudit before the source cards' status is reversed.
        if (!deleteResult.isSuccess()) {
            List<String> msg = deleteResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
            String errInfo = String.join(" ", msg);
            throw new KDBizException(errInfo);
        }
    }

    @Override
    protected void auditUpdateRealBizStatus() {
        List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);

        // The primary key must be a Long, or this cast throws ClassCastException.
        Long curSourceId = (Long) bill.getPkValue();
        // Business control is recorded under "fa_dispatch", not under the loaded entity name
        // fa_dispatch_in.
        String curSourceEntityName = "fa_dispatch";
        fromSourceList.add(new FaBizCtrSource(curSourceId, curSourceEntityName));

        // This bill is passed as the from-source and the placeholder (0L, "NOENTITYNAME") as the
        // other side, and unaudit swaps the two.
        FaBizCtrServiceUtils
            .updateOneBillBizCtrForBill(bill, "dispatchentry", "realcard", fromSourceList, 0L, "NOENTITYNAME");
        // The status pair is passed as READY then DISPATCH, and unaudit passes the same pair in
        // reverse.
        FaModiRealStatsUtils
            .update_oneBill_bizStatus(bill, "dispatchentry", "realcard", BizStatusEnum.READY, BizStatusEnum.DISPATCH);
    }

    @Override
    protected void unAuditUpdateRealBizStatus() {
        List<FaBizCtrSource> fromSourceList = new ArrayList<>(1);

        // The placeholder source with ID 0 mirrors the one used at audit, while this bill moves to
        // the other side of the call.
        fromSourceList.add(new FaBizCtrSource(0L, "NOENTITYNAME"));

        Long curSourceId = (Long) bill.getPkValue();
        String curSourceEntityName = "fa_dispatch";

        FaBizCtrServiceUtils
            .updateOneBillBizCtrForBill(bill, "dispatchentry", "realcard", fromSourceList, curSourceId,
                curSourceEntityName);

        FaModiRealStatsUtils
            .update_oneBill_bizStatus(bill, "dispatchentry", "realcard", BizStatusEnum.DISPATCH, BizStatusEnum.READY);
    }
}
