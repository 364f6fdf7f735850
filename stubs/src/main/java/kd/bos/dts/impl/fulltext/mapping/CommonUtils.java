// Stand-in for the host platform: names of full-text documents and fields.
package kd.bos.dts.impl.fulltext.mapping;

public class CommonUtils {

    public static String getIdByEntityNamePkId(String entityName, String pkId) {
        return entityName + "_" + pkId;
    }

    public static String getLangPN(String propertyName, String lang) {
        return propertyName + "_" + lang;
    }

    public static String getPinyinPN(String propertyName) {
        return propertyName + "_py";
    }
}
