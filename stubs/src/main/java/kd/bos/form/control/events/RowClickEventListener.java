// Stand-in for the host platform: a listener of row clicks on a grid or card entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
