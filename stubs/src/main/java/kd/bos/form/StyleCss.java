// Stand-in for the host platform: the size of a page shown in a dialog.
package kd.bos.form;

public class StyleCss {

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
