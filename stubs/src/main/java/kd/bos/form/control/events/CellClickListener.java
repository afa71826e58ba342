// Stand-in for the platform API, written from this project's callers: listens to clicks on grid cells.
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
