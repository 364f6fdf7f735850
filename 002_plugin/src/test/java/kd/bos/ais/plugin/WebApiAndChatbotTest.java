/*
 * Exercises the natural-language search web API, the trip-request save and submit proxies, and the
 * portal chatbot plug-in, each called the way the host would call it. search and tripRequest wrap
 * their input in a parameter map and send it as an AI command to the named plug-in class, and
 * tripRequest unpacks the URL from the ResponseModel answer. portal opens the portal form with the
 * two custom controls declared inside flexpanelap1. The chatbot tests control its visibility
 * through seeded table rows, the cbp.server.host property and the request language.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.ais.AisTestCase;
import kd.bos.ais.model.api.WebApiResponse;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.FormHost;
import kd.bos.host.Platform;
import kd.bos.lang.Lang;

public class WebApiAndChatbotTest extends AisTestCase {

    private static ApiResult search(String query) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("query", query);
        return FormHost.aiCommand("kd.bos.ais.plugin.PortalNLPSearchWebApiPlugin", "er_tripreimbursebill", parameter);
    }

    @Test
    public void webApiRoutesAndParses() {
        // Configuration 2001 makes the bill searchable. The query resolves to the display name
        // 差旅报销单 and to a readable applier condition built from 申请人是张三.
        configure(2001, "er_tripreimbursebill", ",billno,description,applier,");
        ApiResult r = search("查差旅报销单 申请人是张三");
        assertTrue(r.getMessage(), r.getSuccess());
        Map<String, Object> data = ((WebApiResponse) r.getData()).getData();
        assertEquals("差旅报销单", data.get("entityName"));
        assertEquals("申请人 = 张三", data.get("queryCondition"));
        // unseenData is a JSON string of its own; it carries the form id and expresses the applier
        // condition as a filter on applier.name.
        JSONObject unseen = JSON.parseObject((String) data.get("unseenData"));
        assertEquals("er_tripreimbursebill", unseen.getString("billFormId"));
        assertEquals("applier.name", unseen.getJSONArray("filters").getJSONObject(0).getString("field"));
    }

    @Test
    public void webApiRejects() {
        configure(2001, "er_tripreimbursebill", ",billno,description,applier,");
        // Three refusals: an empty query gets a missing-parameter message, an off-topic question
        // fails with error code NOT_MINE, and naming only the bill type, with no condition, gets
        // the don't-understand reply.
        assertEquals("参数query为空", search("").getMessage());
        ApiResult none = search("明天天气怎么样");
        assertFalse(none.getSuccess());
        assertEquals("NOT_MINE", none.getErrorCode());
        assertEquals("小K不明白你说的查询条件，请换个说法试试", search("差旅报销单").getMessage());
    }

    /**
     * AI_DEVICE is put into the map only when device is not null, so the last call below tests the
     * case where the key is absent. A result that is not a URL answer would fail the casts.
     */
    private static String tripRequest(String proxy, String device) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("description", "北京出差");
        if (device != null) {
            parameter.put("AI_DEVICE", device);
        }
        ApiResult r = FormHost.aiCommand("kd.bos.ais.plugin.biz." + proxy, "er_tripreqbill", parameter);
        assertTrue(r.getSuccess());
        return ((UrlModel) ((ResponseModel) r.getData()).getContent()).getUrl();
    }

    @Test
    public void tripRequestProxies() {
        // The save runs first, so the first status-A row of t_er_tripreq is the bill it just
        // wrote. Its fid must appear as pkId in the bizAction link that the chatbot device
        // receives.
        String url = tripRequest("TripReqBillSaveApiProxyPlugin", "CQ_CHATBOT");
        Object id = Platform.query("select fid from t_er_tripreq where fbillstatus = 'A'").get(0).get("fid");
        assertEquals("bizAction://ShowBillForm?{\"appId\":\"er\",\"billFormId\":\"er_tripreqbill\",\"pkId\":\"" + id + "\"}", url);
        // Device 9 also gets a bizAction link, while wechat and an absent device both get the
        // er_tripreqbill_mob mobile form URL. The two submit calls are the ones that leave the two
        // status-B rows.
        assertTrue(tripRequest("TripReqBillSubmitApiProxyPlugin", "9").startsWith("bizAction://ShowBillForm?"));
        assertTrue(tripRequest("TripReqBillSubmitApiProxyPlugin", "wechat").contains("/form/er_tripreqbill_mob?"));
        assertTrue(tripRequest("TripReqBillSaveApiProxyPlugin", null).contains("/form/er_tripreqbill_mob?"));
        assertEquals(2, Platform.query("select fid from t_er_tripreq where fbillstatus = 'B'").size());
    }

    private static FormHost portal() {
        return open("WebChatbotPlugin", "portal").control("ais_web_xiao_k", "custom").control("nlp_searching_ctrl", "custom")
                .container("flexpanelap1", "searchap", "nlp_searching_ctrl", "ais_web_xiao_k").start();
    }

    @Test
    public void portalCustomFormReplacesChatbot() {
        // A row in t_ais_portal_form names a custom portal form. This hides the chatbot control at
        // start and starts a two-step callback exchange.
        sql("insert into t_ais_portal_form (fid, fFormNumber) values ('1', 'my_portal_form')");
        FormHost h = portal();
        assertEquals(false, h.records("visible").get(0).get("visible"));
        // The first callback inserts controls at index 2 of the panel and schedules
        // ais_show_custom_page as the second recorded client callback. Answering that callback
        // opens my_portal_form inside ais_custom_panel.
        h.clientCallBack("ais_init_custom_panel");
        assertEquals(2, h.records("insertControls").get(0).get("index"));
        assertEquals("ais_show_custom_page", h.records("clientCallBack").get(1).get("name"));
        h.clientCallBack("ais_show_custom_page");
        Map<String, Object> shown = h.records("showForm").get(0);
        assertEquals("my_portal_form", shown.get("formId"));
        assertEquals("ais_custom_panel", shown.get("targetKey"));
    }

    @Test
    public void chatbotShownAndDriven() {
        // The server host, a cbp application row and a cbp init row for acc1 and t1, which are the
        // default account and tenant, together make the chatbot visible.
        System.setProperty("cbp.server.host", "http://127.0.0.1:9999/cbp");
        sql("insert into t_meta_bizapp (fid, fnumber, fname) values ('cbp-app', 'cbp', '数字助理')",
                "insert into t_cbp_init (faccountid, ftenantid) values ('acc1', 't1')");
        FormHost h = portal();
        assertEquals(true, h.records("visible").get(0).get("visible"));
        h.customEvent("ais_web_xiao_k", "NewSession", null);
        JSONObject session = (JSONObject) JSON.toJSON(h.records("setData").get(0).get("data"));
        assertEquals("cbp", session.getString("appId"));
        assertEquals("http://127.0.0.1:9999/cbp", session.getString("serverHost"));
        assertTrue(session.getString("welcome").startsWith("您好"));
        assertEquals(36, session.getString("sessionId").length());
        // ShowBillForm opens the form named in its JSON argument. An unknown event writes nothing,
        // so setData stays at the one record from NewSession.
        h.customEvent("ais_web_xiao_k", "ShowBillForm", "{\"appId\":\"er\",\"billFormId\":\"er_tripreqbill\",\"pkId\":\"5\"}");
        assertEquals("er_tripreqbill", h.records("showForm").get(0).get("formId"));
        h.customEvent("ais_web_xiao_k", "Unknown", "{}");
        assertEquals(1, h.records("setData").size());

        // Only the language changes here. Switching the shared context to en_US is enough to hide
        // the chatbot on a newly opened portal.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals(false, portal().records("visible").get(0).get("visible"));
    }
}
