// Stand-in for the platform API, written from this project's callers: the style of one grid cell.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private String backColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
