/*
 * Derives search-engine settings and names from system properties and the request context: whether
 * the search server is configured, its key=value settings per region, index names, the document
 * type, the tenant key and field names used in documents. getServerConfig is the shared parser,
 * and the index name and data type lookups fall back to fixed defaults when its value is blank.
 */
package kd.bos.ais.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fulltext.common.util.CommonUtil;

public class DtsUtil {

    private static final String SERVER_KEY = "elasticsearch.server.aisearch";
    /**
     * Characters that esQueryStringEscape prefixes with a backslash; the leading pair in the
     * literal is one backslash.
     */
    private static final String ES_SPECIAL_CHARS = "\\+-=&|><!(){}[]^\"~*?:/";

    public static boolean isEnable() {
        return !StringUtils.isBlank(System.getProperty(SERVER_KEY));
    }

    public static String getDefaultRegion() {
        return "ais";
    }

    public static Map<String, String> getServerConfig(String region) {
        // Null or the default region reads the base key; region sg reads
        // elasticsearch.server.aisearch.sg.
        String key = region == null || getDefaultRegion().equals(region) ? SERVER_KEY : SERVER_KEY + "." + region;
        Map<String, String> config = new HashMap<>();
        String value = System.getProperty(key);
        if (value != null) {
            for (String pair : value.split(";")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    config.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
                }
            }
        }
        return config;
    }

    public static String getDataIndexName(String region) {
        String index = getServerConfig(region).get(Constants.SERVER_INDEX);
        return StringUtils.isBlank(index) ? CommonUtil.getIndexNamePrefix(region) + "_data" : index;
    }

    public static String getMonitorIndexName(String region) {
        return CommonUtil.getIndexNamePrefix(region) + "_monitor";
    }

    public static String getNewMonitorIndexName(String region) {
        return getMonitorIndexName(region) + "_new";
    }

    public static String getESDataType() {
        String type = getServerConfig(getDefaultRegion()).get(Constants.SERVER_DATA_TYPE);
        return StringUtils.isBlank(type) ? "_doc" : type;
    }

    public static String getDtsConfigEntityName() {
        return "data_sync_config";
    }

    public static String getAccountKey() {
        RequestContext rc = RequestContext.get();
        return rc.getAccountId() + "_" + rc.getTenantId();
    }

    public static String esQueryStringEscape(String keyword) {
        StringBuilder sb = new StringBuilder(keyword.length());
        for (char c : keyword.toCharArray()) {
            // Each special character gets one backslash before it, so a:b becomes a\:b, while
            // other characters pass unchanged.
            if (ES_SPECIAL_CHARS.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String addKeywordSuffix(String field) {
        return field + ".keyword";
    }

    public static String getEntityNameKey() {
        return "entityname.keyword";
    }

    public static String getTypeFieldName(String propertyName, String dataType) {
        return propertyName + "_" + dataType;
    }

    public static String getDefaultType() {
        return "text";
    }
}
