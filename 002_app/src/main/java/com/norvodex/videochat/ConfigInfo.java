package com.norvodex.videochat;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The application's own settings file, WEB-INF/<application>.properties: the table prefix, the
 * licence key and domain sent to the licence server, the key seed of CryptoUtil, and the members
 * table and id field (members_table, id_field) that SessionManager reads. A missing file leaves
 * every value empty.
 */
public class ConfigInfo extends Properties {

  private static final long serialVersionUID = 1L;

  public ConfigInfo(String path) {
    try (FileInputStream in = new FileInputStream(path)) {
      load(in);
    } catch (IOException e) {
      ChatLogger.log("Config file not read: " + path, ChatLogger.ERROR);
    }
  }

  public String getTablePrefix() {
    return getProperty("table_prefix", "");
  }

  public String getLicenseKey() {
    return getProperty("license_key", "");
  }

  public String getDomain() {
    return getProperty("domain", "");
  }

  public String getKeySeed() {
    return getProperty("key_seed", "");
  }
}
