// Stand-in for the host platform: changes the full-text index of an entity.
package kd.bos.fulltext;

public interface FullTextUpdater {

    void deleteAll(String entityNumber);

    void deleteProperty(String entityNumber, MatchProperty[] properties);

    void addProperty(String entityNumber, MatchProperty[] properties);
}
