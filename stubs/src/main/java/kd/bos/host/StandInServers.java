// Stand-in for the outside servers: NLP service, DataOne and behaviour receivers, community help search.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServers {

    private static final Analyzer analyzer = new SmartChineseAnalyzer(false);
    private static final Pattern OPERATOR = Pattern
            .compile("\\s*(是|为|等于|=|大于|>|小于|<|包含)\\s*(.+?)(?=\\s|，|,|和|并且|且|$)");
    private static final Map<String, List<String>> receivedBodies = new ConcurrentHashMap<>();
    private static final List<Map<String, Object>> helpDocuments = new CopyOnWriteArrayList<>();
    private static String baseUrl;

    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", StandInServers::handle);
                server.start();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("portal.search.nlp.host", baseUrl);
        System.setProperty("ais.dataone.url", baseUrl + "dataone");
        System.setProperty("ais.behavior.report.url", baseUrl + "behavior");
        System.setProperty("ais.help.search.url", baseUrl + "help/search");
        return baseUrl;
    }

    public static List<String> received(String path) {
        return new ArrayList<>(receivedBodies.getOrDefault(path, new ArrayList<>()));
    }

    public static void clear() {
        receivedBodies.clear();
        helpDocuments.clear();
    }

    public static void addHelpDocument(String title, String url, String summary) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", title);
        doc.put("url", url);
        doc.put("summary", summary);
        helpDocuments.add(doc);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            switch (path) {
                case "nlp_basic_server/segment":
                    answer = envelope(segment(form(body).get("text")));
                    break;
                case "nlpservice/intentclassify":
                    answer = envelope(intentClassify(JSON.parseObject(body)));
                    break;
                case "nlpservice/nl2sql":
                    answer = envelope(nl2sql(JSON.parseObject(body)));
                    break;
                case "nlpservice/error_correct":
                    answer = envelope(errorCorrect(JSON.parseObject(body).getString("text")));
                    break;
                case "dataone":
                case "behavior":
                    receivedBodies.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
                    answer = "{\"code\":0}";
                    break;
                case "help/search":
                    answer = helpSearch(form(ex.getRequestURI().getRawQuery()).get("q"));
                    break;
                default:
                    status = 404;
                    answer = "{\"code\":404}";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = JSON.toJSONString(Collections.singletonMap("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(Object result) {
        JSONObject inner = new JSONObject();
        inner.put("result", result);
        JSONObject data = new JSONObject();
        data.put("data", inner);
        JSONObject all = new JSONObject();
        all.put("code", 0);
        all.put("data", data);
        return all.toJSONString();
    }

    private static List<String> segment(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is missing");
        }
        List<String> tokens = new ArrayList<>();
        try (TokenStream ts = analyzer.tokenStream("text", text)) {
            CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                String token = term.toString();
                if (token.codePoints().anyMatch(Character::isLetterOrDigit)) {
                    tokens.add(token);
                }
            }
            ts.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tokens;
    }

    private static JSONObject intentClassify(JSONObject req) {
        String text = req.getString("text");
        JSONObject result = new JSONObject();
        int best = 0;
        for (Object o : req.getJSONArray("candidates")) {
            JSONObject candidate = (JSONObject) o;
            String name = candidate.getString("name");
            if (name.endsWith("单") && !text.contains(name)) {
                name = name.substring(0, name.length() - 1);
            }
            if (!name.isEmpty() && text.contains(name) && name.length() > best) {
                best = name.length();
                result.put("billFormId", candidate.get("id"));
            }
        }
        return result;
    }

    private static JSONObject nl2sql(JSONObject req) {
        String text = req.getString("text");
        JSONArray filters = new JSONArray();
        List<String> desc = new ArrayList<>();
        for (Object o : req.getJSONArray("fields")) {
            JSONObject field = (JSONObject) o;
            String caption = field.getString("name");
            Matcher m = OPERATOR.matcher(text);
            boolean found = false;
            int at = caption.isEmpty() ? -1 : text.indexOf(caption);
            while (at >= 0 && !found) {
                found = m.region(at + caption.length(), text.length()).lookingAt();
                at = text.indexOf(caption, at + 1);
            }
            if (!found) {
                continue;
            }
            String op = m.group(1);
            String cp = "是".equals(op) || "为".equals(op) || "等于".equals(op) ? "=" : "大于".equals(op) ? ">"
                    : "小于".equals(op) ? "<" : "包含".equals(op) ? "like" : op;
            JSONObject filter = new JSONObject();
            filter.put("id", "f" + (filters.size() + 1));
            filter.put("field", field.get("id"));
            filter.put("cp", cp);
            filter.put("value", m.group(2));
            filters.add(filter);
            desc.add(caption + " " + cp + " " + m.group(2));
        }
        JSONObject result = new JSONObject();
        result.put("filters", filters);
        result.put("desc", String.join("，", desc));
        return result;
    }

    private static JSONObject errorCorrect(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(c == '\u3000' ? ' ' : c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c);
        }
        JSONObject result = new JSONObject();
        result.put("text", sb.toString().replaceAll(" {2,}", " "));
        return result;
    }

    private static String helpSearch(String q) {
        if (q == null) {
            throw new IllegalArgumentException("q is missing");
        }
        String query = q.toLowerCase();
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> doc : helpDocuments) {
            if (String.valueOf(doc.get("title")).toLowerCase().contains(query)
                    || String.valueOf(doc.get("summary")).toLowerCase().contains(query)) {
                hits.add(doc);
            }
        }
        JSONObject all = new JSONObject();
        all.put("code", 0);
        all.put("data", hits);
        return all.toJSONString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
