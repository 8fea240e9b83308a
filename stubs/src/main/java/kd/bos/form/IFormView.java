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

    /**
     * Changes properties of a control's design ("text", "caption", ...).
     */
    void updateControlMetadata(String key, Map<String, Object> properties);

    void updateView();

    void updateView(String key);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showErrorNotification(String text);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void close();
}
