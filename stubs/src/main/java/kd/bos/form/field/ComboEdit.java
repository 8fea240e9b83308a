// Stand-in for the host platform: a combo field and the choices it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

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
