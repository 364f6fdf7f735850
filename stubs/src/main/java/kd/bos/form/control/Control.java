// Stand-in for the host platform: a control of a form; what plug-ins do to it is recorded by the view.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.FormView;

public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void record(String type, Object... keyValues) {
        ((FormView) view).record(type, keyValues);
    }
}
