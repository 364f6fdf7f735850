/*
 * Answers an AI command that searches bills from a natural-language sentence: the "query"
 * parameter goes to NLUInvoker, which routes it to a bill form and parses filter conditions. On
 * success, the result holds the form's localized display name, the parsed condition description
 * and the whole BillSearchParam as JSON. doAICommand only wraps generateApiResult, logging the
 * output and turning any exception that escapes into one fixed failure message. generateApiResult
 * returns its own failures for an empty query, for no recognised intention (code NOT_MINE with an
 * empty message) and for a parse that yields no filters.
 */
package kd.bos.ais.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ais.core.NLUInvoker;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.api.WebApiResponse;
import kd.bos.ais.util.CollectionUtil;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 自然语言搜索单据
 */
public class PortalNLPSearchWebApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(PortalNLPSearchWebApiPlugin.class);

    private static final String KEY_IN_QUERY = "query";
    /**
     * Unlike the other two output keys, which carry readable text, this one carries the full
     * search parameter serialized to a JSON string.
     */
    private static final String KEY_OUT_UNSEEN_DATA = "unseenData";
    private static final String KEY_OUT_ENTITY_NAME = "entityName";
    private static final String KEY_OUT_CONDITION = "queryCondition";
    /**
     * Returned as the error code, with an empty message, when routing produces no BillSearchParam
     * at all.
     */
    private static final String ERROR_CODE_NONE_INTENTION = "NOT_MINE";

    public void doAICommand(AICommandEvent e) {
        Map<String, Object> parameter = e.getCommand().getParameter();
        try {
            ApiResult result = generateApiResult(parameter);
            // Output is logged only on this path; serializing the result for the log happens
            // inside the try, so a failure there also ends in the generic failure below.
            log.info(String.format("ais api, ouput: %s", SerializationUtils.toJsonString(result)));
            e.setResult(result);
        } catch (Exception exc) {
            String msg = CommonUtil.getStackTrace(exc);
            log.warn("ais api error: " + msg);
            // The stack trace goes only to the warn log; the caller always gets the same localized
            // message, whatever the cause.
            e.setResult(
                    ApiResult.fail(ResManager.loadKDString("自然语言搜索单据遇到问题。", "PortalNLPSearchWebApiPlugin_0",
                            "bos-ais-formplugin")));
        }
    }

    private ApiResult generateApiResult(Map<String, Object> parameter) {
        // The cast sits outside the inner try, so a non-String "query" value throws
        // ClassCastException up to doAICommand's catch rather than the one below.
        String query = (String) parameter.get(KEY_IN_QUERY);
        log.info(String.format("ais api, input: %s", parameter.toString()));
        if (query == null || query.isEmpty()) {
            return ApiResult.fail(
                    ResManager.loadKDString("参数query为空", "PortalNLPSearchWebApiPlugin_1", "bos-ais-formplugin"));
        }
        ApiResult apiResult = null;
        try {
            long ts = System.currentTimeMillis();
            // Only the query text and the current time are passed; the other arguments are null or
            // false.
            BillSearchParam billSearchParam = NLUInvoker.get().routeAndParseFilter(null, query, ts, null, false);
            if (billSearchParam == null) {
                return ApiResult.fail("", ERROR_CODE_NONE_INTENTION);
            }
            // The sentence matched a bill but no usable condition was parsed, so the user is asked
            // to rephrase instead of searching everything.
            if (CollectionUtil.isNullOrEmpty(billSearchParam.getFilters())) {
                return ApiResult
                        .fail(ResManager.loadKDString("小K不明白你说的查询条件，请换个说法试试", "PortalNLPSearchWebApiPlugin_2",
                                "bos-ais-formplugin"));
            }
            Map<String, Object> content = new HashMap<>();
            String billFormId = billSearchParam.getBillFormId();
            // A lookup failure here, such as a form id with no metadata, is caught below and
            // reported as the generic search problem.
            content.put(KEY_OUT_ENTITY_NAME, getBillFormDisplayName(billFormId));
            content.put(KEY_OUT_CONDITION, billSearchParam.getDesc());
            content.put(KEY_OUT_UNSEEN_DATA, SerializationUtils.toJsonString(billSearchParam));
            apiResult = ApiResult.success(new WebApiResponse(content));
        } catch (Exception exc) {
            String msg = CommonUtil.getStackTrace(exc);
            log.warn("ais api error: " + msg);
            apiResult = ApiResult.fail(
                    ResManager.loadKDString("小k找单据时遇到了些问题，请稍后再试", "PortalNLPSearchWebApiPlugin_3",
                            "bos-ais-formplugin"));
        }
        return apiResult;
    }

    /**
     * Resolves the form id to its form config, then to the main entity type through the config's
     * entity type id, and returns that type's display name in the current locale.
     */
    private String getBillFormDisplayName(String billFormId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
        MainEntityType entity = EntityMetadataCache.getDataEntityType(formConfig.getEntityTypeId());
        LocaleString displayName = entity.getDisplayName();
        return displayName.getLocaleValue();
    }
}
