// Stand-in for the host platform: an entity property named in a full-text change.
package kd.bos.fulltext;

public class MatchProperty {

    private final String name;

    public MatchProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
