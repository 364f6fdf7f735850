/*
 * Calls the NLP service's HTTP endpoints to route a search text to one bill form, turn the text
 * into filters for that form, and correct spelling. Routing optionally corrects the text first,
 * then sends the candidate forms with their captions to intent classification. It then calls
 * nl2sql for the chosen form, passing the form's configured search fields. Every call goes through
 * post, which unwraps the nested result or throws a KDException whose message depends on the error
 * code the caller passed.
 */
package kd.bos.ais.core;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ais.core.db.SearchEntityUserCache;
import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.BillSearchParam;
import kd.bos.ais.model.Filter;
import kd.bos.ais.util.AisUtil;
import kd.bos.ais.util.Constants;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

// 调用NLP算法服务：意图分类、语义转SQL、纠错
public class NLUInvoker {

    private static final Log log = LogFactory.getLog(NLUInvoker.class);

    private static class Holder {
        private static NLUInvoker instance = new NLUInvoker();
    }

    public static NLUInvoker get() {
        return Holder.instance;
    }

    /**
     * This overload always runs spelling correction first.
     */
    public BillSearchParam routeAndParseFilter(BillForm billForm, String text, long ts, IPageCache pageCache) {
        return routeAndParseFilter(billForm, text, ts, pageCache, true);
    }

    // billForm null: route among the user's searchable bill forms, else only that form may match;
    // correct: run the error correction on the text first.
    public BillSearchParam routeAndParseFilter(BillForm billForm, String text, long ts, IPageCache pageCache, boolean correct) {
        // The corrected query is what every service sees, while the original text is kept as the
        // input text on the result.
        String query = correct ? spellCorrection("ALL", text) : text;
        List<BillForm> forms = billForm == null ? SearchEntityUserCache.get().getSearchableBillForm() : Collections.singletonList(billForm);
        JSONArray candidates = new JSONArray();
        for (BillForm form : forms) {
            // Each candidate is an id/name pair: the form number and its entity's caption.
            candidates.add(item(form.getNumber(), SearchTypeManager.get().getCaption(form.getEntityNumber())));
        }
        JSONObject req = new JSONObject();
        req.put("text", query);
        req.put("candidates", candidates);
        // If the answer has no billFormId, getString gives null, and the loop below matches no
        // form.
        String billFormId = post(SearchConfig.getIntentClassifyUrl(), req, Constants.NLU_ERR_CODE).getString("billFormId");
        log.info(String.format("ais nlu(ts=%s) %s routes to %s", ts, query, billFormId));
        for (BillForm form : forms) {
            if (form.getNumber().equals(billFormId)) {
                BillSearchParam param = nl2sql(form.getNumber(), form.getEntityNumber(), query);
                param.setInputText(text);
                return param;
            }
        }
        // Returns null when the service picks a form outside the candidates, or none at all.
        return null;
    }

    public String spellCorrection(String type, String text) {
        JSONObject req = new JSONObject();
        req.put("type", type);
        req.put("text", text);
        return post(SearchConfig.getSpellCorrectionUrl(), req, Constants.NLU_ERR_CODE).getString("text");
    }

    public BillSearchParam doNL2sql(String entityNumber, String text) {
        // Here the entity number also serves as the bill form id sent to the service.
        BillSearchParam param = nl2sql(entityNumber, entityNumber, text);
        param.setInputText(text);
        return param;
    }

    private BillSearchParam nl2sql(String billFormId, String entityNumber, String text) {
        JSONObject req = new JSONObject();
        req.put("text", text);
        req.put("billFormId", billFormId);
        req.put("fields", fields(entityNumber));
        JSONObject result = post(SearchConfig.getNL2SqlUrl(), req, Constants.NLP_PARSE_ERROR_CODE);
        BillSearchParam param = new BillSearchParam();
        param.setBillFormId(billFormId);
        param.setFilters(result.getJSONArray("filters").toJavaList(Filter.class));
        param.setDesc(result.getString("desc"));
        return param;
    }

    // The configured search fields with their captions; a basedata field is searched by its name.
    private JSONArray fields(String entityNumber) {
        JSONArray fields = new JSONArray();
        String configured = SearchTypeManager.get().getEntityField(entityNumber);
        // An entity with no configured fields sends an empty list rather than failing.
        if (configured == null) {
            return fields;
        }
        Map<String, IDataEntityProperty> props = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        // Example: the configured value "a, b" trims to the keys a and b. Keys that are not among
        // the entity's fields are skipped.
        for (String key : configured.split(",")) {
            IDataEntityProperty prop = props.get(key.trim());
            if (prop != null) {
                // A basedata field named customer is sent as customer.name, so the filter applies
                // to the referenced record's name.
                String id = prop instanceof BasedataProp ? prop.getName() + ".name" : prop.getName();
                fields.add(item(id, prop.getDisplayName().getLocaleValue()));
            }
        }
        return fields;
    }

    private JSONObject item(String id, String name) {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("name", name);
        return item;
    }

    /**
     * The answer is expected as {code, data:{data:{result}}}, and only code 0 returns the inner
     * result.
     */
    private JSONObject post(String url, JSONObject req, String errorCode) {
        String answer = null;
        try {
            answer = AisUtil.postJson(url, req.toJSONString());
            JSONObject all = JSON.parseObject(answer);
            // fastjson's getIntValue reads a missing code as 0, so a missing code counts as
            // success.
            if (all.getIntValue("code") == 0) {
                return all.getJSONObject("data").getJSONObject("data").getJSONObject("result");
            }
        } catch (IOException | RuntimeException e) {
            log.warn(String.format("ais nlp %s failed: %s", url, e.getMessage()), e);
            throw new KDException(e, error(errorCode), e.getMessage());
        }
        // Reached when code is non-zero; the raw answer goes into both the log and the exception
        // message.
        log.warn(String.format("ais nlp %s answered %s", url, answer));
        throw new KDException(error(errorCode), answer);
    }

    private ErrorCode error(String errorCode) {
        // Only NLU_ERR_CODE gets the language-understanding message; every other code gets the
        // nl2sql message.
        String msg = Constants.NLU_ERR_CODE.equals(errorCode)
                ? ResManager.loadKDString("调用语义理解服务失败：%s", "NLUInvoker_0", "bos-ais-core")
                : ResManager.loadKDString("调用语义转SQL服务失败：%s", "NLUInvoker_1", "bos-ais-core");
        return new ErrorCode(errorCode, msg);
    }
}
