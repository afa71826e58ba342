// Stand-in for the platform API, written from this project's callers: the type of a link entry's rows (source-bill links).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
