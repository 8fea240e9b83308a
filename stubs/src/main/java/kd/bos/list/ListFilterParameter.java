// Stand-in for the host platform: the filter a list page is opened with.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    /**
     * Sets the list's filter, replacing the one set before.
     */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
