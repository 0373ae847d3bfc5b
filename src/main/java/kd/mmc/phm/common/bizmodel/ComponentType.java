/*
 * Component kinds of a designer business model; DesignerUtils matches them by name().
 */
package kd.mmc.phm.common.bizmodel;

/**
 * 业务模型设计器构件类型
 */
public enum ComponentType {
	DETAIL, EIGENVALUE, QUERY
}
