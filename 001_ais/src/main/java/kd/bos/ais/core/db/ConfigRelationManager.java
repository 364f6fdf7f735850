package kd.bos.ais.core.db;

import kd.bos.dataentity.entity.DynamicObject;

public class ConfigRelationManager {
    public static DynamicObject newDynamicObject(long cfgPk, long refPk) { throw new UnsupportedOperationException("todo"); }
    public static void deleteByCfgPk(Object[] cfgPks) { throw new UnsupportedOperationException("todo"); }
}
