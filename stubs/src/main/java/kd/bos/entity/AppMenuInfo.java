// Stand-in for the platform API, written from this project's callers: a menu of an application.
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String shortcutIcon;

    public AppMenuInfo(String id, String shortcutIcon) {
        this.id = id;
        this.shortcutIcon = shortcutIcon;
    }

    public String getId() {
        return id;
    }

    public String getShortcutIcon() {
        return shortcutIcon;
    }
}
