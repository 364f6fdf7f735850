package kd.bos.ais.core;

import java.util.HashMap;
import java.util.List;

import kd.bos.dts.impl.fulltext.mapping.TableMeta;

/**
 * Maps string keys to lists of table metadata and also carries an update time and a count, both
 * set by callers. Only the update time has a getter.
 */
public class TableMetaCacheData extends HashMap<String, List<TableMeta>> {
    private long updateTime;
    private int esDataCount;

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setEsDataCount(int esDataCount) {
        this.esDataCount = esDataCount;
    }
}
