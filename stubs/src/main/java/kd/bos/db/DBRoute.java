// Stand-in for the platform API, written from this project's callers: a database route; the stand-in has one store.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
