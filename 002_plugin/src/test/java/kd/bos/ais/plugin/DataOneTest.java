/*
 * Tests the DataOne custom event of the searching control. A JSON array of behaviour messages is
 * forwarded to the dataone receiver and, when reporting is enabled, also turned into behaviour
 * events for the behavior receiver. Replies are read from the last setData record, and sent bodies
 * from the test HTTP receivers.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.AisTestCase;
import kd.bos.host.FormHost;
import kd.bos.host.StandInServers;

public class DataOneTest extends AisTestCase {

    /**
     * Two messages; each keyvalue is itself a JSON string, escaped once more inside the outer
     * literal.
     */
    private static final String MESSAGES = "[{\"tableName\":\"t_nlp_open_page\",\"keyvalue\":\"{}\"},"
            + "{\"tableName\":\"t_nlp_quick_result\",\"keyvalue\":\"{\\\"searchkeyword\\\":\\\"北京\\\",\\\"isvoiceinput\\\":\\\"true\\\"}\"}]";

    @After
    public void reportingOff() {
        // Clearing the switch keeps reporting off in the next test.
        System.clearProperty("ais.behavior.report.enable");
    }

    private static Object dataOne(String body) {
        FormHost h = open("NLPSearchingPlugin", "portal").control("nlp_searching_ctrl", "custom").start();
        h.customEvent("nlp_searching_ctrl", "DataOne", body);
        List<java.util.Map<String, Object>> sent = h.records("setData");
        // The reply to the event is the data of the last setData record.
        return sent.get(sent.size() - 1).get("data");
    }

    @Test
    public void twoMessagesReachBothReceivers() throws Exception {
        System.setProperty("ais.behavior.report.enable", "true");
        assertEquals("success", dataOne(MESSAGES));
        List<String> dataOne = StandInServers.received("dataone");
        // The raw array reaches the dataone receiver as one body, in its original order.
        assertEquals(1, dataOne.size());
        assertEquals("t_nlp_quick_result", JSON.parseArray(dataOne.get(0)).getJSONObject(1).getString("tableName"));

        List<JSONObject> behaviours = new ArrayList<>();
        // Behaviour reports arrive asynchronously, so the loop polls up to 100 times at 50 ms
        // (about 5 s) until two events are collected.
        for (int i = 0; i < 100 && behaviours.size() < 2; i++) {
            Thread.sleep(50);
            behaviours.clear();
            for (String body : StandInServers.received("behavior")) {
                behaviours.addAll(JSON.parseArray(body, JSONObject.class));
            }
        }
        assertEquals(2, behaviours.size());
        // One event per message, in order; the second carries the keyword from searchkeyword and
        // user id 1.
        assertEquals("ai_open_searcher", behaviours.get(0).getString("event_name"));
        assertEquals("ai_open_search_detail", behaviours.get(1).getString("event_name"));
        assertEquals("北京", behaviours.get(1).getJSONObject("var").getString("keyword"));
        assertEquals(1L, behaviours.get(1).getLongValue("user_id"));
    }

    @Test
    public void reportingOffAndBadBody() throws Exception {
        assertEquals("success", dataOne(MESSAGES));
        // A single object instead of an array is answered with exception.
        assertEquals("exception", dataOne("{\"tableName\":\"t_nlp_open_page\"}"));
        // The wait gives any asynchronous send time to arrive, so the empty behavior list shows
        // that nothing was reported with the switch off and that the bad body was not forwarded.
        Thread.sleep(300);
        assertEquals(1, StandInServers.received("dataone").size());
        assertTrue(StandInServers.received("behavior").isEmpty());
    }
}
