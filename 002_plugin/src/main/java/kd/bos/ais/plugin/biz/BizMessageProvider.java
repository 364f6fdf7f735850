/*
 * Builds the localized message reported when a plugin class cannot be instantiated, with the class
 * name filled in.
 */
package kd.bos.ais.plugin.biz;

import kd.bos.dataentity.resource.ResManager;

public class BizMessageProvider {

    public static String getCreateInstanceFailMsg(String clazz) {
        return String.format(ResManager.loadKDString("实例化插件%s遇到问题。", "BizMessageProvider_0", "bos-ais-formplugin"), clazz);
    }
}
