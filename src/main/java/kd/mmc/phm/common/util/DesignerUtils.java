/*
 * Queries the designer components of a business model from a single entity, by model key and
 * optionally by component type. queryComponent returns a DataSet with the component and data_tag
 * columns for the caller to read.
 */
package kd.mmc.phm.common.util;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.bizmodel.ComponentType;

/**
 * 业务模型设计器构件查询
 */
public class DesignerUtils {

	private static final String COMPONENT = "phm_bizmodel_component";

	/** 业务模型是否由设计器构件定义 */
	public static boolean exists(Object bizModelPk) {
		return QueryServiceHelper.exists(COMPONENT, new QFilter("bizmodelid", "=", bizModelPk).toArray());
	}

	/** 业务模型某类构件：component, data_tag */
	public static DataSet queryComponent(Object bizModelPk, ComponentType type) {
		QFilter filter = new QFilter("bizmodelid", "=", bizModelPk);
		// The stored type is the enum constant's name, such as EIGENVALUE, not a lowercase code.
		filter.and("componenttype", "=", type.name());
		return ORM.create().queryDataSet("DesignerUtils.queryComponent", COMPONENT, "component,data_tag", filter.toArray());
	}

	/**
	 * Sized so that expectedSize entries fit without rehashing, unlike new HashMap(n), which
	 * treats n as a raw capacity.
	 */
	public static <K, V> Map<K, V> newHashMapWithExpectedSize(int expectedSize) {
		return Maps.newHashMapWithExpectedSize(expectedSize);
	}
}
