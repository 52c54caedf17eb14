/*
 * Keeps application settings in one in-memory string map. The map is filled with built-in defaults
 * when an instance is constructed, and later overwritten with key/value rows read from a database
 * table. Callers read settings through getValue, getInt and isTrue, which fall back to an empty
 * string, zero or false when a key is missing; checkValue reads composite keys through getValue.
 * refreshIfDue is the periodic entry point: once the refresh interval has passed, it takes the
 * shared instance from getInstance and reloads from the database if AppSettings reports it
 * enabled. purgeStaleFiles separately walks a directory built from system properties and the
 * configured file name, deleting files older than an hour that MessageRouter does not list.
 */
package app.chat;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.api.scope.IScope;

import com.norvodex.videochat.StringDecoder;

/**
 * Holds a single map of settings that the default setup, the database loader and the getters all
 * read and write, with static timing state used by refreshIfDue.
 */
public class SettingsCache {
  
  /**
   * Created lazily by getInstance. The constructor is public, so other instances can exist, but
   * refreshIfDue only ever reloads this one.
   */
  private static SettingsCache instance;
  private ConnectionManager database;
  /**
   * Supplies url, which is concatenated into several defaults and into the database query, and
   * configFile, which is used to build the purge directory.
   */
  private AppSettings config;
  /**
   * Raw map from setting name to value. Getters read values back through toString, so every stored
   * value must be non-null for them to work.
   */
  public HashMap values = new HashMap();
  /**
   * Five prefixes. The loop in initDefaults pairs each one with every name in entries by position,
   * so position j here matches flag character j of each entry.
   */
  private String[] prefixes = new String[]{
      StringDecoder.decode("YTJkOW05", "2990e352ab6d4e1a35125c28dbd837e4", "aTBuZQ=="), 
      StringDecoder.decode("bWFv", "ab3c16758ce7180fafb86e6b0747f5eb", "YmQz"), 
      StringDecoder.decode("cDNyMWU3bT", "317014dd33ab646ff54468d6726f659a", "BpMXU0bWQ="), 
      StringDecoder.decode("dWRzMG", "d03d60b639e4690116306e95e9e65ce0", "UzcmQ="), 
      StringDecoder.decode("ZzJ1ZmUy", "2f2a1decadcc7c4a0498f13fd0c9e9a4", "c2F0MQ==")
  };
  /**
   * Fifteen entries, each split in initDefaults into a name and a flag string. With five prefixes
   * this gives up to 75 generated keys.
   */
  private String[] entries = new String[]{
      StringDecoder.decode("Y2VyMGViYTB0MmU4XzRyNW8z", "e0b0284536c95b25e9e96a55d6f6653b", "bzZtYy05MTUxYjEyMTUwZQ=="), 
      StringDecoder.decode("bzhwMGU2bmZfY3c2ZTliZmNh", "806fc69faa153a38aff82c73f1cd7ce5", "YWFtMS01MTMxYTEzMTgxYQ=="), 
      StringDecoder.decode("djJpNWU1d2NfNHcyZTRiZWM1", "255c424e5781be4cd64869da16816f74", "YTdtOC0xMWIxZTE0MWMxZA=="), 
      StringDecoder.decode("c2VlZnQzXzZjZGFibTRfN3NldGRh", "ef36db47ed8f78e32cc2c3c5c73164e9", "OHRmdTdzOC1lMTMxMjFjMWMxMg=="), 
      StringDecoder.decode("djlpY2U1dzdfMWNiYWNtNF8ycGJlZHI0bT", "9c571bc42bd43b98bc2f8ac78930b31c", "NpYnM5czhpYm9jbjItZjE4MWEwYzA3MDg="), 
      StringDecoder.decode("djlpZWUzdzZfMG04dTJsNXQ1aWJwMmxk", "9e3608255b2ddbb36bb448c10f37662e", "ZWRfYmNiYTNtNi1iMWIxNDE0MTgxYw=="), 
      StringDecoder.decode("ZzdhMGw4bDJlN3I3eTFfY2EzYzZj", "7082771c362fa1e29861ef5da0c5bc95", "MmVmc2FzMS1lMTIxOTE4MTYxMQ=="), 
      StringDecoder.decode("ZzJhNGxkbDBlYnI3eTVfNXI0ZTFj", "24d0b75541cb516801e14ea2265a11b6", "Y29icjVkMS02MTgxMDExMWUwMQ=="), 
      StringDecoder.decode("cGV1OGI2bDRpMmNhX2J2M29l", "e8642ab3ebeb775661a06cba351b228c", "aWJjZWViLTcxNzE1MTYxNjEx"), 
      StringDecoder.decode("cGFyOGkzdmVhMXQ4ZWRfYXYyb2", "a83e18da2f09df434043e13fc9175961", "ZpMGM5ZWQtZjE0MTMxNDEwMTQ="), 
      StringDecoder.decode("cDVyYWkwdjlhMHQzZWZfYW00", "5a0903fa4b7506d848cc415893c3cb78", "c2JnNy01MTAxNjFkMTgxNA=="), 
      StringDecoder.decode("ZDByYWEwd2ZpNm45Z2", "0a0f69aa53b5f7b0b3e0ea4c33cdb5ce", "EtYTE1MTMxYjE1MWY="), 
      StringDecoder.decode("cDF1OWJjbGRpOWM2X2FwZmllYzJfY3", "19cd96afe2cb083be21d5937a4b5dd93", "NiaDBhOHIzZWItZTEyMTExZDE1MDk="), 
      StringDecoder.decode("cGNyN2ljdmFhZXQzZTVfNnBhaWZjY18z", "c7cae356afc30dd04be0e2d95f8ee948", "czBoZGFkcjBlNC1iMWUxMDFlMTIxZDA5"), 
      StringDecoder.decode("czhoZm84d2NfOGk0cD", "8f8c8450535134ba1b4553c2785195e2", "UtMDE1MTMwNTAxMDM=")};
  /**
   * Epoch time in seconds, not milliseconds, of the last refresh attempt. The start value of 0
   * makes the first refreshIfDue call reload.
   */
  public static long lastRefresh = 0L;
  public static long lastSync = 0L;
  /**
   * Interval used by refreshIfDue. It is multiplied by 60 to compare in seconds, so 5 gives 300
   * seconds.
   */
  private static int refreshMinutes = 5;
  
