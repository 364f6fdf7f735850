/*
 * Runs full-text searches and per-entity counts against an Elasticsearch index chosen by region,
 * through one shared instance per region. Each request method first calls initClient, which reads
 * the region's server config and stores in the instance field a RestHighLevelClient cached by
 * address, port and credentials; the rest of that call uses this field. query turns a list of
 * ESQueryParam into a bool query through the createBuilder chain, pages through hits with a scroll
 * and releases it with clearScroll in a finally block. countByEntityNumber sends one filters
 * aggregation instead of fetching hits.
 */
package kd.bos.ais.core.searcher;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.ais.core.db.CacheManager;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.util.Constants;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filters;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * NLP-ES数据库查询
 */
public class NLPEsAccess {

	private static final Log log = LogFactory.getLog(NLPEsAccess.class);
	private static final String FILTER_AGG_NAME = "agg_by_filters";
	/**
	 * Keywords of five or more characters made only of ASCII letters, digits, underscore,
	 * whitespace, hyphen or backslash count as bill numbers and are searched by prefix; for
	 * example "ab123" matches, while "ab12" or any text with a Chinese character does not.
	 */
	private static final Pattern keywordPattern = Pattern.compile("[0-9a-zA-Z_\\s\\-\\\\]{5,}");
	/**
	 * Shared by all instances, so regions whose config gives the same ip, port, user name and
	 * password reuse one client.
	 */
	private static final Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>();
	/**
	 * One instance per region, filled lazily by getInstance.
	 */
	private static final Map<String, NLPEsAccess> instances = new ConcurrentHashMap<String, NLPEsAccess>();

	private RestHighLevelClient client;
	private String region = null;
	private String type = null;

	/**
	 * An empty or null region falls back to the default region; the data type is read once here
	 * and reused for every search request of this instance.
	 */
	public NLPEsAccess(String region) {

		if (region == null || region.length() == 0)
			region = DtsUtil.getDefaultRegion();
		this.region = region;
		this.type = DtsUtil.getESDataType();
	}

	/**
	 * The config is read again on every call, so a changed address or credential yields a new
	 * cache key and a new client, while an unchanged one returns the cached client. A missing or
	 * non-numeric httpport makes Integer.parseInt throw when a client is first created for that
	 * key.
	 */
	private void initClient(String region) {

		Map<String, String> configMap = this.getServerConfig(region);
		String ip = configMap.get("ip");
		String httpport = configMap.get("httpport");
		String userName = configMap.get("username");
		String pwd = configMap.get("password");
		log.info(String.format("nlp es ip=%s, httpport=%s", ip, httpport));
		String key = String.format("%s.%s.%s.%s", ip, httpport, userName, pwd);
		// 从缓存取,防止重复创建client耽误时间
		client = clientCacheMap.computeIfAbsent(key, i -> EsUtil.createRestHighLevelClient(ip,
				Integer.parseInt(httpport) , userName, pwd));
	}

	private Map<String, String> getServerConfig(String region) {
		return DtsUtil.getServerConfig(region);
	}

	/**
	 * Every missing config value becomes an empty string, so callers never get null values from
	 * this map.
	 */
	public Map<String, String> getEsInfo() {
		Map<String, String> configMap = getServerConfig(region);
		Map<String, String> result = new HashMap<>();
		result.put("ip", dealNull(configMap.get("ip")));
		result.put("port", dealNull(configMap.get("httpport")));
		result.put("username", dealNull(configMap.get("username")));
		result.put("password", dealNull(configMap.get("password")));
		result.put("index", dealNull(getDataIndexName()));
		result.put("data_type", dealNull(DtsUtil.getESDataType()));
		return result;
	}

	private String dealNull(String s) {
		return s == null ? "" : s;
	}

	public String getDataIndexName() {
		return DtsUtil.getDataIndexName(region);
	}

	/**
	 * Refreshes the client from the current config before handing it out, as the other request
	 * methods do.
	 */
	RestHighLevelClient getClient() {
		initClient(region);
		return client;
	}

