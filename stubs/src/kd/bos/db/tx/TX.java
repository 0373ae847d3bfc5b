// Stands in for the host platform: a new transaction on its own connection; DB calls of this thread run in it until it is closed.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
	private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle requiresNew() {
		Connection c = DB.connect();
		try {
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw DB.error(e);
		}
		OPEN.get().push(c);
		return new TXHandle(c);
	}

	/** The connection of the innermost open transaction of this thread, or null. */
	public static Connection current() {
		return OPEN.get().peek();
	}

	static void end(Connection c) {
		OPEN.get().remove(c);
	}
}
