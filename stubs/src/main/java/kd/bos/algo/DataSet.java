// Stand-in for the host platform: a result set of rows with named columns.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
