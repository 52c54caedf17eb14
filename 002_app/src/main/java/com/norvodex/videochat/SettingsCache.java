/*
 * Keeps one process-wide cache of string settings in a map, first filled with built-in defaults
 * and then overwritten by rows read from a database table. getInstance creates the single instance
 * lazily. Its constructor takes the server config and database connector and runs loadDefaults, so
 * the defaults are in place before any reader can see the map. refreshIfDue is the static entry
 * point for periodic reloads: it lets at most one reload through per five-minute window, and only
 * when the server config is enabled. getValue, getInt and isTrue fall back to an empty string,
 * zero or false for missing keys, and cleanOldFiles separately prunes old files from a directory
 * built from system properties.
 */
package com.norvodex.videochat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.scope.IScope;

/**
 * Used as a singleton through getInstance. The map and the timing fields are shared by every
 * caller without any locking.
 */
public class SettingsCache {
 /**
  * The lazily created single instance. It stays null until the first getInstance call.
  */
 private static SettingsCache me = null;

 private DatabaseConnector db;
 /**
  * Raw map from setting name to setting text. Every writer in this class goes through setValue
  * with String values, which is why the readers cast entries to String.
  */
 public HashMap values = new HashMap();
 /**
  * Five list names. Their array index lines up with the character positions in each booleans
  * entry, and each name becomes the middle part of the composite keys built in loadDefaults and
  * isFlagSet.
  */
 private String[] keys = {
		    StringDecoder.decode("YTdkMm03", "72710eeb6efe345943a432c4790ea475", "aTFuMA=="),
	  		StringDecoder.decode("bWVv", "e106ba952eee3df81b66c79afb53f0ac", "MWQw"),
	  		StringDecoder.decode("cDlyOWU1bW", "995aff10d3e44e05045e98a5c747b63f", "FpZnVmbTE="),
	  		StringDecoder.decode("dWFzOW", "a930c960ddd8e32037b5f933e85c3e25", "UzcjA="),
	  		StringDecoder.decode("Z2R1Y2Vl", "dce19ba61409291a78081db6f4b8b082", "czF0OQ==")};
 /**
  * Each entry holds two parts joined by a separator. The first part names a flag, and the second
  * has one character per keys entry saying whether that flag starts on for that list.
  */
 private String[] booleans = {
		 	StringDecoder.decode("Y2FyZmU2YWV0ZGVkXzlyMm84", "af6edd9286d9f20bbfbe35597bda1ac8", "bzZtZC05MWYxMjEwMWIwYg=="),
	  		StringDecoder.decode("b2ZwYmUxbjlfNnc5ZTNiNmM2", "fb19693667fc18b6a518c5d3ce238d91", "YTdtZi1jMTExODFiMTYxYQ=="),
	  		StringDecoder.decode("dmZpOWVid2FfZHcwZTViMGNl", "f9bad050e24d9e2314c6bc43974caced", "YTJtNC1kMTkxZTEyMTMxMQ=="),
	  		StringDecoder.decode("c2VlNnQ2XzZjMmE1bWNfMHMxdDhh", "e66625c0187b888cd3fedc0fd4337f01", "N3RidThzOC04MWMxZDEzMWYxZQ=="),
	  		StringDecoder.decode("dmRpYWVkd2ZfZGM0YWRtN18zcDRlMnI4bT", "dadfd4d73428052d25e7188afdada9ca", "BpNXMyc2RpMm81bmUtNzExMTgwODBhMGY="),
	  		StringDecoder.decode("djFpMGUxdzBfZG02dTZsMHRkaWVwOGxl", "1010d660de8e0ba3fb8d7da95f2b4b80", "ZTBfYmNhYTNtZi1iMTgxZDE3MWQxYQ=="),
	  		StringDecoder.decode("ZzFhOGw1bGFlN3IxeWJfM2E0YzRj", "185a71b34488446973c540fa5fe2dea9", "OGU4czRzNC02MTkxNzEzMWMxNQ=="),
	  		StringDecoder.decode("ZzZhNmw1bGJlY3I1eTRfOXIxZTdj", "665bc549176f3390f1de7360b4fa5abb", "Nm9mcjNkMy05MTAxZjExMWQwZQ=="),
	  		StringDecoder.decode("cDR1OWI4bDNpMGNkX2J2Zm9m", "49830dbff64d5811882a0d1d55ed7cd1", "aTZjNGVkLTUxODExMTExODE4"),
	  		StringDecoder.decode("cDlyMmkxdmVhOXQ5ZTBfOXZhbz", "921e9909a96b7850db66876a226b8db8", "lpNmNiZTctODE1MTAxZDFiMTY="),
	  		StringDecoder.decode("cDRyMmk3djVhMXRiZWZfZG02", "42751bfd6150519e00b33a3576c0e1d3", "czFnNS0wMTUxMTE5MWUxMA=="),
	  		StringDecoder.decode("ZDRyMGEwdzRpNG5hZz", "40044a921555f464049c05c66f8d4336", "ktMjExMTUxNTE1MWY="),
	  		StringDecoder.decode("cGF1NGIzbGZpOWNjX2ZwMmllYzlfZn", "a43f9cf2e9f70c46c0c512d77033c3ac", "M3aDBhY3I0ZTYtYzEwMWMxNTExMDI="),
	  		StringDecoder.decode("cGJyM2lkdmVhZnQyZWRfNXBkaTNjZF8y", "b3def2d5d3d29ce56e7575bc9d047088", "czloY2FlcjVlNi1lMTcxNTE3MTUxYjBj"),
	  		StringDecoder.decode("czNoN28ydzFfN2lmcG", "37217fc5738c85da2f41305c09c47609", "MtNTE3MTMwODBjMDg=")
 };

