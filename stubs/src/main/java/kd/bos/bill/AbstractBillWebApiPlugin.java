// Stand-in for the host platform: base of bill API plug-ins.
package kd.bos.bill;

import kd.bos.bill.events.AICommandEvent;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {

    private String formId;

    public String getFormId() {
        return formId;
    }

    @Override
    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public void doAICommand(AICommandEvent e) {
    }
}
