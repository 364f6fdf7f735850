// Stand-in for the host platform: a panel holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void insertControls(int index, List<?> controls) {
        record("insertControls", "container", getKey(), "index", index, "controls", controls);
    }
}
