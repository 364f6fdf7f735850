// Stand-in for the host platform: a multi-choice combo field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class MulComboEdit extends Control {

    public void setComboItems(List<ComboItem> comboItems) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ComboItem item : comboItems) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", item.getValue());
            m.put("caption", item.getCaption().getLocaleValue());
            items.add(m);
        }
        record("comboItems", "control", getKey(), "items", items);
    }
}
