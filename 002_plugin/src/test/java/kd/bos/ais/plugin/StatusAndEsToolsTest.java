/*
 * Drives the status-check page, the ES query console and the query-parameter generator through
 * FormHost, and checks the values, messages and recorded client actions each one produces.
 * syncedBills seeds and syncs the data that the page tests read. System properties are set before
 * a click or a page opening to steer what the plug-ins read, and the import-async one is cleared
 * right after its click.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.AisTestCase;
import kd.bos.host.EsNode;
import kd.bos.host.FormHost;

public class StatusAndEsToolsTest extends AisTestCase {

    /**
     * Seeds user 1, configuration 2001 for er_tripreimbursebill and two bills, then syncs the
     * form. Only bill 1001's description contains 北京, which later gives the console exactly one
     * hit.
     */
    private static void syncedBills() {
        user(1, "administrator", "管理员");
        configure(2001, "er_tripreimbursebill", ",billno,description,applier,");
        bill(1001, "CLBX-0001", "北京客户拜访");
        bill(1002, "CLBX-0002", "上海项目实施");
        sync("er_tripreimbursebill");
    }

    private static FormHost statusPage() {
        return open("StatusCheckPlugin", "ais_status_check").control("btnrefresh", "button").start();
    }

    @Test
    public void statusPageShowsAndProbes() {
        syncedBills();
        FormHost h = statusPage();
        assertEquals(true, h.model().getValue("chkaisenable"));
        assertEquals(System.getProperty("portal.search.nlp.host"), h.model().getValue("txtnlphost"));
        assertEquals(EsNode.configValue(), h.model().getValue("txtesaisearch"));
        assertEquals(EsNode.configValue(), h.model().getValue("txtesact"));
        assertTrue(h.records("message").toString(), h.records("message").isEmpty());
        // The property exists only during the refresh click, so the checkbox showing "true" proves
        // the refresh re-reads it. The single updateView record shows the refresh pushed the view
        // once.
        System.setProperty("data.init.import.async", "true");
        h.click("btnrefresh");
        System.clearProperty("data.init.import.async");
        assertEquals("true", h.model().getValue("chkimportasync"));
        assertEquals(1, h.records("updateView").size());
    }

    @Test
    public void failingProbeNamesItsProperty() {
        // Port 1 on loopback makes the NLP probe fail. Clearing both ES address properties adds no
        // message of its own, because exactly one error notification is expected and its text
        // names the NLP property.
        System.setProperty("portal.search.nlp.host", "http://127.0.0.1:1/");
        System.clearProperty("elasticsearch.server.aisearch");
        System.clearProperty("elasticsearch.server.aisearch.act");
        List<Map<String, Object>> messages = statusPage().records("message");
        assertEquals(1, messages.size());
        assertEquals("errorNotification", messages.get(0).get("kind"));
        assertTrue((String) messages.get(0).get("text"), ((String) messages.get(0).get("text")).contains("portal.search.nlp.host"));
    }

    /**
     * Takes the newest text record, so after each click it returns that click's output; it throws
     * if nothing was recorded.
     */
    private static String queryResult(FormHost h) {
        List<Map<String, Object>> texts = h.records("text");
        return (String) texts.get(texts.size() - 1).get("text");
    }

    @Test
    public void esQueryConsole() {
        syncedBills();
        // A match on description_text for 北京 hits only CLBX-0001 of the two synced bills, so
        // total.value is 1. The index name carries acc1, the default request context's account id.
        FormHost h = open("EsQueryPlugin", "ais_es_query").control("btn_query", "button").control("query_param", "codeedit")
                .control("query_result", "codeedit").value("query_param", "{\"query\":{\"match\":{\"description_text\":\"北京\"}}}").start();
        h.click("btn_query");
        JSONObject result = JSON.parseObject(queryResult(h));
        assertEquals(1, result.getJSONObject("queryResult").getJSONObject("hits").getJSONObject("total").getIntValue("value"));
        JSONObject info = result.getJSONObject("es_info");
        assertEquals("127.0.0.1", info.getString("ip"));
        assertEquals("fulltext_ais_acc1_data", info.getString("index"));
        assertFalse(info.containsKey("username") || info.containsKey("password"));

        // An unknown query type makes the query fail, and the console shows a generic problem
        // message instead of a result.
        h.setValue("query_param", "{\"query\":{\"nosuch\":{}}}");
        h.click("btn_query");
        assertEquals("ES查询遇到问题", h.records("message").get(0).get("text"));
    }

    @Test
    public void generateEsQueryParam() {
        syncedBills();
        FormHost h = open("GenerateEsQueryParamFormPlugin", "ais_generate_es_param").control("entity", "basedata")
                .control("fast", "button").control("full", "button").control("query_result", "codeedit").start();
        h.setValue("entity", "ais_entity_cfg", 2001L);
        assertEquals("er_tripreimbursebill", h.records("caption").get(0).get("caption"));
        h.setValue("input", "北京");
        h.click("fast");
        String fast = queryResult(h);
        h.click("full");
        String full = queryResult(h);
        for (String query : new String[] { fast, full }) {
            assertTrue(query, JSON.parseObject(query).containsKey("query"));
            assertTrue(query, query.contains("er_tripreimbursebill") && query.contains("北京"));
        }
    }
}
