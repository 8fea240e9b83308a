// Stand-in for the host platform: the view of an open page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showErrorNotification(String text);

    void invokeOperation(String operationKey);
}
