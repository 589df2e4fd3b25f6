// Stand-in for the host platform: entity type of sub-entry rows (rows under an entry row).
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
