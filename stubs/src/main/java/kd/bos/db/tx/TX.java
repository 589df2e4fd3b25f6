// Stand-in for the host platform: opens transaction scopes over the in-memory store (required joins the open one).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        return current == null ? new TXHandle(null) : new TXHandle(current);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }
}
