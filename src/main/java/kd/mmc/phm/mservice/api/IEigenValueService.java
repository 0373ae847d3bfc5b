/*
 * Service contract for eigenvalue calculation, for saving results from a snapshot, and for
 * updating process data.
 */
package kd.mmc.phm.mservice.api;

import java.util.Map;

/**
 * 特征值计算服务
 */
public interface IEigenValueService {

	String eigenCalc(String idStr, String entryIdStr);

	String saveCalcResult(String id, String entryId, String tableName, String snapshotKey);

	Map<String, Object> updateProcessData(String processNum, String orgNum, String processHistroyNum, String copyVersion);
}
