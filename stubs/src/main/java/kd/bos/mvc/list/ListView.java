// Stand-in for the host platform: an open list page of a bill entity. Its plug-ins are the ones
// forms.properties names under "<bill form id>.list"; a test selects rows as a person would.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    protected ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.start(parameter.getBillFormId() + ".list");
        return view;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /**
     * Stand-in only: ticks these rows; the last one ticked has the focus.
     */
    public void select(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
            focusRowPkId = pkId;
        }
    }
}
