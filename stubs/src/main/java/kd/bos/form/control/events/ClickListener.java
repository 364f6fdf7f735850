// Stand-in for the host platform: hears clicks on buttons.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
