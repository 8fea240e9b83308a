// Stand-in for the host platform: what a bill page is opened with; the page shows the stored row
// of its form id with that primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * The stand-in page takes its status from getStatus, so the bill status is not kept.
     */
    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
