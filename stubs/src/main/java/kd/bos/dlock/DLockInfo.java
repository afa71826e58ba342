// Stand-in for the platform API, written from this project's callers: tells that a DLock key is held.
package kd.bos.dlock;

public class DLockInfo {
    DLockInfo() {
    }
}
