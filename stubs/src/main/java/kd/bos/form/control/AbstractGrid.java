// Stand-in for the platform API, written from this project's callers: a grid control whose cell clicks go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class AbstractGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public AbstractGrid(String key) {
        super(key);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A click on a cell, as the client sends it: each listener gets it. */
    public void cellClick(CellClickEvent event) {
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(event);
        }
    }
}
