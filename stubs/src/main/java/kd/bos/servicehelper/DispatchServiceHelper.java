// Stand-in for the host platform: calls a service of another cloud/app (here: the stand-in services in kd.bos.host).
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.CbpService;
import kd.bos.host.QingSearchService;

public class DispatchServiceHelper {

    private static final Map<String, Object> services = new HashMap<>();

    static {
        services.put("CbpService", new CbpService());
        services.put("QingSearchService", new QingSearchService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // cloudId and appId serve only in the error message in this stub, which finds the service
        // by name among its two local services, while the platform dispatches by cloud and app as
        // well.
        Object service = services.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
