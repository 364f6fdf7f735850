// Stand-in for the host platform: the view of an open form as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    Object invokeOperation(String operationKey);

    void addClientCallBack(String name, int milliseconds);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void showErrMessage(String text, String detail);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showSuccessNotification(String text, Integer milliseconds);

    void showTipNotification(String text);

    void showForm(FormShowParameter parameter);

    void updateView();
}
