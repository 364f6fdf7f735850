/*
 * Tests the NLP search result page end to end. The search box opens the page in a new tab, passing
 * the action and the request JSON as custom parameters. The page then runs the search in the
 * background and sends a list of SearchResponse entries through setData. Custom events on its
 * control open lists, cards and filtered lists. Helpers build the request, open the page with or
 * without arguments, wait for the first setData record and flatten responses into key strings.
 * Tests that expect bill results first call SearchBoxSearchTest.searchData to seed menus, a card
 * and six synced bills.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.model.SearchAction;
import kd.bos.ais.model.SearchResponse;
import kd.bos.ais.model.SearchResultItem;
import kd.bos.host.FormHost;
import kd.bos.host.StandInServers;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class NLPSearchResultPluginTest extends AisTestCase {

    private static final String CTRL = "nlp_search_result_ctrl";

    /**
     * Searching is started only when args is non-null, because only then are searchAction and args
     * passed. page(action, null) therefore opens a page with no request, which the empty case
     * shows sends no data.
     */
    private static FormHost page(String action, String args) {
        FormHost h = open("NLPSearchResultPlugin", "ais_search_result").control(CTRL, "custom");
        if (args != null) {
            h.param("searchAction", action).param("args", args);
        }
        return h.start();
    }

    /**
     * The searchId s1 and ts 7 are fixed because keys() and the searchId check expect every
     * response to echo them. With partUpdate set to true, the page sends only the catalogs and
     * leaves out the header entries.
     */
    private static String req(String text, boolean partUpdate) {
        return "{\"text\":\"" + text + "\",\"type\":\"All\",\"searchId\":\"s1\",\"ts\":7,\"partUpdate\":" + partUpdate + "}";
    }

    @SuppressWarnings("unchecked")
    private static List<SearchResponse> awaitData(FormHost h) {
        // The predicate accepts any record, so this returns the data of the first setData within
        // 20 seconds.
        return (List<SearchResponse>) h.await("setData", r -> true, 20000).get("data");
    }

    /**
     * Each response must carry ts 7. SearchResultItem data adds ":type" to the key so catalogs can
     * be told apart, for example "Catalog:BillForm".
     */
    private static List<String> keys(List<SearchResponse> list) {
        List<String> keys = new ArrayList<>();
        for (SearchResponse r : list) {
            assertEquals(7, r.getTs());
            keys.add(r.getKey() + (r.getData() instanceof SearchResultItem ? ":" + ((SearchResultItem) r.getData()).getType() : ""));
        }
        return keys;
    }

    private static SearchAction action(SearchResponse catalog) {
        // This takes the first action of a catalog item; the tests use it to replay what a click
        // on that catalog would send.
        return (SearchAction) ((SearchResultItem) catalog.getData()).getAction()[0];
    }

    @Test
    public void boxOpensTheResultPageForNlpAndHelpSearch() {
        FormHost h = SearchBoxSearchTest.box();
        // Both events fire on the search box control, so the two showForm records come in this
        // order.
        h.customEvent(SearchBoxSearchTest.CTRL, "NLPSearch", req("差旅", false)).customEvent(SearchBoxSearchTest.CTRL, "HelpSearch", req("差旅", false));
        List<Map<String, Object>> forms = h.records("showForm");
        Map<?, ?> params = (Map<?, ?>) forms.get(0).get("customParams");
        // The expected string is formId, showType, searchAction and args joined by spaces.
        assertEquals("ais_search_result MainNewTabPage NLPSearch " + req("差旅", false), forms.get(0).get("formId") + " "
                + forms.get(0).get("showType") + " " + params.get("searchAction") + " " + params.get("args"));
        assertEquals("HelpSearch", ((Map<?, ?>) forms.get(1).get("customParams")).get("searchAction"));
    }

    @Test
    public void resultPageSearchesAsynchronouslyAndItsActionsOpenListsAndCards() {
        SearchBoxSearchTest.searchData();
        FormHost h = page("NLPSearch", req("差旅", false));
        List<SearchResponse> data = awaitData(h);
        // Header entries come first, then catalogs. The card catalog is at index 5 and the bill
        // catalog last at index 6, which the lines below rely on.
        assertEquals(Arrays.asList("UserInfo", "Title", "SearchType", "Catalog:AppMenu", "Catalog:App", "Catalog:MPQingCard",
                "Catalog:BillForm"), keys(data));
        data.forEach(r -> assertEquals("s1", r.getSearchId()));
        SearchResultItem bills = (SearchResultItem) data.get(6).getData();
        // Six bills were seeded, so the count is 6.
        assertEquals(6, bills.getCount());
        // The first bill item's first action is sent back as an event to open the bill list by
        // primary keys.
        SearchAction byPkid = (SearchAction) ((SearchResultItem) bills.getItems().get(0)).getAction()[0];
        h.customEvent(CTRL, byPkid.getKey(), byPkid.getArgs());
        // ShowQingCardList wraps the card catalog's action args together with the DOM id list. The
        // id d1 becomes the elementId of the qing_card form.
        h.customEvent(CTRL, "ShowQingCardList", "{\"domIdList\":[\"d1\"],\"args\":\"" + action(data.get(5)).getArgs() + "\"}");
        List<Map<String, Object>> forms = h.records("showForm");
        assertEquals("bos_list er_tripreimbursebill InContainer nlp_search_result_ctrl {elementId=portal_so_er_tripreimbursebill}",
                forms.get(0).get("formId") + " " + forms.get(0).get("billFormId") + " " + forms.get(0).get("showType") + " "
                        + forms.get(0).get("targetKey") + " " + forms.get(0).get("custParam"));
        // All six bill keys are passed to the list as linkQueryPkIds.
        assertEquals(6, ((List<?>) forms.get(0).get("linkQueryPkIds")).size());
        assertEquals("qing_card {elementId=d1} nlp_search_result_ctrl",
                forms.get(1).get("formId") + " " + forms.get(1).get("custParam") + " " + forms.get(1).get("targetKey"));
    }

    @Test
    public void guideWithoutSearchableFormsPartUpdateSendsResultsOnlyAndNoArgsOpensEmpty() {
        // This test does not seed data, so no bill form is synced. ConfigGuide therefore appears
        // and there is no BillForm catalog.
        assertEquals(Arrays.asList("UserInfo", "Title", "SearchType", "ConfigGuide", "Catalog:AppMenu", "Catalog:App",
                "Catalog:MPQingCard"), keys(awaitData(page("NLPSearch", req("差旅", false)))));
        // A partUpdate request drops UserInfo, Title, SearchType and ConfigGuide, leaving only the
        // catalogs.
        assertEquals(Arrays.asList("Catalog:AppMenu", "Catalog:App", "Catalog:MPQingCard"),
                keys(awaitData(page("NLPSearch", req("差旅", true)))));
        FormHost empty = page("NLPSearch", null);
        // A short 500 ms wait gives null because a page opened without args never calls setData.
        assertEquals(null, empty.await("setData", r -> true, 500));
    }

    @Test
    public void semanticSearchSendsTitleAndSemanticItemWhoseActionOpensTheFilteredList() {
        SearchBoxSearchTest.searchData();
        FormHost h = page("NLPSearch", null);
        // The page was opened without a request, so the setData read next must come from this
        // event. That lets last() be used instead of waiting.
        h.customEvent(CTRL, "SemanticSearch", req("差旅报销单 单据编号是CLBX-0001", false));
        List<SearchResponse> data = SearchBoxSearchTest.last(h);
        assertEquals(Arrays.asList("Title", "Catalog:SemanticSearch"), keys(data));
        // The filter description is built from the field's display name and the value found in the
        // text.
        assertEquals("单据编号 = CLBX-0001", ((SearchResultItem) data.get(1).getData()).getFilterDesc());
        h.customEvent(CTRL, action(data.get(1)).getKey(), action(data.get(1)).getArgs());
        Map<String, Object> form = h.records("showForm").get(0);
        assertEquals("er_tripreimbursebill InContainer {elementId=portal_so_semanticSearch}",
                form.get("billFormId") + " " + form.get("showType") + " " + form.get("custParam"));
        Map<?, ?> searchValueMap = (Map<?, ?>) ((Map<?, ?>) form.get("customParams")).get("searchValueMap");
        // The whole query text is passed on unchanged as the list's main filter content.
        assertEquals("[差旅报销单 单据编号是CLBX-0001]", String.valueOf(searchValueMap.get("mainFilterContent")));
    }

    @Test
    public void helpSearchFindsCommunityDocumentsOnlyWhenOn() {
        // Only the first document contains the search word, so the help catalog count is 1.
        StandInServers.addHelpDocument("差旅报销单填写指南", "https://help.example.com/1", "如何填写");
        StandInServers.addHelpDocument("凭证录入", "https://help.example.com/2", "总账");
        FormHost h = page("HelpSearch", req("差旅", false));
        SearchResultItem help = (SearchResultItem) SearchBoxSearchTest.last(h).get(0).getData();
        assertEquals("Help 1", help.getType() + " " + help.getCount());
        assertTrue(String.valueOf(help.getItems()).length() > 0);
        // With the knowledge_search app parameter turned off, the next HelpSearch reply carries a
        // response whose key is null.
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "knowledge_search", false);
        h.customEvent(CTRL, "HelpSearch", req("差旅", false));
        assertEquals(null, SearchBoxSearchTest.last(h).get(0).getKey());
    }

    @Test
    public void emptyTextGivesTheErrorResponse() {
        // Empty text gives a single response with key "error" and the message under errorMsg.
        SearchResponse error = awaitData(page("NLPSearch", req("", false))).get(0);
        assertEquals("error 搜索词不能为空，请联系管理员", error.getKey() + " " + ((Map<?, ?>) error.getData()).get("errorMsg"));
    }
}
