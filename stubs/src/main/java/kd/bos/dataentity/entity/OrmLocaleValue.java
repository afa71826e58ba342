// Stand-in for the platform API, written from this project's callers: the value of a multi-language field: text by language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    /** The language every stored text is kept under. */
    public static final String LANG = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        put(LANG, text);
    }

    public String getLocaleValue() {
        return get(LANG);
    }

    @Override
    public String toString() {
        String s = get(LANG);
        return s == null ? "" : s;
    }
}
