// Stand-in for the host platform: a plain list column of one field key (toString gives the key).
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
