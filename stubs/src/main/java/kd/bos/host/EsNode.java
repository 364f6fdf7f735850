// Stand-in for the search cluster: a real Elasticsearch 7.10.2 node inside this JVM.
package kd.bos.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.core.internal.io.IOUtils;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

import com.alibaba.fastjson.JSON;

public class EsNode {

    private static Node node;
    private static int port;
    private static RestHighLevelClient client;

    private static class StandInNode extends Node {
        StandInNode(Environment environment) {
            super(environment, Collections.singletonList(Netty4Plugin.class), true);
        }
    }

    public static synchronized int start() {
        if (node != null) {
            return port;
        }
        try {
            Configurator.initialize(new DefaultConfiguration());
            Path home = Files.createTempDirectory("esnode");
            Settings settings = Settings.builder().put("path.home", home.toString()).put("cluster.name", "standin")
                    .put("node.name", "n1").put("discovery.type", "single-node").put("http.type", "netty4")
                    .put("transport.type", "netty4").put("network.host", "127.0.0.1").put("http.port", 0)
                    .put("transport.port", 0).put("cluster.routing.allocation.disk.threshold_enabled", false).build();
            Node n = new StandInNode(
                    InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "n1"));
            n.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    n.close();
                    n.awaitClose(10, TimeUnit.SECONDS);
                    IOUtils.rm(home);
                } catch (IOException | InterruptedException e) {
                    // the temporary directory stays
                }
            }));
            port = n.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
            client = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", port, "http")));
            node = n;
            return port;
        } catch (Exception e) {
            throw new IllegalStateException("elasticsearch node did not start", e);
        }
    }

    public static String configValue() {
        return "ip=127.0.0.1;httpport=" + start() + ";username=;password=";
    }

    public static void index(String index, String type, String id, Map<String, Object> doc) {
        start();
        try {
            client.index(new IndexRequest(index).type(type).id(id).source(JSON.toJSONString(doc), XContentType.JSON),
                    RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void refresh(String index) {
        start();
        try {
            client.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void deleteAllIndices() {
        start();
        try {
            client.indices().delete(new DeleteIndexRequest("_all"), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
