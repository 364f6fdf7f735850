/*
 * Tests the configuration list. The app home opens it, a tree of clouds and apps filters its rows,
 * and rows show the formatted sync time, field names and creator. Toolbar buttons rebuild, enable,
 * disable, refresh or delete the selected configurations. cfg(id) returns status, enable and the
 * linked sync configuration's enable through a left join. The status codes asserted are 0 while
 * syncing, 1 when done and 2 when disabled.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.util.DtsUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.EsNode;
import kd.bos.host.FormHost;
import kd.bos.host.Platform;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class SearchEntityConfigListPluginTest extends AisTestCase {

    private static final String BILL = "er_tripreimbursebill";

    private static FormHost list() {
        return open("SearchEntityConfigListPlugin", "ais_entity_cfg").start();
    }

    /**
     * This returns the rows from the newest listRows record, so it reflects the latest filter.
     */
    private static List<DynamicObject> rows(FormHost h) {
        List<Map<String, Object>> records = h.records("listRows");
        return (List<DynamicObject>) records.get(records.size() - 1).get("rows");
    }

    private static List<String> entities(FormHost h) {
        return rows(h).stream().map(e -> e.getDynamicObject("entitynumber").getString("number")).collect(Collectors.toList());
    }

    /**
     * If no sync configuration is linked, the third value is null.
     */
    private static List<Object> cfg(long id) {
        Map<String, Object> row = Platform.query("select c.fstatus, c.fenable, d.fenable dts from t_ais_entity_cfg c"
                + " left join t_dts_sync_config d on d.fid = c.fdtsid where c.fid = ?", id).get(0);
        return Arrays.asList(row.get("fstatus"), row.get("fenable"), row.get("dts"));
    }

    private static String lastMessage(FormHost h) {
        List<Map<String, Object>> messages = h.records("message");
        return (String) messages.get(messages.size() - 1).get("text");
    }

    @Test
    public void appHomeOpensTheConfigurationList() {
        Map<String, Object> shown = open("AisAppHomePlugin", "ais_apphome").start().records("showForm").get(0);
        assertEquals(Arrays.asList("bos_list", "ais_entity_cfg", ShowType.InContainer),
                Arrays.asList(shown.get("formId"), shown.get("billFormId"), shown.get("showType")));
    }

    @Test
    public void treeShowsTheVisibleAppsAndFiltersTheList() {
        apps();
        sql("insert into t_meta_appruntime_l (FPKID, FAPPID, FLOCALEID, FNAME) values ('1', 'er', 'zh_CN', '费用报销')");
        RunModeServiceHelper.setAppBlacklist(Collections.singletonMap("gl-app", "gl"));
        configure(1, BILL, ",billno,");
        configure(3, "gl_voucher", ",billno,");
        sql("update t_ais_entity_cfg set fbizappid = 'er-app' where fid = 1", "update t_ais_entity_cfg set fbizappid = 'gl-app' where fid = 3");
        FormHost h = list();
        // Node ids join the tree level and the cloud or app id. The blacklisted gl app is left out
        // of the finance cloud. The other cloud appears with no apps, and the root is "全部".
        assertEquals("{\"children\":[{\"children\":[{\"id\":\"2a__aer-app\",\"text\":\"费用报销\"}],\"id\":\"1a__afi-cloud\",\"text\":\"财务云\"},"
                        + "{\"children\":[],\"id\":\"1a__ax-cloud\",\"text\":\"其它云\"}],\"id\":\"0a__a-11\",\"text\":\"全部\"}",
                SerializationUtils.toJsonString(h.records("tree").get(0).get("root")));
        assertEquals(Arrays.asList(BILL, "gl_voucher"), entities(h.listRows()));
        assertEquals(Collections.singletonList(BILL), entities(h.selectNode("2a__aer-app")));
        // Selecting a cloud node lists every configuration in that cloud, including the one in the
        // gl app hidden from the tree.
        assertEquals(Arrays.asList(BILL, "gl_voucher"), entities(h.selectNode("1a__afi-cloud")));
        assertEquals(Collections.emptyList(), entities(h.selectNode("1a__ax-cloud")));
    }

    @Test
    public void rowsShowTheSyncTimeFieldNamesAndCreator() {
        user(1, "zhangsan", "张三");
        // The sync time is stored in milliseconds and shown in the local time zone as yyyy-MM-dd
        // HH:mm:ss.
        long time = 1700000000000L;
        configure(1, BILL, ",billno,applier,nosuch,");
        configure(3, "gl_voucher", ",billno,");
        Platform.exec("update t_ais_entity_cfg set flastsyntime = ?, fcreaterid = null where fid = 1", time);
        List<DynamicObject> rows = rows(list().listRows());
        // The unknown field is dropped and the names are joined with a full-width semicolon. A
        // null creator is shown as administrator.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), "单据编号；申请人", "administrator"),
                Arrays.asList(rows.get(0).get("lastsyntime"), rows.get(0).get("entityfield"), rows.get(0).getDynamicObject("creater").get("name")));
        // A row that was never synced shows 0L as its time.
        assertEquals(Arrays.asList(0L, "凭证号", "张三"),
                Arrays.asList(rows.get(1).get("lastsyntime"), rows.get(1).get("entityfield"), rows.get(1).getDynamicObject("creater").get("name")));
    }

    @Test
    public void buttonsRebuildEnableDeleteAndRefresh() {
        bill(1001, "CLBX-0001", "北京差旅");
        configure(1, BILL, ",billno,");
        configure(3, "bos_user", ",name,");
        // Reference 5 uses sync configuration 4 and is linked to configuration 1, so deleting 1
        // must also remove the link and the reference.
        sql("insert into t_ais_entity_cfg_ref (fid, fentitynumber, fentityfield, fdtsid) values (5, 'bos_user', ',name,number,', 4)",
                "insert into t_ais_entity_relation (fid, frefid, fcfgid) values (6, 5, 1)");
        // Rebuild sets the status back to 0, keeps both enable flags, shows a message and invokes
        // refresh.
        FormHost h = list().selectRows(1L).itemClick("btn_rebuild");
        assertEquals(Arrays.asList("0", "1", "1"), cfg(1));
        assertEquals("重新同步中", lastMessage(h));
        assertEquals("refresh", h.records("invokeOperation").get(0).get("key"));

        // Disable sets status 2 and clears both enable flags. Enable then returns status 0 because
        // the bill still has rows to sync.
        h.itemClick("btn_disable");
        assertEquals(Arrays.asList("2", "0", "0"), cfg(1));
        h.itemClick("btn_enable");
        assertEquals("has rows, so still syncing", Arrays.asList("0", "1", "1"), cfg(1));

        // The sync configuration is removed and an indexed document for the bill is added. Refresh
        // then rebuilds the sync configuration and marks the entity done.
        sql("delete from t_dts_sync_config where fid = 2");
        EsNode.index(DtsUtil.getDataIndexName("ais"), "_doc", BILL + "_1001", Collections.singletonMap("entityname", BILL));
        EsNode.refresh(DtsUtil.getDataIndexName("ais"));
        h.itemClick("btn_refresh");
        assertEquals("sync configuration rebuilt, indexed entity done", Arrays.asList("1", "1", "1"), cfg(1));

        // Delete first asks for confirmation, and both configurations stay until Yes is chosen.
        h.itemClick("btn_del");
        assertTrue(((String) h.records("confirm").get(0).get("text")).startsWith("删除选中的1条记录"));
        assertEquals(2, Platform.query("select fid from t_ais_entity_cfg").size());
        h.confirm(MessageBoxResult.Yes);
        assertEquals("删除成功。", lastMessage(h));
        // After deleting, configuration 1, its relation and its reference are gone, and only
        // configuration 3's sync configuration remains.
        assertEquals(Arrays.asList(0, 0, 0, 1), Arrays.asList(Platform.query("select fid from t_ais_entity_cfg where fid = 1").size(),
                Platform.query("select fid from t_ais_entity_relation").size(), Platform.query("select fid from t_ais_entity_cfg_ref").size(),
                Platform.query("select fid from t_dts_sync_config").size()));
    }

    @Test
    public void nothingSelectedGivesATipAndChangesNothing() {
        // Any button with nothing selected shows the tip.
        assertEquals("请选择要执行的数据", lastMessage(list().itemClick("btn_rebuild")));
        configure(1, BILL, ",billno,");
        // selectRows() with no ids clears the selection, so disable leaves the row enabled.
        FormHost h = list().selectRows(1L).itemClick("btn_rebuild").selectRows().itemClick("btn_disable");
        assertEquals("请选择要执行的数据", lastMessage(h));
        assertEquals("still enabled", Arrays.asList("1", "1"), cfg(1).subList(1, 3));
    }

    @Test
    public void anEntityStillReferencedIsNotDisabled() {
        configure(1, BILL, ",billno,");
        configure(3, "bos_user", ",name,");
        sql("insert into t_ais_entity_cfg_ref (fid, fentitynumber, fentityfield, fdtsid) values (5, 'bos_user', ',name,number,', 4)");
        // Configuration 3's entity is still used by reference 5, so disabling both rows disables
        // only configuration 1.
        list().selectRows(1L, 3L).itemClick("btn_disable");
        assertEquals(Arrays.asList("2", "0", "0"), cfg(1));
        assertEquals(Arrays.asList("1", "1", "1"), cfg(3));
    }
}
