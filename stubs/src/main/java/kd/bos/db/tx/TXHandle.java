// Stand-in for the host platform: a transaction scope; kept as a plain block that records a rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private boolean closed;

    public void markRollback() {
        this.rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
