/*
 * Serializable description of one node in a process: its status, entry id, and the ids of the
 * nodes before and after it. equals and hashCode use only id, so two objects with the same id but
 * a different status collapse into one entry in a set or as map keys.
 */
package kd.mmc.phm.mservice.model.process;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 流程自动更新中的节点：同一节点 id 即同一节点
 */
public class ProcessEventNode implements Serializable {

	private static final long serialVersionUID = -2740577145542139013L;

	private String id;

	/**
	 * name has no getter and appears only in toString.
	 */
	private String name;

	private String status;

	private long entryId;

	/**
	 * The lists are stored by reference as passed, so later changes to the caller's lists show
	 * through the getters.
	 */
	private List<String> previousNodeIds;

	private List<String> nextNodeIds;

	public ProcessEventNode(String id, String name, String status, long entryId, List<String> previousNodeIds, List<String> nextNodeIds) {
		this.id = id;
		this.name = name;
		this.status = status;
		this.entryId = entryId;
		this.previousNodeIds = previousNodeIds;
		this.nextNodeIds = nextNodeIds;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public long getEntryId() {
		return entryId;
	}

	public List<String> getPreviousNodeIds() {
		return previousNodeIds;
	}

	public List<String> getNextNodeIds() {
		return nextNodeIds;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProcessEventNode && Objects.equals(id, ((ProcessEventNode) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return String.format("ProcessEventNode(id=%s, name=%s, status=%s, entryId=%s, previous=%s, next=%s)", id, name, status, entryId,
				previousNodeIds, nextNodeIds);
	}
}
