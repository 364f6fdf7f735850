/*
 * Tests the search box's quick search (FastResult) and AI routing (AiRec), and provides the
 * fixtures that the other plugin tests reuse. searchData seeds a cloud, an app, a list menu, a
 * report-centre menu, a card and six synced bills. box opens the portal search box. last returns
 * the newest setData payload. thumbnails sends a search event with ts 5, checks that the first
 * response echoes the text and ts, and returns its thumbnails.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchThumbnail;
import kd.bos.ais.model.vo.EntitySearchThumbnail;
import kd.bos.host.FormHost;

public class SearchBoxSearchTest extends AisTestCase {

    static final String CTRL = "nlp_searching_ctrl";

    /** An app, a DEV and a report-centre menu, a card and six synced bills that all hold "差旅". */
    static void searchData() {
        user(1, "administrator", "管理员");
        sql("insert into t_meta_bizcloud (fid, fnumber, fname) values ('fi', 'FI', '财务云')",
                "insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid) values ('er-app', 'er', '费用核算', 'fi')",
                "insert into t_meta_appruntime_l (fpkid, fappid, flocaleid, fname) values ('er_zh_CN', 'er', 'zh_CN', '差旅费用核算')",
                "insert into T_META_MENURUNTIME values ('m1', '差旅报销单', 'er', 'bos_list', '{\"billFormId\":\"er_tripreimbursebill\"}')",
                "insert into t_qing_menu values ('q1', '差旅费用分析', 'qing', '报表中心', 'qing_rpt_view', '{\"rptId\":\"r1\"}')",
                "insert into t_qing_card values ('c1', '差旅费用趋势', '{\"chart\":\"line\"}')");
        // This gives bill ids 1001 to 1006 and numbers CLBX-0001 to CLBX-0006, which the count and
        // number-prefix checks depend on.
        for (int i = 1; i <= 6; i++) {
            bill(1000 + i, "CLBX-000" + i, "北京客户拜访差旅费" + i);
        }
        // The configuration has to exist before sync, so that the six bills are indexed for
        // search.
        configure(10, "er_tripreimbursebill", ",billno,description,");
        sync("er_tripreimbursebill");
    }

    static FormHost box() {
        // The searchap control is registered so the plugin has a panel to hide or show.
        return open("NLPSearchingPlugin", "portal").control(CTRL, "custom").control("searchap", "control").start();
    }

    @SuppressWarnings("unchecked")
    static List<SearchResponse> last(FormHost h) {
        List<Map<String, Object>> data = h.records("setData");
        return (List<SearchResponse>) data.get(data.size() - 1).get("data");
    }

    @SuppressWarnings("unchecked")
    static List<SearchThumbnail> thumbnails(FormHost h, String event, String text, String type) {
        // The request JSON is built by concatenation with ts fixed at 5, and the asserts below
        // check it is echoed back.
        h.customEvent(CTRL, event, "{\"text\":\"" + text + "\",\"type\":\"" + type + "\",\"ts\":5}");
        SearchResponse resp = last(h).get(0);
        assertEquals(text, resp.getInput());
        assertEquals(5, resp.getTs());
        return (List<SearchThumbnail>) resp.getData();
    }

    /**
     * With typeId true this collects each thumbnail's type id, otherwise its title, keeping result
     * order.
     */
    static List<String> field(List<SearchThumbnail> list, boolean typeId) {
        List<String> result = new ArrayList<>();
        list.forEach(t -> result.add(typeId ? t.getTypeId() : t.getTitle()));
        return result;
    }

    @Test
    public void quickSearchFindsAppsMenusCardsAndBillsByWordAndNumberPrefix() {
        searchData();
        FormHost h = box();
        List<SearchThumbnail> all = thumbnails(h, "FastResult", "差旅", "All");
        // Menus come first, then the app, the card and the bills. Only five of the six matching
        // bills appear, as in the prefix search below.
        assertEquals(Arrays.asList("AppMenu", "AppMenu", "App", "MPQingCard", "er_tripreimbursebill", "er_tripreimbursebill",
                "er_tripreimbursebill", "er_tripreimbursebill", "er_tripreimbursebill"), field(all, true));
        assertEquals(Arrays.asList("差旅报销单", "差旅费用分析", "差旅费用核算", "差旅费用趋势"), field(all, false).subList(0, 4));
        EntitySearchThumbnail bill = (EntitySearchThumbnail) all.get(4);
        assertTrue(bill.getSummary().getTitle().contains("北京客户拜访差旅费"));
        assertEquals("差旅费用核算", bill.getApp());
        // A full bill number matches exactly one bill, and its title is the number in lower case.
        assertEquals(Arrays.asList("clbx-0003"), field(thumbnails(h, "FastResult", "CLBX-0003", "All"), false));
        // The prefix "clbx-00" matches all six bills, yet five are returned when limited to the
        // bill type.
        assertEquals(5, thumbnails(h, "FastResult", "clbx-00", "er_tripreimbursebill").size());
        assertEquals(Arrays.asList("App"), field(thumbnails(h, "FastResult", "差旅", "App"), true));
        // A type that has no search configuration returns an empty list.
        assertEquals(0, thumbnails(h, "FastResult", "差旅", "gl_voucher").size());
    }

    @Test
    public void blankTextIsAnErrorAndUnknownEventsSendNothing() {
        FormHost h = box();
        // Whitespace-only text counts as empty and gives the error response.
        h.customEvent(CTRL, "FastResult", "{\"text\":\"  \",\"type\":\"All\",\"ts\":1}");
        SearchResponse error = last(h).get(0);
        assertEquals("error", error.getKey());
        assertEquals("搜索词不能为空，请联系管理员", ((Map<?, ?>) error.getData()).get("errorMsg"));
        // An unknown event adds no record of any kind, so the total count stays the same.
        int before = h.records().size();
        h.customEvent(CTRL, "NoSuchEvent", "{}");
        assertEquals(before, h.records().size());
    }

    @Test
    public void aiSearchRoutesTextToABillFormAndOpensTheFilteredListInItsApp() {
        searchData();
        FormHost h = box();
        // The text names the bill form and a condition, and the first thumbnail routes to that
        // form.
        List<SearchThumbnail> rec = thumbnails(h, "AiRec", "差旅报销单 单据编号是CLBX-0001", "All");
        EntitySearchThumbnail t = (EntitySearchThumbnail) rec.get(0);
        assertEquals("差旅报销单", t.getTypeName());
        assertEquals("单据编号 = CLBX-0001", t.getSummary().getTitle());
        assertEquals("ShowBillListByFilterInApp", t.getAction().getKey());
        h.customEvent(CTRL, t.getAction().getKey(), t.getAction().getArgs());
        Map<String, Object> form = h.records("showForm").get(0);
        assertEquals("bos_list", form.get("formId"));
        assertEquals("er_tripreimbursebill", form.get("billFormId"));
        // The list filter uses the field key billno, while the summary above shows the field's
        // display name.
        assertEquals("[billno = CLBX-0001]", String.valueOf(form.get("listFilters")));
        assertEquals("er", ((Map<?, ?>) form.get("customParams")).get("appId"));
        // Text that names no configured form gives no thumbnails.
        assertEquals(0, thumbnails(h, "AiRec", "今天天气", "All").size());
        // Without a type in the request, the reply is an empty list rather than an error.
        h.customEvent(CTRL, "AiRec", "{\"text\":\"差旅报销单 单据编号是CLBX-0001\",\"ts\":6}");
        assertEquals("no type: no form to search, no error", Collections.emptyList(), last(h).get(0).getData());
    }

    @Test
    public void quickResultActionsOpenTheirForms() {
        searchData();
        FormHost h = box();
        // This fires every result's action in order. The card action expects its args wrapped with
        // a param and the target DOM id.
        for (SearchThumbnail t : thumbnails(h, "FastResult", "差旅", "All")) {
            String args = t.getAction().getArgs();
            h.customEvent(CTRL, t.getAction().getKey(), "ShowQingCard".equals(t.getAction().getKey())
                    ? "{\"param\":\"" + args + "\",\"id\":\"dom1\"}" : args);
        }
        List<String> forms = new ArrayList<>();
        for (Map<String, Object> r : h.records("showForm")) {
            forms.add(r.get("formId") + " " + r.get("billFormId") + " " + r.get("showType") + " " + r.get("targetKey")
                    + " " + r.get("custParam") + " " + r.get("customParams"));
        }
        assertEquals(Arrays.asList(
                "bos_list er_tripreimbursebill MainNewTabPage null null {billFormId=er_tripreimbursebill, appId=er, menuId=m1}",
                "qing_rpt_view null MainNewTabPage null null {rptId=r1, appId=qing, menuId=q1}",
                "bos_app_home null MainNewTabPage null null {appId=er}",
                "qing_card null InContainer nlp_searching_ctrl {elementId=dom1} {config={\"chart\":\"line\"}}"), forms.subList(0, 4));
        // The fifth form opens the first bill by pkId, and the seeded ids start at 1001.
        assertTrue(forms.get(4).startsWith("er_tripreimbursebill null MainNewTabPage null null {appId=er, pkId=100"));
    }
}
