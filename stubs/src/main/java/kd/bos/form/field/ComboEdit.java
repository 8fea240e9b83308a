// Stand-in for the host platform: a combo field's editor with the choices it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    /**
     * Stand-in only: the choices offered.
     */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
