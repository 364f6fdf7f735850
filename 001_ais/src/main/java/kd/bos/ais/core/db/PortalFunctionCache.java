/*
 * Returns the ids of all dev-portal business apps except those whose id is a key of the run-mode
 * app blacklist. The query runs fresh on every call; nothing is kept between calls.
 */
package kd.bos.ais.core.db;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class PortalFunctionCache {

    public static Set<String> getCanShowAppPkidOfDBCenter() {
        Set<String> blacklist = RunModeServiceHelper.getAppBlacklist().keySet();
        return QueryServiceHelper.query("bos_devportal_bizapp", "id", null).stream()
                .map(e -> e.getString("id")).filter(id -> !blacklist.contains(id)).collect(Collectors.toSet());
    }
}
