// Stand-in for the platform API, written from this project's callers: the text cache of one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
