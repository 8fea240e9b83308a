// Stand-in for the host platform: a text field; its button click reaches the page's plug-ins as a
// click on the field's key (FormView.click).
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    /**
     * The stand-in page hands every click to all its plug-ins, so nothing is kept here.
     */
    public void addButtonClickListener(ClickListener listener) {
    }
}
