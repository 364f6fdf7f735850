// Stand-in for the host platform: the recording view of an open form or list.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class FormView implements IListView {

    final List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Control> controls = new LinkedHashMap<>();
    final FormShowParameter formShowParameter = new FormShowParameter();
    final PageCache pageCache = new PageCache();
    private final FormHost host;
    FormModel model;
    ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    ConfirmCallBackListener confirmListener;

    FormView(FormHost host, String formId) {
        this.host = host;
        formShowParameter.setFormId(formId);
    }

    public void record(String type, Object... keyValues) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            r.put((String) keyValues[i], keyValues[i + 1]);
        }
        records.add(r);
    }

    Control newControl(String key, String type) {
        Control c;
        switch (type) {
            case "custom": c = new CustomControl(); break;
            case "button": c = new Button(); break;
            case "codeedit": c = new CodeEdit(); break;
            case "basedata": c = new BasedataEdit(); break;
            case "mulcombo": c = new MulComboEdit(); break;
            case "container": c = new Container(); break;
            case "control": c = new Control(); break;
            default: throw new IllegalArgumentException("unknown control type " + type);
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && model.hasField(key)) {
            c = newControl(key, "control");
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object invokeOperation(String operationKey) {
        record("invokeOperation", "key", operationKey);
        if ("refresh".equals(operationKey) && host.isListOpen()) {
            host.listRows();
        }
        return null;
    }

    /**
     * Only records the request and ignores the delay, so the plug-in's clientCallBack runs only
     * when a test calls FormHost.clientCallBack, unlike the platform, where the client calls back
     * after the given milliseconds.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        record("clientCallBack", "name", name);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable", "keys", Arrays.asList(keys), "enable", enable);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible", "keys", Arrays.asList(keys), "visible", visible);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        confirmListener = listener;
        record("confirm", "text", msg, "callBackId", listener.getCallBackId());
    }

    @Override
    public void showErrMessage(String text, String detail) {
        record("message", "kind", "errMessage", "text", text, "detail", detail);
    }

    @Override
    public void showErrorNotification(String text) {
        record("message", "kind", "errorNotification", "text", text);
    }

    @Override
    public void showSuccessNotification(String text) {
        record("message", "kind", "successNotification", "text", text);
    }

    /**
     * The display time is ignored here, and this is recorded like the one-argument form, unlike
     * the platform, which shows the notification for the given milliseconds.
     */
    @Override
    public void showSuccessNotification(String text, Integer milliseconds) {
        showSuccessNotification(text);
    }

    @Override
    public void showTipNotification(String text) {
        record("message", "kind", "tipNotification", "text", text);
    }

    @Override
    public void showForm(FormShowParameter p) {
        OpenStyle s = p.getOpenStyle();
        ListShowParameter l = p instanceof ListShowParameter ? (ListShowParameter) p : null;
        record("showForm", "formId", p.getFormId(), "billFormId", l == null ? null : l.getBillFormId(),
                "showType", s.getShowType(), "targetKey", s.getTargetKey(), "custParam", s.getCustParam(),
                "customParams", p.getCustomParams(), "linkQueryPkIds", l == null ? null : l.getLinkQueryPkIds(),
                "listFilters", l == null ? null : l.getListFilterParameter().getQFilters());
    }

    @Override
    public void updateView() {
        record("updateView");
    }
}
