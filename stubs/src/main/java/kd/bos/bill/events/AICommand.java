// Stand-in for the host platform: a command sent to an API plug-in.
package kd.bos.bill.events;

import java.util.Map;

public class AICommand {

    private final Map<String, Object> parameter;

    public AICommand(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
