// Stand-in for the host platform: a card entry, showing the rows of the model's entry of its key.
package kd.bos.form.cardentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryData;

public class CardEntry extends AbstractGrid {

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }
}
