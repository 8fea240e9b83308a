// Stand-in for the host platform: under which id a confirm box's answer comes back to the page's
// plug-ins (confirmCallBack).
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