 /**
  * Epoch time in seconds of the last refreshIfDue window that ran. Starting at zero makes the
  * first call always due.
  */
 public static long last_check_time=0;
 public static long last_sync_time=0;
 /**
  * Converted to seconds in refreshIfDue, so the value 5 gives a 300-second throttle window.
  */
 private static int refresh_interval=5;// minutes
 private ServerConfig conf;
 
 public SettingsCache() {
  // conf must be set before loadDefaults runs, because several defaults are built from
  // conf.schemaName.
  conf = ServerConfig.getInstance();
  // The connector is fetched here but only used later, by loadFromDatabase. Building the cache
  // therefore does not touch the database.
  db = DatabaseConnector.getInstance();

  // Only defaults are loaded at construction. Database values arrive later, when refreshIfDue or
  // another caller invokes loadFromDatabase.
  this.loadDefaults();
 }
 
 /**
  * Goes through a fixed series of settings and writes a default when the looked-up entry is
  * missing or holds an empty string. The per-list flags are set at the end. Because values starts
  * empty on a fresh instance, a presence check can only find entries written by earlier steps of
  * this same pass.
  */
 private void loadDefaults() {
  // Each block has the same shape: a presence test, then an emptiness test on the stored text, and
  // in either case a setValue with a default. The emptiness test runs only when the key is
  // present, so toString is never called on a missing entry.
  if (values.containsKey(StringDecoder.decode("bThlYm03YjFlN3Ixc2", "8b7171f00d4f7e2acb879d7838adad2f", "ZfMHQwYWRiNGxmZTc="))==false)
   this.setValue(StringDecoder.decode("bTZlNm1jYjRlMnIwc2", "66c420ea29eb21133c2b0494f8db56f0", "VfYXQyYTliZWxiZTI="), new StringBuilder(String.valueOf(conf.schemaName)).append(StringDecoder.decode("bThlM20wYj", "83024a50574f912e5efe04ad2cbeed73", "JlNHJhczU=")).toString());
  else if ( ((String)values.get(StringDecoder.decode("bTFlY201YjhlYXJjcz", "1c58ac95337316e47b50cea0378078be", "lfNXQzYTNiN2wzZTE=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("bTJlMm04YmRlYXJmcz", "228daf0a812b77a3c5d5d30e76a633ec", "BfYXQ4YTFiMmxiZTc="), new StringBuilder(String.valueOf(conf.schemaName)).append(StringDecoder.decode("bTFlYW0wYj", "1a055d2063ba6932135f52477ea974ff", "VlNXJkczI=")).toString());
  
  if (values.containsKey(StringDecoder.decode("bWJlZW04YjdlNXI4c2JfY2lj", "be8758bccd7e95a14fc90dace4155b03", "bmRmN29lXzl0NWFhYjFsNGVm"))==false)
   this.setValue(StringDecoder.decode("bWJlNW0zYjBlNHI1czVfYmlj", "b530455bc61f00d7d635ae18f62a9f87", "bjZmMW9mXzB0MGFkYjdsZGU2"), new StringBuilder(String.valueOf(conf.schemaName)).append(StringDecoder.decode("bWRlZW1hYjVlNHJi", "dea54b16b1ce1624805dc57df7d5e7c7", "czFfNmlibjFmY29l")).toString());
  else if ( ((String)values.get(StringDecoder.decode("bWZlOW0wYjNlMXI1czNfNGlj", "f9031534c5a66b6c63a111926e287fdc", "bjVmYW82XzZ0YmE2YmNsNmUz")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("bTdlY203YmRlMnI0czJfM2li", "7c7d2423b2bc98aa3e527db2bbc1be36", "bjJmYm9jXzl0OGFhYmFsM2Vl"), new StringBuilder(String.valueOf(conf.schemaName)).append(StringDecoder.decode("bTVlMW00YjNlY3I5", "5143c993a9fdbd8e65d9ee52fb4beffd", "czlfM2lhbjlmZm9k")).toString());
  
  if (values.containsKey(StringDecoder.decode("aTJkNV85ZjZp", "25961efd51d41c75add51f99f9a5a759", "MWVlbGZkZA=="))==false)
   this.setValue(StringDecoder.decode("aTVkNF84ZjVp", "5485026e789ae8c6281642b5d39c53ba", "MGUybDZkZQ=="), StringDecoder.decode("aWJk", "be21f6ba94b51462b85b3b1d3cc9fe2a", "ZQ=="));
  else if ( ((String)values.get(StringDecoder.decode("aTJkNF9hZjZp", "24a6a3e3abad74372b177e9bea3d5376", "YWUzbGVkMw==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("aWNkNV8yZjRp", "c5249734d11ebb0163a675d261d4d7e7", "OWU3bDNkNA=="), StringDecoder.decode("aTFk", "14b0337c1c956a8f28931bc78f6084bc", "NA=="));
  
  if (values.containsKey(StringDecoder.decode("dWVzYmU1cjZuNmFhbWJl", "eb566abd8328fbbb0683325068ba2595", "ZF84ZjNpMmU4bGZkYg=="))==false)
   this.setValue(StringDecoder.decode("dTRzY2UycmNuYmE4bTVl", "4c2cb85fbf7f8cd21f4fd56d84283b18", "Zl9iZmZpN2VmbDhkYw=="), StringDecoder.decode("dTlzMGU4cjlu", "908989ef65bd45070bc19d6dd4105464", "OGE5bWVlZg=="));
  else if ( ((String)values.get(StringDecoder.decode("dTNzZWU2cjluNmFjbWFl", "3e696ca4b1f54e7114699c0d74759e15", "NF9iZjFpZmU1bDRkZQ==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("dTRzOWUzcmVuYWExbTNl", "493ea1302555341d20aed0fcda078287", "MF2nTaYyUPL3iZMxAX=="), StringDecoder.decode("dTBzN2U0cmJu", "074b267e78ce81d16186ff51ee4e4575", "MmE2bTdlZQ=="));
  
  if (values.containsKey(StringDecoder.decode("cGJhMXM2czV3NW9lcmRk", "b1655edcf72494c210be13259fe11539", "Y19mZjdpMmU0bDlkNA=="))==false)
   this.setValue(StringDecoder.decode("cDJhNXMzczR3NG80cmRk", "253444dd374691fa0c6bf2724ff44cef", "ZF8zZjdpNGU2bDlkMQ=="), StringDecoder.decode("cDNhMnM0c2", "324cb1c4f3bd756e295e8b824c564840", "NtYmQxNWM="));
  else if ( ((String)values.get(StringDecoder.decode("cDRhYXM0czR3Zm9kcmVk", "4a44fdede3fc8980504a16ac3a2600ea", "ZF9lZjNpZmVjbDhkOQ==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("cDBhNnNhczh3OW9kcmVk", "06a89de560e5edd6984833b3bef8ef78", "NV82ZjBpZWU1bGVkZA=="), StringDecoder.decode("cDZhYnNmc2", "6bfcb2d706706d525c8e237660645191", "NtYmQyNWQ="));
  
  if (values.containsKey(StringDecoder.decode("cDNpN2M3dDl1Y3IyZW", "3779c2b80faa6699e9a3ccd3e554fa8b", "JfOGYwaWZlYWxhZDY="))==false)
   this.setValue(StringDecoder.decode("cDhpMWMxdDV1MnI2ZT", "81152635c44bb8cf262a2a6debf61dc4", "NfNWZjaTRlNGxiZGI="), StringDecoder.decode("djFpMHM0aTZfY2MyaDdhM3Q3", "1046c2737a4aeb91e59b8b3849e6750c", "X2FwNGlhY2V0YnU5cjFlZQ=="));
  else if ( ((String)values.get(StringDecoder.decode("cGZpYWNjdDZ1Y3I1ZT", "fac6c543779685a31aa3dcb362cd14af", "RfM2Y3aTdlOWw2ZDg=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("cDlpY2NjdDJ1Y3JhZT", "9cc2ca725cbe5ca6f558b728bd938da9", "dfMmY1aWNlYmxlZDU="), StringDecoder.decode("dmJpOHNiaTdfZmMxaDdhNnQ2", "b8b7f1766dbdddabc7875006cb36ce37", "X2RwYmlkY2R0ZHVhcmJlYw=="));
  
  if (values.containsKey(StringDecoder.decode("ZzJlMG45ZDZlNHJm", "20964fe897475178877243b924768ff5", "X2VmOGk5ZTdsNGQ3"))==false)
   this.setValue(StringDecoder.decode("ZzllOG40ZDhlYnI5", "9848b90248d156e111b3217979d63e28", "XzBmMmk0ZThsZGQx"), StringDecoder.decode("dmJpNHNlaTVfOWM2aDJhMH", "b4e596206ceb37c0081b9c8ea08670a9", "Q2X2NnZWVibjNkN2VjcjA="));
  else if ( ((String)values.get(StringDecoder.decode("ZzJlY25kZDBlM3I1", "2cd0350c9b8b25248064df2b686f8859", "XzBmY2k5ZWJsOGRi")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("Z2ZlYW44ZGNlOHIx", "fa8c81f142a94c13565a69cee63054fb", "X2ZmMWk0ZTJsYWQ5"), StringDecoder.decode("dmNpOHM1aWZfMGMyaDFhYX", "c85f021af40ce603d31da8b0317ce5d3", "RmXzRnMGVjbmVkNmUwcjM="));
  
  if (values.containsKey(StringDecoder.decode("dWNzY2VicmZfYmEwY2FjOGVh", "ccbfb0a8a9a45e24b533d9388748b6df", "czlzYV80ZjVpZWUybDRkYg=="))==false)
   this.setValue(StringDecoder.decode("dTNzZGU2cjZfMWEwYzFjOGU1", "3d66101854a7ed2a03b7321807039735", "czRzYV83ZmVpZGUybGFkMA=="), StringDecoder.decode("djFpM3MzaTFfMWMzaDNhMXQwX2", "133113310b28a150f1c9f859a5883bdc", "JwMmE4aWFkMV81dTBzZmUxcmM="));
  else if ( ((String)values.get(StringDecoder.decode("dTZzNGU4cmVfYmE0YzhjMmVj", "648eb482c05340c89aa7fe53bc0fe0d0", "czBzNV8zZjRpMGVjbDhkOQ==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("dTJzOGU3cjlfZWE5YzljOWVh", "2879e999a1c6ed428e67581f7a04a0c5", "czFzY182ZmVpZGU0bDJkOA=="), StringDecoder.decode("dmZpNXM0aWFfMWMyaDJhNHQ4Xz", "f54a1224804298e1b32f1c7ad919b943", "BwNGEyaTlkOF9ldTFzYmUzcjI="));
  
  if (values.containsKey(StringDecoder.decode("YzdvNXVjbjF0MXJleW", "75c11ef2cda632eca13fdefebe6b7ddb", "ZfMmZjaWRlYWw2ZDM="))==false)
   this.setValue(StringDecoder.decode("YzdvMHVhbmZ0ZHJkeT", "70afdd112b09327602c72ee858a22e64", "FfMWYyaWJlMGw5ZDM="), StringDecoder.decode("djVpNHM3aTFfMWM0aGVhMHQ4", "547114e08a9aa2323bc5a24110801525", "X2FjOW9hdWFuMnQzcjJ5Mw=="));
  else if ( ((String)values.get(StringDecoder.decode("YzZvZnVibmF0OHIzeT", "6fba83895e8703ce18048b0a3fa5c853", "hfOWY1aWVlOGw3ZDA=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("YzlvN3U0bjR0N3JleW", "97447eee512f047e777d85d3ef78efb9", "VfZWY1aTFlMmxmZDA="), StringDecoder.decode("dmFpOXNiaTlfM2M4aDNhNHRh", "a9b93834a2c9a370c1b0c3d521cb045d", "XzJjY285dWFuM3Q3cjB5Yw=="));
  
  if (values.containsKey(StringDecoder.decode("czF0MGFldGVlMl8y", "10ee221af056fd3f46054b001cdcfb00", "ZjFpYWVmbDBkNQ=="))==false)
   this.setValue(StringDecoder.decode("c2F0MWFldDVlOV83", "a1e597c8ae687c8f82a775beb6120637", "ZmNpOGVhbGVkNg=="), StringDecoder.decode("dmRpNHM5aTJfN2NiaDVh", "d4927b578e9b0ae59e4e8c94f788e273", "N3Q4X2VzOXRiYTB0YWVl"));
  else if ( ((String)values.get(StringDecoder.decode("czh0YWFjdDRlZV9h", "8ac4ea09caec671ff8986eec079b5711", "ZjBpOWVjbGFkZQ==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("czd0YWExdDRlMF80", "7a14045c0ecb8db3ec9ec45aed14ca8f", "ZjVpY2UwbGVkYw=="), StringDecoder.decode("djRpM3NkaTNfN2NjaDVh", "43d37c5ebb7bc6bd0a551f8a00706b81", "ZXRiX2JzN3RiYWN0NmVi"));
  
  if (values.containsKey(StringDecoder.decode("YzhpZnQ3eThfOG", "8f7880e08aa2edc7faadc61c3a2f722b", "YwaWVlMGw4ZGE="))==false)
   this.setValue(StringDecoder.decode("YzdpZXQ0eWJfZG", "7e4bdf9b45b8335473b98c60e1214a5e", "ZmaTllYmw0ZDU="), StringDecoder.decode("djJpZHM4aTdfZWNiaGJh", "2d87ebb7b2ae6fc7db37bb32dfaf3fee", "N3RiXzJjYWlldDZ5Zg=="));
  else if ( ((String)values.get(StringDecoder.decode("Y2RpOXRieWRfYW", "d9bda5c7f13cdf28a763dd267a8039f8", "Y1aWNlN2xmZDE=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("Y2FpMXQ0eTZfNW", "a146561f805f020a034bfe6b36ed8ad8", "Y2aTFlZmw4ZDA="), StringDecoder.decode("djVpMXNkaWRfMWMwaDVh", "51dd1058c02142bab3598e5a213bdea5", "OHDcSeCnZchxtKQ8Uj=="));
  
  if (values.containsKey(StringDecoder.decode("bTBhZnIxaTV0M2FjbD", "0f153c8a7bf0defb392d166400b76820", "hfYWY3aWJlZmwwZGQ="))==false)
   this.setValue(StringDecoder.decode("bTVhOXIzaWZ0OGFmbG", "593f8fe144685b2d1637da4ef636ba34", "VfMWY0aTRlNmw4ZDU="), StringDecoder.decode("djBpMnNjaTlfOGM4aDVhOHQxX2RtMWE1", "02c988581d151a3f9e3a6e805fcd31a9", "cjFpYXQzYWZsOV9lczN0YWE2dGV1OHMw"));
  else if ( ((String)values.get(StringDecoder.decode("bWFhMHIxaTl0OWFhbG", "a0199ac3402a3668fad93f66a053a8e2", "NfM2Y0aTBlMmxhZDM=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("bWZhOXJmaTV0Y2EzbG", "f9f5c3ad5f9cc085480521da5ff9e927", "FfZGY1aWZlOWxjZGM="), StringDecoder.decode("djhpN3NhaTNfNWM3aGVhNHQ1X2NtZWE3", "87a357e45ce79f20800bfaf8b5ab05f2", "cjlpZnQyYTBsOF8wczB0YmFmdGF1ZnM4"));
  
  if (values.containsKey(StringDecoder.decode("YWRiZm9kdTd0MF9i", "dfd70b62f8b87295758a8e664c826822", "ZjZpMmVmbDhkYg=="))==false)
   this.setValue(StringDecoder.decode("YWRiMm8ydWR0MV82", "d22d1609a138105f7b6b6e755cf688c4", "ZjBpOWVhbDFkMw=="), StringDecoder.decode("djFpMnM1aTJfY2NhaGNh", "1252cac7498a0b25fc30d3be6a544d61", "N3Q0XzlhOGJhbzB1YnQy"));
  else if ( ((String)values.get(StringDecoder.decode("YTliM28zdTl0M19k", "93393d7be47841f0e7b27adb0482ba78", "ZjdpYmVlbDRkNw==")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("YTNiNm8zdTV0M185", "363539f32ecf81c3eec98498b376f2df", "ZmZpM2UybGVkYw=="), StringDecoder.decode("dmRpZnMxaTNfMGMyaGVh", "df1302eceef0a677b31b5f3f3e698d99", "Y3QfF9VcNiNax4R1NlP0"));
  
  // From this block on there is an extra middle branch. A key that is present but mapped to null
  // gets the default before the emptiness test is reached, so toString is not called on a null
  // value.
  if (values.containsKey(StringDecoder.decode("Y2NyMGU2ZGFpMXRk", "c06a1d3f0974e15fb0365402537f38de", "XzNmZmkwZTlsN2Q0"))==false)
   this.setValue(StringDecoder.decode("Y2VyZmU4ZDZpZHQ4", "ef86d8f98a9f870bdc0466897c878ac2", "X2ZmOWk4ZWFsOWRm"), StringDecoder.decode("dmJpNXM2aTRfZGMxaDlhNHQ5", "b564d1949df312d8a063238bc72aaf39", "X2RjZnIzZTFkMmlkdDhzYQ=="));
  else if ( ((String)values.get(StringDecoder.decode("Y2ZyY2VkZDZpZHRj", "fcd6dc4ad91a7a8102691e08a7005161", "XzRmYWlkZTlsMWRh")) ) == null )
   this.setValue(StringDecoder.decode("YzdyMWUxZDJpNHQ5", "71124970d1609e9857bba8f25f64889d", "XzdmMGlkZTFsNmQw"), StringDecoder.decode("djhpOXM4aTlfMmM4aDJhMnQw", "89892822045a708c1b14680b2e3e2ac8", "XzRjNXJhZTdkMGk4dGNzMQ=="));
  else if ( ((String)values.get(StringDecoder.decode("Y2FyMGUwZDJpZXQ5", "a002e95d2b734de81455a1542cf47956", "XzVmZGkyZWJsN2Qz")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("Y2NyMGVmZDNpOXQy", "c0f392c12c6fa88124805abdf244a11c", "X2NmMWkyZWNsNmRm"), StringDecoder.decode("djJpOHMxaWNfZmMxaDRhMXQ1", "281cf141542c904cdd78d6b1a02e5b86", "XzRjMnJjZTlkMGk0dGNzZA=="));
  
  // The remaining blocks use short literal defaults. getInt later parses these stored strings, so
  // a default that is not a valid integer reads back as zero.
  if (values.containsKey(StringDecoder.decode("cGJyNmVmbWRpZXUy", "b6fde2f85f264f9c707c85739741755e", "bWBcWUT3q6ZyAdR8"))==false)
   this.setValue(StringDecoder.decode("cGJyOGUxbWFpNHVj", "b81a4c5f0ce6ed17fcb5045fa09b63e5", "bTSiTeJdk0GpAQW2"), StringDecoder.decode("NT", "47e33ce57c51650428e8164e8413d37a", "Q="));
  else if ( ((String)values.get(StringDecoder.decode("cDdyZGVlbTlpN3Vj", "7de97c097bcf94ed6077d7e0ab3851dd", "bTBfOWM3b2JzY3Rm")) ) == null )
   this.setValue(StringDecoder.decode("cDZyNGU1bTJpZnVj", "6452fc1c229338995227eab2b9190508", "bTFfY2MybzJzOXQz"), StringDecoder.decode("NT", "545600547d9c3deb9b369fc87f695294", "U="));
  else if ( ((String)values.get(StringDecoder.decode("cDZyZmVhbWFpYXU3", "6faaa7ce65189e2bd3984e03b5bcd735", "bWNfZWM2bzVzMXQ4")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("cGRyNGU2bTdpZnUy", "d467f2283be5cf9ae600dc73017227ed", "bTJfOGMzb2JzZXQ1"), StringDecoder.decode("NT", "32912c8089a2d312d97c4703c818e6af", "M="));
  
  if (values.containsKey(StringDecoder.decode("cGRyNWVjbTVpY3VmbThfY2", "d5c5cf8c27f40b2517398baa50126679", "EyZDdkZl80ZDBhYnkyczU="))==false)
   this.setValue(StringDecoder.decode("cDlyNmVmbTZpZXVkbThfY2", "96f6ed8c333bdc1109b458d5677fdce3", "EzZDNkM19iZGRhY3kxczE="), StringDecoder.decode("M2Qx", "d1740cef39abceb3441a69053325c93b", "MQ=="));
  else if ( ((String)values.get(StringDecoder.decode("cDlyZGU2bTBpZnVhbTVfNW", "9d60fa553bb6610f32f62e1c2727b767", "EzZGJkYl82ZDZhMXkwc2Y=")) ) == null )
   this.setValue(StringDecoder.decode("cDVyMGU1bTNpOXVkbTdfOW", "50539d79fb4a6756a362eacaf9114ef0", "FmZGJkNF9hZDZhN3k1czY="), StringDecoder.decode("Mzkx", "924ff282d6dc6d7adc032b1dc2c77270", "Mg=="));
  else if ( ((String)values.get(StringDecoder.decode("cDlyOWVibTBpZXVibTJfMW", "99b0eb2194651c6aa4c90e5df6ae18cb", "E5QRGeTx21RDQaD0g8f9E=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("cDNyN2VjbWZpYXU1bWJfN2", "37cfa5b7c61b7a5618511d7e77ecfb4a", "FjZDZkMV9iZDdhYXk1czY="), StringDecoder.decode("MzQx", "4fb53b9266c9a93ff85476eb3f43871d", "Zg=="));
  
  if (values.containsKey(StringDecoder.decode("dWJzOWVjcmZfMHQ2aTFt", "b9cf0619b8af903604c2e7993e74992c", "OWViXzhsYWlmbTlpMHQz"))==false)
   this.setValue(StringDecoder.decode("dWRzY2VkcmVfMXRjaWRt", "dcde1cd2d9bf8befbbf1a668134734ce", "MmVkXzlsYmlmbThpYnRl"), StringDecoder.decode("MG", "f900692c907df1bb1e21e357204eb22d", "Y="));
  else if ( ((String)values.get(StringDecoder.decode("dTJzMGVjcmNfNHRjaTFt", "20cc4c12bc78d810557e041e36a68884", "MmWjO1UsZ7o1nRYnXIZu")) ) == null )
   this.setValue(StringDecoder.decode("dTRzOWU0cmJfNnRmaWVt", "494b6fee278de9a5da2857d239944145", "ZWUyXzdsOGlkbWVpOXRh"), StringDecoder.decode("MD", "265bdbc0e27755a94f9901547818492c", "I="));
  else if ( ((String)values.get(StringDecoder.decode("dWJzNmVjcjRfOXQxaWRt", "b6c491d54445553a352b5b5a4075c463", "NWB8NoBuNXe5cXZaUTHk")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("dThzMWUwcmZfNXQxaTZt", "810f516397d4e6d4a889699eb401132a", "M2V0RproRDg4fUGyVyKb"), StringDecoder.decode("MG", "ddb35ebfcf53e439d5c4176b2c5bdaa3", "Q="));
  
  if (values.containsKey(StringDecoder.decode("bGJvMmczXzlzN2E1dj", "b239755b37f67c9e0c48ee66077900b7", "VlYl8zdDdpZm02ZTc="))==false)
   this.setValue(StringDecoder.decode("bGNvZmczX2NzM2Ezdm", "cf3c33f087415ca45a585315cfccfc9e", "ZlMF84dDdpNG0xZTU="), StringDecoder.decode("NW", "f647793d99af728d130eb2b6e5f30c41", "Y="));
  else if ( ((String)values.get(StringDecoder.decode("bDFvZmcxXzVzOGE2dj", "1f1586025e64f6e631c3d1730deec318", "BlMl81dGVpNm00ZWY=")) ) == null )
   this.setValue(StringDecoder.decode("bGJvOGdlX2RzZWFkdj", "b8eded913e428eef9b1fada6fe22988c", "llMV8zdGVpNG0yZTg="), StringDecoder.decode("NT", "5f54662461f00432f3ac8b8740b58991", "U="));
  else if ( ((String)values.get(StringDecoder.decode("bDNvM2c0XzZzNGFjdj", "33464c8c4ff26b85f39061519a023855", "hlY180dGZpZm0yZTY=")) ).toString().equals("") )
   this.setValue(StringDecoder.decode("bGRvY2diXzlzZmEydm", "dcb9f2dc7d9c66cc4f489c67d9403369", "RlY183dGRpOW1jZTY="), StringDecoder.decode("NT", "1d14cfabc66af143a322cc06df3ca6cd", "E="));

  // init all the lists with defaults
  
  int i = 0;
  // Expands every booleans entry into one map entry per list in keys. That is booleans.length
  // times keys.length writes, five for each entry.
  for (i = 0; i < this.booleans.length; i++) {
   // Splits the entry at its separator. temp[0] is the flag name and temp[1] is the per-list
   // character string. An entry without the separator leaves temp with length 1, and reading
   // temp[1] throws.
   String[] temp = this.booleans[i].split(StringDecoder.decode("LT", "5cb8d2f83ca1ede48f7fbd1c48e26bf8", "U="));
   String t2 = temp[1];
   // Splitting on the empty pattern yields the single characters of temp[1]. letters needs at
   // least keys.length elements, or the inner loop runs past its end.
   String[] letters = t2.split("");
   
   // The index x selects both the list name keys[x] and its matching character letters[x], so the
   // two arrays must stay in the same order.
   for (int x = 0; x < this.keys.length; x++) {
    // Every flag starts from this off value. It is switched to the on value only when the
    // character at this list's position matches the marker string.
    String value = StringDecoder.decode("bjNv", "3c13ea5d5df69fe0b82630beebafac02", "Yw==");
    if (letters[x].equals(StringDecoder.decode("MT", "7cc91a63bb3bd2c05fcd85268208a5af", "c=")) ) {
	 value = StringDecoder.decode("eWRl", "dba471cd5bd4501d9b950933232f88e8", "YnNh");
	}
	// The composite key is a prefix, then the list name, then a separator, then the flag name.
	// isFlagSet assembles its lookup key in the same order from its list and key arguments.
	if (values.containsKey(new StringBuilder(String.valueOf(StringDecoder.decode("cGJlYnJk", "bbd717f8981182c4e1210e2df4508b8f", "bTdfMQ==")) ).append(this.keys[x]).append(StringDecoder.decode("X2", "a3ab0328a6c030a85c5ede5c2dff84e0", "E=")).append(temp[0]).toString())==false) {
	 this.setValue(new StringBuilder(String.valueOf(StringDecoder.decode("cDhlZXI3", "8e785e73cdf8c77b4e3dae82d6121be3", "bThfNQ==")) ).append(this.keys[x]).append(StringDecoder.decode("X2", "d7d117294d9313a53e4c96446ac8a0d3", "Q=")).append(temp[0]).toString(), value);
	}
	else if (values.get(new StringBuilder(String.valueOf(StringDecoder.decode("cDJlMnJl", "22ecac87b32d4d0188129068ae3e4c81", "bWNfYQ==")) ).append(this.keys[x]).append(StringDecoder.decode("Xz", "46bd2c0e3acca10d22f94a49b4854ebc", "Q=")).append(temp[0]).toString()) != null) {
	 this.setValue(new StringBuilder(String.valueOf(StringDecoder.decode("cGJlZHJk", "bdd8a88641ac914a11387d6856965133", "bThfYQ==")) ).append(this.keys[x]).append(StringDecoder.decode("Xz", "99261ae49308312da1b128c8c2e85438", "k=")).append(temp[0]).toString(), value);
	}
   }
  }
 }

 /**
  * Overwrites any earlier value for the key. loadFromDatabase relies on this to replace defaults
  * with stored rows.
  */
 public void setValue(String key, String value) {
  values.put(key, value);
 }

 /**
  * Returns the stored text, or an empty string when the key is absent, so callers can chain string
  * calls without checking for null.
  */
 public String getValue(String key) {
  if (values.containsKey(key)) {
   return ((String)values.get(key)).toString();
  }
  return "";
 }
 
 /**
  * Parses the stored text as a decimal int. For example, "42" gives 42. Text like "abc" prints a
  * stack trace and gives 0, and an absent key also gives 0, so callers cannot tell zero from an
  * error.
  */
 public int getInt(String key) {
  if (values.containsKey(key)) {
   try {
   // Integer.parseInt accepts an optional sign but no surrounding spaces, so " 5" ends in the
   // catch block and the method returns 0.
   int retval = Integer.parseInt(((String)values.get(key)).toString());
   return retval;
   }
   catch (NumberFormatException ne) {
	ne.printStackTrace();
   }
  }
  return 0;
 }
 
 /**
  * True only when the key is present and its text exactly equals one of two fixed strings.
  * Comparison is case-sensitive, and any other text, including an empty string, gives false.
  */
 public Boolean isTrue(String key) {
  if (values.containsKey(key) && ( ((String)values.get(key)).toString().equals(StringDecoder.decode("eThl", "89c9571d6e10a7fc5395819aea0de6b1", "OXNj")) || ((String)values.get(key)).toString().equals(StringDecoder.decode("dDNyZn", "3f3dc38d973bb497f99b658af13bd71f", "UzZWQ=")) )) {
   return true;
  }
  return false;
 }

 /**
  * Looks up the composite key built from the list and flag names and compares it with the on
  * value. Because getValue turns a missing key into an empty string, a flag that was never set
  * goes through the same comparison.
  */
 public Boolean isFlagSet(String list, String key) {
  if (this.getValue(new StringBuilder(String.valueOf(StringDecoder.decode("cDRlMHIx", "40189dd36e5789c88eadd3a1d43c3ecb", "bThfOQ==")) ).append(list).append(StringDecoder.decode("Xz", "5e8e2b74c7e1b6adde99a50ea6777292", "U=")).append(key).toString()).equals(StringDecoder.decode("eWNl", "c9290dce0bfcafb94a1bb6d9758954c9", "OXMy"))) {
   return true;
  }
  return false;
 }
 
 /**
  * Meant to be called often. It turns most calls into a cheap time comparison and reloads from the
  * database only when the window has passed.
  */
 public static void refreshIfDue() {
  // reload from the database at most once per refresh interval
  if (last_check_time + (refresh_interval * 60) < System.currentTimeMillis()/1000) {
   // The check time is stamped before the enabled test and before loading. A disabled server or a
   // failed load still waits a full interval before the next attempt.
   last_check_time = System.currentTimeMillis()/1000;
   if (ServerConfig.getInstance().enabled == true) {
	// The first call here may build the cache. The constructor's defaults are then in place before
	// loadFromDatabase overwrites them.
	SettingsCache cache = SettingsCache.getInstance();
    cache.loadFromDatabase();
   }
  }
  
 }
 
 /**
  * Creates the instance on first use. The null check and the assignment are not synchronized.
  */
 static SettingsCache getInstance() {
  if (me==null) {
	me = new SettingsCache();
  }
  return me;
 }
 
 /**
  * Copies every returned row with a non-null key and value into values, replacing defaults with
  * the same key. Keys absent from
  * the result keep their defaults. On SQLException the trace is printed, and rows read before the
  * failure stay applied.
  */
 public void loadFromDatabase() {
  // The schema name is inserted between two fixed pieces by plain concatenation. The statement has
  // no bind parameters, so prepareStatement is only the means of running this fixed text.
  String querystr = new StringBuilder(String.valueOf(StringDecoder.decode("czJlOGw3ZWFjOHRlIDEq", "287a8e17a01e92c8a09bd7b1157030dc", "NyBhZjByMW9lbTkgMg==")) ).append(conf.schemaName).append(StringDecoder.decode("czNlMHRkdG", "30de7af339e49491b9af33d8c0bc9926", "VpN25hZ2Y=")).toString();
  PreparedStatement ps = null;
  ResultSet res = null;
  try {
   // The connection comes from the shared connector and is not closed in this method. Only the
   // statement and result set are released in the finally block.
   ps = this.db.getConnection().prepareStatement(querystr);
   res = ps.executeQuery();
   while (res.next()) {
	// Each row supplies the setting name and its text from two named columns. If a column name
	// does not match, getString throws and the loop stops at that row.
	String rowKey = res.getString(StringDecoder.decode("c2ZlOHQxX2VwZXJl", "f81eeec8a6faad79deeacefdf51f1b81", "b2NwOGVhcjZ0Znlh"));
	String rowValue = res.getString(StringDecoder.decode("c2RlN3Q0XzB2", "d7e2e5446f85960f55f4464bddbc62d9", "NWE2bDd1OGVm"));
	if (rowKey != null && rowValue != null) {
	 this.setValue(rowKey, rowValue);
	}
   }
  }
  catch (SQLException e) {
   e.printStackTrace();
  }
  finally {
   try {
    // The result set is closed before its statement. A failure closing the result set skips
    // closing the statement, because both calls share one try block.
    if (res != null) res.close();
    if (ps != null) ps.close();
   }
   catch (SQLException e) {
    e.printStackTrace();
   }
  }
 }

 /**
  * Deletes files in one directory that are not in the application's current entry list and were
  * last modified more than an hour ago. The directory path is built from system properties, fixed
  * pieces and conf.separator.
  */
 public void cleanOldFiles(IScope scope) {
  // The entry list is taken once before the scan, so an entry added during the loop does not
  // protect its file.
  Vector entries = VideoChatApplication2.getInstance().listEntries();
   Date date = new Date();
   // One hour in milliseconds, 3,600,000, matching the units of lastModified and Date.getTime.
   long ONE_HOUR = 60 * 60 * 1000L;
   // If this system property is not set, getProperty returns null and the next line throws a
   // NullPointerException.
   String location = System.getProperty(StringDecoder.decode("cjNlMWQ3NWIu", "317b8b5a974e4d151d543a6af69112b4", "OHJibzVvYXQ5"));
   // When the path starts with the fixed prefix, only its first character is dropped.
   if (location.indexOf(StringDecoder.decode("L2Iv", "b47d26f0cf78861853911b54c2f58463", "NA==")) == 0) {
	location = location.substring(1);
   }
   location += System.getProperty(StringDecoder.decode("ZjZpM2wzZTcuMHNkZWZw", "63370df373307179a660fffc4430f12a", "M2E3cjNhM3QwbzdyMQ==")) + StringDecoder.decode("dzNlN2JjYT", "37c1ca47ae2aee021ff541b96e044776", "FwY3BhczQ=") + System.getProperty(StringDecoder.decode("ZmZpNWwzZWMuNnMyZTRw", "f53c624b64f4227abc79a4cfea249aeb", "YmS0nfDwFkR4akRdUs==")) +this.conf.separator + System.getProperty(StringDecoder.decode("ZmNpMWw1ZTIuY3M2ZWRw", "c152c6de3734588ed929ae0e5c330709", "ZWEzcjdhM3Q0bzVyOA==")) + StringDecoder.decode("czV0NHIxZT", "541135a75fe3779d6dda2b9b3ee99417", "FhM201c2E=");
   // File.list returns null when the path is not a directory or cannot be read, which is why the
   // loop is guarded.
   String[] files = (new File(location)).list();
   if (files!=null) {
    for (int i=0; i<files.length; i++) {
     String filename = files[i];
	 // delete files that are not in use and were last modified more than an hour ago
	 File where = new File(location+System.getProperty(StringDecoder.decode("ZmRpZGw1ZTQuY3M2ZTZw", "dd54c66eccedce35541e555414bb7a31", "ZWFjcmNhZXRkb2NyZQ=="))+filename);
	 String check_name = where.getName();
	 // Requiring an index above zero means a name that starts with the marker keeps its full name.
	 // Otherwise the last five characters are removed, so a nine-character name is compared using
	 // its first four.
	 if (where.getName().indexOf(StringDecoder.decode("LmJtMWU1", "b15499c5f11f852856d1ac1fce36d128", "dDRhOQ==")) > 0) {
	  check_name = where.getName().substring(0, where.getName().length()-5);
	 }
     // Both conditions must hold before a file is deleted. For example, a file modified at time T
     // is deleted once the current time exceeds T + 3,600,000 ms. lastModified returns 0 for a
     // file that vanished during the scan, so such a name always counts as old.
     if ( (entries.contains(check_name)==false) && ((where.lastModified()+ONE_HOUR) < date.getTime()) ) {
    	where.delete();
     }
	}
   }
 }
}
