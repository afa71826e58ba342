// Stand-in for the platform API, written from this project's callers: whether an object was read from the store,
// and which of its properties were set since (the store updates only those).
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> changed = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    void setChanged(String name) {
        changed.add(name.toLowerCase(Locale.ROOT));
    }

    /** Whether the property was set since the object was read or saved. */
    public boolean isChanged(String name) {
        return changed.contains(name.toLowerCase(Locale.ROOT));
    }
}
