/*
 * Carries out a chatbot action on a form view. NewSession returns a new chatbot session. Any other
 * action is treated as opening a bill and returns null.
 */
package kd.bos.ais.core;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.ais.util.ShowFormUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class ChatbotActionExecutor {

    public static Object execute(IFormView view, ChatbotActionEnum action, String eventArgs) {
        if (action == ChatbotActionEnum.NewSession) {
            return CbpServiceHelper.newSession();
        }
        // ShowBillForm: eventArgs is the data of the bizAction link, {"appId","billFormId","pkId"}.
        ShowBillFormData data = SerializationUtils.fromJsonString(eventArgs, ShowBillFormData.class);
        // Opens the bill in the given view, using the app, form and primary key from the parsed
        // data.
        ShowFormUtil.openBill(data.getAppId(), data.getBillFormId(), data.getPkId(), view);
        return null;
    }
}
