// Stand-in for the host platform: turns monitored rows into full-text documents.
package kd.bos.dts.impl.fulltext;

import java.util.List;
import java.util.Map;

import kd.bos.dts.RowInfo;
import kd.bos.fulltext.MatchProperty;

public interface Mapper {

    List<RowInfo> preHandle(List<RowInfo> rows);

    Map<?, ?> convert2Es(String tableName, RowInfo row);

    String getKeyId(RowInfo row);

    boolean checkTable(String tableName);

    String getFieldStoredName(String tableName, String field);

    String getIndexName(String object);

    String getESDataType();

    void setRegion(String region);

    void deleteEntity(String entityNumber);

    void deleteEntityFileds(String entityNumber, List<MatchProperty> match);

    void initCreateEntityMeta(String entityNumber, List<MatchProperty> match);
}
