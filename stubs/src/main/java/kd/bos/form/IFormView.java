// Stand-in for the host platform: the view of an open page.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void addClientCallBack(String name);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showErrorNotification(String text);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void close();

    void setEnable(Boolean enable, String... keys);

    /**
     * Enables or disables fields of the entry row with that index (-1: all rows).
     */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showMessage(String text);

    void showTipNotification(String text, Integer milliseconds);

    void showSuccessNotification(String text, Integer milliseconds);

    void showMessage(String text, String detail, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options);

    /**
     * A confirm box whose answer goes to the listener's plug-in (confirmCallBack) under the
     * listener's id.
     */
    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener);

    /**
     * Lets the browser download the file at the url.
     */
    void download(String url);

    /**
     * The app whose services serve the open page with that id.
     */
    String getServiceAppId(String pageId);

    void cacheFormShowParameter();

    /**
     * The data the page hands to its opener's close callback when it closes.
     */
    void returnDataToParent(Object returnData);
}
