// Stand-in for the host platform: names the database a DB call runs against (all routes share one embedded H2 database).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
