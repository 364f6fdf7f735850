/*
 * Turns searchable-form descriptions into Elasticsearch query parameters and forwards queries to
 * the NLP ES access of the default region. getQueryParam builds one parameter per form, filtered
 * by the lower-cased entity number. Its keywords are matched against the index field names that
 * getQueryFields derives from entity metadata. Fast search also returns those fields so results
 * can show a summary, while full search returns only the primary key and entity name.
 */
package kd.bos.ais.core.searcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.search.builder.SearchSourceBuilder;

import kd.bos.ais.core.db.SearchTypeManager;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.searcher.ESQueryParam;
import kd.bos.ais.util.DtsUtil;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dts.impl.fulltext.mapping.CommonUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.lang.Lang;

/**
 * 单据全文检索：按同步配置的字段在ES中查询
 */
public class BillFormSearcher {

    public static final String PKID = "pkid";
    public static final String ENTITY_NAME = "entityname";
    /**
     * 能做文本匹配的字段类型，数值、日期等字段不参与关键字查询
     */
    private static final Set<String> TEXT_TYPES = new LinkedHashSet<>(Arrays.asList("text", "combo", "mulcombo", "clob"));

    private static class Holder {
        private static final BillFormSearcher instance = new BillFormSearcher();
    }

    public static BillFormSearcher get() {
        return Holder.instance;
    }

    private NLPEsAccess es() {
        // The access object is resolved on every call, so each delegate uses whatever the default
        // region is at that moment.
        return NLPEsAccess.get(DtsUtil.getDefaultRegion());
    }

    public Map<String, Long> countByEntityNumber(List<String> entityNumbers) {
        return es().countByEntityNumber(entityNumbers);
    }

    public SearchSourceBuilder createBuilder(List<ESQueryParam> params) {
        return es().createBuilder(params);
    }

    public Map<String, String> getEsInfo() {
        return es().getEsInfo();
    }

    public List<Map<String, Object>> query(List<ESQueryParam> params, int size) {
        return es().query(params, size);
    }

    /**
     * 快搜：返回字段值用于展示摘要
     */
    public List<ESQueryParam> getFastResultQueryParam(List<BillForm> billForms, String[] keywords) {
        return getQueryParam(billForms, keywords, true);
    }

    /**
     * 全搜：只返回主键，结果按单据打开列表
     */
    public List<ESQueryParam> getFullResultQueryParam(List<BillForm> billForms, String[] keywords) {
        return getQueryParam(billForms, keywords, false);
    }

    private List<ESQueryParam> getQueryParam(List<BillForm> billForms, String[] keywords, boolean fast) {
        List<ESQueryParam> result = new ArrayList<>(billForms.size());
        for (BillForm billForm : billForms) {
            String[] fields = getQueryFields(billForm);
            ESQueryParam param = new ESQueryParam();
            param.setFilterKey(DtsUtil.getEntityNameKey());
            // The filter value is the entity number in lower case; for example, a form XY_Bill
            // filters on xy_bill.
            param.setFilterValue(billForm.getEntityNumber().toLowerCase());
            param.setKeywords(keywords);
            param.setQueryFields(fields);
            // The primary key and entity name are always returned. In fast mode the query fields
            // follow, so the caller can read the same values back for a summary.
            List<String> returnFields = new ArrayList<>(Arrays.asList(PKID, ENTITY_NAME));
            if (fast) {
                returnFields.addAll(Arrays.asList(fields));
            }
            param.setReturnFields(returnFields.toArray(new String[0]));
            result.add(param);
        }
        return result;
    }

    /**
     * 配置的字段（未给出时读实体的搜索配置）加上编码字段，换算成同步写入ES的字段名
     */
    public String[] getQueryFields(BillForm billForm) {
        String entityNumber = billForm.getEntityNumber();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> keys = new LinkedHashSet<>();
        // Field numbers on the form take priority even when the list is empty; only null falls
        // back to the entity configuration.
        if (billForm.getFieldNumber() != null) {
            keys.addAll(billForm.getFieldNumber());
        } else {
            String configured = SearchTypeManager.get().getEntityField(entityNumber);
            // A null configuration is treated as an empty string, so split does not fail.
            keys.addAll(Arrays.asList((configured == null ? "" : configured).split(",")));
        }
        // The bill number and number fields are always added. The set drops them if they are
        // already configured, and they are skipped below when the entity has no such field
        // property.
        keys.add("billno");
        keys.add("number");
        String lang = Lang.get().toString();
        Set<String> fields = new LinkedHashSet<>();
        for (String key : keys) {
            // Keys are trimmed because comma-separated configuration may contain spaces, as in "a,
            // b". Properties that are not field properties are skipped.
            IDataEntityProperty property = entityType.getAllFields().get(key.trim());
            if (!(property instanceof FieldProp)) {
                continue;
            }
            FieldProp field = (FieldProp) property;
            String name = field.getName();
            // A base data field searches both the referenced name in the current language and the
            // referenced number, each under the default type.
            if (field instanceof BasedataProp) {
                fields.add(DtsUtil.getTypeFieldName(CommonUtils.getLangPN(name + ".name", lang), DtsUtil.getDefaultType()));
                fields.add(DtsUtil.getTypeFieldName(name + ".number", DtsUtil.getDefaultType()));
            } else if (field.isMultiLang()) {
                fields.add(DtsUtil.getTypeFieldName(CommonUtils.getLangPN(name, lang), field.getType()));
                if (field.isPinyin()) {
                    fields.add(DtsUtil.getTypeFieldName(CommonUtils.getPinyinPN(name), field.getType()));
                }
            } else if (TEXT_TYPES.contains(field.getType())) {
                fields.add(DtsUtil.getTypeFieldName(name, field.getType()));
            }
        }
        return fields.toArray(new String[0]);
    }
}
