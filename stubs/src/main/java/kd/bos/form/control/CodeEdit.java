// Stand-in for the host platform: a code editor; its text starts as the model value of its key.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text != null ? text : (String) getView().getModel().getValue(getKey());
    }

    public void setText(String text) {
        this.text = text;
        record("text", "control", getKey(), "text", text);
    }
}
