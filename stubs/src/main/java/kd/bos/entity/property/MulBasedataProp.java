// Stand-in for the platform API, written from this project's callers: a kind of property.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    public boolean isMustInput() {
        return false;
    }
}
