/*
 * Splits text into words by posting it to a remote word-segmentation service, whose URL comes from
 * SearchConfig, through a lazily created singleton. tokenize builds form parameters from the
 * current RequestContext, unwraps the nested data.data.result array of the JSON reply and drops
 * blank entries. A missing level in the reply or an IOException becomes a KDException.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.Constants;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NLPTokenizer {

	private static final Log log = LogFactory.getLog(NLPTokenizer.class);

	/**
	 * Holder-class idiom: the instance is created on the first call to get(), and the JVM's class
	 * initialisation makes that creation happen once even under concurrent calls.
	 */
	private static class Holder {
		private static final NLPTokenizer instance = new NLPTokenizer();
	}

	public static NLPTokenizer get() {
		return Holder.instance;
	}

	private NLPTokenizer() {
	}

	/**
	 * 分词
	 * 
	 * @param text 文本
	 * @return 分词序列
	 */
	public String[] tokenize(String text) {
		String url = SearchConfig.getWordSegmentUrl();


		try {
			Map<String, String> params = new HashMap<>();
			RequestContext rc = RequestContext.get();
			params.put("text", text);
			params.put("request_id", rc.getTraceId());
			params.put("traceId", rc.getTraceId());
			params.put("accountId", rc.getAccountId());
			params.put("tenantId", rc.getTenantId());

			log.info(String.format("ais--分词接口, url=%s, param=%s", url, params));
			long start = System.currentTimeMillis();

			String resp = AisUtil.postByFormUrlEncoded(url,null, params);
			
			log.info(String.format("ais--分词接口，耗时： %s ms, result: %s", System.currentTimeMillis() - start, resp));

			JSONObject json = SerializationUtils.fromJsonString(resp, JSONObject.class);

			JSONObject data = json.getJSONObject("data");
			checkNotNull(data);
			data = data.getJSONObject("data");
			checkNotNull(data);

			JSONArray result = data.getJSONArray("result");
			checkNotNull(result);

			List<String> words = new ArrayList<>();
			// The blank check uses the trimmed value, but the word kept is the untrimmed original,
			// so a result of ["ab ", " ", "c"] returns ["ab ", "c"].
			for (int i = 0; i < result.size(); i++) {
				String s = result.getString(i).trim();
				if (!s.isEmpty()) {
					words.add(result.getString(i));
				}
			}

			return words.toArray(new String[0]);
		} catch (IOException e) {
			log.warn("调用NLP分词接口遇到问题。", e);

			throw new KDException(Constants.IO_ERROR);
		}
	}

	private void checkNotNull(Object value) {
		if (value == null) {
			throw new KDException(new ErrorCode("nlp error",
					ResManager.loadKDString("调用中文分词接口遇到问题", "NLPTokenizer_0", "bos-ais-core")));
		}
	}

}
