// Stand-in for the expense app's AI plug-in: saves a trip request from the command's parameters.
package kd.fi.er.formplugin.ai;

import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TripReqBillSaveApiPlugin extends AbstractBillWebApiPlugin {

    private static final String BILL = "er_tripreqbill";

    @Override
    public void doAICommand(AICommandEvent e) {
        Map<String, Object> parameter = e.getCommand().getParameter();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("description", parameter.get("description"));
        bill.set("tripreason", parameter.get("tripreason"));
        bill.set("applier", RequestContext.get().getCurrUserId());
        bill.set("billstatus", getBillStatus());
        SaveServiceHelper.save(new DynamicObject[] { bill });
        UrlModel url = new UrlModel();
        url.setUrl(System.getProperty("portal.url", "http://127.0.0.1:8080/ierp") + "/mobile/form/" + BILL
                + "_mob?appId=er&pkId=" + bill.getPkValue() + "&formId=" + BILL);
        ResponseModel responseModel = new ResponseModel();
        responseModel.setType(ResponseModel.Type.URL.toString());
        responseModel.setContent(url);
        e.setResult(ApiResult.success(responseModel));
    }

    protected String getBillStatus() {
        return "A";
    }
}
