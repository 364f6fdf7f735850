/*
 * Produces the credentials a client needs for speech recognition. The app id, API key and secret
 * are read from system properties on every call, so a changed property is used on the next call.
 * The timestamp, the key and the resulting signature are returned together in one model.
 */
package kd.bos.ais.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.ais.model.AsrInfoModel;
import kd.bos.ais.util.Constants;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;

/**
 * 语音识别授权：appId + apiKey + ts 用 ais.asr.secret 做 HmacSHA256 签名（base64）
 */
public class AsrAuthorizer {

    private static class Holder {
        private static final AsrAuthorizer instance = new AsrAuthorizer();
    }

    public static AsrAuthorizer get() {
        return Holder.instance;
    }

    public AsrInfoModel getAuthInfo() {
        String appId = System.getProperty("ais.asr.appid");
        String apiKey = System.getProperty("ais.asr.apikey");
        String secret = System.getProperty("ais.asr.secret");
        // If any of the three values is blank, the call stops with the sign error before any
        // signing is tried.
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(apiKey) || StringUtils.isBlank(secret)) {
            throw new KDException(Constants.SIGN_ERROR);
        }
        AsrInfoModel info = new AsrInfoModel();
        info.setAppId(appId);
        info.setApiKey(apiKey);
        // The timestamp is set first and then read back through getTs, so the signed string and
        // the returned ts are the same value. For example, ts 42 signs appId + apiKey + "42".
        info.setTs(System.currentTimeMillis());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal((appId + apiKey + info.getTs()).getBytes(StandardCharsets.UTF_8));
            info.setSign(Base64.getEncoder().encodeToString(sign));
        } catch (Exception e) {
            throw new KDException(Constants.SIGN_ERROR);
        }
        return info;
    }
}
