// Stand-in for the host platform: starts the H2 database, loads every kd-metadata.json / kd-schema.sql and resets state.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.parameter.ParameterService;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class Platform {

    private static volatile JdbcConnectionPool pool;
    private static volatile boolean initialized;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        if (pool == null) {
            pool = JdbcConnectionPool.create("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1", "sa", "");
            pool.setMaxConnections(64);
        }
        Map<String, JSONObject> defs = new LinkedHashMap<>();
        for (String text : resources("kd-metadata.json")) {
            for (Object def : JSON.parseArray(text)) {
                defs.put(((JSONObject) def).getString("number"), (JSONObject) def);
            }
        }
        List<MainEntityType> types = new ArrayList<>();
        for (JSONObject def : defs.values()) {
            types.add(EntityMetadataCache.register(def));
        }
        for (MainEntityType type : types) {
            createTables(type);
        }
        for (String text : resources("kd-schema.sql")) {
            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    exec(sql);
                }
            }
        }
        exec("CREATE SEQUENCE kd_id_seq START WITH 1000000000");
        for (JSONObject def : defs.values()) {
            String number = def.getString("number");
            exec("INSERT INTO t_meta_entityobject (fid, fnumber, fname, fdentityid, fmodeltype, fbizappid) VALUES (?,?,?,?,?,?)",
                    number, number, def.getString("name"), def.containsKey("id") ? def.getString("id") : number,
                    def.containsKey("modelType") ? def.getString("modelType") : "bill", def.getString("app"));
        }
        RequestContext.set(new RequestContext());
        initialized = true;
    }

    public static synchronized void reset() {
        init();
        exec("DROP ALL OBJECTS");
        SystemParamServiceHelper.reset();
        CacheFactory.reset();
        RunModeServiceHelper.setAppBlacklist(new HashMap<>());
        RunModeServiceHelper.setCloudBlacklist(new HashMap<>());
        ParameterService.setSupportNewPortal(false);
        DtsAccountPower.setAccountDtsEnable(true);
        initialized = false;
        init();
    }

    public static int exec(String sql, Object... params) {
        return DB.update(DBRoute.of("sys"), sql, params);
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        return DB.query(DBRoute.of("sys"), sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static Connection connection() {
        if (pool == null) {
            init();
        }
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(MainEntityType type) {
        StringBuilder columns = new StringBuilder();
        StringBuilder langColumns = new StringBuilder();
        for (IDataEntityProperty ip : type.getProperties()) {
            FieldProp p = (FieldProp) ip;
            String sqlType = sqlType(p);
            if (sqlType != null) {
                (p.isMultiLang() ? langColumns : columns).append(", ").append(p.getAlias()).append(' ').append(sqlType);
            }
        }
        String pkType = sqlType(type.getField("id"));
        exec("CREATE TABLE " + type.getAlias() + " (" + columns.substring(2) + ", PRIMARY KEY (fid))");
        if (langColumns.length() > 0) {
            exec("CREATE TABLE " + type.getAlias() + "_l (fpkid VARCHAR PRIMARY KEY, fid " + pkType
                    + ", flocaleid VARCHAR" + langColumns + ")");
        }
    }

    private static String sqlType(FieldProp p) {
        switch (p.getType()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "CHAR(1)";
            case "date":
                return "TIMESTAMP";
            case "clob":
                return "CLOB";
            case "blob":
                return "BLOB";
            case "entry":
                return null;
            case "basedata":
                return sqlType(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()).getField("id"));
            default:
                return "VARCHAR";
        }
    }

    private static List<String> resources(String name) {
        List<String> texts = new ArrayList<>();
        try {
            for (URL url : Collections.list(Platform.class.getClassLoader().getResources(name))) {
                try (InputStream in = url.openStream()) {
                    texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return texts;
    }
}
