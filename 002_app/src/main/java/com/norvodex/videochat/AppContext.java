package com.norvodex.videochat;

import app.chat.SessionManager;
import app.chat.UserGroupDao;
import app.chat2.IpBanStore;
import app.users.UserRegistry;
import chat.MemoryClassLoader;
import dbconfig.DatabaseConnection;
import dbconfig.XmlConfig;
import errors.SettingsException;
import java.lang.reflect.Method;
import java.sql.Connection;
import org.red5.server.api.scope.IScope;
import report.ReportSaver;
import room.RoomManager;

/**
 * Static service locator of the object-model chat. Application.appStart stores the application
 * name and scope, then start() creates and wires one instance of each service. The database and the
 * settings are opened on first use, so their getters throw while they cannot be had.
 *
 * The token verifier is the class that the licence server's answer holds: ChatSettings.checkLicense()
 * returns it encrypted, MemoryClassLoader decrypts and compiles it, and its static
 * verify(hash, tablePrefix, connection) method gives the token row that SessionManager reads. Without
 * a licence there is no verifier, and every login is refused.
 */
public class AppContext {

  public static final String VERSION = "1.0";

  private static final String VERIFIER = "TokenVerifier";

  private static String appKey = "";
  private static IScope scope;
  private static ConfigInfo config;
  private static DatabaseConnection database;
  private static ChatSettings settings;
  private static Method tokenVerifier;
  private static UserRegistry sessionHandler;
  private static SessionManager jobRunner;
  private static RoomManager roomManager;
  private static UserGroupDao groupManager;
  private static ReportSaver reportSaver;
  private static IpBanStore banList;

  public static void start() {
    config = new ConfigInfo(webInf(appKey + ".properties"));
    groupManager = new UserGroupDao();
    reportSaver = new ReportSaver();
    banList = new IpBanStore();
    jobRunner = new SessionManager();
    sessionHandler = new UserRegistry();
    roomManager = new RoomManager();
    tokenVerifier = null;
    try {
      tokenVerifier = new MemoryClassLoader(VERIFIER, getSettings().checkLicense()).loadClass(VERIFIER)
          .getMethod("verify", String.class, String.class, Connection.class);
    } catch (Exception e) {
      ChatLogger.log("No licence, logins are refused: " + e, ChatLogger.ERROR);
    }
  }

  private static String webInf(String file) {
    return System.getProperty("red5.root") + "/webapps/" + appKey + "/WEB-INF/" + file;
  }

  public static void setAppKey(String value) {
    appKey = value;
  }

  public static String getAppName() {
    return appKey;
  }

  public static void setScope(IScope value) {
    scope = value;
  }

  public static IScope getScope() {
    return scope;
  }

  public static ConfigInfo getConfig() {
    return config;
  }

  /** The connection settings are read from WEB-INF/<application>.xml. */
  public static DatabaseConnection getDatabase() throws ChatException {
    if (database == null) {
      XmlConfig xml = new XmlConfig("file:" + webInf(appKey + ".xml"));
      database = new DatabaseConnection(xml.getType(), xml.getHost(), xml.getPort(), xml.getDatabase(), xml.getUser(), xml.getPassword());
    }
    return database;
  }

  public static ChatSettings getSettings() throws SettingsException {
    if (settings == null) {
      settings = new ChatSettings();
    }
    return settings;
  }

  public static Method getTokenVerifier() {
    return tokenVerifier;
  }

  public static UserRegistry getSessionHandler() {
    return sessionHandler;
  }

  public static SessionManager getJobRunner() {
    return jobRunner;
  }

  public static RoomManager getRoomManager() {
    return roomManager;
  }

  public static UserGroupDao getGroupManager() {
    return groupManager;
  }

  public static ReportSaver getReportSaver() {
    return reportSaver;
  }

  public static IpBanStore getBanList() {
    return banList;
  }
}
