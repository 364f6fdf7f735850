package kd.bos.ais.core.db;

import java.util.List;
import java.util.Set;

import kd.bos.ais.model.DtsConfigContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DtsManager {
    public static void upgrade() { throw new UnsupportedOperationException("todo"); }
    public static void updateEnable(Object[] dtsPks, boolean enable) { throw new UnsupportedOperationException("todo"); }
    public static DynamicObjectCollection query(String[] entityNumbers, String selectFields) { throw new UnsupportedOperationException("todo"); }
    public static long[] genId(int count) { throw new UnsupportedOperationException("todo"); }
    public static DynamicObject createDtsDO(long dtsId, String entityNumber, String entityFields, boolean enable) { throw new UnsupportedOperationException("todo"); }
    public static void justInsert(List<DynamicObject> dtsList) { throw new UnsupportedOperationException("todo"); }
    public static void justInsert(long dtsId, String entityNumber, String entityFields, boolean enable) { throw new UnsupportedOperationException("todo"); }
    public static DynamicObject insert(String entityNumber, String entityFields, boolean enable, DtsConfigContext ctx) { throw new UnsupportedOperationException("todo"); }
    public static List<DynamicObject> insert(List<DynamicObject> dtsList, DtsConfigContext ctx) { throw new UnsupportedOperationException("todo"); }
    public static DynamicObjectCollection queryByPk(Object[] pks, String selectFields) { throw new UnsupportedOperationException("todo"); }
    public static int updateEntityField(long dtsId, String entityFields, boolean enable) { throw new UnsupportedOperationException("todo"); }
    public static void delete(Object[] dtsPks) { throw new UnsupportedOperationException("todo"); }
    public static QFilter getAisFilter() { throw new UnsupportedOperationException("todo"); }
    public static Set<String> getDtsSupportField(Set<String> fields) { throw new UnsupportedOperationException("todo"); }
}
