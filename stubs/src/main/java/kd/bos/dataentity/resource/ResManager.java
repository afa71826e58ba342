// Stand-in for the platform API, written from this project's callers: resources resolve to the text given in the code.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** Returns the text, formatted with the arguments when there are any. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
