/*
 * Keeps a process-wide map of string settings. The map is seeded with defaults when the single
 * instance is built, and later overwritten by rows from a database query. refreshIfDue reloads
 * from the database at most once per interval, and only when the XML config's enabled flag is set.
 * Callers read values through getValue, getInt, getBoolean and hasFlag, which fall back to "", 0
 * and false for keys that are absent. hasFlag reads per-item flags stored under composite keys,
 * which seedDefaults builds from keyNames and tableSpecs. cleanOldFiles is a separate task: it
 * deletes stale files in a directory whose path is assembled from system properties and config.
 */
package app.chat4;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.scope.IScope;

import com.norvodex.videochat.StringDecoder;

public class SettingsCache {
	
	/**
	 * Holds the one instance, which getInstance creates lazily on its first call.
	 */
	private static SettingsCache instance;
	
	/**
	 * Taken from the DatabaseConnector singleton in the constructor; loadValues borrows its
	 * connection for each reload.
	 */
	private DatabaseConnector database;
	
	/**
	 * Set before seedDefaults runs, because several defaults and the load query are built from its
	 * extra field, and the cleanup path uses its pathSuffix.
	 */
	private XmlConfig appConfig;
	
	/**
	 * Maps String keys to String values. Every getter casts entries to String and calls toString,
	 * so a non-String entry throws ClassCastException and a null entry throws NullPointerException
	 * on read.
	 */
	public HashMap values = new HashMap();
	
	/**
	 * Five names. Index j here pairs with the j-th flag character of every tableSpecs entry, so
	 * each flag string must have at least five characters.
	 */
	private String[] keyNames = { StringDecoder.decode("YTdkZm02", "7f64c395169ccb8e62f07e8186562c85", "aTRuYw=="), StringDecoder.decode("bWJv", "bc52f4c4fb25b9f20360766bd498c99e", "Y2Q1"), StringDecoder.decode("cDJyYWU1bT", "2a50c23bc55df9ef7ce9651303f710b5", "BpY3UybTM="), StringDecoder.decode("dWVzZW", "eecf6ecaacc12a730e609713ca9c8fc2", "VjcmY="), StringDecoder.decode("Zzd1Y2U1", "7c55714ecc0123236eb4c926fad59712", "czV0Nw==") };
	
	/**
	 * Fifteen specs. Each one decodes to an item name and a flag string joined by a separator.
	 * seedDefaults combines them with keyNames into up to 5 × 15 = 75 flag keys.
	 */
	private String[] tableSpecs = { StringDecoder.decode("YzhyOWU5YTB0MWU2X2RyNm81", "899016d65e610b4c2ef10aa2f92b41d4", "b2VtNi0xMTAxYjE0MWMwMg=="), StringDecoder.decode("bzNwMGVlbmNfYXc3ZTFiMmMx", "30eca71219af25f935de3de2f6f83628", "YTltYS1mMTIxNTFmMTkxMw=="), StringDecoder.decode("djRpYWU5dzZfMnc1ZTRiZmM0", "4a96254f45deffe982db8124b01e39a6", "YTVtZC1lMWYxZjFlMTkxOA=="), StringDecoder.decode("czllN3Q5X2JjMGE5bTVfMHNidDZh", "979b0950b62f604210045fcf384b87dd", "MnRmdTZzMC00MTIxMTEwMTAxNA=="), StringDecoder.decode("dmNpM2U1d2VfMmNlYWRtNF9hcDhlYXJlbW", "c35e2ed4a8aec5abe3e1ba8852647a22", "NpNXNhc2JpZW8zbmUtMTFiMWEwODA4MDU="), StringDecoder.decode("djVpZWVhdzJfOG1hdWRsNnRjaTNwZmxm", "5ea28ad6c3fff51234df739c1fa96a1a", "ZWZfNWMxYTJtMy00MWQxZjE3MTMxOQ=="), StringDecoder.decode("ZzlhOGw4bDdlM3I4eWZfNGE1YzNj", "988738f4532eeb4f60f80981191591d9", "MmVlc2VzYi00MWYxNjEwMWYxOA=="), StringDecoder.decode("Z2NhNWxibDVlY3JheWZfZHI0ZWVj", "c5b5cafd4e8083109fb0f32d92d36fe8", "OG8wcjhkMy0xMTAxOTFmMWIwMA=="), StringDecoder.decode("cGR1Y2IwbDdpMWNhX2R2Mm80", "dc071ad2456279f2875124a5765d5c6f", "aTVjNmUyLTcxOTFmMTIxODE3"), StringDecoder.decode("cDByOGk3dmVhNnQ2ZWNfOHZmbz", "087e66c8f571dc7fa6445a41553ef51e", "VpN2MxZWQtYzE3MWYxYTE2MTQ="), StringDecoder.decode("cDlyZGk2djNhMnRmZTFfM21k", "9d632f13dbe1a46598acbc09ad3ff3c0", "c2JnZS0xMWExNDE2MTUxOQ=="), StringDecoder.decode("ZGFyOGFld2RpZG4xZ2", "a8edd1ff65e5f9bd997adcb889d9f987", "YtZjE2MTUxZTE1MWY="), StringDecoder.decode("cDB1OWI0bGRpOWM3XzdwY2kxY2NfNH", "094d977c1c4c08069fbd73bd01d26e65", "NjaDBhOHIwZTYtOTFmMWIxZDE3MDM="), StringDecoder.decode("cDByY2k5djVhZnQ3ZWFfN3BkaTZjMF81", "0c95f7a7d605148a583eeafd16ad206b", "czFoNGE4cmFlNS04MTMxZTFlMWExZjBk"), StringDecoder.decode("c2FoMm9ld2FfNGlmcG", "a2ea4fabaf1a0d429b391173c3d2db79", "EtYjFhMWYwMTBhMDA=") };
	
