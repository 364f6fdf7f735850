/*
 * Tests the edit form for search entity configurations. These are stored in t_ais_entity_cfg, with
 * related reference entities in t_ais_entity_cfg_ref linked through t_ais_entity_relation, and
 * each row points to a t_dts_sync_config row through fdtsid. Opening the form runs a repair of
 * stored configurations, once per account. Choosing an entity fills the field combo and the
 * default fields. Saving creates or updates the sync configuration and any references. Assertions
 * read the tables directly; row returns the first result or null.
 */
package kd.bos.ais.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.ais.AisTestCase;
import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.host.FormHost;
import kd.bos.host.Platform;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class SearchEntityConfigFormPluginTest extends AisTestCase {

    private static final String BILL = "er_tripreimbursebill";

    /**
     * entitynumber is a basedata control and entityfield a multi-select combo. A null pk opens a
     * new configuration.
     */
    private static FormHost form(Long pk) {
        return open("SearchEntityConfigFormPlugin", "ais_entity_cfg").control("entitynumber", "basedata")
                .control("entityfield", "mulcombo").pk(pk).start();
    }

    private static Map<String, Object> row(String sql, Object... params) {
        List<Map<String, Object>> rows = Platform.query(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The combo values come from the first comboItems record sent by the form.
     */
    private static List<Object> comboValues(FormHost h) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) h.records("comboItems").get(0).get("items");
        return items.stream().map(e -> e.get("value")).collect(Collectors.toList());
    }

    private static String message(FormHost h) {
        return (String) h.records("message").get(0).get("text");
    }

    @Test
    public void openRepairsConfigurationsOnceAndKeepsTheOpenedRow() {
        // Row 11 has a blank enable flag. Rows 12 and 13 configure the same entity, with creator 0
        // and 1. Row 13 lists an unknown field, row 14 has only an unknown field, and reference 21
        // is linked to nothing.
        sql("insert into t_ais_entity_cfg (fid, fentitynumber, fentityfield, fdtsid, fstatus, fenable) values (11, 'gl_voucher', ',billno,', 32, '1', ' ')",
                "insert into t_ais_entity_cfg (fid, fentitynumber, fentityfield, fdtsid, fstatus, fenable, fcreaterid) values (12, 'er_tripreqbill', ',billno,', 0, '1', '1', 0)",
                "insert into t_ais_entity_cfg (fid, fentitynumber, fentityfield, fdtsid, fstatus, fenable, fcreaterid) values (13, 'er_tripreqbill', ',description,nosuch,', 0, '1', '1', 1)",
                "insert into t_ais_entity_cfg (fid, fentitynumber, fentityfield, fdtsid, fstatus, fenable, fcreaterid) values (14, 'bd_currency', ',nosuch,', 33, '1', '1', 1)",
                "insert into t_ais_entity_cfg_ref (fid, fentitynumber, fentityfield, fdtsid) values (21, 'bd_currency', ',name,', 0)");
        // Sync configuration 31 belongs to no row, 32 is used by row 11 and 33 by row 14. All
        // three share the same mapper.
        Platform.exec("insert into t_dts_sync_config (fid, fentitynumber, fentityfields, fenable, fmapper) values (31, 'bos_adminorg', ',name,', '1', ?), (32, 'gl_voucher', ',billno,', '1', ?),"
                + " (33, 'bd_currency', ',nosuch,', '1', ?)", MAPPER, MAPPER, MAPPER);
        configure(1, BILL, ",billno,description,");
        FormHost h = form(1L);
        // On an existing row the entity number is locked so it cannot be changed.
        assertEquals(Arrays.asList(Collections.singletonList("entitynumber"), false),
                Arrays.asList(h.records("enable").get(0).get("keys"), h.records("enable").get(0).get("enable")));
        // The opened row's field list and enable flag are kept in the page cache as strings.
        assertEquals(",billno,description,", h.pageCache().get("field.old.value"));
        assertEquals("true", h.pageCache().get("enable.old.value"));
        assertEquals(Arrays.asList("billno", "description", "applier", "amount", "billstatus"), comboValues(h));
        // blank enable defaulted, the preset duplicate dropped for the user's row, unused reference and sync configuration
        // gone, unknown field pruned, a sync configuration rebuilt (disabled) for the row without one
        assertEquals("1", row("select fenable from t_ais_entity_cfg where fid = 11").get("fenable"));
        assertEquals(",description,", row("select fentityfield from t_ais_entity_cfg where fid = 13").get("fentityfield"));
        // Of the two rows for the same entity, row 12 with creator 0 is removed and row 13 is
        // kept.
        assertNull(row("select fid from t_ais_entity_cfg where fid = 12"));
        assertNull(row("select fid from t_ais_entity_cfg_ref"));
        assertNull(row("select fid from t_dts_sync_config where fid = 31"));
        // Sync configuration 33 is deleted because its only field is unsupported.
        assertNull("a sync configuration left with no supported field", row("select fid from t_dts_sync_config where fid = 33"));
        // Row 13 gets a new sync configuration holding only the pruned field, disabled, with the
        // shared mapper and the row's status set to 2.
        Map<String, Object> dts = row("select d.fentityfields, d.fenable, d.fmapper, c.fstatus from t_ais_entity_cfg c join t_dts_sync_config d on d.fid = c.fdtsid where c.fid = 13");
        assertEquals(Arrays.asList(",description,", "0", MAPPER, "2"),
                Arrays.asList(dts.get("fentityfields"), dts.get("fenable"), dts.get("fmapper"), dts.get("fstatus")));
        // Three sync configurations remain: 2 for configuration 1, 32 for row 11, and the one
        // rebuilt for row 13.
        assertEquals(3, Platform.query("select fid from t_dts_sync_config").size());
        // The rows are deleted and the form is reopened. A second repair would recreate them, so
        // their absence shows the repair runs only once.
        Platform.exec("delete from t_dts_sync_config where fid not in (2, 32)");
        form(1L);
        assertNull("upgrade runs once per account", row("select fid from t_dts_sync_config where fid not in (2, 32)"));
    }

    @Test
    public void entitySelectorListsMenuFormsOutsideTheBlacklists() {
        apps();
        // m3 opens data_sync_config, m4 is in the blacklisted gl app, m5 is in the blacklisted
        // cloud and m6 has a blank form id. Only the bill form reached through m1's billFormId and
        // er_tripreqbill are listed.
        sql("insert into T_META_MENURUNTIME (FID, FAPPID, FFORMID, FPARAMS) values ('m1', 'er', 'bos_list', '{\"billFormId\":\"er_tripreimbursebill\"}'),"
                        + " ('m2', 'er', 'er_tripreqbill', null), ('m3', 'er', 'data_sync_config', null), ('m4', 'gl', 'gl_voucher', null),"
                        + " ('m5', 'x', 'bos_user', null), ('m6', 'er', ' ', null)");
        RunModeServiceHelper.setAppBlacklist(Collections.singletonMap("gl-app", "gl"));
        RunModeServiceHelper.setCloudBlacklist(Collections.singletonMap("x-cloud", "X"));
        FormHost h = form(null).f7("entitynumber");
        assertEquals(Arrays.asList("er_tripreimbursebill", "er_tripreqbill"), h.records("f7").get(0).get("rows"));
    }

    @Test
    public void choosingAnEntityFillsTheFieldsOnceAndRefusesAConfiguredOne() {
        // Choosing the bill fills the combo and defaults the fields to billno, description and
        // applier.
        FormHost h = form(null).setValue("entitynumber", BILL);
        assertEquals(Arrays.asList("billno", "description", "applier", "amount", "billstatus"), comboValues(h));
        assertEquals(",billno,description,applier,", h.model().getValue("entityfield"));
        h.setValue("entityfield", ",amount,");
        // After setting only amount, the required billno is appended, but description and applier
        // are not added again.
        assertEquals("required field added, fast-search fields not again", ",amount,billno,", h.model().getValue("entityfield"));

        h = form(null).setValue("entitynumber", "bos_user");
        // bos_user defaults to its name field.
        assertEquals(",name,", h.model().getValue("entityfield"));

        // An entity that is already configured is refused with a message, no combo items and an
        // empty field value.
        configure(1, BILL, ",billno,");
        h = form(null).setValue("entitynumber", BILL);
        assertTrue(message(h).startsWith("当前对象已经存在"));
        assertTrue(h.records("comboItems").isEmpty());
        assertNull(h.model().getValue("entityfield"));
    }

    @Test
    public void savingANewConfigurationCreatesItsSyncConfigurationAndReferences() {
        apps();
        bill(1001, "CLBX-0001", "北京差旅");
        // The bill has a row, so the new configuration starts at status 0, enabled and assigned to
        // the er-app app.
        form(null).setValue("entitynumber", BILL).operation("save");
        Map<String, Object> cfg = row("select * from t_ais_entity_cfg");
        assertEquals(Arrays.asList("er-app", "0", "1"), Arrays.asList(cfg.get("fbizappid"), cfg.get("fstatus"), cfg.get("fenable")));
        Map<String, Object> dts = row("select * from t_dts_sync_config where fid = ?", cfg.get("fdtsid"));
        assertEquals(Arrays.asList(BILL, ",billno,description,applier,", "1", MAPPER),
                Arrays.asList(dts.get("fentitynumber"), dts.get("fentityfields"), dts.get("fenable"), dts.get("fmapper")));
        // Saving also adds a bos_user reference with the name and number fields, linked to the
        // configuration, with its own sync configuration.
        Map<String, Object> ref = row("select r.* from t_ais_entity_cfg_ref r join t_ais_entity_relation l on l.frefid = r.fid where l.fcfgid = ?", cfg.get("fid"));
        assertEquals(Arrays.asList("bos_user", ",name,number,"), Arrays.asList(ref.get("fentitynumber"), ref.get("fentityfield")));
        assertEquals("bos_user", row("select fentitynumber from t_dts_sync_config where fid = ?", ref.get("fdtsid")).get("fentitynumber"));

        form(null).setValue("entitynumber", "gl_voucher").operation("save");
        // gl_voucher has no rows, so its configuration is saved with status 1 straight away.
        assertEquals("an entity without rows is synced at once", "1", row("select fstatus from t_ais_entity_cfg where fentitynumber = 'gl_voucher'").get("fstatus"));
    }

    @Test
    public void aSchemeReferenceReusesTheSyncConfigurationOfAConfiguredEntity() {
        // Configuration 3 owns sync configuration 4. Saving the bill reuses it for the bos_user
        // reference instead of adding a second one, and merges its fields into name and number.
        configure(3, "bos_user", ",name,");
        form(null).setValue("entitynumber", BILL).operation("save");
        assertEquals(Collections.singletonList(4L), Platform.query("select fid from t_dts_sync_config where fentitynumber = 'bos_user'")
                .stream().map(e -> e.get("fid")).collect(Collectors.toList()));
        assertEquals(4L, row("select fdtsid from t_ais_entity_cfg_ref where fentitynumber = 'bos_user'").get("fdtsid"));
        assertEquals(new HashSet<>(Arrays.asList("name", "number")),
                EntityConfigProxy.unpackEntityField((String) row("select fentityfields from t_dts_sync_config where fid = 4").get("fentityfields")));
    }

    @Test
    public void tooManyOrNoFieldsAreNotSaved() {
        FormHost h = form(null).setValue("entitynumber", BILL);
        // Twelve fields exceed the limit of ten, so saving shows the limit message.
        h.model().setValue("entityfield", ",a,b,c,d,e,f,g,h,i,j,billno,");
        h.operation("save");
        assertEquals("同步字段不能选择超过10个字段！", message(h));
        // Saving data_sync_config creates no configuration row.
        h = form(null).setValue("entitynumber", "data_sync_config");
        h.operation("save");
        assertNull(row("select fid from t_ais_entity_cfg"));
    }

    @Test
    public void savingAnEditUpdatesTheSyncConfigurationAndDisables() {
        configure(1, BILL, ",billno,");
        // Saving an edit rewrites the sync configuration's fields and disables both the sync
        // configuration and the row, which gets status 2.
        form(1L).setValue("entityfield", ",billno,description,").setValue("enable", false).operation("save");
        Map<String, Object> dts = row("select fentityfields, fenable from t_dts_sync_config where fid = 2");
        assertEquals(new HashSet<>(Arrays.asList("billno", "description")), EntityConfigProxy.unpackEntityField((String) dts.get("fentityfields")));
        assertEquals("0", dts.get("fenable"));
        Map<String, Object> cfg = row("select fentityfield, fstatus, fenable from t_ais_entity_cfg");
        assertEquals(Arrays.asList(",billno,description,", "2", "0"), Arrays.asList(cfg.get("fentityfield"), cfg.get("fstatus"), cfg.get("fenable")));
    }
}
