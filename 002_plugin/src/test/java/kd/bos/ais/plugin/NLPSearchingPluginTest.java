/*
 * Tests the portal search box plugin. On opening, it shows its custom control and hides the
 * searchap panel, then sends search types, ASR info, user info and a portal flag in one setData.
 * It also answers SearchType and LastMenu events. ASR settings come from system properties, which
 * are cleared in finally so that later tests see none. Language and the search cluster property
 * decide whether the box is shown at all. Menu clicks are written straight into the
 * portal_menu_click_log index to feed the last-menu query.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.model.AsrInfoModel;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.vo.SearchTypeVO;
import kd.bos.context.RequestContext;
import kd.bos.host.EsNode;
import kd.bos.host.FormHost;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class NLPSearchingPluginTest extends AisTestCase {

    private static List<String> keys(List<SearchResponse> list) {
        List<String> keys = new ArrayList<>();
        list.forEach(r -> keys.add(r.getKey()));
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static List<String> types(FormHost h) {
        List<String> numbers = new ArrayList<>();
        ((List<SearchTypeVO>) SearchBoxSearchTest.last(h).get(0).getData()).forEach(t -> numbers.add(t.getNumber() + ":" + t.getDesc()));
        return numbers;
    }

    /**
     * The result is the visible records followed by the setData count. A trailing 1 means the
     * opening data was sent; 0 means none was.
     */
    private static String visibility(FormHost h) {
        return String.valueOf(h.records("visible")) + h.records("setData").size();
    }

    @Test
    public void openingShowsTheBoxWithTypesSignedAsrUserAndPortal() throws Exception {
        user(1, "administrator", "管理员");
        System.setProperty("ais.asr.appid", "asr-app");
        System.setProperty("ais.asr.apikey", "asr-key");
        System.setProperty("ais.asr.secret", "asr-secret");
        try {
            FormHost h = SearchBoxSearchTest.box();
            // The box is shown, the older panel is hidden, and exactly one setData is sent.
            assertEquals("[{type=visible, keys=[nlp_searching_ctrl], visible=true}, {type=visible, keys=[searchap], visible=false}]1", visibility(h));
            List<SearchResponse> data = SearchBoxSearchTest.last(h);
            assertEquals(Arrays.asList("SearchType", "Asr", "UserInfo", "NewPortal"), keys(data));
            assertEquals(Arrays.asList("All:全部", "AppMenu:菜单", "App:应用", "Help:帮助"), types(h));
            AsrInfoModel asr = (AsrInfoModel) data.get(1).getData();
            // The expected signature is recomputed as Base64 of HMAC-SHA256, keyed by the secret,
            // over appid + apikey + the ts from the response. A match shows the sign is built from
            // the three properties and the ts that was sent.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("asr-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal(("asr-appasr-key" + asr.getTs()).getBytes(StandardCharsets.UTF_8));
            assertEquals(Base64.getEncoder().encodeToString(sign), asr.getSign());
            assertEquals("管理员", ((Map<?, ?>) data.get(2).getData()).get("name"));
            // The NewPortal entry carries Boolean.FALSE here.
            assertEquals(Boolean.FALSE, data.get(3).getData());
        } finally {
            System.clearProperty("ais.asr.appid");
            System.clearProperty("ais.asr.apikey");
            System.clearProperty("ais.asr.secret");
        }
    }

    @Test
    public void boxIsHiddenInEnglishOrWithoutClusterAndAsrIsEmptyWithoutSettings() {
        // Without the ASR properties the Asr entry is still sent at index 1, but its sign is null.
        assertNull(((AsrInfoModel) SearchBoxSearchTest.last(SearchBoxSearchTest.box()).get(1).getData()).getSign());
        String hidden = "[{type=visible, keys=[nlp_searching_ctrl], visible=false}, {type=visible, keys=[searchap], visible=true}]0";
        // English hides the box and shows the panel. The language is set back in finally so that
        // later tests run in Chinese.
        RequestContext.get().setLang(Lang.en_US);
        try {
            assertEquals(hidden, visibility(SearchBoxSearchTest.box()));
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
        // Removing the search cluster property also hides the box and sends no setData, giving the
        // same string.
        System.clearProperty("elasticsearch.server.aisearch");
        assertEquals(hidden, visibility(SearchBoxSearchTest.box()));
    }

    @Test
    public void searchTypesListEnabledSyncedBillFormsThenHelp() {
        // Configuration 20 gets status 0 and 30 is disabled. Only 10 is listed as a type, placed
        // between the card type and Help.
        configure(10, "er_tripreimbursebill", ",billno,description,");
        configure(20, "gl_voucher", ",billno,");
        configure(30, "er_tripreqbill", ",billno,");
        sql("update t_ais_entity_cfg set fstatus = '0' where fid = 20", "update t_ais_entity_cfg set fenable = '0' where fid = 30");
        FormHost h = SearchBoxSearchTest.box().customEvent(SearchBoxSearchTest.CTRL, "SearchType", null);
        assertEquals(Arrays.asList("All:全部", "AppMenu:菜单", "App:应用", "MPQingCard:卡片", "er_tripreimbursebill:差旅报销单", "Help:帮助"), types(h));
        // Turning knowledge_search off removes Help, so the six types drop to five.
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "knowledge_search", false);
        h.customEvent(SearchBoxSearchTest.CTRL, "SearchType", null);
        assertEquals(5, types(h).size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void lastMenusAreTheUsersNewestDistinctClicksAndEmptyWhenTheClusterFails() {
        // Each row is userId, menuId and clickTime. m1 is clicked twice, and user 2's click must
        // never show for user 1.
        Object[][] clicks = {{1, "m1", 1000}, {1, "m2", 2000}, {1, "m1", 3000}, {2, "m9", 9000}};
        for (Object[] c : clicks) {
            click(c);
        }
        FormHost h = SearchBoxSearchTest.box().customEvent(SearchBoxSearchTest.CTRL, "LastMenu", null);
        // The newest click comes first and repeats merge into one entry: m1 at 3000 comes before
        // m2 at 2000.
        assertEquals(Arrays.asList("菜单m1", "菜单m2"), SearchBoxSearchTest.field((List<SearchThumbnail>) SearchBoxSearchTest.last(h).get(0).getData(), false));
        // Adding m3 to m6 at times 3003 to 3006 gives six distinct menus. Only five are returned,
        // so the oldest, m2, drops out.
        for (int i = 3; i <= 6; i++) {
            click(new Object[]{1, "m" + i, 3000 + i});
        }
        h.customEvent(SearchBoxSearchTest.CTRL, "LastMenu", null);
        assertEquals(Arrays.asList("菜单m6", "菜单m5", "菜单m4", "菜单m3", "菜单m1"),
                SearchBoxSearchTest.field((List<SearchThumbnail>) SearchBoxSearchTest.last(h).get(0).getData(), false));
        System.setProperty("elasticsearch.server.aisearch.act", "ip=127.0.0.1;httpport=1;username=;password=");
        h.customEvent(SearchBoxSearchTest.CTRL, "LastMenu", null);
        assertEquals(0, ((List<?>) SearchBoxSearchTest.last(h).get(0).getData()).size());
    }

    private static void click(Object[] c) {
        // The document id is menuId_clickTime, so repeated clicks on one menu are stored as
        // separate documents. The refresh makes them searchable at once.
        Map<String, Object> doc = new HashMap<>();
        doc.put("userId", c[0]);
        doc.put("menuId", c[1]);
        doc.put("menuName", "菜单" + c[1]);
        doc.put("appId", "er");
        doc.put("formId", "bos_list");
        doc.put("clickTime", c[2]);
        EsNode.index("portal_menu_click_log", "_doc", c[1] + "_" + c[2], doc);
        EsNode.refresh("portal_menu_click_log");
    }
}
