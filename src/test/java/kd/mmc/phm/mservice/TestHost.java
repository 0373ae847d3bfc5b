package kd.mmc.phm.mservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.host.PhmHost;

/**
 * Boots the host stand-in once per test run and runs a test's own seed statements.
 */
public final class TestHost {
	private static boolean booted;

	private TestHost() {
	}

	public static synchronized void boot(String... statements) {
		if (!booted) {
			PhmHost.boot();
			booted = true;
		}
		for (String sql : statements) {
			DB.execute(DBRoute.of("phm"), new SqlBuilder().append(sql));
		}
	}
}
