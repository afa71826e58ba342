/*
 * Carries the settings of the field tree selector between the code that opens the form and the
 * opened form: the tree JSON, multi-select, full-name return and already selected node ids. toMap
 * writes them as string entries under fixed keys, and fillByFormShowParameter reads the same keys
 * back, so both must keep the key names in step.
 */
package kd.fi.fa.business.billmapping;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {

    private final static String P_jsonTree = "p_jsontree";
    private final static String P_isMulti = "p_ismulti";
    private final static String P_isReturnFullName = "p_isreturnfullname";
    private final static String P_selectedNodeIds = "p_selectednodeids";
    private String jsonTree;
    private boolean isMulti;

    /**
     * Booleans are written as "true" or "false"; a null jsonTree or selectedNodeIds is stored as a
     * null value.
     */
    public Map<String, String> toMap(){
        Map<String, String> param = new HashMap<>(4);
        param.put(P_jsonTree, jsonTree);
        param.put(P_isMulti, String.valueOf(isMulti));
        param.put(P_isReturnFullName, String.valueOf(isReturnFullName));
        param.put(P_selectedNodeIds, selectedNodeIds);
        return param;
    }

    /**
     * Only keys present with non-null values overwrite fields, so missing keys leave defaults in
     * place, such as isReturnFullName being true.
     */
    public void fillByFormShowParameter(Map<String, Object> params){
        Object value;
        value = params.get(P_jsonTree);
        if (value != null){
            jsonTree = value.toString();
        }

        value = params.get(P_selectedNodeIds);
        if (value != null){
            selectedNodeIds = value.toString();
        }

        value = params.get(P_isMulti);
        if (value != null){
            // Any text other than exactly "true" sets false, for example "TRUE" or "1".
            isMulti = "true".equals(value.toString());
        }

        value = params.get(P_isReturnFullName);
        if (value != null) {
            isReturnFullName = "true".equals(value.toString());
        }
    }

    /**
     * Defaults to true, unlike isMulti, which defaults to false.
     */
    private boolean isReturnFullName = true;

    // 已选字段id
    private String selectedNodeIds;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean isMulti) {
        this.isMulti = isMulti;
    }

    public boolean isReturnFullName() {
        return isReturnFullName;
    }

    public void setReturnFullName(boolean isReturnFullName) {
        this.isReturnFullName = isReturnFullName;
    }

    public String getSelectedNodeIds() {
        return selectedNodeIds;
    }

    public void setSelectedNodeIds(String selectedNodeIds) {
        this.selectedNodeIds = selectedNodeIds;
    }
}
