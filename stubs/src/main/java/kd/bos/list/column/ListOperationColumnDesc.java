// Stand-in for the host platform: description of a list operation column (its key), the source of its PackageDataEvent.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
