// Stand-in for the host platform: the business apps (entity bos_devportal_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    private static final String FIELDS = "id,number,name,bizcloud,type";

    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", FIELDS, null);
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query("bos_devportal_bizapp", FIELDS, new QFilter[]{new QFilter("bizcloud", "=", cloudId)});
    }
}
