/*
 * Supplies search settings: fixed result limits, NLP service URLs built from a system property,
 * and a community-search switch read from an application parameter. Each URL getter reads the
 * property again on every call.
 */
package kd.bos.ais.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 配置类
 */

public class SearchConfig {

    private static Log log = LogFactory.getLog(SearchConfig.class);

    public static int getFastResultLimit() {
        // Fixed at 5, not read from any setting.
        return 5;
    }

    public static int getLastMenuLimit() {
        return 5;
    }

    /**
     * NLP服务的主机
     */
    public static String getNLPHost() {
        // Throws KDException when the property is missing or blank. Otherwise it trims the value
        // and appends a trailing slash if absent, so each URL getter can append a relative path
        // directly.
        String key = "portal.search.nlp.host";
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            log.warn(String.format("System.getProperty(\"%s\")值为空!", key));
            throw new KDException(new ErrorCode("nlp config error",
                    ResManager.loadKDString("自然语言处理的服务器地址还没配置，请联系管理员配置！",
                            "SearchConfig_0", "bos-ais-core")));
        }
        value = value.trim();
        if (!value.endsWith("/")) {
            return value + "/";
        }
        return value;
    }

    /**
     * 分词服务的Url
     */
    public static String getWordSegmentUrl() {
        // Throws the same configuration error whenever the host property is unset.
        return getNLPHost() + "nlp_basic_server/segment";
    }

    /**
     * 意图分类服务的URL
     */
    public static String getIntentClassifyUrl() {
        return getNLPHost() + "nlpservice/intentclassify";
    }

    /**
     * 根据搜索词获取业务含义的URL
     */
    public static String getNL2SqlUrl() {
        return getNLPHost() + "nlpservice/nl2sql";
    }

    /**
     * 纠错服务的URL
     */
    public static String getSpellCorrectionUrl() {
        return getNLPHost() + "nlpservice/error_correct";
    }

    /**
     * 重排序算法URL
     */
    public static String getRerankUrl() {
        return getNLPHost() + "nlpservice/rerank";
    }

    /**
     * 是否开启了社区搜索
     * 参数key：knowledge_search
     */
    public static boolean isSearchHelp() {
        // Reads the cached parameter for a fixed app id and organisation 100000. Only an explicit
        // Boolean.FALSE disables community search. A null, any other value, or a failed lookup all
        // count as enabled.
        try {
            String paramKey = "knowledge_search";
            String appId = "83bfebc8000037ac";
            AppParam apm = new AppParam();
            apm.setAppId(appId);
            apm.setOrgId(100000L);
            Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
            return !Boolean.FALSE.equals(paramValue);
        } catch (Exception e) {
            log.warn(String.format("获取是否开启云社区搜索遇到问题：%s", e.getMessage()), e);
            return true;
        }
    }
}
