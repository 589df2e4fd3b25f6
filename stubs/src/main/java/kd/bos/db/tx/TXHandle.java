// Stand-in for the host platform: a transaction scope; the outermost scope puts the store back on close when a rollback was marked.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.MemoryStore;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle root;
    private final TXHandle previous;
    private final Map<String, LinkedHashMap<String, DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer) {
        this.root = outer == null ? this : outer.root;
        this.previous = CURRENT.get();
        this.snapshot = outer == null ? MemoryStore.snapshot() : null;
        CURRENT.set(this);
    }

    static TXHandle current() {
        return CURRENT.get();
    }

    public void markRollback() {
        this.rollback = true;
        root.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CURRENT.set(previous);
        if (root == this && rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