  /**
   * Both collaborators are assigned before initDefaults runs, because several defaults concatenate
   * config.url.
   */
  public SettingsCache() {
    this.config = AppSettings.getInstance();
    this.database = ConnectionManager.getInstance();
    initDefaults();
  }
  
  /**
   * Each block follows one pattern: put a default when the key is absent, otherwise replace the
   * value when it is empty (some blocks also when it is null). When called from the constructor
   * the map starts empty, so the absent-key branch is the one that applies.
   */
  private void initDefaults() {
    // The default is built by appending a fixed suffix to config.url. If url is null, the string
    // concatenation produces text starting with "null".
    if (!this.values.containsKey(StringDecoder.decode("bTdlM20wYjZlNHI2c2", "730646df74e9b09e04fcfefb3a8af551", "RfZnQ3YTRiZWw5ZWI="))) {
      put(StringDecoder.decode("bWRlZm0yYjRlYnI5cz", "df24b91834ed6034c2d9c15525e7c760", "FfOHQzYTRiZWxkZTY="), this.config.url + StringDecoder.decode("bTVlOG1hYm", "58af313e6b332a24238b6b8f109fac5e", "ZlM3IxczM="));
    } else if (this.values.get(StringDecoder.decode("bTllMm05YjllZXJicz", "9299eb067132725cd335a778fbce0347", "BfNnQ3YTFiM2wyZTc=")).toString().equals(""))      {
      put(StringDecoder.decode("bWJlY20yYjRlNXI4cz", "bc2458384952995794f11e2be96f0bcd", "NfOHQ0YTliNWwyZTk="), this.config.url + StringDecoder.decode("bWNlYm1lYj", "cbe31ea7665dc91eb4375a6b10c2ddb4", "NlMXJlc2E="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("bTFlZm0wYjZlN3I3czhfOGk3", "1f06778875f5bd8e6ed8d094483dd9b3", "bjVmZm81X2J0ZGE4YmVsNmVl"))) {
      put(StringDecoder.decode("bWFlZm1jYjFlM3I4czJfN2kx", "afc138271ceeb9350f9b95711f84e9f1", "bmNmZW9lX2J0OWEzYjVsMGVm"), this.config.url + StringDecoder.decode("bWVlZm05YmVlMXJi", "ef9e1b88d020eb59c82198360c618335", "czhfOGlkbjBmMm8w"));
    } else if (this.values.get(StringDecoder.decode("bWJlYW04YjdlNHI1c2RfNWli", "ba8745d5b424eaf6a131056061d30d1b", "bjRmMm80X2V0YWFmYjZsYWUx")).toString().equals("")) {
      put(StringDecoder.decode("bWFlOG1kYjdlM3Ixc2RfNGkz", "a8d731d433e57ff8d87704f836904af3", "bjNmZW81Xzd0ZmFmYjhsZGU4"), this.config.url + StringDecoder.decode("bWJlY20zYmVlZHJi", "bc3edb11b12267d2e82949c7e9a3a9e1", "czFfMWlibjFmMm8y"));
    }
    if (!this.values.containsKey(StringDecoder.decode("aTZkZl8yZmNp", "6f2c6fa1f6f873e84253f4991a0ea477", "NmVmbGFkMQ=="))) {
      put(StringDecoder.decode("aTZkNl8wZjBp", "6600e24e598935ad38c8fde95745f0cc", "ZWUybDRkZQ=="), StringDecoder.decode("aTRk", "4327b22a1ca2e03a7473bcfe5a3e9d81", "Mw=="));
    } else if (this.values.get(StringDecoder.decode("aThkZF84ZjNp", "8d83bfb5d683b0ea4131d816b1d37db5", "YmVmbGJkNQ==")).toString().equals("")) {
      put(StringDecoder.decode("aWRkNV9iZjFp", "d5b1c596dd1c9d322e3243aeb36fbb95", "Y2U1bDlkNg=="), StringDecoder.decode("aWJk", "bce0624fd2cab8272e523daeb3494b99", "Yw=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("dTRzN2UycjNuZmEybWZl", "4723f2f3e6efb054ea305d733e3ba70c", "M19lZjZpZWVmbGJkMA=="))) {
      put(StringDecoder.decode("dTlzZGVmcjduYmE0bWFl", "9df7b4a0f9a5258b771999418145c6f0", "MF9mZjlpYWU1bDJkNQ=="), StringDecoder.decode("dTZzM2U1cmVu", "635eeacf3d3f3276b7087be2842efbae", "ZWFhbWNlZg=="));
    } else if (this.values.get(StringDecoder.decode("dThzN2U0cmNuYWE4bTdl", "874ca87d8520d9edf436972ca48dec3c", "ZF84ZjVpMmUwbGRkOQ==")).toString().equals(""))      {
      put(StringDecoder.decode("dWJzY2VkcmJuMWFkbTFl", "bcdb1d1b786f73efb70cb20bda4b60e4", "Yl83ZjhpNmVmbDdkMw=="), StringDecoder.decode("dWZzNGUwcjJu", "f4022170746ae13c007065ed76701c9a", "MmExbTdlMA=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("cDBhM3M0czV3ZG9hcjZk", "0345da6bcf83aec5d50e301894232cd3", "Yl9jZmZpOGUzbGFkZQ=="))) {
      put(StringDecoder.decode("cGJhNXMxc2Z3OW9lcjlk", "b51f9e9e79042221d4d1c46c9a7ae1c6", "ZV83ZjlpMGU0bDJkMg=="), StringDecoder.decode("cGVhOHMwc2", "e80f496712c9c65dbb93eac141d65efd", "ZtNGQ5NTY="));
    } else if (this.values.get(StringDecoder.decode("cDRhZXNjczF3Nm83cjdk", "4ec167799904628c725d0a8befd51201", "OV85ZjlpMGU0bDZkMg==")).toString().equals("")) {
      put(StringDecoder.decode("cDVhMnM0czF3Ym9icjBk", "5241bb0be770dec925c33677c03b053f", "Yl9lZjdpN2UwbGRkZQ=="), StringDecoder.decode("cDhhNHMzc2", "843ae8fbc66e53a237203b173cb213bb", "FtZWQ4NWY="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("cGVpYmMydGV1MnI0ZW", "eb2e24a7225184033b55b14b15be8932", "FfN2YyaTJlNWwxZDg="))) {
      put(StringDecoder.decode("cDhpOWNldGJ1M3IyZW", "89eb32dd252296852d51216af7446e24", "RfZGYyaTVlMmwyZDk="), StringDecoder.decode("djBpM3MxaTNfYWMyaDVhZnQ1", "0313a25f5e8cab49449c8c8fa497b712", "X2VwOGljY2F0YnU0cjllNA=="));
    } else if (this.values.get(StringDecoder.decode("cDFpZmM3dDV1ZXI5ZW", "1f75e9e5829f99969b28847c20b34c85", "VfNWY4aTJlOWxmZDk=")).toString().equals(""))      {
      put(StringDecoder.decode("cGRpM2NjdGR1M3I1ZT", "d3cd3586bffeeb7e6d6f679f5fa67fab", "hfNmZiaWZlZmxlZGU="), StringDecoder.decode("djVpZXNlaTVfNGM0aDFhOHRh", "5ee54418aee1f50316bd0173ea57fc07", "X2VwZWkxY2Z0NXUwcjNlMQ=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("ZzdlZG43ZDVlNXI2", "7d755652eeb139652c95eee13978ddaf", "XzVmMmllZWVsYmQx"))) {
      put(StringDecoder.decode("Z2VlOW43ZDllZnJk", "e979fde9ebd545dc3afb9baf8763a214", "X2VmOWllZWJsZGQ1"), StringDecoder.decode("dmFpN3NlaTNfNWNhaDlhM3", "a7e35a930e17c65efbdf7924fc5e14dd", "QwX2VnMWU3bmNkNmU1cmU="));
    } else if (this.values.get(StringDecoder.decode("Z2JlMm4xZGNlNHJh", "b21c4a0d3b2d98addca54303eedb9e2d", "XzBmZGkzZWJsMmRk")).toString().equals(""))      {
      put(StringDecoder.decode("ZzVlMW41ZGFlMXJi", "515a1b75246c51e7f27476d13e8ea340", "XzdmNWkyZTRsNmRj"), StringDecoder.decode("djFpN3M3aTlfM2NiaDZhMn", "17793b62f37929aaaaa5bfd92e80b936", "RmXzNnN2U5bjJkOWVhcmE="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("dTdzN2VlcjVfNGEzY2JjMGU1", "77e543b058adb4dd7ce42ef1f37baf62", "czhzYV9kZmJpNGVkbGRkNw=="))) {
      put(StringDecoder.decode("dTJzNWUycmNfN2EyY2VjOGU0", "252c72e84214859d4d9f9b4af51177d5", "czJzMV80ZjhpNWU5bGRkNA=="), StringDecoder.decode("dmVpYXNiaTZfNmMzaGVhYnRlXz", "eab663ebe0cf6e76900e3614a36fbd16", "BwT4FoxFPbTL11qLSrVDLerrV="));
    } else if (this.values.get(StringDecoder.decode("dWRzNmU3cjlfM2E1YzljNGU0", "d679359441b65b0f849d916c7c2b4366", "czFzYl82ZjVpYmUwbGZkOA==")).toString().equals(""))      {
      put(StringDecoder.decode("dTdzMWU1cjBfZGE5Y2NjNmU1", "7150d9c65b92187e64775300b53c196e", "c2JzOV8yZjFpOGU3bGVkNg=="), StringDecoder.decode("djdpOXMxaTNfMWM0aDhhZXRhX2", "7913148eae1572d0c86e72fbec5b16f7", "VwMWE1aTdkMl9kdTBzY2U4cjY="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("YzZvN3VhbjN0Y3JieW", "67a3cbdec9be8e72949624914f12b5f2", "RfZWZjaTllYmxlZDg="))) {
      put(StringDecoder.decode("YzZvYnVjbmN0MnI4eT", "6bcc28635d2114d8696b3eed75eee59b", "ZfM2Y1aWRlMmwxZDE="), StringDecoder.decode("djBpYnMzaWNfM2M0aGFhNXQ2", "0b3c34a565bdab87fa635c38b53bd375", "XzVjYm9kdWFuYnQ4cjd5Zg=="));
    } else if (this.values.get(StringDecoder.decode("Y2VvN3U5bmV0NHIweW", "e79e40e9aae63dd2e441d9381e08c94d", "VfOWZhaWFlZWw2ZDM=")).toString().equals(""))      {
      put(StringDecoder.decode("Y2RvOXU4bmJ0NnIweW", "d98b60b9bdf626d10f49e2fe4c62300f", "JfOWZiaWRlZmw2ZDI="), StringDecoder.decode("djRpY3NmaTdfNWNjaGJhN3Qy", "4cf75cb72306f6e87ca07bcdc90321bd", "XzNjMG82dWZuNnRlcjh5Nw=="));
    }
    if (!this.values.containsKey(StringDecoder.decode("czZ0OGFkdGZlNl9h", "68df6a0d2f4d29c51d5dd541fde0d94b", "ZjBpZGUybGZkNA=="))) {
      put(StringDecoder.decode("czR0YWFidDhlMV85", "4ab81917f73139c16f95427bbaaaa214", "ZjFpN2VmbDdkMw=="), StringDecoder.decode("djdpMnNmaThfNmMyaDRh", "72f8624c670453777d7baa59a1f4b3bc", "Y3Y1McneOUF5NTC7V7M9"));
    } else if (this.values.get(StringDecoder.decode("c2V0OWE5dDZlZV9j", "e996ec0d369d5baa2c7aed0fe35aa93b", "ZjBpZGUzbDZkOQ==")).toString().equals(""))      {
      put(StringDecoder.decode("czh0ZGFidDNlOV84", "8db39859239fdb3c34c61b99bc2354d8", "ZjVpOWUybDNkOQ=="), StringDecoder.decode("djRpY3M3aTNfMmNlaDhh", "4c732e8a45510ca3bb6d457af48bafe1", "YXQ0XzVzNXQxYTB0Y2Vh"));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("YzdpYXQ4eTBfY2", "7a80cbb4742ba4bd6898c0aa58f904e7", "ZiaWJlNGw3ZDQ="))) {
      put(StringDecoder.decode("YzRpOXRheWRfN2", "49ad75a3da42cb79f62be7f79cf08982", "Y1aWFlM2xkZGE="), StringDecoder.decode("djNpNnNkaTNfNGNhaDJh", "36d34a20a7bdfcd10354a744e01793d2", "MHDpGbmoZmaoeOZ3Hv=="));
    } else if (this.values.get(StringDecoder.decode("Y2FpOXQ4eTlfNW", "a9895dba62bc0cfc4659ae5abb04d068", "ZkaWJlYWw2ZDI=")).toString().equals(""))      {
      put(StringDecoder.decode("Y2JpYXQzeTdfZm", "ba37f5a3edf874821b9796d16c16925d", "Y1aWFlM2xlZGQ="), StringDecoder.decode("djFpY3MzaTBfMmNkaGVh", "1c302de159d9f15557a8b5f4d45b3a87", "MXQ1XzljZGk5dGZ5MQ=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("bWRhY3I0aWV0OWE0bD", "dc4e94728b44a4150a4e0f0c31fada42", "dfMmY4aWJlNGw0ZGE="))) {
      put(StringDecoder.decode("bTJhOXJmaTB0YmEzbD", "29f0b32865c4f556f713d8e8697a08d7", "JfOGY2aTVlY2w0ZGY="), StringDecoder.decode("dmNpOHMxaTJfNWNiaDZhY3RiXzdtNWFm", "c8125b6cb75fc2a85d49d01fd4b31d95", "cmNpMnRhYThsNV9kczR0OWFkdDB1MXNm"));
    } else if (this.values.get(StringDecoder.decode("bTFhMHI1aWR0OWFkbD", "105d9d1bb956833bd26a874c53eed3a3", "FfYmZiaTllNWw2ZDg=")).toString().equals(""))      {
      put(StringDecoder.decode("bTJhYnI5aTN0MWE0bD", "2b93148e5656bb1f66b71c6f2bd9ae0c", "hfZWY1aTZlNWw2ZGI="), StringDecoder.decode("djJpY3M0aWZfYmM5aDNhZnQxX2ZtYWFh", "2c4fb93f1faafb088f51b2a01d218c53", "cmZpYnQwYThsOF9mczV0MWFidDJ1YXMw"));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("YThiZm9idWJ0N19m", "8fbb7f2b2551cf9cfab86df026d09499", "ZjJpYmUybDVkNQ=="))) {
      put(StringDecoder.decode("YTJiMm82dWN0NF81", "226c4566e147ae366851f3147d745161", "ZjZpNmVlbDFkNA=="), StringDecoder.decode("djhpNXM1aTdfNmMzaDdh", "85576373ed018a4ac08cf38b0e2594dd", "M3RlX2RhMGIxbzh1YXQ0"));
    } else if (this.values.get(StringDecoder.decode("YTdiY29ldWF0Yl84", "7ceab8e6686de28dd2307842f6c3d070", "ZmVpNmU2bDhkNg==")).toString().equals(""))      {
      put(StringDecoder.decode("YTFiY28wdTR0YV9l", "1c04ae0906a06f51437bfd060e6303bd", "ZjBpOWUwbDZkYQ=="), StringDecoder.decode("dmFpZnM3aWFfMmNhaDZh", "af7a2a63113e10d9f6672b65ebd60cf0", "M3QxXzFhM2JlbzF1MHRk"));
    }
    
    // This block, like the four after it, tests for a null value before calling toString, so the
    // empty-string test only runs on a non-null value.
    if (!this.values.containsKey(StringDecoder.decode("YzJyMGViZGJpYXRi", "20bbab15b338d965a0706163b65f273d", "XzHnCBbyJDEpO2Q8"))) {
      put(StringDecoder.decode("Y2ZyOWVhZDdpOXRk", "f9a79da911ce535d2bba2ca2bc3523f9", "X2FmOWkxZTFsY2Rl"), StringDecoder.decode("djRpYnNhaTdfNGNjaDZhYXQ5", "4ba74c6a9e27ba8d7818862a627f3999", "X2VjMnI3ZWJkYWk4dGRzNw=="));
    } else if (this.values.get(StringDecoder.decode("Y2FyMGVkZGRpZnRh", "a0ddfa9af26452cb97a222f55b20b960", "XzlmYWlmZTJsNmQ0")) == null)      {
      put(StringDecoder.decode("YzdyZWViZDBpM3Rj", "7eb03c961c3154f55e1087fc9f2723a4", "XzlmNmkxZWNsM2Qx"), StringDecoder.decode("djVpNnMxaWVfYWNmaDJhOXQy", "561eaf292a4ee6eb99e9f8c55950238c", "X2IaYTRkULVyWwqhwUFoEM=="));
    } else if (this.values.get(StringDecoder.decode("YzJyYWU1ZDVpNnRk", "2a556d067bcdee4e83f8eb66c17c3085", "XzBmNmk3ZWJsY2Rk")).toString().equals(""))      {
      put(StringDecoder.decode("YzdyMGVmZDJpZXQ5", "70f2e9b693c2e3e896eab0d9fbe8aa3c", "X2JmNmk5ZTNsY2Qy"), StringDecoder.decode("djNpMXM2aWRfZWMwaDVhMnQ0", "316de05246f0d95024efec3e8e86d420", "XzZjZnIwZWRkOWk1dDBzMg=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("cGRyYWU5bWNpYnUz", "da9cb39758aa0f2ecb1adbf1a7f0ae7c", "bTlfN2M1bzhzYXRh"))) {
      put(StringDecoder.decode("cDByOWVjbTNpMHUy", "09c302eb565a92fd0110855dd9ec837e", "bWRfQtO5loTuYHLp"), StringDecoder.decode("NT", "32476bcbbfed55a152c520aeacf03006", "M="));
    } else if (this.values.get(StringDecoder.decode("cDFyZmVibTNpZHU5", "1fb3d95fdb37fec7eae55fa61197bc66", "bTVfZmNkb2JzM3Q3")) == null)      {
      put(StringDecoder.decode("cGRyNmVkbTJpN3Uz", "d6d27310c56dac41ab389b0f60ee0ff5", "bTFfMGNjbzVzNnRk"), StringDecoder.decode("NW", "ebb9eca53e277a7e7f213e6e557ca82b", "U="));
    } else if (this.values.get(StringDecoder.decode("cDVyN2U1bTNpZnU1", "5753f567e7dabe0009bbb0fa5e4cf864", "bTZfN2NlbzdzZHRh")).toString().equals(""))      {
      put(StringDecoder.decode("cGVyM2U2bTRpMnVk", "e3642d16c80b079e49a53154b1076b20", "bTFfNmNjbzhzMHRi"), StringDecoder.decode("NW", "e90ab74b4f5c0baeb525a840b498e7c6", "U="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("cDVyMWUzbWRpY3U1bWNfZm", "513dc5cf10240ff443fa8534a741286d", "ExZDBkMl80ZDBhZnlmczQ="))) {
      put(StringDecoder.decode("cDFyMGU0bWFpOXVibTBfZG", "104a9b0d3529c4c8da368016d5ee9eae", "EzZDVkMl85ZGNhNHljczg="), StringDecoder.decode("MzQx", "4e70901b23a4c012cb24f5fdc3b7636d", "ZQ=="));
    } else if (this.values.get(StringDecoder.decode("cGZyYWU5bWRpYXUybWJfNG", "fa9da2b448bd5299afa556cec4ecedbd", "E0ZDhkYl9kZDVhMnk5czk=")) == null)      {
      put(StringDecoder.decode("cDNyYmUzbTdpOHU4bWNfZG", "3b3788cd9b295fa7039a57d4c26f98f2", "E5ZGJkMl85ZDVhZnlhczc="), StringDecoder.decode("M2Mx", "c98e7fb0d0cddb412dc37bf2a0bf2c23", "OQ=="));
    } else if (this.values.get(StringDecoder.decode("cGVyNGVjbTNpOXU3bTRfNW", "e4c39745ed3176cd4e6b3374f46fbbcb", "FlZGRkM18xZDdhNnljc2Q=")).toString().equals(""))      {
      put(StringDecoder.decode("cGZyMGUxbWJpOXVibTJfNG", "f01b9b246689ada5fc763a0897cc1c28", "E2FCWuZK44SOIfVDhdvnX="), StringDecoder.decode("M2Ix", "b9123e5f54e89355303ab160c91b0587", "OQ=="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("dWZzMmVhcjFfZXRkaTVt", "f2a1ed5fc8cbbaac462dccf87de4ee11", "ZmHwBsoyA3dyiRVoLGVx"))) {
      put(StringDecoder.decode("dTZzOWVicmRfMXQwaTVt", "69bd1051b9176fa0f05317836b645498", "MWHnWscrDBf2hQRdHfUa"), StringDecoder.decode("MG", "c99dbee32b3a8982ba0bf6b3b0d22e66", "M="));
    } else if (this.values.get(StringDecoder.decode("dTFzNGVlcmVfZnQxaTBt", "14eef10d3cbfcc9266f622b108573098", "ZGPnJ0ZcKpecwJDkX7A8")) == null)      {
      put(StringDecoder.decode("dTBzN2U4cmNfY3RlaWFt", "078ccea4f1d6e1072fe80dfd5949807a", "NGVmXzFsZGk2bWVpMXQw"), StringDecoder.decode("MG", "a7fe07d5d3890adfe4dcbb6e107caf54", "E="));
    } else if (this.values.get(StringDecoder.decode("dWFzMGVicmZfYXRiaTlt", "a0bfab96eb75fbbbd6647f6d6a69a97b", "NmZgU9ZyM8z5dAHgWqGz")).toString().equals(""))      {
      put(StringDecoder.decode("dWZzMGUycjVfNHQ1aTRt", "f0254542911ed6f2598b8655cbe702c6", "MmU5XzFsMWllbWRpNnRm"), StringDecoder.decode("MD", "74a14ee3c7a56f49443c69a1268fbf52", "c="));
    }
    
    if (!this.values.containsKey(StringDecoder.decode("bGFvNmc4X2VzZmFldj", "a68efe77ae3969ff400d15c033b015c9", "dlN19hdGVpM205ZTY="))) {
      put(StringDecoder.decode("bDNvMWc5X2NzM2E0dj", "319c3413b2b36d224cb7b5208ad9cf5b", "FlM19idDJpYm0zZTY="), StringDecoder.decode("NT", "5fd01e709b16cd4177645160d5ffe5be", "U="));
    } else if (this.values.get(StringDecoder.decode("bDFvZGczX2ZzY2Fjdj", "1d3fcc581e5293d9451632800fe73616", "VlOF8xdGVpNW0yZTk=")) == null)      {
      put(StringDecoder.decode("bDRvNmdmXzdzOWE4dj", "46f798793582234fb50d81687047380d", "dlOV8zdDVpOG0yZTI="), StringDecoder.decode("NW", "f32427ba59d691ddf9d7db9c108ca070", "Y="));
    } else if (this.values.get(StringDecoder.decode("bDZvMWdkX2FzMmFmdm", "61da2fe5b93a2bbdaff3f2c739a71b6d", "VlNV9idDlpM21hZTI=")).toString().equals(""))      {
      put(StringDecoder.decode("bGFvOWc2X2JzYmE5dj", "a96bb962881ec09fbf6f4c46b1cf8edb", "ZlMl84dDhpMW1lZWM="), StringDecoder.decode("NW", "f3df8ee1eecfbba522ab83e935744006", "Y="));
    }
    
    // each entry holds a name and one flag character per prefix
    for (int i = 0; i < this.entries.length; i++) {
      // entry[0] is the name and entry[1] is the flag string. An entry without the separator has
      // no entry[1] and throws ArrayIndexOutOfBoundsException here on the next line.
      String[] entry = this.entries[i].split(StringDecoder.decode("LW", "b8c8868b0e5c4792a7e1838153f01f6b", "I="));
      // Splits the flag string into single characters. It needs at least as many characters as
      // there are prefixes (five), or days[j] below throws.
      String[] days = entry[1].split("");
      for (int j = 0; j < this.prefixes.length; j++) {
        // Starts from one of two decoded constants and switches to the other only when flag j
        // matches. Each generated key therefore holds exactly one of these two values.
        String value = StringDecoder.decode("bjNv", "31fe50a006adab04f669b4ab523ce248", "MQ==");
        if (days[j].equals(StringDecoder.decode("MT", "1c5fedcca4b82a9c8b59660aee79909a", "E="))) {
          value = StringDecoder.decode("eTJl", "2869dde6003a813a58ef6799d93bc5f6", "OHM2");
        }
        // The key is a fixed leading part, then prefix j, a separator and the entry name.
        // checkValue builds keys of the same four-part shape from its own arguments.
        if (!this.values.containsKey(StringDecoder.decode("cGRlOXJh", "d9a6f99f3e4945fed53184f78c4fadad", "bTZfZg==") + this.prefixes[j] + StringDecoder.decode("Xz", "9ef1a396ef8522f4f4aad69413d860ed", "k=") + entry[0])) {
          put(StringDecoder.decode("cGJlZnIw", "bf0c48bb5d122adbc7e3fa6ad0051e66", "bWNfNA==") + this.prefixes[j] + StringDecoder.decode("X2", "b876c6ab4d0ec518b487f0bf086ace0b", "I=") + entry[0], value);
        } else if (this.values.get(StringDecoder.decode("cGJlNHIy", "b42c5fcec1cfde2e7f1e82f29005eec2", "bWNfNQ==") + this.prefixes[j] + StringDecoder.decode("Xz", "6658f8e1251cb23568d6821947f6795a", "Y=") + entry[0]) != null)
          put(StringDecoder.decode("cDBlMHIy", "00222e12171e679b4abfd8af47eb1a8e", "bTJfMg==") + this.prefixes[j] + StringDecoder.decode("Xz", "0901dd5604e643f8c354041d558d6c42", "A=") + entry[0], value); 
      } 
    } 
  }
  
  /**
   * Replaces any existing value for the key. Defaults and database rows both go through here, so a
   * database row overrides a default with the same key.
   */
  public void put(String key, String value) {
    this.values.put(key, value);
  }
  
  /**
   * Returns "" for a missing key so callers can compare without a null check. A key stored with a
   * null value would throw NullPointerException on toString.
   */
  public String getValue(String key) {
    if (this.values.containsKey(key))
      return this.values.get(key).toString(); 
    return "";
  }
  
  /**
   * Returns 0 both for a missing key and for a value that is not a plain decimal integer. For
   * example, "12" gives 12, while "12.5" or " 7" gives 0 and prints a stack trace, so callers
   * cannot tell a stored 0 from an error.
   */
  public int getInt(String key) {
    if (this.values.containsKey(key)) {
      try {
        int result = Integer.parseInt(this.values.get(key).toString());
        return result;
      } catch (NumberFormatException nfe) {
        nfe.printStackTrace();
        return 0;
      } 
    } 
    return 0;
  }
  
  /**
   * True only when the key exists and its value exactly equals one of two decoded constants, with
   * case mattering. Any other value, or an absent key, gives false.
   */
  public Boolean isTrue(String key) {
    if (this.values.containsKey(key) && (this.values
      .get(key).toString().equals(StringDecoder.decode("eWRl", "daf3d60762408065b0c908d845893b44", "YXNm")) || this.values.get(key).toString().equals(StringDecoder.decode("dDdyN3", "771e900d29b21ad475167230f61a780a", "UxZWU=")))) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * Builds a composite key from a decoded leading part, key, a decoded separator and val, then
   * compares the stored value with a decoded constant. It goes through getValue, so a missing
   * composite key is compared as "" rather than causing a null error.
   */
  public Boolean checkValue(String key, String val) {
    if (getValue(StringDecoder.decode("cGNlYnIw", "cb03b784ac02d1d5e9aef501044353d7", "bTNfYg==") + key + StringDecoder.decode("X2", "c77203b2c1526348be704d9013a78e8f", "M=") + val)
      
      .equals(StringDecoder.decode("eThl", "83d98bb84dca8d2c3cffcd65da55ac21", "M3Nk"))) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
  
  /**
   * Timing is in whole seconds. For example, with lastRefresh at 1000 the reload happens at now =
   * 1301 but not at 1300, because 1300 < 1300 is false.
   */
  public static void refreshIfDue() {
    if (lastRefresh + (refreshMinutes * 60) < System.currentTimeMillis() / 1000L) {
      // The timestamp is updated before the enabled check and before loading. A disabled setting
      // or a failed load therefore still waits a full interval before the next attempt.
      lastRefresh = System.currentTimeMillis() / 1000L;
      if (AppSettings.getInstance().enabled) {
        getInstance().loadFromDatabase();
      }
    } 
  }
  
  /**
   * Creates the shared instance on first use, so the first call also runs initDefaults through the
   * constructor.
   */
  static SettingsCache getInstance() {
    if (instance == null)
      instance = new SettingsCache(); 
    return instance;
  }
  
  /**
   * Adds every row whose key and value columns are both non-null on top of the current map, and a
   * later row with the same key wins. Nothing is ever removed, so a setting deleted from the table
   * keeps its last loaded value in the map.
   */
  public void loadFromDatabase() {
    // The query text is assembled with config.url inserted between two decoded pieces.
    String query = StringDecoder.decode("czVlMWxjZTBjN3QyIDMq", "51c07232ed45ffb19de912cc4f0e7f8e", "MiBlZmRyNG81bWYgZg==") + this.config.url + StringDecoder.decode("czBlYnQ3dD", "0b758a0c896fc6354fd299c693af774d", "VpOG5hZzA=");
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      statement = this.database.getConnection().prepareStatement(query);
      rs = statement.executeQuery();
      while (rs.next()) {
        String rowKey = rs.getString(StringDecoder.decode("c2FlZnQyXzhwY3Jh", "af28ca1ffdcf8908e54e499cf3c5790b", "bzFwZmVmcmR0Y3lm"));
        String rowValue = rs.getString(StringDecoder.decode("czZlMXRmX2F2", "61fade8dbcabad64b2647d7e684ce6fa", "ZGFlbDh1ZGVi"));
        if (rowKey != null && rowValue != null)
          put(rowKey, rowValue);
      }
    } catch (SQLException ex) {
      // SQL errors are printed and swallowed, so rows read before the failure stay in the map and
      // the method returns normally.
      ex.printStackTrace();
    } finally {
      // The result set is closed before the statement, each in its own try, so a failure closing
      // one still lets the other be closed.
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
      try {
        if (statement != null)
          statement.close();
      } catch (SQLException ex) {
        ex.printStackTrace();
      }
    } 
  }
  
  /**
   * Deletes files in one directory whose name, after trimming, is not an active entry and whose
   * last change is more than an hour old.
   */
  public void purgeStaleFiles(IScope scope) {
    // Vector.contains compares with equals, so a trimmed file name must match an entry name
    // exactly to be kept.
    Vector activeEntries = MessageRouter.getInstance().listEntries();
    Date date = new Date();
    // One hour in milliseconds: 60 × 60 × 1000.
    long timeAfter = 3600000L;
    // The base path comes from a system property. When it begins with the decoded marker, only its
    // first character is dropped.
    String filePath = System.getProperty(StringDecoder.decode("cjZlMGRhNTku", "60a92fff7c77efb6a52731ee65238e73", "MnJmb2ZvZnQ3"));
    if (filePath.indexOf(StringDecoder.decode("LzUv", "545d886dffa97366dbab75439cf21b99", "NA==")) == 0)
      filePath = filePath.substring(1); 
    // Appends further system property values and fixed parts around config.configFile to reach the
    // target directory.
    filePath = filePath + System.getProperty(StringDecoder.decode("ZmNpZmwxZTcuMnM5ZTdw", "cf17297b55440022d53bb331ef653d05", "YmE1cjVhNHQ0bzByMA==")) + StringDecoder.decode("dzJlYWIwYT", "2a0995dd6a50d548df9c690e3bfad2ee", "lwOXA1c2Q=") + System.getProperty(StringDecoder.decode("ZmJpZmxiZTEuNnNiZTRw", "bfb16b484953061fb6278a9307136373", "OGN4uqbuTZTmihAfCj==")) + this.config.configFile + System.getProperty(StringDecoder.decode("ZjVpZmxlZWMuMXMwZWJw", "5fec10b6a6dcfa99da0aa0384de480c3", "NmNfmbPbCRYnv3BzBY==")) + StringDecoder.decode("czB0ZHI4ZT", "0d815554bf6f1d6ebe07bf996473ced4", "FhNW01czU=");
    // File.list returns null when the path is not a readable directory, and the null check below
    // then makes the method do nothing.
    String[] fileList = (new File(filePath)).list();
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        String dir = fileList[i];
        File f = new File(filePath + System.getProperty(StringDecoder.decode("ZjJpMGw5ZTMuOXM2ZTZw", "2093966864d391340a1725d8773cee51", "OGE2cjRhZHQzbzlyMQ==")) + dir);
        String fileName = f.getName();
        // When the decoded marker appears after the first character, the last five characters are
        // cut. For example, a 12-character name keeps its first 7; the cut uses a fixed length,
        // not the marker's position.
        if (f.getName().indexOf(StringDecoder.decode("LmNtMGVk", "c0da661c9260003b870680e63c0271e2", "dGFhNg==")) > 0)
          fileName = f.getName().substring(0, f.getName().length() - 5); 
        if (!activeEntries.contains(fileName)) {
          // The comparison is strict. For a file modified at time t, deletion happens only once
          // the current time exceeds t + 3,600,000 ms.
          long timesince = f.lastModified() + timeAfter;
          if (timesince < date.getTime())
            f.delete(); 
        } 
      } 
    }
  }
}
