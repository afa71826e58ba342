// Stand-in for the platform API, written from this project's callers: text helpers.
package kd.bos.entity.plugin.support.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
