// Stand-in for the platform API, written from this project's callers: the type of a sub-entry's rows.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
