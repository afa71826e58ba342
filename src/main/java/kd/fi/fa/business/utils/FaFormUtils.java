/*
 * Copies field values from DynamicObject data into a form's data model and prepares a few form
 * controls. Head copies set model fields from source properties through a map whose key is the
 * model field and whose value is the source property. Entry copies append one new entry row per
 * source object and fill it the same way. The list overloads map each key to itself, and the array
 * and nested-collection overloads convert their input and delegate to the list-based entry copy.
 * Separate helpers bind an approval record control to a bill, show a capped count on a label and
 * build a modal show parameter for the column tree selection form.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.workflow.component.ApprovalRecord;
import kd.fi.fa.business.billmapping.SelectParams;

public class FaFormUtils {
    private static final String COLSTREE_SELECT = "fa_colstree_select";

    public static void setModelHeadFromDO(IDataModel dataModel, DynamicObject source, Map<String, String> modelAndDOKey) {

        // Each entry sets model field key to source.get(value), so one source property can feed
        // several model fields.
        modelAndDOKey.forEach((modelKey, dyoKey) -> {
            dataModel.setValue(modelKey, source.get(dyoKey));
        });
    }

    public static void setModelHeadFromDO(IDataModel dataModel, DynamicObject source, List<String> keys) {
        // Model and source share each name, e.g. ["number"] copies source property "number" into
        // model field "number".
        HashMap<String, String> modelAndDOKey = new HashMap<>();
        keys.forEach(key -> modelAndDOKey.put(key, key));
        setModelHeadFromDO(dataModel, source, modelAndDOKey);
    }

    public static void setModelEntryFromDOs(IDataModel dataModel,
                                            List<DynamicObject> sources,
                                            String modelEntryKey,
                                            Map<String, String> modelAndDOEntryKey) {

        // Rows are appended and existing rows of the entry stay. Each source object gets the row
        // index returned by createNewEntryRow, and every setValue for that object uses that index.
        sources.forEach(dyo -> {
            int index = dataModel.createNewEntryRow(modelEntryKey);
            modelAndDOEntryKey.forEach((modelKey, dyoKey) -> dataModel.setValue(modelKey, dyo.get(dyoKey), index));
        });
    }
    public static void setModelEntryFromDOs(IDataModel dataModel,
                                            DynamicObject[] sources,
                                            String modelEntryKey,
                                            Map<String, String> modelAndDOEntryKey){
        setModelEntryFromDOs(dataModel, Arrays.stream(sources).collect(Collectors.toList()), modelEntryKey, modelAndDOEntryKey);
    }

    public static void setModelEntryFromDOs(IDataModel dataModel, DynamicObject[] sources, String modelEntryKey, List<String> entryKeys) {
        Map<String, String> entryKeysMap = new HashMap<>();
        entryKeys.forEach(k -> entryKeysMap.put(k, k));
        setModelEntryFromDOs(dataModel, Arrays.stream(sources).collect(Collectors.toList()), modelEntryKey, entryKeysMap);
    }

    public static void setModelEntryFromDO(IDataModel dataModel,
                                           DynamicObject source,
                                           String modelEntryKey,
                                           String dyoEntryKey,
                                           Map<String, String> modelAndDOEntryKey) {

        // The source rows are the nested entry collection named dyoEntryKey on the single source
        // object.
        setModelEntryFromDOs(dataModel,
                source.getDynamicObjectCollection(dyoEntryKey),
                modelEntryKey,
                modelAndDOEntryKey);

    }

    public static void setModelEntryFromDO(IDataModel dataModel,
                                           DynamicObject source,
                                           String modelEntryKey,
                                           String dyoEntryKey,
                                           List<String> entryKeys) {
        Map<String, String> entryKeysMap = new HashMap<>();
        entryKeys.forEach(key -> entryKeysMap.put(key, key));
        setModelEntryFromDO(dataModel, source, modelEntryKey, dyoEntryKey, entryKeysMap);
    }


    public static void showApprovalRecordByBillPKId(IFormView formView,
                                                    String aprovalRecordControlKey,
                                                    String pkId, boolean isPC) {
        //获取审批记录控件
        ApprovalRecord approvalRecord = (ApprovalRecord)formView.getControl(aprovalRecordControlKey);
        //刷新主键对应的单据的审批记录
        approvalRecord.setBusinessKey(pkId);
        Map<String, Object> parameters = new HashMap<> ();
        //移动端PC端显示差异
        parameters.put("isPC", String.valueOf(isPC));
        approvalRecord.setParameters(parameters);
    }

    public static void updateCountLable(Label label, int count) {
        // Shows the label first, then hides it again when count is below 1. Counts 1 to 9 appear
        // as digits and anything from 10 up as "···". Example: 0 or -3 hides it, 7 shows "7", 12
        // shows "···".
        label.getView().setVisible(true, label.getKey());
        if (count < 1) {
            label.getView().setVisible(false, label.getKey());
        } else if (count < 10) {
            label.setText(String.valueOf(count));
        } else {
            label.setText("···");
        }
    }

    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COLSTREE_SELECT);
        // The selection parameters go into the form's custom parameters so the opened page can
        // read them, and callBack is invoked when the modal closes.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
