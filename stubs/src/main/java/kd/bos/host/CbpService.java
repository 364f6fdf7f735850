// Stand-in for the chat bot platform service reached through DispatchServiceHelper (cloud "ai", app "cbp").
package kd.bos.host;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

public class CbpService {

    public boolean isLittleKInit(String accountId, String tenantId) {
        return !Platform.query("select faccountid from t_cbp_init where faccountid = ? and ftenantid = ?", accountId,
                tenantId).isEmpty();
    }

    public String newSession(String openId) {
        JSONObject data = new JSONObject();
        data.put("sessionId", UUID.randomUUID().toString());
        data.put("appId", "cbp");
        data.put("serverHost", System.getProperty("cbp.server.host"));
        data.put("welcome", "您好，" + RequestContext.get().getUserName());
        JSONObject all = new JSONObject();
        all.put("data", data);
        return all.toJSONString();
    }
}
