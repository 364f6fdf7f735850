// Stand-in for the host platform: the design of a flex panel; createControl gives its client description.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.Style;

public class FlexPanelAp {

    private String key;
    private int grow;
    private int shrink;
    private Style style;

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "flexpanel");
        control.put("key", key);
        control.put("grow", grow);
        control.put("shrink", shrink);
        control.put("style", style);
        return control;
    }
}
