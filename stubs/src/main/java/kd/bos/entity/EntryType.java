// Stand-in for the host platform: entity type of entry rows (id, seq and the entry's fields).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
