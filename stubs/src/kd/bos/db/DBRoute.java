// Stands in for the host platform: names a database; here every route reaches the one database of DB.
package kd.bos.db;

public class DBRoute {
	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
