// Stand-in for the host platform: a label; the view shows its text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Stand-in only: the text shown.
     */
    public String getText() {
        return text;
    }
}
