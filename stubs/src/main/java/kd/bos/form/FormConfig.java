// Stand-in for the host platform: the configuration of a form (forms of entities only).
package kd.bos.form;

import kd.bos.entity.MainEntityType;

public class FormConfig {

    private final String entityTypeId;
    private final String modelType;
    private final String listFormId;

    public FormConfig(MainEntityType type) {
        entityTypeId = type.getName();
        modelType = type.getModelType();
        listFormId = type.getListFormId();
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    public String getListFormId() {
        return listFormId;
    }
}
