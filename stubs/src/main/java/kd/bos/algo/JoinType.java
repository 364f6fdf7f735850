// Stand-in for the host platform: join kinds.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
