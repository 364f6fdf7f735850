/*
 * Builds the list of searchable forms for the current user and language from enabled, fully synced
 * configuration rows, and caches that list as JSON. The cache key includes a version value.
 * removeAllCache writes a new version, which moves every user's lookup to a fresh key instead of
 * deleting old keys. getSearchableBillForm returns the cached list and falls back to
 * doGetSearchableBillForm on a miss.
 */
package kd.bos.ais.core.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ais.core.EntityConfigProxy;
import kd.bos.ais.model.BillForm;
import kd.bos.ais.model.SynStatusEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SearchEntityUserCache {

    private static final Log log = LogFactory.getLog(SearchEntityUserCache.class);

    private static final String VERSION_KEY = "ais.billform.version";

    private static class Holder {
        private static final SearchEntityUserCache INSTANCE = new SearchEntityUserCache();
    }

    public static SearchEntityUserCache get() {
        return Holder.INSTANCE;
    }

    public void removeAllCache() {
        // System.nanoTime gives a new version value, so later lookups build keys that earlier
        // entries do not match.
        CacheManager.get().put(VERSION_KEY, String.valueOf(System.nanoTime()));
    }

    public List<BillForm> doGetSearchableBillForm() {
        // Only rows with enable set to true and status equal to the DONE sync number are loaded.
        QFilter[] filters = {new QFilter("enable", "=", Boolean.TRUE), new QFilter("status", "=", SynStatusEnum.DONE.getNumber())};
        List<BillForm> billForms = new ArrayList<>();
        for (DynamicObject cfg : QueryServiceHelper.query("ais_entity_cfg", "entitynumber,entityfield", filters)) {
            String entityNumber = cfg.getString("entitynumber");
            try {
                BillForm billForm = new BillForm(entityNumber, entityNumber,
                        SearchTypeManager.get().isBaseData(FormMetadataCache.getFormConfig(entityNumber).getModelType()));
                Map<String, String> fieldNameMap = EntityMetaManager.get().getEntitySearchConfigableField(entityNumber);
                List<String> fieldNames = new ArrayList<>();
                List<String> fieldNumbers = new ArrayList<>();
                // A configured field is kept only if the entity's configurable-field map still
                // contains it. Names and numbers are added in step, so index i in both lists
                // refers to the same field.
                for (String field : EntityConfigProxy.unpackEntityField(cfg.getString("entityfield"))) {
                    if (fieldNameMap.containsKey(field)) {
                        fieldNumbers.add(field);
                        fieldNames.add(fieldNameMap.get(field));
                    }
                }
                billForm.setFieldName(fieldNames);
                billForm.setFieldNumber(fieldNumbers);
                billForms.add(billForm);
            } catch (Exception e) {
                log.warn(String.format("ais--entity %s cannot be searched: %s", entityNumber, e.getMessage()), e);
            }
        }
        CacheManager.get().put(getUserKey(), SerializationUtils.toJsonString(billForms));
        return billForms;
    }

    public List<BillForm> getSearchableBillForm() {
        String value = CacheManager.get().get(getUserKey());
        return value == null ? doGetSearchableBillForm() : SerializationUtils.fromJsonStringToList(value, BillForm.class);
    }

    private String getUserKey() {
        // The key joins version, user id and language with dots, so each user and language gets a
        // separate entry.
        return "ais.billform." + CacheManager.get().get(VERSION_KEY) + "." + RequestContext.get().getCurrUserId() + "." + Lang.get();
    }
}
