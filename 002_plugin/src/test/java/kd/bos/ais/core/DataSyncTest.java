/*
 * Integration tests for the path from database rows into the search index and back out through the
 * search forms. They seed users, bills and configurations through the shared base, run syncs and
 * then read index documents directly over HTTP from the test node. They also check the sync
 * mapper's table filter and pinyin conversion, its reads of the monitor per region and again after
 * a failed read, the ten-minute throttle on writing sync times, and a new read of the monitor
 * after a configuration is enabled.
 */
package kd.bos.ais.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.core.db.DtsManager;
import kd.bos.ais.core.searcher.DtsESNLPMapper;
import kd.bos.ais.util.DtsUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dts.RowInfo;
import kd.bos.host.DataSync;
import kd.bos.host.EsNode;
import kd.bos.host.FormHost;
import kd.bos.host.Platform;

public class DataSyncTest extends AisTestCase {

    private static final String BILL = "er_tripreimbursebill";

    /**
     * Reads from the data index of region ais.
     */
    private static JSONObject es(String path) throws Exception {
        return es(DtsUtil.getDataIndexName("ais"), path);
    }

    private static JSONObject es(String index, String path) throws Exception {
        // EsNode.start() supplies the port of the node that the request goes to.
        try (InputStream in = new URL("http://127.0.0.1:" + EsNode.start() + "/" + index + path).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static int openScrolls() throws Exception {
        // Sums scroll_current over every node in the stats, which counts scroll contexts still
        // open.
        JSONObject nodes = es("_nodes", "/stats/indices/search").getJSONObject("nodes");
        return nodes.values().stream().mapToInt(n -> ((JSONObject) n).getJSONObject("indices").getJSONObject("search")
                .getIntValue("scroll_current")).sum();
    }

    private static boolean found(FormHost h, String control, String... texts) {
        // Waits up to 10000 ms for a setData record on the given control whose serialized data
        // contains every text; null means none arrived in time.
        return h.await("setData", r -> control.equals(r.get("control"))
                && Arrays.stream(texts).allMatch(SerializationUtils.toJsonString(r.get("data"))::contains), 10000) != null;
    }

    @Test
    public void syncedRowsAreIndexedAndFoundBySearch() throws Exception {
        user(1, "zhangsan", "张三");
        bill(1001, "CLBX-0001", "北京客户拜访差旅费");
        // Field lists are comma-delimited with leading and trailing commas, and applier refers to
        // the user seeded above.
        configure(1, BILL, ",billno,description,applier,");
        configure(3, "bos_user", ",name,number,");
        // Resets every configuration to status 0, so the fstatus check after syncing shows that
        // the sync set it back to 1.
        sql("update t_ais_entity_cfg set fstatus = '0'");
        sync(BILL);
        sync("bos_user");
        // Document ids are the entity number, an underscore and the primary key.
        JSONObject bill = es("/_doc/" + BILL + "_1001").getJSONObject("_source");
        // Values land in fields named property_text; billno is lowercased (CLBX-0001 becomes
        // clbx-0001), and the user reference is flattened into applier.name_zh_CN_text.
        assertEquals(Arrays.asList("1001", BILL, "clbx-0001", "北京客户拜访差旅费", "张三"), Arrays.asList(bill.get("pkid"),
                bill.get("entityname"), bill.get("billno_text"), bill.get("description_text"), bill.get("applier.name_zh_CN_text")));
        JSONObject user = es("/_doc/bos_user_1").getJSONObject("_source");
        // The py field holds the full pinyin and then the initials, as PinYinUtil.getMergePinyin
        // builds them.
        assertEquals(Arrays.asList("张三", "zhangsan zs"), Arrays.asList(user.get("name_zh_CN_text"), user.get("name_py_text")));
        Map<String, Object> cfg = Platform.query("select fstatus, flastsyntime from t_ais_entity_cfg where fid = 1").get(0);
        assertEquals("1", cfg.get("fstatus"));
        // configure inserted 0, so any positive value shows that the sync wrote a time.
        assertTrue((Long) cfg.get("flastsyntime") > 0);

        FormHost box = open("NLPSearchingPlugin", "portal").control("nlp_searching_ctrl", "custom").control("searchap", "control").start();
        // A word from the description finds the bill; ts is echoed back, so the reply to the
        // second search can be told apart from the first.
        box.customEvent("nlp_searching_ctrl", "FastResult", "{\"text\":\"北京\",\"type\":\"All\",\"ts\":1}");
        assertTrue(found(box, "nlp_searching_ctrl", "clbx-0001"));
        box.customEvent("nlp_searching_ctrl", "FastResult", "{\"text\":\"CLBX-00\",\"type\":\"All\",\"ts\":2}");
        assertTrue(found(box, "nlp_searching_ctrl", "clbx-0001", "\"ts\":2"));
        FormHost page = open("NLPSearchResultPlugin", "ais_search_result").control("nlp_search_result_ctrl", "custom")
                .param("searchAction", "NLPSearch").param("args", "{\"text\":\"CLBX\",\"type\":\"All\",\"searchId\":\"s1\",\"ts\":3}").start();
        // The result page groups hits by entity, and exactly one bill matches CLBX.
        assertTrue(found(page, "nlp_search_result_ctrl", "\"count\":1,\"entity\":\"er_tripreimbursebill\""));
        // Both quick and full searches must release their scroll contexts.
        assertEquals("searches leave no scroll open", 0, openScrolls());

        // Removing a field strips it from the stored document.
        DataSync.deleteEntityFields(BILL, "description");
        assertFalse(es("/_doc/" + BILL + "_1001").getJSONObject("_source").containsKey("description_text"));
        String monitor = DtsUtil.getMonitorIndexName("ais");
        // The monitor index holds no entry for amount until initCreateEntityMeta adds one.
        assertEquals(0, es(monitor, "/_count?q=fpropertyName:amount").getIntValue("count"));
        DataSync.initCreateEntityMeta(BILL, "amount");
        // The refresh makes the new monitor document visible to _count.
        EsNode.refresh(monitor);
        assertEquals(1, es(monitor, "/_count?q=fpropertyName:amount").getIntValue("count"));
        // After the bill entity is deleted only the user document remains, so the count is 1.
        DataSync.deleteEntity(BILL);
        EsNode.refresh(DtsUtil.getDataIndexName("ais"));
        assertEquals(1, es("/_count").getIntValue("count"));
    }

    @Test
    public void unconfiguredTablesAreLeftOut() throws Exception {
        // Only bos_user is configured here.
        configure(1, "bos_user", ",name,");
        DataSync.writeMonitor();
        DtsESNLPMapper mapper = new DtsESNLPMapper();
        mapper.setRegion("ais");
        // The user table and its language table are both watched, but the bill table is not, so
        // preHandle drops the bill row and returns an empty list.
        assertTrue(mapper.checkTable("t_sec_user") && mapper.checkTable("t_sec_user_l"));
        assertFalse(mapper.checkTable("t_er_tripreimb"));
        RowInfo row = new RowInfo();
        row.setTable("t_er_tripreimb");
        assertEquals(Collections.emptyList(), mapper.preHandle(Collections.singletonList(row)));
        user(1, "zhangsan", "张三");
        bill(1001, "CLBX-0001", "北京");
        // Syncing both entities still leaves one document, because the bill entity has no
        // configuration.
        sync(BILL);
        sync("bos_user");
        assertEquals(1, es("/_count").getIntValue("count"));
    }

    @Test
    public void pinyinReachesTheLanguageTableWhateverTheMonitorOrderAndCase() {
        String monitor = DtsUtil.getMonitorIndexName("ais");
        List<DocWriteRequest<?>> requests = DataSync.monitorRequests("ais", "bos_user", "name");
        // Reversing the requests and upper-casing table names checks that the mapper's lookup
        // depends on neither the monitor order nor the table-name case.
        Collections.reverse(requests);
        for (DocWriteRequest<?> r : requests) {
            Map<String, Object> doc = ((IndexRequest) r).sourceAsMap();
            doc.put("tableName", ((String) doc.get("tableName")).toUpperCase());
            EsNode.index(monitor, "t_monitor", r.id(), doc);
        }
        EsNode.refresh(monitor);
        DtsESNLPMapper mapper = new DtsESNLPMapper();
        assertTrue(mapper.checkTable("t_sec_user_l"));
        RowInfo row = new RowInfo();
        row.setTable("t_sec_user_l");
        row.setKey("1");
        row.getData().put("flocaleid", "zh_CN");
        row.getData().put("fname", "张三");
        // The zh_CN name row converts to the merged pinyin in name_py_text.
        assertEquals("zhangsan zs", mapper.convert2Es("t_sec_user_l", row).get("name_py_text"));
    }

    @Test
    public void theMapperReadsTheMonitorOfItsRegionAndAgainAfterAFailedRead() throws Exception {
        // Region sg gets its own property key, derived as in DtsUtil.getServerConfig.
        System.setProperty("elasticsearch.server.aisearch.sg", EsNode.configValue());
        // Monitor documents are written for region sg only.
        DataSync.bulk(DataSync.monitorRequests("sg", "bos_user", "name"));
        DtsESNLPMapper mapper = new DtsESNLPMapper();
        mapper.setRegion("sg");
        assertTrue(mapper.checkTable("t_sec_user_l"));

        configure(1, "bos_user", ",name,");
        DataSync.writeMonitor();
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the next
        // mapper's monitor read fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("elasticsearch.server.aisearch", "ip=127.0.0.1;httpport=" + closedPort + ";username=;password=");
        mapper = new DtsESNLPMapper();
        // A failed read answers false.
        assertFalse(mapper.checkTable("t_sec_user_l"));
        System.setProperty("elasticsearch.server.aisearch", EsNode.configValue());
        // The same mapper reads again once the server is reachable, instead of keeping the failed
        // result.
        assertTrue(mapper.checkTable("t_sec_user_l"));
    }

    @Test
    public void syncTimesReachTheDatabaseEveryTenMinutes() {
        configure(1, BILL, ",billno,");
        // Updates arrive at 0, 5 and 11 minutes; the table must end up holding the last one, which
        // lies more than ten minutes after the first.
        long t = 1000000000L;
        long minute = 60000L;
        EntityConfigProxy.updateLastSyncTime(BILL, t, false);
        EntityConfigProxy.updateLastSyncTime(BILL, t + 5 * minute, false);
        EntityConfigProxy.updateLastSyncTime(BILL, t + 11 * minute, false);
        assertEquals(t + 11 * minute, Platform.query("select flastsyntime from t_ais_entity_cfg where fid = 1").get(0).get("flastsyntime"));
    }

    @Test
    public void aConfigurationChangeMakesTheMapperReadTheMonitorAgain() {
        configure(1, "bos_user", ",name,");
        DataSync.writeMonitor();
        DtsESNLPMapper mapper = new DtsESNLPMapper();
        mapper.setRegion("ais");
        assertFalse(mapper.checkTable("t_gl_voucher"));
        // This row is inserted directly, outside DtsManager.
        Platform.exec("insert into t_dts_sync_config (fid, fentitynumber, fentityfields, fenable, fmapper) values (5, 'gl_voucher', ',billno,', '1', ?)", MAPPER);
        DataSync.writeMonitor();
        // After the direct insert and a monitor rewrite the mapper still answers false.
        assertFalse(mapper.checkTable("t_gl_voucher"));
        DtsManager.updateEnable(new Object[]{5L}, true);
        DataSync.writeMonitor();
        // Only after the enable change through DtsManager and another rewrite does the mapper see
        // the new table.
        assertTrue(mapper.checkTable("t_gl_voucher"));
    }
}
