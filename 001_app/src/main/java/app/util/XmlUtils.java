package app.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlUtils {

	/**
	 * Searches the descendants of e, not e itself, depth-first in document order, and keeps
	 * descending into matches, so nested matches are included. Names compare by getNodeName, so
	 * any prefix must be part of tagName. getAttribute returns "" for a missing attribute, so an
	 * empty attrValue also matches elements without it.
	 */
	public static List findElements(Element e, String tagName, String attr, String attrValue) {
		List result = new ArrayList();

		NodeList each = e.getChildNodes();
		for (int i = 0, l = each.getLength(); i < l; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(tagName)) {
					String v = ((Element) node).getAttribute(attr);
					if (v != null && v.equals(attrValue)) {
						result.add(node);
					}
				}
				List otherResult = findElements((Element) node, tagName, attr, attrValue);
				if (otherResult != null)
					result.addAll(otherResult);
			}
		}
		return result;
	}

	/**
	 * Same search as findElements, but returns the first match in document order, or null.
	 */
	public static Element findElement(Element e, String tagName, String attr, String attrValue) {
		NodeList each = e.getChildNodes();
		for (int i = 0, l = each.getLength(); i < l; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals(tagName)) {
					String v = ((Element) node).getAttribute(attr);
					if (v != null && v.equals(attrValue)) {
						return (Element) node;
					}
				}
				Element otherElement = findElement((Element) node, tagName, attr, attrValue);
				if (otherElement != null)
					return otherElement;
			}
		}
		return null;
	}

	/**
	 * Returns only the first non-blank text child, not the joined text; CDATA children are not
	 * considered.
	 */
	public static String getText(Element e) {
		Text textEl = getTextNode(e);
		if (textEl == null)
			return null;

		return textEl.getData();
	}

	public static Text getTextNode(Element el) {
		return (Text) getChildOfType(el, Node.TEXT_NODE);
	}

	/**
	 * Searches the children of the given Element and returns the first child matching the given DOM node type, or null
	 * if none is found.
	 * @param el The DOM node Element to find matching child nodes of.
	 * @param nodeType The DOM node type to search for, i.e., Node.TEXT_NODE, Node.COMMENT_NODE, etc.
	 * @return A found child node of the given type, or null if not found.
	 */
	public static Node getChildOfType(Element el, short nodeType) {
		if (el == null)
			return null;

		NodeList children = el.getChildNodes();
		if (children == null || children.getLength() < 1)
			return null;

		Node child;
		short childType;
		for (int i = 0; i < children.getLength(); i++) {
			child = children.item(i);
			childType = child.getNodeType();
			if (childType == nodeType) {
				String data;
				// Whitespace-only text is skipped, so indentation between elements is never
				// returned. CDATA sections are Text nodes, so the cast holds for both.
				if (childType == Node.TEXT_NODE || childType == Node.CDATA_SECTION_NODE) {
					data = ((Text) child).getData();
					if (data == null || data.trim().length() < 1) {
						continue;
					}
				}
				return child;
			}
		}
		return null;
	}

	/**
	 * Looks at direct children only and returns the first match or null. Null arguments throw
	 * NullPointerException.
	 */
	public static Element getChild(Element parent, String tagName) {
		if (parent == null || tagName == null)
			throw new NullPointerException("Parent or tagname were null! parent = " + parent + "; tagName = "
					+ tagName);
		NodeList each = parent.getChildNodes();
		for (int i = 0, l = each.getLength(); i < l; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE && ((Element) node).getNodeName().equals(tagName)) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Follows only the first child matching each step, without backtracking. For {"a","b"}, if the
	 * first "a" has no "b", the result is null even when a later "a" has one. An empty path
	 * returns parent.
	 */
	public static Element getChildByPath(Element parent, String[] path) {
		if (parent == null || path == null)
			throw new NullPointerException("Parent or tagname were null! parent = " + parent + "; tagName = ");
		if (path.length == 0)
			return parent;
		NodeList each = parent.getChildNodes();
		for (int i = 0, l = each.getLength(); i < l; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE && ((Element) node).getNodeName().equals(path[0])) {
				String[] next = new String[path.length - 1];
				System.arraycopy(path, 1, next, 0, next.length);
				return getChildByPath((Element) node, next);
			}
		}
		return null;
	}

	/**
	 * Follows every matching branch and collects all end elements in document order. An empty path
	 * yields a list holding only parent.
	 */
	public static List getChildrenByPath(Element parent, String[] path) {
		if (parent == null || path == null)
			throw new NullPointerException("Parent or tagname were null! parent = " + parent + "; tagName = ");

		ArrayList l = new ArrayList();
		if (path.length == 0) {
			l.add(parent);
			return l;
		}
		NodeList each = parent.getChildNodes();
		for (int i = 0, len = each.getLength(); i < len; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE && ((Element) node).getNodeName().equals(path[0])) {
				String[] next = new String[path.length - 1];
				System.arraycopy(path, 1, next, 0, next.length);
				l.addAll(getChildrenByPath((Element) node, next));
			}
		}
		return l;
	}

	/**
	 * Direct children only, in document order; the list is empty when none match.
	 */
	public static List getChildren(Element parent, String tagName) {
		if (parent == null || tagName == null)
			throw new NullPointerException("Parent or tagname were null! parent = " + parent + "; tagName = "
					+ tagName);
		ArrayList l = new ArrayList();
		NodeList each = parent.getChildNodes();
		for (int i = 0, len = each.getLength(); i < len; i++) {
			Node node = each.item(i);
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE && ((Element) node).getNodeName().equals(tagName)) {
				l.add(node);
			}
		}
		return l;
	}

}
