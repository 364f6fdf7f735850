// Stand-in for the host platform: a custom front-end control; setData is what reaches the user.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record("setData", "control", getKey(), "data", data);
    }
}