	/**
	 * Stored in whole seconds since the epoch, not milliseconds. Its starting value of 0 makes the
	 * first refreshIfDue call reload at once.
	 */
	public static long lastCleanupTime = 0L;
	
	public static long pendingCount = 0L;
	
	/**
	 * refreshIfDue multiplies this by 60, so with the value 5 a reload can happen at most once
	 * every 300 seconds.
	 */
	private static int intervalMinutes = 5;
	
	/**
	 * Builds only the defaults; nothing is read from the database here. Rows are loaded later when
	 * refreshIfDue calls loadValues.
	 */
	public SettingsCache() {
		// Must be assigned before seedDefaults runs, since that method reads appConfig.extra.
		appConfig = XmlConfig.getInstance();
		database = DatabaseConnector.getInstance();
		seedDefaults();
	}
	
	public void loadValues() {
		// The query text is a decoded prefix, then appConfig.extra, then a decoded suffix, so the
		// table it reads depends on the config value.
		String sql = String.valueOf(StringDecoder.decode("c2NlYWw0ZThjYnQ1IGMq", "ca48b5c9f23d2e8ca28c6b7c329d7d76", "OSBmZjJyM29kbTIgZQ==")) + appConfig.extra + StringDecoder.decode("czllY3QwdD", "9c0798e2ac12c41002a88019634c78ba", "dpOW44Z2U=");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = database.getConnection().prepareStatement(sql);
			rs = ps.executeQuery();
			// Rows are copied one by one with putValue. A key returned twice keeps the value of
			// the later row, and keys not in the result keep whatever value they already had.
			while(rs.next()) {
				String rowKey = rs.getString(StringDecoder.decode("czdlMXRhXzFwYXIw", "71a1a008822a3e9fe232eebfd9c21acf", "bzYqJCU2lnV6Zewb"));
				String rowValue = rs.getString(StringDecoder.decode("czVlMHQ5X2J2", "509b85d267e0433ca74046971e428146", "OGE1bGR1MmU2"));
				// A row with a null key or a null value is skipped, so no entry in the map ever
				// holds null from the database.
				if(rowKey != null && rowValue != null) {
					putValue(rowKey, rowValue);
				}
			}
		} catch(SQLException ex) {
			// On an SQLException the stack trace is printed and reading stops. Rows stored before
			// the failure remain in the map.
			ex.printStackTrace();
		} finally {
			// The result set is closed before its statement. Each close has its own try block, so
			// a failure closing one still lets the other close. The connection itself is left
			// open, because it belongs to DatabaseConnector.
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException ex) {
					ex.printStackTrace();
				}
			}
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	// Deletes files older than one hour that are not listed in the active records
	public void cleanOldFiles(IScope scope) {
		// Names of active records. A file survives if its name, with the marker suffix stripped,
		// equals one of these entries.
		Vector allRecords = VideoChatAdapter.getInstance().getAllRecords();
		Date expirationTime = new Date();
		// One hour in milliseconds. For example, a file last modified at T ms is deleted only once
		// the current time passes T + 3,600,000.
		long myInterval = 3600000L;
		// Base directory taken from a system property. If the property is unset, getProperty
		// returns null and the indexOf below throws NullPointerException.
		String basePath = System.getProperty(StringDecoder.decode("cmNlZmRmNWQu", "cffd04ff323cf06c3d5f66c90e69f804", "MHI0b2ZvZnQz"));
		// When the path begins with the decoded prefix, its first character is dropped before the
		// rest of the path is appended.
		if(basePath.indexOf(StringDecoder.decode("L2Qv", "d88948581d1139f54d9827b1ddc16e7f", "OA==")) == 0) {
			basePath = basePath.substring(1);
		}
		// Joins the base with fixed decoded segments and appConfig.pathSuffix, using a separator
		// read from system properties between the parts.
		basePath = String.valueOf(basePath) + System.getProperty(StringDecoder.decode("ZjRpNWw5ZTUuNnNkZWRw", "45956ddab81e0c831df8c19c5b58d208", "YWFicjhhMXRlbzByYw==")) + StringDecoder.decode("dzBlMWI4YT", "01836aa26797cd3ba87684f0dfbd5666", "NwNnBhc2E=") + System.getProperty(StringDecoder.decode("ZjRpYmxmZTguOHMyZTJw", "4bf8822e8cb5792ed829a2ed3a211025", "ZWT4uqSoQiP2jizqBE==")) + appConfig.pathSuffix + System.getProperty(StringDecoder.decode("ZmVpM2xkZTcuY3NjZThw", "e3d7cc8d13cf479a6ade6feb6da8a075", "ZGExcjNhY3RmbzRyNw==")) + StringDecoder.decode("czV0YnJlZT", "5be9d9894d545caa8fbe67118689cadd", "lhZG05czg=");
		File d = new File(basePath);
		// File.list returns null when the path is not a directory or cannot be read. In that case
		// the loop is skipped and nothing is deleted.
		String[] files = d.list();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				String _sItem = files[i];
				File f = new File(String.valueOf(basePath) + System.getProperty(StringDecoder.decode("ZjVpOWwwZTkuZXMzZWNw", "5909e3c0fd068b5a296ee0a21b58ce73", "MGAxqvEuQNK3qopeMo==")) + _sItem);
				String fileName = f.getName();
				// If the decoded marker occurs anywhere after position 0, the last five characters
				// are cut off. For example, a 12-character name compares as its first 7
				// characters. A name that starts with the marker keeps its full name.
				if(f.getName().indexOf(StringDecoder.decode("LjNtNWUz", "353c801a76d868780f0cf6a1d9a4745f", "dGNhOA==")) > 0) {
					fileName = f.getName().substring(0, f.getName().length() - 5);
				}
				// Deletes a file only when both conditions hold: it is not an active record and it
				// is older than the interval. The result of delete is ignored, so a file that
				// fails to delete is simply tried again on the next call.
				if(!allRecords.contains(fileName) && f.lastModified() + myInterval < expirationTime.getTime()) {
					f.delete();
				}
			}
		}
	}
	
	/**
	 * For each default key, sets the value when the key is absent, and in the else-if branches
	 * replaces an empty value. The later blocks also replace a key mapped to null. The key tested
	 * and the key written in each block are separately decoded literals.
	 */
	private void seedDefaults() {
		if(!values.containsKey(StringDecoder.decode("bTBlOG1lYjhlNXI1cz", "08e85554e4b2729bf5576d67b9a581a4", "VfNHRlYTRiYmwyZTc="))) {
			// This default is the config's extra value with a decoded suffix appended, so it
			// changes with the config.
			putValue(StringDecoder.decode("bTZlOW0xYjVlZXJjcz", "6915ec3e2f8069aa49b55e4fc8942d50", "NfZXQyYWZiOGwwZTY="), String.valueOf(appConfig.extra) + StringDecoder.decode("bTllZW0wYj", "9e02fdc80066fd23aafdffbd7045e4ec", "JlZnJkc2M="));
		} else if(((String) values.get(StringDecoder.decode("bWJlMW1mYjRlY3Jhcz", "b1f4ca28831325e7c92284892e4e5fac", "JfOHQ4YTNiMWwzZTI="))).toString().equals("")) {
			putValue(StringDecoder.decode("bTBlZW0zYmRlZXI2cz", "0e3de66bd9cec4f44f5fc84628733075", "ZfYnRkYTliY2xlZWM="), String.valueOf(appConfig.extra) + StringDecoder.decode("bWVlZG1iYj", "edb2274ce0561735e6e05cdf5c071324", "JlMnI3czQ="));
		}
		if(!values.containsKey(StringDecoder.decode("bWVlMG04YjVlMXJic2ZfY2k2", "e0851bfc6361acc781ed5ad3315d5731", "bjNmNm8xX2F0Y2FjYjdsOGUx"))) {
			putValue(StringDecoder.decode("bWZlNm01YjJlMHIwczhfZmll", "f652008fe2c22f45e2c74cb51de782d9", "bjJmY28yXzJ0ZmE0YjVsZWUy"), String.valueOf(appConfig.extra) + StringDecoder.decode("bWVlZm0wYjhlY3I1", "ef08c5d92ba0a9ac55fa7ead597d0c82", "c2RfOWkybmJmYW8w"));
		} else if(((String) values.get(StringDecoder.decode("bWVlOW1iYmFlZXJlc2NfMmk2", "e9baeec264109cca0183375535210cba", "bjRmMW8wXzl0Y2FjYmFsMGUx"))).toString().equals("")) {
			putValue(StringDecoder.decode("bWZlNW0yYjJlNnJjczVfNmli", "f5226c56b2c0c6745be55563aa1881b2", "bjJmY28wX2N0NmE3YjRsNWVi"), String.valueOf(appConfig.extra) + StringDecoder.decode("bWNlYW0yYjdlZHI1", "ca27d5a6340b59657591615a5c685792", "c2FfNmkzbjRmMG9i"));
		}
		if(!values.containsKey(StringDecoder.decode("aWZkZV81ZjNp", "fe5361db6499d17559e24ef02ec6bf0a", "NmUxbGRkYg=="))) {
			putValue(StringDecoder.decode("aTFkZl83Zjhp", "1f78a97da2357dc056148dfd358929a9", "YWU5bDdkZA=="), StringDecoder.decode("aTFk", "15bbba3b610eb81eb54f91f67b83a21f", "NQ=="));
		} else if(((String) values.get(StringDecoder.decode("aTNkOV8xZjVp", "3915298f4ad739e8103a91244d95af28", "MmU5bDhkZg=="))).toString().equals("")) {
			putValue(StringDecoder.decode("aWZkZl82ZjJp", "ff62bee4a187f916da6705e31a4c6a05", "YmVlbGVkNA=="), StringDecoder.decode("aTdk", "76111bd684fccda4a7332ee3caf28b7d", "Ng=="));
		}
		if(!values.containsKey(StringDecoder.decode("dTRzOWVkcjFuM2EwbTdl", "49d1307b63977e18d49583eb17c889c9", "Yl82ZjNpOWU3bDdkZQ=="))) {
			putValue(StringDecoder.decode("dTJzN2U0cjduOGE1bTNl", "27478537da1ec24835bfce2281eefc6e", "N19kZmFpMWVlbGNkMg=="), StringDecoder.decode("dTVzY2VlcmZu", "5cefc27ccf2ebab2fab96afc87b1ac6c", "Y2EybTdlYw=="));
		} else if(((String) values.get(StringDecoder.decode("dTJzNWU4cjduMWE5bTFl", "2587191eef6a0c78c227b5308dc529e7", "ZV9lZmZpNmVhbDBkYw=="))).toString().equals("")) {
			putValue(StringDecoder.decode("dWFzMmUwcmJuNWFlbWZl", "a20b5efd88e507453c53f6e4e0510b84", "ZF68HbsxONT9wCQiQv=="), StringDecoder.decode("dTZzMmUxcmRu", "621db2073c2b404fcb2d73570ecf99bc", "YmEybTBlNw=="));
		}
		if(!values.containsKey(StringDecoder.decode("cGFhNHM4c2Z3MG82cjhk", "a48f068d000284bf29aea173bd7b8f91", "ZF8wZjBpMGUybDhkNA=="))) {
			putValue(StringDecoder.decode("cGVhOXNmczF3Ym8wcjZk", "e9f1b06d1dc10cd0f4ca833d687659c5", "ZF8xZmRpY2UxbDBkYw=="), StringDecoder.decode("cDlhM3M0c2", "934c1cfc40a76fac0e5aa424d18c5d87", "NtMWRjNWY="));
		} else if(((String) values.get(StringDecoder.decode("cGNhY3M4czR3Y28ycjhk", "cc84c28453c423436111f0c4456e819e", "NF81ZjNpY2U0bDJkMw=="))).toString().equals("")) {
			putValue(StringDecoder.decode("cGZhY3M5czZ3ZW8xcjNk", "fc96e130f1e82fd2ff4267caaadfca76", "MF9mZjFpZWU4bDJkZg=="), StringDecoder.decode("cDdhM3Mycz", "7327482552cb05982ee01db4071fb453", "dtNGQ4NTI="));
		}
		if(!values.containsKey(StringDecoder.decode("cGZpOGM0dGR1Y3JmZT", "f84dcf7c9c9cd7217c1b546264fe91a3", "dfY2Y5aWNlOWxjZGQ="))) {
			putValue(StringDecoder.decode("cDFpYmNldGJ1MXIzZT", "1beb13105b34662f88cb8762008117d6", "FfMGY1aWJlM2w0ZDY="), StringDecoder.decode("djBpNnMzaTJfN2NhaDhhZHRh", "06327a8da6ddfd7a9767de591cf2a373", "XzZwZGlkY2Z0ZHU3cmFlOQ=="));
		} else if(((String) values.get(StringDecoder.decode("cGNpNWM3dDZ1N3IyZT", "c576727594cb3843f16ab01fe108352f", "dfNWY5aTRlY2xiZDM="))).toString().equals("")) {
			putValue(StringDecoder.decode("cDNpZmM1dDN1OHI4ZT", "3f53883d5a67b8f5a194ae3c15aac082", "NfZGY1aWFlNmw3ZGI="), StringDecoder.decode("djJpNnNlaTFfNGNhaGFhOHQ1", "26e14aa8541566e180c3d070a10d233e", "XzRwMWk1YzZ0NnVlcjFlOA=="));
		}
		if(!values.containsKey(StringDecoder.decode("ZzBlZm4xZDFlOHI4", "0f1188f897fea28b94c1e33d1465ea26", "X2ZmOGk5ZTdsZmRl"))) {
			putValue(StringDecoder.decode("ZzVlM245ZDVlNnJm", "53956f2dc54289410739a982e38e6736", "XzJmZGljZTVsNGQy"), StringDecoder.decode("djdpNHNhaWNfM2MxaDlhYn", "74ac319b5637582e5d97da78f42cb8b4", "Q1XzZnM2U3bjVkOGUycmU="));
		} else if(((String) values.get(StringDecoder.decode("ZzZlNW42ZGVlNXJj", "656e5ca29340d2f74b9da8b71dc2b3c4", "X2FmMmk5ZTNsNGQw"))).toString().equals("")) {
			putValue(StringDecoder.decode("ZzNlNG4wZDZlOXJm", "34069f871c5e6b140eae61f29d968573", "XzhmN2kxZWNsNWRl"), StringDecoder.decode("djRpY3M2aTRfYmMzaDBhOH", "4c64b308abb2858b8cf7915fa035c844", "RhX2JnYmUybjhkNWU4cmI="));
		}
		if(!values.containsKey(StringDecoder.decode("dWVzZGVhcmRfYWE4YzFjOGVh", "edada818a10cf46bc20fd17a84b46b7c", "czFzMF9jZmZpNGU2bGJkYw=="))) {
			putValue(StringDecoder.decode("dWVzOGU5cmNfN2E3Y2NjMmU4", "e89c77c285adfad2d124e9f2c0cc47ca", "czVzYV9kZmZpYWVkbDJkZA=="), StringDecoder.decode("djFpMHMxaWZfNmM3aDJhNnQ0X2", "101f67264e85af7ac1f1482f9f884da8", "VwOGE1aWFkZl83dWFzY2UxcmY="));
		} else if(((String) values.get(StringDecoder.decode("dTJzMmUzcjVfZWFhYzRjNGUx", "2235ea4415e3ae8eb7c86f8adddf29b3", "czEiAD6jBgJfTPO3xDRaOc=="))).toString().equals("")) {
			putValue(StringDecoder.decode("dWRzMWVicmRfNGFjYzVjYWU2", "d1bd4c5a6a394accea11908932e70a6d", "c2FzM185ZjRpYWVjbGNkZQ=="), StringDecoder.decode("djlpNXM3aWZfMmM1aGRhZnQyXz", "957f25df25b28dd4a4743e596bb90500", "VwYmEyaThkZF9kdTRzYWU0cjc="));
		}
		if(!values.containsKey(StringDecoder.decode("YzJvMHUzbjN0M3IweW", "203330ac054b3ffafcf955417067b716", "FfY2YwaTVlNGxiZDM="))) {
			putValue(StringDecoder.decode("YzRvMXVjbmN0MXI4eW", "41cc18c1a87cf0cf1ed6ef49198caaa9", "NfMWZhaThlN2xjZGY="), StringDecoder.decode("djNpNHM2aWFfZmMyaDJhY3Rk", "346af22cd4a079d84a0c7715498948e2", "XzRjYW8wdTduOXRkcjh5NA=="));
		} else if(((String) values.get(StringDecoder.decode("Y2RvMHUzbjR0MXI0eT", "d034144fa42ad4735516eaf7b8e3411e", "RfZmZhaTRlMmxhZGQ="))).toString().equals("")) {
			putValue(StringDecoder.decode("Y2RvMnVhbmV0MHIxeT", "d2ae011803fdb6a88a7f330b6f0726e0", "FfOGYwaTNlZmxkZGI="), StringDecoder.decode("dmRpMHNkaTRfZmNkaDFhY3Q3", "d0d4fd1c76e83928b00fe7246c326cf4", "XzZjZW84dTNuOXQycjh5Yg=="));
		}
		if(!values.containsKey(StringDecoder.decode("c2N0MGE1dDFlZV9m", "c051ef0aa36086b191c518e4c7a9752a", "ZjBpYWVhbDNkNg=="))) {
			putValue(StringDecoder.decode("c2N0MWE3dDBlY180", "c170c43b95624b11f5766ce9d740e4ef", "ZjNpYmU5bDVkNg=="), StringDecoder.decode("djNpNHMzaTBfMGNjaGRh", "34300cd601cda0f9c8a8cb24df2c8d72", "NnXqTlLeP2CzZNS8WEQf"));
		} else if(((String) values.get(StringDecoder.decode("c2J0NmEydGRlN19h", "b62d7a77fb30344ad2f24ad9378702ad", "ZjdpN2VmbGJkMw=="))).toString().equals("")) {
			putValue(StringDecoder.decode("c2R0NWFmdDRlZl9m", "d5f4ffe32b885981306309771f5a227e", "ZmVpM2UybGJkOA=="), StringDecoder.decode("djFpZXNmaTNfMmM4aGZh", "1ef328f09865f840f98821e4796307ae", "MHQ5XzhzNnQ1YWZ0OGU0"));
		}
		if(!values.containsKey(StringDecoder.decode("YzVpMXRjeTVfNG", "51c54b85fa22ce5e05293766870c51c7", "ZiaThlNWxmZGE="))) {
			putValue(StringDecoder.decode("YzhpM3Q0eWJfOG", "834b80d06c5d31fac9858aeced22a8d6", "YwaWRlMGw2ZGM="), StringDecoder.decode("dmRpNHM4aWNfZGNkaGNh", "d48cddc284dc896f5609c4945593268a", "MnQ4XzRjZGljdDh5OQ=="));
		} else if(((String) values.get(StringDecoder.decode("YzJpZHRkeTNfYm", "2dd3b5530546eb9b72d055045f747ff3", "Y1aTVlM2wwZDU="))).toString().equals("")) {
			putValue(StringDecoder.decode("YzhpYXQxeWJfMm", "8a1b2a4f1d2d970d620b70e290fb24b1", "ZhaTRlZmwxZGQ="), StringDecoder.decode("djFpOHNlaTBfOWM0aGVh", "18e094e33c3320cbdcc64c2272cc4f6a", "M3QzX2NjM2kzdDJ5MA=="));
		}
		if(!values.containsKey(StringDecoder.decode("bWNhNXI1aWV0MGFkbD", "c55e0d8c6ac23db0748a62ed7ec346c5", "hfY2Y2aWFlY2wyZDM="))) {
			putValue(StringDecoder.decode("bTZhZXI0aWZ0MGFhbG", "6e4f0abda8e0d204974af55476265d01", "JfZGZhaThlZWwwZGQ="), StringDecoder.decode("djZpMHMwaTVfZmNmaDNhOXQ5XzdtMmE4", "6005ff39972804f2650ff42c16bb4cc7", "cjBpNHRmYTJsNl81czB0ZmFmdDR1MnNj"));
		} else if(((String) values.get(StringDecoder.decode("bTJhNnJjaWF0OGE0bD", "26ca841c3d3ab613d96871532efa5386", "FfY2YzaWRlM2xhZGI="))).toString().equals("")) {
			putValue(StringDecoder.decode("bTlhYXI2aWR0NWE2bD", "9a6d5620606d608fb4c1713519949884", "JfMGY2aTBlNmxkZDY="), StringDecoder.decode("djlpN3M3aWVfNmMzaDhhZnRkXzltOGEw", "977e638fd980ad6f49ab4ccc85db9990", "cmFpZHQ2YWZsNF85c2F0YmE0dGN1Y3Nj"));
		}
		if(!values.containsKey(StringDecoder.decode("YWZiMm83dTB0NV85", "f2705987f4971f99eb939293d886b4e7", "ZjhpN2VmbDRkOQ=="))) {
			putValue(StringDecoder.decode("YTNiNW80dTV0Y19l", "3545ce71ef03c996f61abe7dfa43ad9a", "ZjdpMWVlbGZkMA=="), StringDecoder.decode("dmRpY3NkaTJfZWMzaDJh", "dcd2e323576f298bfe98c5312b4271e8", "M3Q1XzdhNmJmbzJ1OXQ4"));
		} else if(((String) values.get(StringDecoder.decode("YTZiN282dTl0ZV81", "6769e527ff73cd638498c904b47b0cc4", "ZjJpN2VmbGZkNw=="))).toString().equals("")) {
			putValue(StringDecoder.decode("YThiNm82dWJ0Nl8z", "866b639bcbce92345e7476ae3e5e5ed7", "ZjlpYmVjbGJkYw=="), StringDecoder.decode("djRpYnNmaWZfNWM5aDlh", "4bff599dbf69d9410e009ae323d2c595", "ZHRiX2ZhNmI5b2R1OXQ0"));
		}
		if(!values.containsKey(StringDecoder.decode("Y2FyNWVmZDdpM3Rk", "a5f73dc9e235ce6c9de5329faebb143b", "X2NmOWllZTJsM2Q1"))) {
			putValue(StringDecoder.decode("YzByM2U5ZGRpMnQx", "039d215e278ca55b2318c91e0e0e38fc", "XzVmZWkyZTdsOGRj"), StringDecoder.decode("dmFpMXMxaTFfM2M2aDBhYnQ2", "a111360b611c04626cb8520b1d3ba170", "XzFjMXJjZTBkNGk2dDJzNg=="));
		} else if(values.get(StringDecoder.decode("YzlyOGU2ZDVpNHQy", "9865427c068545dade1082049609da9f", "XzdmY2kwZTZsOGQ1")) == null) {
			putValue(StringDecoder.decode("Y2RyZWU1ZGVpNHRk", "de5e4dd162bc0c702fbfe6d36d4376c6", "X2RmMWk2ZTJsYmRj"), StringDecoder.decode("dmNpNXM5aTZfZmNhaGFhMnQw", "c596faa20c158342cc7172194e203769", "X2NjMXI1ZThkM2k0dDJzYw=="));
		} else if(((String) values.get(StringDecoder.decode("Y2FyY2UwZDhpM3Ri", "ac083b0044bbe96a179adba900a4b5f4", "XzBmMGk0ZTRsYmRi"))).toString().equals("")) {
			putValue(StringDecoder.decode("YzRyZWVjZGZpY3Q5", "4ecfc99082ad7368ff5633b3a443fa35", "XzlmMGk4ZTJsYWRk"), StringDecoder.decode("djFpMHMxaTVfOGM0aGZhNXRh", "101584f5affbddec59f6bdc74e9f0567", "X2ZjZnJiZWRkZGlldGNzNQ=="));
		}
		if(!values.containsKey(StringDecoder.decode("cGJyY2U2bWJpYXU2", "bc6ba618316f4bef7da4c13190eded1f", "bTFfOGMzbzFzNnRm"))) {
			putValue(StringDecoder.decode("cDByZmVkbThpMHVk", "0fd80d1348ed39639e24209c134cef66", "bTPwO5T1uxveXZIr"), StringDecoder.decode("NW", "eec934e53b80b4367f02aca8696939b8", "U="));
		} else if(values.get(StringDecoder.decode("cDRyZGVjbTVpM3Uy", "4dc53252f36ee2486c8922a095910edb", "bTVfMmNmbzNzNnRl")) == null) {
			putValue(StringDecoder.decode("cDVyNGVmbTVpZnUx", "54f5f13442de2f63560d67763d50ca31", "bTFuCQC2uyFsYFGf"), StringDecoder.decode("NT", "75709bc1d134e7c97a738f2c87318353", "c="));
		} else if(((String) values.get(StringDecoder.decode("cDVyZGUybWFpNnVh", "5d2a6a2329a2021498828bb231d1f13c", "bTCuS1JlzkozGIAv"))).toString().equals("")) {
			putValue(StringDecoder.decode("cDFyNGVjbWZpY3Vi", "14cfcb2d32a0c414759ed84fc767fde7", "bTJfZGMzbzJzYXQw"), StringDecoder.decode("NT", "185578d91e0b31d59e193780188c9b84", "E="));
		}
		if(!values.containsKey(StringDecoder.decode("cDdyYmUybTVpYXU1bWJfM2", "7b25a5b38f9fc4fed234753a1a69d609", "E4ZGZkOV9mZGNhNHlmc2U="))) {
			putValue(StringDecoder.decode("cGFyZGUwbTFpNHU0bTZfN2", "ad01446746b73857ebac08cb334d6950", "E0ZDZkYl83ZDNhOHk1czc="), StringDecoder.decode("Mzkx", "916725cc97f8113e4664ed735aa2e947", "MQ=="));
		} else if(values.get(StringDecoder.decode("cGZyM2UxbTRpZHU4bTNfZm", "f314d83f0986a9d3b483a95c1ffc356b", "EwZDlkOF82ZGFhOXlkczM=")) == null) {
			putValue(StringDecoder.decode("cDFyMmU4bTJpY3VmbTlfNW", "1282cf95508f36e31b788540ba4d8982", "E1ZDBkOF9mZDNhNnllczM="), StringDecoder.decode("MzEx", "1526b2547292eb8a239979d581d23b65", "NQ=="));
		} else if(((String) values.get(StringDecoder.decode("cDRyNWU1bTlpOHUwbTVfMW", "45598051b6ad653c2fb586de0dc328c9", "FiZDZkYV9kZDZhNXkzc2M="))).toString().equals("")) {
			putValue(StringDecoder.decode("cDVyOGVlbWNpOHU5bTRfY2", "58ec894c3d3442f400ff565393ac41f3", "EzZGRkM180ZDRhMnlmczQ="), StringDecoder.decode("MzAx", "04f8d6af5e315a95112b7ef473e213e0", "NA=="));
		}
		if(!values.containsKey(StringDecoder.decode("dTJzOGU3cjZfYXRkaWNt", "2876adc488e78e1bd02c4bd3277fc06b", "NGU4XzhsZWk3bThpZXQx"))) {
			putValue(StringDecoder.decode("dTZzN2U5cjhfZnRjaTFt", "6798fc1c663d7000470c01d827bbb555", "Y2U2XzZsM2lkbTdpMHQw"), StringDecoder.decode("MD", "54ac6640c041ba74b98eb4d1e1fdbc7b", "U="));
		} else if(values.get(StringDecoder.decode("dWZzOGVkcjhfNHQyaTFt", "f8d842170074c15f0d841681ba7ecbf0", "N2KbEoJfE0v1fZIaVND7")) == null) {
			putValue(StringDecoder.decode("dWRzMGU2cjBfNnRlaTJt", "d0606e2dc2e9ef45c5e39277bad7f414", "ZGVjXzJsZWk5bWVpZnQ0"), StringDecoder.decode("MG", "d95084b2496116443ca2d76a58a476aa", "Q="));
		} else if(((String) values.get(StringDecoder.decode("dTZzZmU0cjRfM3RlaTdt", "6f443e70ce321e941914efeb9927b473", "MGVjX2VsM2kybTFpZXQ5"))).toString().equals("")) {
			putValue(StringDecoder.decode("dWZzZmU2cjlfY3RlaWFt", "ff69cead25daf52554f5fd345b7a5b44", "ZGUyXzVsZGlhbWZpNXQy"), StringDecoder.decode("MG", "aec9a2fdffde7b6a227f970846666fc3", "E="));
		}
		if(!values.containsKey(StringDecoder.decode("bGFvNmdjX2JzZGFidj", "a6cbdb553fa44b740dddaa9fd1c9853a", "VlNV8zdGZpYW00ZTQ="))) {
			putValue(StringDecoder.decode("bDRvY2c5XzRzM2Fldm", "4c943efce25499fd289f41d17de9bd97", "ZlY19ldDJpNW00ZTk="), StringDecoder.decode("NW", "e25b555f39d3291fa5d6329d1aa074b3", "U="));
		} else if(values.get(StringDecoder.decode("bDBvOGcxX2RzY2E0dm", "081dc4e8f302118d99d7cbbebb031da6", "VlOF9mdDNpMG0yZTE=")) == null) {
			putValue(StringDecoder.decode("bDlvM2c2X2NzYWE2dj", "936ca62f35212b4e1bf9c21d5c06e002", "JlZl8zdDVpMm0xZTI="), StringDecoder.decode("NT", "1d80f8a5af18044de273532c9a3efb5d", "E="));
		} else if(((String) values.get(StringDecoder.decode("bGRvM2dmX2ZzNmE3dj", "d3ff67995ebe8999e132ec793a82f2b5", "llOV81dGVpYm1lZTg="))).toString().equals("")) {
			putValue(StringDecoder.decode("bGVvMmc5XzhzMGE5dm", "e29809a2ab2a5031eb667ca64beba40a", "FlMl9hdGJpMm1hZTU="), StringDecoder.decode("NW", "c00442007346fbf5d412dbb228587553", "M="));
		}
		// Each spec is "<name><separator><flags>"; one flag character per entry of keyNames
		for(int i = 0; i < tableSpecs.length; i++) {
			// Splits on the decoded separator, which String.split treats as a regular expression.
			// itemMeta[0] is the item name and itemMeta[1] the flags; a spec without the separator
			// would make itemMeta[1] throw ArrayIndexOutOfBoundsException.
			String[] itemMeta = tableSpecs[i].split(StringDecoder.decode("LT", "41dd87e7eed2e435aed33f8e021fdff2", "Q="));
			// Splitting on the empty string yields one single-character string per flag.
			String[] itemFlags = itemMeta[1].split("");
			for(int j = 0; j < keyNames.length; j++) {
				// Each flag starts as one decoded value and becomes another only when its
				// character equals the decoded marker.
				String flag = StringDecoder.decode("bjlv", "9ac1c471bc00e73dd8768647f2905935", "YQ==");
				if(itemFlags[j].equals(StringDecoder.decode("MW", "caa90c8fa67f38c49a79f567419979d1", "M="))) {
					flag = StringDecoder.decode("eTBl", "0fa411449b0e093de884396674119f42", "ZnNh");
				}
				// The composite key is a decoded prefix, then keyNames[j], then a decoded
				// separator, then the item name. hasFlag builds keys in the same shape to read
				// these entries back.
				if(!values.containsKey(String.valueOf(StringDecoder.decode("cDNlM3Ix", "3311fa3bbd1d9b14055024bf95a795a5", "bTFfZg==")) + keyNames[j] + StringDecoder.decode("Xz", "12c24cafa68705b38e599eb4fb9820eb", "E=") + itemMeta[0])) {
					putValue(String.valueOf(StringDecoder.decode("cGZlM3I1", "f3521904a1f288a45f5fe363fd6af91a", "bTJfMQ==")) + keyNames[j] + StringDecoder.decode("X2", "c459bc6aa504f5df343c5a9f2de07e8d", "M=") + itemMeta[0], flag);
				} else if(values.get(String.valueOf(StringDecoder.decode("cGFlMHJl", "a0eccc77fedcfc9ec39acab51b2dee5f", "bWNfYw==")) + keyNames[j] + StringDecoder.decode("Xz", "2b604bb0a4f1a439e42c0bfa74853370", "I=") + itemMeta[0]) != null) {
					putValue(String.valueOf(StringDecoder.decode("cDVlMHI4", "508c6bd050c7b3fb3b9463f3f664909e", "bWNfNg==")) + keyNames[j] + StringDecoder.decode("X2", "c6330f4894df620ae3411035e0620e3c", "M=") + itemMeta[0], flag);
				}
			}
		}
	}
	
	/**
	 * Replaces any earlier value for the key. Storing null here makes every getter throw
	 * NullPointerException for that key.
	 */
	public void putValue(String key, String value) {
		values.put(key, value);
	}
	
	/**
	 * Returns "" for a missing key, so callers cannot tell a missing key from one stored as empty.
	 */
	public String getValue(String key) {
		if(values.containsKey(key))
			return ((String) values.get(key)).toString();
		else
			return "";
	}
	
	/**
	 * Returns 0 both for a missing key and for text that Integer.parseInt rejects, printing the
	 * stack trace in the second case. For example, " 5" with a leading space yields 0.
	 */
	public int getInt(String key) {
		if(values.containsKey(key)) {
			try {
				return Integer.parseInt(((String) values.get(key)).toString());
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * True only when the stored text exactly equals one of two decoded literals; the comparison is
	 * case-sensitive. A missing key or any other text gives false.
	 */
	public Boolean getBoolean(String key) {
		if(values.containsKey(key) && (((String) values.get(key)).toString().equals(StringDecoder.decode("eTVl", "5dcc80118fce8dc4a838563f5e0933b8", "ZHNj")) || ((String) values.get(key)).toString().equals(StringDecoder.decode("dDRyOX", "491db53a029209716eaecc3982e9c88b", "UxZWQ=")))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads the composite flag key built the same way as in seedDefaults. A missing key comes back
	 * from getValue as "", which never matches the decoded literal, so the result is false.
	 */
	public Boolean hasFlag(String key, String id) {
		if(getValue(String.valueOf(StringDecoder.decode("cDdlZnI4", "7f851005663513908840066230a5a174", "bTVfMQ==")) + key + StringDecoder.decode("Xz", "6a1409c1f2cb34ad0545d6ffc12355bf", "Y=") + id).equals(StringDecoder.decode("eTJl", "2ffd62e819db731f845538cd1a30ca8d", "ZnNm"))) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void refreshIfDue() {
		// Compares times in seconds. For example, with lastCleanupTime at 1000, a call at second
		// 1300 does nothing (1300 is not greater than 1300), while a call at 1301 reloads.
		if(SettingsCache.lastCleanupTime + SettingsCache.intervalMinutes * 60 < System.currentTimeMillis() / 1000L) {
			// The timestamp is updated before the enabled check, so while the config is disabled
			// each check still waits a full interval.
			SettingsCache.lastCleanupTime = System.currentTimeMillis() / 1000L;
			XmlConfig cfg = XmlConfig.getInstance();
			if(cfg.enabled) {
				// Creates the instance on first use, which seeds the defaults, and then loadValues
				// overwrites them with database rows.
				SettingsCache.getInstance().loadValues();
			}
		}
	}
	
	/**
	 * Package-private lazy accessor; the first call runs the constructor and therefore
	 * seedDefaults.
	 */
	static SettingsCache getInstance() {
		if(instance == null) {
			instance = new SettingsCache();
		}
		return instance;
	}
	
}
