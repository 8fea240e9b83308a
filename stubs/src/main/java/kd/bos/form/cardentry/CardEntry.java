// Stand-in for the host platform: a card entry (rows of an entry shown as cards), showing the rows
// of the model's entry of its key; it tells its hyperlink listeners of a click on a row's link
// field and keeps which row fields are hidden.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryData;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class CardEntry extends AbstractGrid {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(row + "." + key);
            } else {
                hidden.add(row + "." + key);
            }
        }
    }

    /**
     * Stand-in only: whether the field of the row is shown.
     */
    public boolean isChildVisible(int row, String key) {
        return !hidden.contains(row + "." + key);
    }

    /**
     * Stand-in only: a person clicks the link of the field in the row.
     */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(fieldName, row);
        hyperListeners.forEach(listener -> listener.hyperLinkClick(e));
    }
}
