// Stand-in for the platform interface kd.bos.form.IFormView: a page on the phone, its model, controls and the forms it shows.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control declared under this key, of its declared type; null when the page has none. */
    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    /** The page that showed this one, or that holds it in a container. */
    IFormView getParentView();

    /** Any open page by its page id; null when none is open. */
    IFormView getView(String pageId);

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void invokeOperation(String operationKey);

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> data);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void executeClientCommand(String command, Object... args);

    void returnDataToParent(Object data);

    void close();

    <T> T getService(Class<T> type);
}
