package app.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Http Message headers.
 */
public final class HeaderMap implements Cloneable {
	/**
	 * Insertion order is kept for toString. Putting an existing name replaces its value but keeps
	 * its position. Names are case-sensitive.
	 */
	private final Map entries;

	public HeaderMap() {
		entries = new LinkedHashMap();
	}

	/**
	 * Returns the live map, so changes to it write through.
	 */
	public Map getEntries() {
		return entries;
	}

	public String getValue(String headerName) {
		return (String) entries.get(headerName);
	}

	public int getInt(String headerName) {
		return getInt(headerName, 0);
	}

	public int getInt(String headerName, int defaultValue) {
		String value = getValue(headerName);
		return value != null ? NumberUtils.parseInt(value, defaultValue) : defaultValue;
	}

	public void put(String headerName, String value) {
		entries.put(headerName, value);
	}

	public void putInt(String headerName, int value) {
		put(headerName, String.valueOf(value));
	}

	public void remove(String name) {
		entries.remove(name);
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Lines split on CR or LF, and blank lines are skipped. Only the first colon splits, so "Host:
	 * a:80" gives "a:80". Leading spaces of the value are dropped; the name is kept as written. A
	 * line with no colon, or one at the start, becomes a name with a null value.
	 */
	public void parse(String txt) {
		entries.clear();

		StringTokenizer tokenizer = new StringTokenizer(txt, "\r\n");

		String current;
		int colonIndex;
		while (tokenizer.hasMoreTokens()) {
			current = (String) tokenizer.nextToken();
			if (current.trim().length() == 0)
				continue;
			colonIndex = current.indexOf(':');
			if (colonIndex > 0) {
				put(current.substring(0, colonIndex), StringCodec.trimLeft(current.substring(colonIndex + 1)));
			} else {
				put(current, null);
			}
		}

	}

	@Override
	public String toString() {
		StringBuffer message = new StringBuffer();
		for (Iterator iteratorHeader = entries.entrySet().iterator(); iteratorHeader.hasNext();) {
			Map.Entry entry = (Map.Entry) iteratorHeader.next();
			message.append((String) entry.getKey()).append(": ").append((String) entry.getValue()).append("\r\n");
		}
		return message.toString();
	}

	/**
	 * The copy gets its own map, so later puts on either do not show in the other.
	 */
	@Override
	public Object clone() {
		try {
			super.clone();
		} catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
		}

		HeaderMap c = new HeaderMap();
		c.entries.putAll(entries);

		return c;
	}

}
