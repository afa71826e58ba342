// Stand-in for the platform API, written from this project's callers: the grid of an entry, keeping the cell styles set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public class EntryGrid extends AbstractGrid {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
