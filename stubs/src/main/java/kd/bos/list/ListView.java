// Stand-in for the platform API, written from this project's callers: a list view holding its rows and the selected ones.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter) {
        super(parameter, null);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return allRows;
    }
}
