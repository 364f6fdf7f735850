// Stand-in for the host platform: form configurations, taken from the entity definitions (throws for unknown forms).
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(EntityMetadataCache.getDataEntityType(formId));
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
