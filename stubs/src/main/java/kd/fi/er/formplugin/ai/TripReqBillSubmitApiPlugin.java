// Stand-in for the expense app's AI plug-in: saves and submits a trip request from the command's parameters.
package kd.fi.er.formplugin.ai;

public class TripReqBillSubmitApiPlugin extends TripReqBillSaveApiPlugin {

    @Override
    protected String getBillStatus() {
        return "B";
    }
}
