/*
 * Parses calculation tree XML into CalculationTreeNode objects, recursing into child node elements
 * only.
 */
package kd.mmc.phm.common.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.errorcode.PHMErrorCode;

/**
 * 计算树解析：嵌套的 <node id=".."> 元素
 */
public class CalculationTreeUtils {

	public static CalculationTreeNode getTreeNodeByXml(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return toTreeNode(root);
		} catch (Exception e) {
			// Any parser setup or parse failure becomes a business exception that carries the
			// original message.
			throw new KDBizException(e, PHMErrorCode.bizException, e.getMessage());
		}
	}

	private static CalculationTreeNode toTreeNode(Element element) {
		// A missing id attribute gives an empty string, because DOM getAttribute returns "" for
		// absent attributes.
		CalculationTreeNode treeNode = new CalculationTreeNode(element.getAttribute("id"));
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text, comments and elements with other names are skipped together with everything
			// below them; for example, <node id="a"><x><node id="b"/></x></node> yields a with no
			// children.
			if (child instanceof Element && "node".equals(child.getNodeName())) {
				treeNode.getChilds().add(toTreeNode((Element) child));
			}
		}
		return treeNode;
	}
}
