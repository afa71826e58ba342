/*
 * Plain holder for one change item of a change type, filled through setters with no checks, so any
 * field may stay null.
 */
package kd.fi.fa.business.change;

import java.util.List;

/**
 * 变更类型的变更项：变更项标识、名称、所属实体及其在变更单分录上的映射字段（变更前、变更后）
 */
public class ChangeTypeItem {

    private String itemKey;

    private String itemName;

    private List<String> mapFields;

    private String formMeta;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public List<String> getMapFields() {
        return mapFields;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later edits to that list show through
     * here.
     */
    public void setMapFields(List<String> mapFields) {
        this.mapFields = mapFields;
    }

    public String getFormMeta() {
        return formMeta;
    }

    public void setFormMeta(String formMeta) {
        this.formMeta = formMeta;
    }
}
