package kd.bos.ais.core.db;

import java.util.Set;

public class PortalFunctionCache {
    public static Set<String> getCanShowAppPkidOfDBCenter() { throw new UnsupportedOperationException("todo"); }
}
