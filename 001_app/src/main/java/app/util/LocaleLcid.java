package app.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provide LCID (Locale Identifier)s for supported Java Locales (language &
 * country combinations).
 */
public class LocaleLcid {

	/** Default LCID */
	private static final short defaultLcid = 1033;

	/** Map relating Locales to locale IDs */
	private static Map lcidByLocale;
	static {
		List locales = new LinkedList();
		locales.add(new Object[] { Locale.ENGLISH, Integer.valueOf(1033) });
		locales.add(new Object[] { Locale.CHINA, Integer.valueOf(2052) });
		locales.add(new Object[] { Locale.JAPAN, Integer.valueOf(1041) });
		locales.add(new Object[] { Locale.KOREA, Integer.valueOf(1042) });
		// Keys match by equals on language, country and variant, so "en_US" finds no entry here;
		// only a bare "en" locale hits the first row.
		locales.add(new Object[] { new Locale("pt", "BR", ""), Integer.valueOf(1046) });

		// Build the map of locales -> lcids
		lcidByLocale = new HashMap();
		for (Iterator iterator = locales.iterator(); iterator.hasNext();) {
			Object[] lcidInfo = (Object[]) iterator.next();
			lcidByLocale.put(lcidInfo[0], lcidInfo[1]);
		}
	}

	public static short getDefaultLcid() {
		return getLcid(Locale.getDefault());
	}

	/**
	 * Any locale without an exact entry, null included, returns defaultLcid.
	 */
	public static short getLcid(Locale locale) {
		Integer value = (Integer)lcidByLocale.get(locale);
		return value == null ? defaultLcid : value.shortValue();
	}

}
