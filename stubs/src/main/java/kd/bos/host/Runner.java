// Stand-in for the host: runs a JSON script against a real plug-in and prints every record as one JSON line.
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class Runner {

    /** `${Key}` or `${Key#n}` in an event's args: the args of the first (n-th) action with that key recorded so far. */
    private static final Pattern ACTION = Pattern.compile("\\$\\{(\\w+)(?:#(\\d+))?}");

    public static void main(String[] args) {
        try {
            run(args[0]);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String file) throws Exception {
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        if (script.getBooleanValue("servers")) {
            StandInServers.start();
        }
        JSONObject properties = object(script, "properties");
        properties.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        if (script.getBooleanValue("es")) {
            for (String key : new String[] { "elasticsearch.server.aisearch", "elasticsearch.server.aisearch.act" }) {
                if (!properties.containsKey(key)) {
                    System.setProperty(key, EsNode.configValue());
                }
            }
        }
        Platform.init();
        JSONObject context = object(script, "context");
        RequestContext rc = RequestContext.get();
        if (context.containsKey("lang")) {
            rc.setLang(Lang.valueOf(context.getString("lang")));
        }
        if (context.containsKey("userId")) {
            rc.setCurrUserId(context.getLongValue("userId"));
        }
        if (context.containsKey("userName")) {
            rc.setUserName(context.getString("userName"));
        }
        for (Object sql : array(script, "sql")) {
            Platform.exec((String) sql);
        }
        for (Object o : array(script, "appParams")) {
            JSONObject p = (JSONObject) o;
            SystemParamServiceHelper.setAppParameter(p.getString("appId"), p.getString("key"), p.get("value"));
        }
        for (Object o : array(script, "help")) {
            JSONObject h = (JSONObject) o;
            StandInServers.addHelpDocument(h.getString("title"), h.getString("url"), h.getString("summary"));
        }
        for (Object o : array(script, "esDocs")) {
            JSONObject d = (JSONObject) o;
            EsNode.index(d.getString("index"), d.getString("type"), d.getString("id"), d.getJSONObject("doc"));
            EsNode.refresh(d.getString("index"));
        }
        for (Object entity : array(script, "sync")) {
            DataSync.syncEntity((String) entity);
        }
        FormHost host = script.containsKey("form") ? open(script.getJSONObject("form")) : null;
        List<Map<String, Object>> records = new ArrayList<>();
        for (Object o : array(script, "events")) {
            JSONObject e = (JSONObject) o;
            if ("open".equals(e.getString("event"))) {
                if (host != null) {
                    records.addAll(host.records());
                }
                host = open(e.getJSONObject("form"));
            } else {
                fire(host, e, records);
            }
        }
        int printed = print(host, records, 0);
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - last < 1500 && System.currentTimeMillis() - start < 30000) {
            Thread.sleep(100);
            int n = print(host, records, printed);
            if (n > printed) {
                printed = n;
                last = System.currentTimeMillis();
            }
        }
    }

    private static FormHost open(JSONObject form) {
        FormHost host = FormHost.of(form.getString("plugin"), form.getString("formId"));
        object(form, "controls").forEach((k, v) -> host.control(k, (String) v));
        object(form, "containers").forEach((k, v) -> host.container(k, ((JSONArray) v).toArray(new String[0])));
        object(form, "params").forEach(host::param);
        if (form.get("pk") != null) {
            host.pk(value(form.get("pk")));
        }
        object(form, "values").forEach((k, v) -> host.value(k, value(v)));
        return host.start();
    }

    private static void fire(FormHost host, JSONObject e, List<Map<String, Object>> records) throws InterruptedException {
        switch (e.getString("event")) {
            case "customEvent":
                host.customEvent(e.getString("key"), e.getString("name"), actionArgs(e.getString("args"), host, records));
                break;
            case "click":
                host.click(e.getString("key"));
                break;
            case "itemClick":
                host.itemClick(e.getString("key"));
                break;
            case "setValue":
                if (e.containsKey("ref")) {
                    host.setValue(e.getString("field"), e.getString("ref"), value(e.get("value")));
                } else {
                    host.setValue(e.getString("field"), value(e.get("value")));
                }
                break;
            case "operation":
                host.operation(e.getString("key"));
                break;
            case "confirm":
                host.confirm(MessageBoxResult.valueOf(e.getString("result")));
                break;
            case "clientCallBack":
                host.clientCallBack(e.getString("name"));
                break;
            case "f7":
                host.f7(e.getString("field"));
                break;
            case "selectRows":
                host.selectRows(e.getJSONArray("pks").stream().map(Runner::value).toArray());
                break;
            case "refreshNode":
                host.refreshNode(e.getString("id"));
                break;
            case "selectNode":
                host.selectNode(e.getString("id"));
                break;
            case "listRows":
                host.listRows();
                break;
            case "aiCommand":
                records.add(FormHost.apiRecord(
                        FormHost.aiCommand(e.getString("plugin"), e.getString("formId"), object(e, "parameter"))));
                break;
            case "received":
                records.add(received(e.getString("path")));
                break;
            case "sync":
                DataSync.syncEntity(e.getString("entity"));
                break;
            case "deleteEntity":
                DataSync.deleteEntity(e.getString("entity"));
                break;
            case "deleteEntityFields":
                DataSync.deleteEntityFields(e.getString("entity"), e.getJSONArray("fields").toArray(new String[0]));
                break;
            case "initCreateEntityMeta":
                DataSync.initCreateEntityMeta(e.getString("entity"), e.getJSONArray("fields").toArray(new String[0]));
                break;
            case "sql":
                Platform.exec(e.getString("sql"));
                break;
            default:
                throw new IllegalArgumentException("unknown event " + e);
        }
    }

    private static String actionArgs(String args, FormHost host, List<Map<String, Object>> own) throws InterruptedException {
        if (args == null || !args.contains("${")) {
            return args;
        }
        Matcher m = ACTION.matcher(args);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
            List<String> found = new ArrayList<>();
            for (int i = 0; i < 300 && found.size() < n; i++) {
                List<Object> all = new ArrayList<>(own);
                all.addAll(host.records());
                Set<String> seen = new LinkedHashSet<>();
                collect(JSON.parse(SerializationUtils.toJsonString(all), Feature.OrderedField), m.group(1), seen);
                found = new ArrayList<>(seen);
                if (found.size() < n) {
                    Thread.sleep(100);
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(found.get(n - 1)));
        }
        return m.appendTail(sb).toString();
    }

    private static void collect(Object node, String key, Set<String> found) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (key.equals(o.get("key")) && o.get("args") != null) {
                found.add(o.getString("args"));
            }
            o.values().forEach(v -> collect(v, key, found));
        } else if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(v -> collect(v, key, found));
        }
    }

    private static Map<String, Object> received(String path) throws InterruptedException {
        List<String> bodies = StandInServers.received(path);
        for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
            Thread.sleep(50);
            bodies = StandInServers.received(path);
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", "received");
        record.put("path", path);
        record.put("bodies", bodies.stream().map(JSON::parse).collect(Collectors.toList()));
        return record;
    }

    private static int print(FormHost host, List<Map<String, Object>> own, int printed) {
        List<Map<String, Object>> all = new ArrayList<>(own);
        if (host != null) {
            all.addAll(host.records());
        }
        for (int i = printed; i < all.size(); i++) {
            System.out.println(SerializationUtils.toJsonString(all.get(i)));
        }
        return all.size();
    }

    private static Object value(Object v) {
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    private static JSONObject object(JSONObject o, String key) {
        JSONObject v = o.getJSONObject(key);
        return v == null ? new JSONObject() : v;
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray v = o.getJSONArray(key);
        return v == null ? new JSONArray() : v;
    }
}
