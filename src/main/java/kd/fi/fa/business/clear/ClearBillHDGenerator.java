/*
 * Turns clear-bill data into a saved fa_clearbill and links book entries to it. Depending on the
 * clear source, it then submits and audits the bill and runs the nogenvoucher operation. The three
 * generate overloads funnel into one: a bill id plus entity name is loaded into a DynamicObject,
 * the convertor turns that into ClearBillData, and generate(ClearBillData) runs the steps. Those
 * steps are ordered: book entries get new keys, the bill is saved from the data and entries, the
 * entries' fid is set to the saved bill's key and written, and only then do the follow-up
 * operations run. A failed platform operation becomes a KDBizException carrying the collected
 * messages.
 */
package kd.fi.fa.business.clear;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.clear.convertor.IClearBillConvertor;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

public class ClearBillHDGenerator implements IClearBillGenerator {

    /**
     * Converts a source bill into ClearBillData for generate(DynamicObject); it is set once at
     * construction and never replaced.
     */
    private final IClearBillConvertor convertor;

    /**
     * Builds the book entries and the clear bill object; each generator holds its own instance.
     */
    private final ClearBillGeneratorHelper helper = new ClearBillGeneratorHelper();

    public ClearBillHDGenerator(IClearBillConvertor convertor) {
        this.convertor = convertor;
    }

    @Override
    public void generate(ClearBillData data) {
        Object assetOrgID = data.getAssetOrgID();
        // Keys are assigned before saveClearBill, so the bill is built from entries that already
        // carry them. updateAssetBook needs the saved bill's key, so it can only run after the
        // save.
        DynamicObject[] bookEntries = saveAssetBookEntries(assetOrgID);
        Object clearBillID = saveClearBill(data, bookEntries);
        updateAssetBook(clearBillID, bookEntries);
        ClearBillHeadData headData = data.getHeadData();
        // DISPATCH, LEASE_TERMINATION, MERGE and SPLIT bills are submitted and audited here, and
        // any other source leaves the bill as saved. MERGE and SPLIT also fall into the next
        // branch, so they are submitted, audited and then marked nogenvoucher, in that order.
        if (getAutoSubmitAndAuditSource().contains(headData.getClearSource())) {
            List<Long> ids = new ArrayList<>(1);
            // The saved key is read back through its string form, so a key that is not a decimal
            // long throws NumberFormatException.
            ids.add(Long.parseLong(clearBillID.toString()));

            String srcEntityName = data.getSrcEntityName();
            submitAndAudit(ids, srcEntityName);
        }

        if (getNoGenVoucherSource().contains(headData.getClearSource())) {
            List<Long> ids = new ArrayList<>(1);
            ids.add(Long.parseLong(clearBillID.toString()));

            noGenVoucher(ids);
        }
    }

    /**
     * Runs nogenvoucher on fa_clearbill for the ids with ishasright set to true. On failure the
     * message is a localized prefix, then the result message, a hyphen, and every error or
     * validation message joined without separators.
     */
    private void noGenVoucher(List<Long> ids) {
        OperateOption noGenVoucherOption = OperateOption.create();
        noGenVoucherOption.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("nogenvoucher", "fa_clearbill", ids.toArray(), noGenVoucherOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
            result.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = new LocaleString(String.format("%s%s-%s", ResManager.loadKDString("清理单不生成凭证失败。", "ClearBillHDGenerator_0", "fi-fa-business", new Object[0]), result.getMessage(), errorInfo.toString())).toString();
            throw new KDBizException(msg);
        }
    }

    /**
     * Sources whose bill is marked nogenvoucher after being audited; a new set is built on every
     * call.
     */
    private Set<FaClearSourceEnum> getNoGenVoucherSource() {
        Set<FaClearSourceEnum> set = new HashSet<>(4);
        set.add(FaClearSourceEnum.MERGE);
        set.add(FaClearSourceEnum.SPLIT);
        return set;
    }

    /**
     * Sources whose generated bill is submitted and audited at once; MERGE and SPLIT also appear
     * in getNoGenVoucherSource.
     */
    private Set<FaClearSourceEnum> getAutoSubmitAndAuditSource() {
        Set<FaClearSourceEnum> set = new HashSet<>(8);
        set.add(FaClearSourceEnum.DISPATCH);
        set.add(FaClearSourceEnum.LEASE_TERMINATION);
        set.add(FaClearSourceEnum.MERGE);
        set.add(FaClearSourceEnum.SPLIT);
        return set;
    }

