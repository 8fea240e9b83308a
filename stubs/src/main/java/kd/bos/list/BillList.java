// Stand-in for the host platform: the grid control of a list page.
package kd.bos.list;

public interface BillList {

    void clearSelection();

    void refresh();
}
