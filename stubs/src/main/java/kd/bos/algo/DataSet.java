// Stand-in for the host platform: a set of rows to iterate, filter, join and union.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    DataSet filter(String expression);

    DataSet union(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    @Override
    void close();
}
