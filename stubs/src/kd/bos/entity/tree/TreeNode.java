// Stands in for the host platform: a tree node as JSON bean.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
	private String longNumber;
	private List<TreeNode> children;

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}
}
