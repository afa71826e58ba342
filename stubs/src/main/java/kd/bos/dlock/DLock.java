// Stand-in for the platform API, written from this project's callers: a named lock held by one DLock instance at a
// time in this process; closing releases it, forceUnlock releases it whoever holds it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        return tryLock(0);
    }

    /** Waits up to the given milliseconds for the lock. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || holder == this) {
                    HELD.put(key, this);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (HELD.get(key) == this) {
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }

    public static void forceUnlock(String... keys) {
        synchronized (HELD) {
            for (String key : keys) {
                HELD.remove(key);
            }
            HELD.notifyAll();
        }
    }

    /** The holder of the key, or null when it is free. */
    public static DLockInfo getLockInfo(String key) {
        synchronized (HELD) {
            return HELD.containsKey(key) ? new DLockInfo() : null;
        }
    }
}
