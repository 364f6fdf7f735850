/*
 * Rewrites the link in a successful URL-type AI command result into a bizAction ShowBillForm link,
 * but only when the calling chatbot client is the web client. processUrl checks the client
 * parameter, the result's success flag, the data type and the response type in turn, and returns
 * without change at the first check that fails. Only a missing client parameter is logged as an
 * error. Otherwise replaceUrl pulls the form id and pkId out of the URL, and
 * packBizSystemActionUrl wraps them as JSON with the fixed app id. The UrlModel is updated in
 * place, so the event's existing result carries the new link.
 */
package kd.bos.ais.plugin.biz;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.ais.model.ShowBillFormData;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiResultProcessor {

    private static final String KEY_CHATBOT_CLIENT = "AI_DEVICE";
    private static final String WEB_CHATBOT_CLIENT = "CQ_CHATBOT";
    private static final String APP_ID_ER = "er";

    private static final Log log = LogFactory.getLog(ApiResultProcessor.class);

    public static void processUrl(AICommandEvent e) {
        log.info(SerializationUtils.toJsonString(e.getCommand()));
        //web类型chatbot需特殊处理
        String client = (String) e.getCommand().getParameter().get(KEY_CHATBOT_CLIENT);
        if (client == null) {
            log.error(String.format("参数%s为空", KEY_CHATBOT_CLIENT));
            return;
        }
        if (!isWebClient(client)) {
            return;
        }
        ApiResult apiResult = e.getResult();
        if (!apiResult.getSuccess()) {
            return;
        }

        Object data = apiResult.getData();
        if (!(data instanceof ResponseModel)) {
            return;
        }
        ResponseModel responseModel = (ResponseModel) data;
        if (ResponseModel.Type.URL.toString().equalsIgnoreCase(responseModel.getType())) {
            replaceUrl(responseModel);
        }
    }

    private static boolean isWebClient(String client) {
        // The web client is recognised by "CQ_CHATBOT" in any letter case, or by the exact value
        // "9".
        return WEB_CHATBOT_CLIENT.equalsIgnoreCase(client)
                || "9".equals(client);
    }

    private static void replaceUrl(ResponseModel responseModel) {
        // Assumes the content of a URL-type response is always a UrlModel.
        UrlModel urlModel = (UrlModel) responseModel.getContent();
        String url = urlModel.getUrl();
        urlModel.setUrl(parseOpenBillParam(url));
    }

    /**
     * The URL must contain "/form/", then "_mob?" after it, and "pkId=" followed by '&'. For
     * example, "x/form/abc_mob?pkId=12&t=1" gives billFormId "abc" and pkId "12".
     */
    private static String parseOpenBillParam(String url) {
        int idxOfForm = url.indexOf("/form/");
        idxOfForm += "/form/".length();
        int idxOfFormEnd = url.indexOf("_mob?", idxOfForm);
        String billFormId = url.substring(idxOfForm, idxOfFormEnd);

        int idxOfPk = url.indexOf("pkId=");
        idxOfPk += "pkId=".length();
        int idxOfPkEnd = url.indexOf('&', idxOfPk);
        String pkId = url.substring(idxOfPk, idxOfPkEnd);

        return packBizSystemActionUrl(billFormId, pkId);
    }

    private static String packBizSystemActionUrl(String billFormId, String pkId) {
        String data = SerializationUtils.toJsonString(new ShowBillFormData(APP_ID_ER, billFormId, pkId));
        return String.format("bizAction://%s?%s", ChatbotActionEnum.ShowBillForm.name(), data);
    }
}
