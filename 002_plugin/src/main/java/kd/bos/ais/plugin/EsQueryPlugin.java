/*
 * Runs a raw Elasticsearch search typed into a form and shows the result. Clicking the query
 * button sends the text of query_param to query. query parses that text as a search source JSON
 * body, runs it against the default region's data index and type, and returns the response text.
 * click then wraps that response, parsed to a map, with the connection host, port, index and data
 * type, and writes the JSON into query_result. All plugin instances share clients through a static
 * map keyed by host and port.
 */
package kd.bos.ais.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ais.core.searcher.BillFormSearcher;
import kd.bos.ais.util.DtsUtil;
import kd.bos.ais.util.EsUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * ES查询
 *
 */
public class EsQueryPlugin extends AbstractFormPlugin {
	
	private static Log log = LogFactory.getLog(EsQueryPlugin.class);
	
	private static final String KEY_QUERY = "btn_query";
	
	private static Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>();
	
	/**
	 * Set by initClient before each search, so the instance holds whichever cached client matches
	 * the current configuration.
	 */
	private RestHighLevelClient client;
	
	/**
	 *初始化ES客户端，按ip和端口缓存
	 */
	private void initClient() {
		// A client is created only the first time a host and port pair is seen, and later calls
		// reuse it, so the user name and password are used only at creation. Integer.parseInt
		// throws if the port is not numeric.
		Map<String, String> configMap = BillFormSearcher.get().getEsInfo();
		String ip = configMap.get("ip");
		String httpport = configMap.get("port");
		String userName = configMap.get("username");
		String pwd = configMap.get("password");
		client = clientCacheMap.computeIfAbsent(ip + httpport, i -> EsUtil.createRestHighLevelClient(ip, Integer.parseInt(httpport),userName,pwd));
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnQuery = this.getView().getControl(KEY_QUERY);
		btnQuery.addClickListener(this);
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		if(StringUtils.equals(source.getKey(), KEY_QUERY)) {
			CodeEdit codeEdit = this.getView().getControl("query_param");
			String param = codeEdit.getText();
			// query returns "" when the text cannot be parsed or the search fails, and that empty
			// string is what gets parsed into queryResult.
			String queryResult = query(param);
			CodeEdit resultEdit = this.getView().getControl("query_result");
			//将es信息和查询返回数据都返回到客户端
			Map<String,Object> result = new HashMap<>();
			result.put("queryResult",SerializationUtils.fromJsonString(queryResult,HashMap.class));
			Map<String, String> allConfigMap = BillFormSearcher.get().getEsInfo();
			// Only host, port, index and type are copied into the returned info, so the user name
			// and password from the full configuration are not sent to the client.
			Map<String, String> configMap = new HashMap<>();
			configMap.put("ip",allConfigMap.get("ip"));
			configMap.put("port",allConfigMap.get("port"));
			configMap.put("index",getDataIndexName(DtsUtil.getDefaultRegion()));
			configMap.put("data_type",DtsUtil.getESDataType());
			result.put("es_info",configMap);
			resultEdit.setText(SerializationUtils.toJsonString(result));
		}
	}
	
	private String query(String query) {
		initClient();//因为地区等信息更改可能会导致ip,port更改，所以每次都重新初始化client
		SearchRequest req = new SearchRequest(getDataIndexName(DtsUtil.getDefaultRegion()));
		req.types(DtsUtil.getESDataType());
		SearchSourceBuilder builder = new SearchSourceBuilder();
		SearchModule searchModule = new SearchModule(Settings.EMPTY, false, Collections.emptyList());
		// The registry built from a SearchModule lets the parser recognize the standard query and
		// aggregation names. A parse failure is shown to the user, and the search is skipped with
		// an empty result.
		try(XContentParser parser = XContentFactory.xContent(XContentType.JSON).createParser(new NamedXContentRegistry(searchModule.getNamedXContents()),null, query)) {
			builder.parseXContent(parser);
		}catch (Exception e) {
			String msg = CommonUtil.getStackTrace(e);
			log.warn("ES查询遇到问题。"+msg);
			this.getView().showErrMessage(ResManager.loadKDString("ES查询遇到问题", "EsQueryPlugin_0", Constant.PROJECT_NAME), msg);
			return "";
		}
		req.source(builder);
		try {
			SearchResponse sResponse = client.search(req, RequestOptions.DEFAULT);
			return sResponse.toString();
		}catch (Exception e) {
			String msg = CommonUtil.getStackTrace(e);
			log.warn("ES检索遇到问题。"+msg);
			this.getView().showErrMessage(ResManager.loadKDString("ES查询遇到问题", "EsQueryPlugin_0", Constant.PROJECT_NAME), msg);
			return "";
		}
	}
	
	private String getDataIndexName(String region) {
		return DtsUtil.getDataIndexName(region);
	}
}
