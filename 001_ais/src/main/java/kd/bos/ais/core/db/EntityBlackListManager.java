package kd.bos.ais.core.db;

import java.util.List;

public class EntityBlackListManager {
    public static List<String> getEntityBlackList() { throw new UnsupportedOperationException("todo"); }
}
