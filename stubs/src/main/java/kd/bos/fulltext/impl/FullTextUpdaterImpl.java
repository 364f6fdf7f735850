// Stand-in for the host platform: removes entity data from the full-text index and adds monitored properties.
package kd.bos.fulltext.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.host.DataSync;

public class FullTextUpdaterImpl implements FullTextUpdater {

    private final String region;

    public FullTextUpdaterImpl(String region) {
        this.region = region;
    }

    @Override
    public void deleteAll(String entityNumber) {
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        for (SearchHit hit : entityDocs(entityNumber)) {
            requests.add(new DeleteRequest(hit.getIndex(), hit.getType(), hit.getId()));
        }
        DataSync.bulk(requests);
    }

    @Override
    public void deleteProperty(String entityNumber, MatchProperty[] properties) {
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        for (SearchHit hit : entityDocs(entityNumber)) {
            Map<String, Object> source = hit.getSourceAsMap();
            for (MatchProperty p : properties) {
                String name = p.getName();
                source.keySet().removeIf(k -> k.equals(name) || k.startsWith(name + "_") || k.startsWith(name + "."));
            }
            requests.add(new IndexRequest(hit.getIndex()).type(hit.getType()).id(hit.getId()).source(source));
        }
        DataSync.bulk(requests);
    }

    @Override
    public void addProperty(String entityNumber, MatchProperty[] properties) {
        List<DocWriteRequest<?>> requests = new ArrayList<>();
        for (MatchProperty p : properties) {
            requests.addAll(DataSync.monitorRequests(region, entityNumber, p.getName()));
        }
        DataSync.bulk(requests);
    }

    private SearchHit[] entityDocs(String entityNumber) {
        SearchRequest req = new SearchRequest(CommonUtil.getIndexNamePrefix(region) + "_data")
                .indicesOptions(IndicesOptions.lenientExpandOpen());
        req.source(new SearchSourceBuilder().query(QueryBuilders.matchQuery("entityname", entityNumber)).size(10000));
        try {
            return DataSync.client().search(req, RequestOptions.DEFAULT).getHits().getHits();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
