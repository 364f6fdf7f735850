package kd.bos.ais;

import org.junit.Before;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.host.DataSync;
import kd.bos.host.EsNode;
import kd.bos.host.FormHost;
import kd.bos.host.Platform;
import kd.bos.host.StandInServers;

/**
 * Shared base of the tests: one ES node and the stand-in servers per JVM, a fresh platform and empty indices per test.
 */
public abstract class AisTestCase {

    protected static final String MAPPER = "kd.bos.ais.core.searcher.DtsESNLPMapper";

    @Before
    public void resetPlatform() {
        // The properties are set before Platform.reset, so the fresh platform sees the ES node for
        // the default region and for region "act".
        StandInServers.start();
        System.setProperty("elasticsearch.server.aisearch", EsNode.configValue());
        System.setProperty("elasticsearch.server.aisearch.act", EsNode.configValue());
        Platform.reset();
        EsNode.deleteAllIndices();
        StandInServers.clear();
        // Clears cached sync times so the ten-minute write throttle does not carry over from an
        // earlier test.
        EntityConfigProxy.clearSycTimeCache();
    }

    protected static void sql(String... statements) {
        for (String s : statements) {
            Platform.exec(s);
        }
    }

    protected static FormHost open(String plugin, String formId) {
        return FormHost.of("kd.bos.ais.plugin." + plugin, formId);
    }

    /** A user with a zh_CN name. */
    protected static void user(long id, String number, String name) {
        Platform.exec("insert into t_sec_user (fid, fnumber) values (?, ?)", id, number);
        Platform.exec("insert into t_sec_user_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", id + "_zh_CN", id, name);
    }

    /** A trip reimbursement bill of user 1. */
    protected static void bill(long id, String billno, String description) {
        // The applier is always user 1, so pair this with user(1, ...) to get an applier name into
        // the index.
        Platform.exec("insert into t_er_tripreimb (fid, fbillno, fdescription, fapplierid, famount, fbillstatus) values (?, ?, ?, 1, 100, 'A')",
                id, billno, description);
    }

    /** An enabled, synced (DONE) search configuration of an entity with its sync configuration, as the config form leaves it. */
    protected static void configure(long cfgId, String entityNumber, String fields) {
        // The sync config takes id cfgId + 1, so callers space cfgIds by two (the tests use 1 and
        // 3). Fields are written comma-wrapped, e.g. ",name,".
        Platform.exec("insert into t_ais_entity_cfg (fid, fentitynumber, fentityfield, fdtsid, fstatus, fenable, fmodifytime, flastsyntime, fcreaterid) values (?, ?, ?, ?, '1', '1', CURRENT_TIMESTAMP, 0, 1)",
                cfgId, entityNumber, fields, cfgId + 1);
        Platform.exec("insert into t_dts_sync_config (fid, fnumber, fentitynumber, fentityfields, fenable, fmapper) values (?, ?, ?, ?, '1', ?)",
                cfgId + 1, "ais_" + entityNumber, entityNumber, fields, MAPPER);
    }

    /** Cloud FI with the apps er and gl (shown, type 0), cloud X with the app x (type 1). */
    protected static void apps() {
        sql("insert into t_meta_bizcloud (fid, fnumber, fname) values ('fi-cloud', 'FI', '财务云'), ('x-cloud', 'X', '其它云')",
                "insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid, ftype) values ('er-app', 'er', '费用核算', 'fi-cloud', '0'),"
                        + " ('gl-app', 'gl', '总账', 'fi-cloud', '0'), ('x-app', 'x', '其它', 'x-cloud', '1')");
    }

    protected static void sync(String entityNumber) {
        DataSync.syncEntity(entityNumber);
    }
}
