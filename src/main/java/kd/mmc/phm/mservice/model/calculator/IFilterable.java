/*
 * CalcEnv puts the rows in VALUES before calling applyFilter and reads the filtered rows back from
 * it afterwards.
 */
package kd.mmc.phm.mservice.model.calculator;

import kd.mmc.phm.mservice.model.filter.CompareSetting;
import kd.mmc.phm.mservice.model.filter.IFilterNode;

/**
 * 可被筛选节点过滤的节点：过滤当前线程 AbstractCalculator.VALUES 中的数据
 */
public interface IFilterable {

	void applyFilter(IFilterNode filter, CompareSetting setting);
}