    /**
     * Submit runs first, and audit runs only if submit succeeded, because a failed submit throws
     * before audit starts. Both use ishasright true, and submit also sets WF to FALSE.
     */
    private void submitAndAudit(List<Long> ids, String srcEntityName) {
        OperateOption submitOp = OperateOption.create();
        submitOp.setVariableValue("ishasright", String.valueOf(true));
        submitOp.setVariableValue("WF", "FALSE");
        // Bills from fa_lease_contract also skip the source-flag check on submit, as in the save
        // step; srcEntityName is dereferenced here, so it must not be null.
        if (srcEntityName.equals("fa_lease_contract")) {
            submitOp.setVariableValue("ignoreSourceFlagValidate", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate("submit", "fa_clearbill", ids.toArray(), submitOp);
        if (!result.isSuccess()) {
            List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
            result.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = new LocaleString(String.format("%s%s-%s", ResManager.loadKDString("生成清理单提交失败。", "ClearBillHDGenerator_1", "fi-fa-business", new Object[0]), result.getMessage(), errorInfo.toString())).toString();
            throw new KDBizException(msg);
        }
        // A fresh option is created, so audit gets only ishasright and not the WF or
        // ignoreSourceFlagValidate variables set for submit.
        OperateOption auditOp = OperateOption.create();
        auditOp.setVariableValue("ishasright", String.valueOf(true));
        result = OperationServiceHelper.executeOperate("audit", "fa_clearbill", ids.toArray(), auditOp);
        if (!result.isSuccess()) {
            List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
            result.getAllErrorInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = new LocaleString(String.format("%s%s-%s", ResManager.loadKDString("生成清理单审核失败。", "ClearBillHDGenerator_2", "fi-fa-business", new Object[0]), result.getMessage(), errorInfo.toString())).toString();
            throw new KDBizException(msg);
        }
    }

    @Override
    public void generate(Object billID, String entityName) {
        // Loads the bill with the metadata of entityName and hands it to the DynamicObject
        // overload, which converts it and runs the full generation.
        generate(BusinessDataServiceHelper.loadSingle(billID, MetadataServiceHelper.getDataEntityType(entityName)));
    }

    @Override
    public void generate(DynamicObject bill) {
        generate(convertor.convert(bill));
    }

    /**
     * Each entry returned by the helper for the asset org gets one newly generated long id, drawn
     * for its entity type's alias, as its primary key. The same array is returned and is written
     * only later, by updateAssetBook.
     */
    protected DynamicObject[] saveAssetBookEntries(Object assetOrgID) {
        DynamicObject[] bookEntries = helper.getAssetBookEntriesByAssetOrg(assetOrgID);

        Stream.of(bookEntries).forEach((v) -> {
            IDataEntityType dt = v.getDataEntityType();
            v.set(dt.getPrimaryKey(), DBServiceHelper.genLongIds(dt.getAlias(), 1)[0]);
        });
        return bookEntries;
    }

    /**
     * Builds the clear bill from the data and the already-keyed entries and saves it with
     * ishasright true; lease-contract sources also skip the source-flag check. The returned key is
     * the one held by the saved object.
     */
    protected Object saveClearBill(ClearBillData data, DynamicObject[] bookEntries) {
        DynamicObject clearBill = helper.getClearBillHDByClearBillDataAndBookEntries(data, bookEntries);
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("ishasright", String.valueOf(true));
        if ("fa_lease_contract".equals(data.getSrcEntityName())) {
            operate.setVariableValue("ignoreSourceFlagValidate", "true");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "fa_clearbill", new DynamicObject[]{clearBill}, operate);
        if (!result.isSuccess()) {
            List<IOperateInfo> allError = result.getAllErrorOrValidateInfo();
            result.getAllErrorInfo();
            String resultMsg = result.getMessage();
            StringBuilder errorInfo = new StringBuilder();
            // Unlike submit and audit, each message here is prefixed with the same localized
            // label, including the top-level message when it is not empty. The whole text follows
            // the failure prefix without a hyphen.
            if (StringUtils.isNotEmpty(resultMsg)) {
                errorInfo.append(ResManager.loadKDString("清理单", "ClearBillHDGenerator_3", "fi-fa-business", new Object[0])).append(resultMsg);
            }
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(ResManager.loadKDString("清理单", "ClearBillHDGenerator_3", "fi-fa-business", new Object[0])).append(in.getMessage());
                }
            }
            String msg = new LocaleString(String.format("%s%s",
                    ResManager.loadKDString("生成清理单失败。", "ClearBillHDGenerator_4", "fi-fa-business", new Object[0]), errorInfo.toString())).toString();
            throw new KDBizException(msg);
        }
        return clearBill.getPkValue();
    }

    /**
     * Points every entry's fid at the clear bill key, then writes the whole array through the
     * fa_clearentry_entity DAO in one update call.
     */
    protected void updateAssetBook(Object clearBillID, DynamicObject[] bookEntries) {
        for (DynamicObject bookEntry : bookEntries) {
            bookEntry.set("fid", clearBillID);
        }
        FaBaseDaoFactory.getInstance("fa_clearentry_entity").update(bookEntries);
    }

}
