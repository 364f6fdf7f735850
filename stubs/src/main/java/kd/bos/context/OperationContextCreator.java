// Stand-in for the host platform: creates the operation context of background work (nothing to do here).
package kd.bos.context;

public class OperationContextCreator {

    public static Object getOrCreateDefault(String name) {
        return RequestContext.get();
    }
}
