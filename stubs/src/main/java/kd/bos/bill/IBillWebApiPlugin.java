// Stand-in for the host platform: an API plug-in of a bill form.
package kd.bos.bill;

import kd.bos.bill.events.AICommandEvent;

public interface IBillWebApiPlugin {

    void setFormId(String formId);

    void doAICommand(AICommandEvent e);
}