	/**
	 * 查询搜索结果
	 *
	 * @param queryParams
	 * @param size
	 *            最大条数
	 * @return 返回结果
	 */
	public List<Map<String, Object>> query(List<ESQueryParam> queryParams, int size) {
		// Refreshing first keeps the search, every scroll continuation and the final clear on one
		// client.
		initClient(region);
		List<Map<String, Object>> result = new ArrayList<>();

		// The search and every scroll continuation renew this 90-second keep-alive of the
		// server-side scroll context.
		final Scroll scroll = new Scroll(TimeValue.timeValueSeconds(90));

		SearchRequest req = new SearchRequest(new String[] { getDataIndexName() });
		req.scroll(scroll);
		req.types(new String[] { type });
		SearchSourceBuilder builder = createBuilder(queryParams);
		// 50 is the page size per round trip, not the result limit; size is checked by the loop
		// below.
		builder.size(50);
		req.source(builder);

		if (CacheManager.get().isShowDetailLog()) {
			log.info("ais es search param: " + builder);
		}

		String scrollId = null;
		try {
			long start = System.currentTimeMillis();
			SearchResponse sResponse = client.search(req, RequestOptions.DEFAULT);
			scrollId = sResponse.getScrollId();
			SearchHit[] hits = sResponse.getHits().getHits();

			// The limit is checked only before each page and a whole page is appended, so with
			// size 60 and enough hits two pages of 50 give 100 maps; the loop also stops when a
			// scroll returns no hits.
			while (hits != null && hits.length > 0 && result.size() < size) {
				for (SearchHit hit : hits) {
					Map<String, Object> sourceAsMap = hit.getSourceAsMap();
					result.add(sourceAsMap);
				}

				SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
				scrollRequest.scroll(scroll);
				sResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				// The newest scroll id is kept so the finally block clears the context that is
				// open at that point.
				scrollId = sResponse.getScrollId();
				hits = sResponse.getHits().getHits();
			}

			log.info(String.format("ais es query 耗时： %s ms,搜索到%d个结果。", (System.currentTimeMillis() - start), result.size()));

			if (CacheManager.get().isShowDetailLog()) {
				log.info("ais es search result: " + JSON.toJSONString(result));
			}

			return result;
		} catch (IOException e) {
			// The IO failure is logged and rethrown as KDException with Constants.IO_ERROR; the
			// finally block still runs.
			log.warn(e);
			throw new KDException(Constants.IO_ERROR);
		} finally {
			// scrollId stays null when the first search fails, and clearScroll then returns
			// without sending a request.
			clearScroll(scrollId);
		}

	}

	/**
	 * Releases the server-side scroll context at once instead of leaving it open until its
	 * keep-alive ends. Both callers have just searched through this instance's client, so it is
	 * used as it is.
	 */
	void clearScroll(String scrollId) {
		if (scrollId == null) {
			return;
		}
		ClearScrollRequest request = new ClearScrollRequest();
		request.addScrollId(scrollId);
		try {
			client.clearScroll(request, RequestOptions.DEFAULT);
		} catch (IOException e) {
			// A failed clear is only logged, so it cannot replace the result or the exception of
			// the calling search.
			log.warn(e);
		}
	}

	/**
	 * 创建Builder
	 * @param queryParams
	 * @return
	 */
	public SearchSourceBuilder createBuilder(List<ESQueryParam> queryParams) {

		// Each ESQueryParam becomes one should clause, so a hit must satisfy at least one param's
		// filter and keywords, and each param's boost weights its share of the score.
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (ESQueryParam e : queryParams) {
			queryBuilder.should(createBuilder(e));
		}

		// minScore drops hits scoring below 0.001; source filtering is set only when some param
		// lists return fields, otherwise whole sources come back.
		SearchSourceBuilder builder = new SearchSourceBuilder();
		builder.query(queryBuilder).minScore(0.001f);

		String[] fetchSource = packResultField(queryParams);
		if (fetchSource.length > 0) {
			builder.fetchSource(fetchSource, null);
		}
		return builder;
	}

	/**
	 * 创建Builder
	 * @param queryParam
	 * @return
	 */
	private BoolQueryBuilder createBuilder(ESQueryParam queryParam) {

		// The term filter narrows hits without scoring; each keyword is a must clause, so all
		// keywords of one param have to match, and they are lowercased before querying.
		BoolQueryBuilder keywordQueryBuilder = QueryBuilders.boolQuery();

		keywordQueryBuilder.filter(packFilter(queryParam.getFilterKey(), queryParam.getFilterValue()));

		for (String keyword : queryParam.getKeywords()) {
			keywordQueryBuilder.must(createKeywordQuery(keyword.toLowerCase(), queryParam.getQueryFields()));
		}
		keywordQueryBuilder.boost(queryParam.getBoost());
		return keywordQueryBuilder;

	}

	/**
	 * 创建关键字查询
	 * @param keyword
	 * @param queryFields
	 * @return
	 */
	private static QueryBuilder createKeywordQuery(String keyword, String[] queryFields) {

		// Escaping happens before the bill-number test, so the pattern is checked against the
		// escaped text.
		keyword = DtsUtil.esQueryStringEscape(keyword);

		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		if (isBillNo(keyword)) {
			//通配符查询
			queryBuilder.should(createWildcardQuery(keyword, queryFields));
		} else {
			// 模糊匹配查询
			queryBuilder.should(createMultiMatchQuery(keyword, queryFields));
		}

		return queryBuilder;
	}

