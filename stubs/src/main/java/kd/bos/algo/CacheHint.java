// Stand-in for the platform API, written from this project's callers: how a DataSet is cached (one way here).
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
