/*
 * Passes AI commands to a trip request submit plugin that is loaded by class name at run time,
 * then adapts the resulting URL for the web chatbot. If loading fails, the event gets a failure
 * result with a localized message, and the command is not passed on.
 */
package kd.bos.ais.plugin.biz;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TripReqBillSubmitApiProxyPlugin extends AbstractBillWebApiPlugin {

    private static Log log = LogFactory.getLog(TripReqBillSubmitApiProxyPlugin.class);

    @Override
    public void doAICommand(AICommandEvent e) {
        String pluginClassPath = "kd.fi.er.formplugin.ai.TripReqBillSubmitApiPlugin";
        IBillWebApiPlugin billWebApiPlugin;
        try {
            billWebApiPlugin = (IBillWebApiPlugin) TypesContainer.createInstance(pluginClassPath);
        } catch (Exception exc) {
            String msg = BizMessageProvider.getCreateInstanceFailMsg("TripReqBillSubmitApiPlugin");
            log.error(msg + exc.getMessage(), exc);
            e.setResult(ApiResult.fail(msg));
            return;
        }
        // The delegate gets this plugin's form id before it handles the command.
        billWebApiPlugin.setFormId(this.getFormId());
        billWebApiPlugin.doAICommand(e);
        // Runs after the delegate, so it reads the result the delegate set on the event.
        ApiResultProcessor.processUrl(e);
    }
}
