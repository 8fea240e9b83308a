// Stand-in for the host platform: a grid of entry rows; a person clicks its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /**
     * Stand-in only: a person clicks the row (also when the click ticks a box of the row).
     */
    public void clickRow(int row) {
        RowClickEvent e = new RowClickEvent(this, row);
        rowClickListeners.forEach(listener -> listener.entryRowClick(e));
    }
}
