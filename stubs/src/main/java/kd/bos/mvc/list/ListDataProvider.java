// Stand-in for the host platform: loads the rows of a list (base data resolved).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, null, qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (int i = start; i < rows.length && i < start + limit; i++) {
            data.add(rows[i]);
        }
        return data;
    }
}
