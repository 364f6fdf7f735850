// Stand-in for the host platform's data sync: monitor documents, table rows through the Mapper, upserts into ES.
package kd.bos.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dts.RowInfo;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;

public class DataSync {

    private static final String REGION = "ais";
    private static final String MONITOR_TYPE = "t_monitor";
    private static RestHighLevelClient client;
    private static String clientConfig;

    public static synchronized RestHighLevelClient client() {
        String config = System.getProperty("elasticsearch.server.aisearch");
        if (!config.equals(clientConfig)) {
            Map<String, String> values = new HashMap<>();
            for (String pair : config.split(";")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
            }
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
                // the old client is dropped anyway
            }
            client = new RestHighLevelClient(RestClient.builder(
                    new HttpHost(values.get("ip"), Integer.parseInt(values.get("httpport")), "http")));
            clientConfig = config;
        }
        return client;
    }

    private static String monitorIndex(String region) {
        return CommonUtil.getIndexNamePrefix(region) + "_monitor";
    }

    public static List<DocWriteRequest<?>> monitorRequests(String region, String entityNumber, String property) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldProp field = (FieldProp) type.getAllFields().get(property);
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        if (field == null) {
            return requests;
        }
        List<String> langs = new ArrayList<>(
                field.isMultiLang() ? Arrays.asList("zh_CN", "en_US", "zh_TW") : Arrays.asList(""));
        if (field.isMultiLang() && field.isPinyin()) {
            langs.add("py");
        }
        for (String lang : langs) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("fpropertyName", field.getName());
            doc.put("entityName", entityNumber);
            doc.put("tableName", type.getAlias().toLowerCase());
            doc.put("fieldName", field.getAlias().toLowerCase());
            doc.put("flang", lang);
            doc.put("fdataType", field.getType());
            requests.add(new IndexRequest(monitorIndex(region)).type(MONITOR_TYPE).id(entityNumber + "_"
                    + field.getName() + "_" + lang).source(JSON.toJSONString(doc), XContentType.JSON));
        }
        return requests;
    }

    public static void bulk(List<DocWriteRequest<?>> requests) {
        if (requests.isEmpty()) {
            return;
        }
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        requests.forEach(bulk::add);
        try {
            BulkResponse response = client().bulk(bulk, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                throw new IllegalStateException(response.buildFailureMessage());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Collection<Mapper> writeMonitor() {
        try {
            client().indices().delete(new DeleteIndexRequest(monitorIndex(REGION))
                    .indicesOptions(IndicesOptions.lenientExpandOpen()), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        for (Map<String, Object> config : configs(true)) {
            for (String property : String.valueOf(config.get("fentityfields")).split(",")) {
                if (!property.trim().isEmpty()) {
                    requests.addAll(monitorRequests(REGION, (String) config.get("fentitynumber"), property.trim()));
                }
            }
        }
        bulk(requests);
        return mappers(true);
    }

    public static void syncEntity(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Collection<Mapper> mappers = writeMonitor();
        String mainTable = type.getAlias().toLowerCase();
        for (Mapper mapper : mappers) {
            sync(mapper, mainTable);
            if (type.hasMultiLangField()) {
                sync(mapper, mainTable + "_l");
            }
        }
    }

    private static void sync(Mapper mapper, String table) {
        List<RowInfo> rows = new ArrayList<>();
        for (Map<String, Object> data : Platform.query("select * from " + table)) {
            RowInfo row = new RowInfo();
            row.setTable(table);
            row.setKey(String.valueOf(data.get("fid")));
            row.setType("insert");
            row.setTimestamp(System.currentTimeMillis());
            row.getData().putAll(data);
            rows.add(row);
        }
        if (rows.isEmpty() || !mapper.checkTable(table)) {
            return;
        }
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        for (RowInfo row : mapper.preHandle(rows)) {
            String id = mapper.getKeyId(row);
            Map<?, ?> doc = mapper.convert2Es(table, row);
            if (!id.isEmpty() && !doc.isEmpty()) {
                requests.add(new UpdateRequest(mapper.getIndexName(null), mapper.getESDataType(), id)
                        .doc(JSON.toJSONString(doc), XContentType.JSON).docAsUpsert(true));
            }
        }
        bulk(requests);
    }

    public static void deleteEntity(String entityNumber) {
        for (Mapper mapper : mappers(false)) {
            mapper.deleteEntity(entityNumber);
        }
    }

    public static void deleteEntityFields(String entityNumber, String... properties) {
        for (Mapper mapper : mappers(false)) {
            mapper.deleteEntityFileds(entityNumber, matchProperties(properties));
        }
    }

    public static void initCreateEntityMeta(String entityNumber, String... properties) {
        for (Mapper mapper : mappers(false)) {
            mapper.initCreateEntityMeta(entityNumber, matchProperties(properties));
        }
    }

    private static List<MatchProperty> matchProperties(String... properties) {
        List<MatchProperty> result = new ArrayList<>();
        for (String property : properties) {
            result.add(new MatchProperty(property));
        }
        return result;
    }

    private static List<Map<String, Object>> configs(boolean enabledOnly) {
        return Platform.query("select fentitynumber, fentityfields, fmapper from t_dts_sync_config"
                + " where fmapper is not null" + (enabledOnly ? " and fenable = '1'" : "") + " order by fid");
    }

    private static Collection<Mapper> mappers(boolean enabledOnly) {
        Map<String, Mapper> mappers = new LinkedHashMap<>();
        for (Map<String, Object> config : configs(enabledOnly)) {
            mappers.computeIfAbsent((String) config.get("fmapper"), name -> {
                Mapper mapper = (Mapper) TypesContainer.createInstance(name);
                mapper.setRegion(REGION);
                return mapper;
            });
        }
        return mappers.values();
    }
}
