// Stand-in for the platform API, written from this project's callers: application metadata; in this stand-in an application's id is its number, and no application has menus.
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** An application's information. */
    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AppInfo getAppInfo(String appId) {
        return appId == null ? null : new AppInfo(appId);
    }

    /** The menu of the application; none, as the stand-in holds no menus. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return null;
    }
}
