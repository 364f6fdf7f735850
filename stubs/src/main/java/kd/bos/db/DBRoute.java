// Stand-in for the host platform: a database route (one H2 database serves every route).
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
