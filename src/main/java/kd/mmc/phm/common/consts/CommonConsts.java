/*
 * Holds the database route that direct SQL calls here use for the phm database.
 */
package kd.mmc.phm.common.consts;

import kd.bos.db.DBRoute;

/**
 * 公共常量
 */
public class CommonConsts {

	public static final DBRoute ROUTE_PHM = DBRoute.of("phm");
}
