// Stand-in for the host platform: query result rows to iterate once, closed after use.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        closed = true;
    }
}
