// Stand-in for the platform API, written from this project's callers: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