	/**
	 * 模糊匹配查询
	 * @param keyword
	 * @param queryFields
	 * @return
	 */
	private static QueryBuilder createMultiMatchQuery(String keyword, String[] queryFields) {
		MultiMatchQueryBuilder multiQueryBuilder = QueryBuilders.multiMatchQuery(keyword, queryFields);
		// PHRASE makes the keyword's terms match as a phrase within one of the fields rather than
		// as loose terms.
		multiQueryBuilder.type(MultiMatchQueryBuilder.Type.PHRASE);
		multiQueryBuilder.operator(Operator.AND);
		return multiQueryBuilder;
	}

	/**
	 * 通配符查询
	 * @param keyword
	 * @param queryFields
	 * @return
	 */
	private static QueryBuilder createWildcardQuery(String keyword, String[] queryFields) {
		// Prefix match: "ab123" becomes "ab123*", run on the keyword-suffixed form of each field;
		// with several fields the wildcard queries are joined as should clauses.
		String queryWord = String.format("%s*", keyword);
		if (queryFields.length == 1) {// 单个字段查询
			return QueryBuilders.wildcardQuery(DtsUtil.addKeywordSuffix(queryFields[0]), queryWord);
		}
		// 多个字段查询
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		for (String f : queryFields) {
			f = DtsUtil.addKeywordSuffix(f);
			queryBuilder.should(QueryBuilders.wildcardQuery(f, queryWord));
		}
		return queryBuilder;
	}

	/**
	 * 封装filter查询
	 * @param key
	 * @param value
	 * @return
	 */
	private QueryBuilder packFilter(String key, String value) {
		// Exact term match on the filter field, placed in filter context by the caller.
		return QueryBuilders.termQuery(key, value);
	}

	/**
	 * 封装返回值
	 * @param queryParams
	 * @return
	 */
	private String[] packResultField(List<ESQueryParam> queryParams) {
		// A set merges the return fields of all params and drops duplicates; the array's order is
		// not fixed.
		Set<String> set = new HashSet<>();
		for (ESQueryParam e : queryParams) {
			if(e.getReturnFields() != null) {
				set.addAll(Arrays.asList(e.getReturnFields()));
			}
		}
		return set.toArray(new String[] {});
	}

	/**
	 * 判断文本是否是单据号
	 *
	 * @param text
	 *            内容
	 * @return 是否单据号
	 */
	private static boolean isBillNo(String text) {
		return keywordPattern.matcher(text).matches();
	}

	/**
	 * 根据单据标识统计搜索结果
	 *
	 * @param entityNumberList
	 * @return Map：key为单据标识，value为搜索结果数量
	 */
	public Map<String, Long> countByEntityNumber(List<String> entityNumberList) {
		initClient(region);
		Map<String, Long> result = new HashMap<>();
		SearchRequest req = new SearchRequest(new String[] { getDataIndexName() });
		req.types(new String[] { type });

		SearchSourceBuilder builder = new SearchSourceBuilder();
		// One keyed filter per entity number, keyed by that number, so each bucket key names what
		// it counts; ["a","b"] gives buckets a and b holding the numbers of documents whose
		// entity-name field equals each.
		FiltersAggregator.KeyedFilter[] kf = new FiltersAggregator.KeyedFilter[entityNumberList.size()];
		for (int i = 0; i < entityNumberList.size(); i++) {
			kf[i] = new FiltersAggregator.KeyedFilter(entityNumberList.get(i),
					QueryBuilders.termQuery(DtsUtil.getEntityNameKey(), entityNumberList.get(i)));
		}

		AggregationBuilder agg = AggregationBuilders.filters(FILTER_AGG_NAME, kf);
		builder.aggregation(agg);

		// Size 0 returns no hits; only the aggregation counts are read.
		builder.size(0);
		req.source(builder);

		log.info("ais es count param: " + builder);

		try {
			SearchResponse sResponse = client.search(req, RequestOptions.DEFAULT);
			// Each bucket is copied as key to doc count; a missing aggregation leaves the map
			// empty.
			Filters filters = sResponse.getAggregations().get(FILTER_AGG_NAME);
			if (filters == null) {
				log.info("没有查询到任何结果！");
			} else {
				for (Filters.Bucket entry : filters.getBuckets()) {
					result.put(String.valueOf(entry.getKey()), entry.getDocCount());
				}
			}

		} catch (IOException e) {
			log.warn(e);
			throw new KDException(Constants.IO_ERROR);
		}

		return result;
	}

	public boolean isExistIndex(String indexName) throws IOException {
		GetIndexRequest indexRequest = new GetIndexRequest(new String[] { indexName });
		return getClient().indices().exists(indexRequest, RequestOptions.DEFAULT);
	}

	/**
	 * The region is normalised before lookup, so null and "" share the default region's instance.
	 */
	public static NLPEsAccess get(String region) {
		if (region == null || region.length() == 0)
			region = DtsUtil.getDefaultRegion();
		return getInstance(region);
	}

	private static NLPEsAccess getInstance(String region) {
		return instances.computeIfAbsent(region, i -> new NLPEsAccess(region));
	}

}
