/*
 * Wraps two remote calls to the CbpService business service of the "ai" cloud's "cbp" app through
 * DispatchServiceHelper, each keyed by values from the current RequestContext. Both methods time
 * the call and log the result. Neither throws: a failure gives false for the init check, and a
 * ChatbotSession with unset fields for session creation.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.model.chatbot.ChatbotSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CbpServiceHelper {

	private static final String AI_CLOUD_ID = "ai";
	private static final String CBP_APP_ID = "cbp";
	private static final String CBP_SERVICE_NAME = "CbpService";

	private static Log log = LogFactory.getLog(CbpServiceHelper.class);

	/**
	 * 小K是否已经初始化了，调用失败时视为未初始化。
	 */
	public static boolean isXiaoKInit() {
		String accountId = RequestContext.get().getAccountId();
		String tenantId = RequestContext.get().getTenantId();
		long start = System.currentTimeMillis();
		try {
			// The remote result is cast and unboxed to boolean, so a null or non-boolean return
			// throws inside the try and ends up as false, the same as a failed call.
			boolean init = (boolean) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, CBP_APP_ID, CBP_SERVICE_NAME,
					"isLittleKInit", new Object[] { accountId, tenantId });
			log.info(String.format("CbpService.isLittleKInit() 耗时：%sms，结果：%s", System.currentTimeMillis() - start, init));

			return init;
		} catch (Exception e) {
			log.warn(String.format("%s.isLittleKInit() invoke fail. %s", CBP_SERVICE_NAME, e.getMessage()));

			return false;
		}
	}
	/**
	 * 创建会话
	 * 
	 * @return ChatbotSession
	 */
	public static ChatbotSession newSession() {
		// Created before the call so the method never returns null. On a failed call or a reply
		// without a "data" object the session keeps its default field values, so callers must
		// check getSessionId themselves.
		ChatbotSession cs = new ChatbotSession();
		final String openId = RequestContext.get().getUserOpenId();
		try {
			long start = System.currentTimeMillis();
			String jsonString = (String) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, CBP_APP_ID,
					CBP_SERVICE_NAME, "newSession", new Object[] { openId });
			log.info(String.format("CbpService.newSession() 耗时：%sms，结果：%s", System.currentTimeMillis() - start, jsonString));

			JSONObject all = SerializationUtils.fromJsonString(jsonString, JSONObject.class);
			JSONObject data = all.getJSONObject("data");
			if (data == null) {
				log.warn(String.format("CbpService.newSession()接口返回结果里没有data。返回结果：%s", jsonString));
				return cs;
			}
			cs.setSessionId(data.getString("sessionId"));
			cs.setAppId(data.getString("appId"));
			cs.setServerHost(data.getString("serverHost"));
			String welcome = data.getString("welcome");
			cs.setWelcome(welcome);
			// Only logs: a session with a null or empty sessionId is still returned to the caller.
			if (cs.getSessionId() == null || cs.getSessionId().isEmpty()) {
				log.warn(String.format("对话平台newSession()接口返回结果里没有sessionId。返回结果：%s", jsonString));
			}
		} catch (Exception e) {
			log.warn(String.format("%s.newSession() invoke fail. %s", CBP_SERVICE_NAME, e.getMessage()), e);
		}

		return cs;
	}
}
