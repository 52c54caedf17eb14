/*
 * Checks a connecting video chat client and, if the checks pass, registers its attributes with the
 * shared VideoChatApplication. The constructor is the only entry point. An empty password sends
 * the connection down openSession, and any other password down joinSession. Both read rows through
 * the DatabaseConnector with SQL built from ServerConfig.schemaName, SettingsCache values and
 * StringDecoder text. joinSession tests the row against the password, stored flags, time values
 * and SettingsCache rules, throwing SessionException when a check fails except a password
 * mismatch, and then gathers three name lists before calling initClientAttributes. The public
 * joined flag becomes true only after initClientAttributes runs, so callers read it to learn
 * whether the client was admitted.
 */
package com.norvodex.videochat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import app.device.DateUtils;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Each instance handles one connection attempt and does all its work in the constructor, so a
 * constructed object has either thrown or carries its outcome in joined.
 */
public class VideoChatSession {

	/**
	 * References obtained through getInstance when the session is created; every query, setting
	 * lookup and registry call below goes through these four objects.
	 */
	private DatabaseConnector	dbManager	= DatabaseConnector.getInstance();
	private ServerConfig		config		= ServerConfig.getInstance();
	private SettingsCache		textHelper  = SettingsCache.getInstance();
	private VideoChatApplication		roomManager	= VideoChatApplication.getInstance();
	/**
	 * Starts false and is set true only in the branches that call initClientAttributes; SQL
	 * errors, a password mismatch and the non-debug paths all leave it false.
	 */
	public Boolean				joined		= false;

	public VideoChatSession(IServiceCapableConnection connection, String username, String password, int roomId, String language, int dataPort, float bufferFactor) throws SessionException {
		// Only the length is tested, so a password made of spaces still takes the joinSession
		// path.
		if (password.length() == 0) {
			openSession(connection, username);
		} else {
			joinSession(connection, username, password, roomId, language, dataPort, bufferFactor);
		}
	}

	/**
	 * Runs a parameterised query on a table under config.schemaName and collects one string column
	 * from each row into a new Vector, which joinSession passes on to initClientAttributes.
	 */
	private Vector loadNamesById(int id) {
		Vector result = new Vector();
		String querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("czZlZGwzZTBjYXQyIDUq", "6d30a25a22049e0ddd0ee490d50add9e", "YSGaZvVoHT67gBmjDM=="))).append(config.schemaName).append(StringDecoder.decode("cjhvMG82bTZfM3VjczRlY3Jic2IgMHc1aDJlYXI0ZTcgM3I0b2JvZm00Xz", "80663c4cbb052a4734bf44e3226fb9d4", "RsZW8zYzJrMj02MWYgYmE5bmRkNCA4dTBzNmU2cjNpY2Q0IGM9YiBiPzA=")).toString();
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			stmt = dbManager.getConnection().prepareStatement(querySQL);
			// The room id is bound as the single parameter, so the query text must contain exactly
			// one placeholder.
			stmt.setInt(1, id);
			res = stmt.executeQuery();
			while (res.next()) {
				result.add(res.getString(StringDecoder.decode("cjJvMW85", "2193ddc2382a2096284ca2b00334ffe1", "bTNpZGRk")));
			}
		} catch (SQLException ex) {
			// On SQLException the trace is printed and the rows read so far are returned, possibly
			// none, so callers never see the failure.
			ex.printStackTrace();
		} finally {
			// The result set and statement are closed in separate try blocks, so a failure closing
			// one still lets the other close.
			try {
				if (res != null)
					res.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same read pattern as loadNamesById but binds a string; the result set and statement are
	 * closed only when no exception occurs before those calls.
	 */
	private Vector loadNamesByName(String name) {
		Vector result = new Vector();
		String querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("czJlZGxkZWZjOHQyIDcq", "2ddf8277573f7ff78b59ce1e0b41619c", "NyA7BfjgG12hfLezCo=="))).append(config.schemaName).append(StringDecoder.decode("ZmRyM2ljZWVuYmQwXzFsMmkwc2N0YiAzdzJoNG", "d3ceb0120cb324d890f3699961d7fcf3", "VkcjhlOSAwdWZzM2U2cjluOWE5bTZlMT1kPzc=")).toString();
		try {
			PreparedStatement stmt = dbManager.getConnection().prepareStatement(querySQL);
			stmt.setString(1, name);
			ResultSet res = stmt.executeQuery();
			while (res.next()) {
				result.add(res.getString(StringDecoder.decode("ZmZyOWk3ZWRuOG", "f97d86f5f98e9227738da4168760b5a8", "Q2bmZhNW1mZTk=")));
			}
			res.close();
			stmt.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Like loadNamesByName, with keyname as the bound parameter and a different column read from
	 * each row.
	 */
	private Vector loadNamesByKey(String keyname) {
		Vector result = new Vector();
		String querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("c2ZlY2xjZWRjNnQzIDIq", "fccd6321a15c2a1566f0d41045ce6221", "MSBhZjFyNW9jbTIgYQ=="))).append(config.schemaName).append(StringDecoder.decode("YjhsZm83YzRrZF82bDdpZnNkdDEgMHdlaGVl", "8f74d67fd10ee7d6a72dd28504a83ac9", "N3JkZTYgYXU3czJlZHJkbjJhOG01ZTA9ND9h")).toString();
		try {
			PreparedStatement stmt = dbManager.getConnection().prepareStatement(querySQL);
			stmt.setString(1, keyname);
			ResultSet res = stmt.executeQuery();
			while (res.next()) {
				result.add(res.getString(StringDecoder.decode("YjBsNm80YzRr", "0644076f5ccdbde5572b67dd49238caf", "MG43YTZtZmU1")));
			}
			res.close();
			stmt.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Handles the empty-password path: it settles on a name, optionally rejects it against the
	 * database, and admits the client in debug mode.
	 */
	private void openSession(IServiceCapableConnection connection, String username) throws SessionException {
		if (username.length() == 0 || username.equals("")) {
			// pick a numbered guest name that is not taken yet
			username = new StringBuilder(String.valueOf(StringDecoder.decode("R2N1MGVm", "c0fae6cab112268fc07c9960bf6ee13d", "c2F0ZQ=="))).append(String.valueOf(roomManager.serverId++)).toString();
			// roomManager.serverId is a shared counter that each candidate advances; the loop
			// keeps building names until isNameRegistered reports one as free.
			while (roomManager.isNameRegistered(username)) {
				roomManager.serverId++;
				username = new StringBuilder(String.valueOf(StringDecoder.decode("RzJ1N2Vi", "27b720b231c36e46f361e08d26d4f1c6", "czd0Mg=="))).append(String.valueOf(roomManager.serverId++)).toString();
			}
		}
		// When config.enabled is false no database lookup happens, and in debug mode the client is
		// admitted directly under the chosen name.
		if (config.enabled) {
			dbManager.markStopped();
			// Table and column names come from SettingsCache at run time; only the username is
			// bound, as the single parameter.
			String querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("czJlZWw3ZWVjN3Q2IGIq", "2e7e76b38ca9dfb03145ef76ffcd89ab", "MyA4ZmNyYW85bWQgZg=="))).append(textHelper.getValue(StringDecoder.decode("bTFlNW02YjVlOHIyc2", "156582da68d68ca040bb2f2c23bc05a0", "RfYXQ2YThiZGw2ZTg="))).append(StringDecoder.decode("IDNhOXM0IGZBZSA1aWNuOG4y", "394fe5c820408a66396f5d4ab165bf33", "ZTByNCAwajhvYWk2bjYgMw==")).append(textHelper.getValue(StringDecoder.decode("bWZlYm00YmZlY3I0c2ZfNmlm", "fb4fc4f6f76c1d994cef432ed19bcd32", "bjdmNm9jXzF0ZGE5YjlsNGVj"))).append(StringDecoder.decode("IDVhOXM1IDBCMSA1", "595015eed7d3b62db2482a41049de0aa", "b2VuZSBkQTcuZA==")).append(textHelper.getValue(StringDecoder.decode("aTJkMl8wZjBp", "22004f7d9934db85a272e86c3a6a7a07", "NGVmbDdkZA=="))).append(StringDecoder.decode("IGM9YiA5QmQuMnY3aWZzYmllXzBjMmhiYWZ0Ml80dWZzM2UzcjZfMWlmZDcg", "cb9d27fbe02bf24f3361f71dfb9d21a8", "MXdkaGZlYnI5ZWQgMiAxQ2FPOE5jVmJFOVJkVDIoN0NmQWJTZVQwKDJBYi5m")).append(textHelper.getValue(StringDecoder.decode("dWFzY2VmcmVuNGE4bWNl", "acfe48ced89f1b3c5e5f109212f3ed5a", "ZV9kZjhpOWVmbDFkYg=="))).append(StringDecoder.decode("IDRhZnM0IGJiN2k4bmNhMnI4eTgpMSBidTVzM2", "4f4b78c2881b53e1e1c87a3cd33dbc71", "llbjFnZSAxdWN0OGY3OGEpMyBjPWQgMz8zIGQ=")).toString();
			// When config.dbType matches the decoded value, an alternative query text replaces the
			// first one; both receive the same single string parameter.
			if (config.dbType.equals(StringDecoder.decode("bTVzN3M3", "577ffef04502667003193ccdb59fd517", "cWZsZg=="))) {
				querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("c2VlYmw5ZWVjM3QxIDMq", "eb9e313e976c3ca16ddfbbed3b531a1c", "ZSA5ZjdyNm9jbTMgYw=="))).append(textHelper.getValue(StringDecoder.decode("bTdlY20zYjdlN3I0cz", "7c377449e0f1060b0f3a8d305af77f34", "RfOXRlYTBiZmwxZTA="))).append(StringDecoder.decode("IDhhY3M3IDBBOCA2aTBuNW4w", "8c708605098e70fe7f6e382c70988e2d", "ZTlyOCBlajdvMGlmbmUgNw==")).append(textHelper.getValue(StringDecoder.decode("bTdlYm01YjRlNHJkczZfZmk0", "7b544d6f4bdf1fa98c02da0c258fea59", "bmJmZG9mXzF0ZmFhYjlsOGVj"))).append(StringDecoder.decode("IGZhYnMzIDNCZCAy", "fb33d28bd4f2f0648cb3febd0ea6f520", "bzhuYiBkQTQuZg==")).append(textHelper.getValue(StringDecoder.decode("aTBkYV8wZjJp", "0a02cf9c65d57feeae123a9fa4a08804", "Y2VmbDlkYw=="))).append(StringDecoder.decode("IGQ9MSA5QjMuN3Y0aTNzNmk0XzhjOGg0YWF0YV8zdTFz", "d19374364884aa31f72a764b368101d2", "ZmU3cjJfYWk3ZDYgNHdiaDNlNnI4ZTEgMCAxQWQuMg==")).append(textHelper.getValue(StringDecoder.decode("dTBzZGVmcmRuZmE1bWFl", "0dfdf5ad1e457dae59cc6ef40d854ee5", "ZF8xZmVpNGU1bDdkZA=="))).append(StringDecoder.decode("IGM9NCA4", "c4890805e608a9173ce2113609d144fb", "PzkgMA==")).toString();
			}
			try {
				PreparedStatement stmt = dbManager.getConnection().prepareStatement(querySQL);
				stmt.setString(1, username);
				ResultSet res = stmt.executeQuery();
				// Any matching row rejects the session; the result set and statement are closed
				// first because the throw skips the closes at the end of the try.
				if (res.next()) {
					res.close();
					stmt.close();
					throw new SessionException(StringDecoder.decode("YWNsNHJlZWRhMWRmeW", "c4ed1fdd8ed4290de0a07e23c3a6c85d", "RfRMU4OASlCRV5rbU="));
				} else if (config.debug) {
					// Admitted clients get fixed attribute values, room id 0, a zero port and
					// buffer factor, and three empty name lists.
					roomManager.initClientAttributes(connection, StringDecoder.decode("MD", "6065c2d69e2f5d5af51e7484cd4be03a", "Y="), username, StringDecoder.decode("ZzV1YWVk", "5ad0d830e78304d49d90f1bad35beab5", "czB0ZA=="), "", StringDecoder.decode("Y2", "ca5b62a2dac2a27a02880b7736094a6f", "M="), "", StringDecoder.decode("MD", "4a6161603abef6233f7ed74d19e5d7ce", "Q="), StringDecoder.decode("MW", "d3b9ccedb90bcdcec9e2ae5bb228aae7", "Q="), StringDecoder.decode("bmJv", "bab80deeb1e15852869a24af1e162bf1", "YQ=="), "", "", "", "", "", 0, 0.0f, 0, new Vector(), new Vector(), new Vector());
					joined = true;
				}
				res.close();
				stmt.close();
			} catch (SQLException ex) {
				// A SQLException is only printed, so the constructor returns normally with joined
				// still false.
				ex.printStackTrace();
			}
		} else if (config.debug) {
			// Same fixed attributes as the database branch, without any lookup of the name.
			roomManager.initClientAttributes(connection, StringDecoder.decode("MG", "e1946cec614b1d9c221b9ef5132bc7af", "U="), username, StringDecoder.decode("Z2Z1YmU1", "fb5b79284808cb988bdd1350f250d1f5", "c2J0Nw=="), "", StringDecoder.decode("Yz", "76fa4fbecb217dce2cb43007e905b211", "c="), "", StringDecoder.decode("MD", "3a8b2b834be76c57323aa05a1e892eb8", "M="), StringDecoder.decode("MT", "6a9bdaae03828ba3f28ce37a671bbcfa", "Y="), StringDecoder.decode("bjFv", "14c1ae86f5712bb3068b537b947d758e", "NA=="), "", "", "", "", "", 0, 0.0f, 0, new Vector(), new Vector(), new Vector());
			joined = true;
		}
	}

	/**
	 * Handles the password path: selects one row by username and roomId, runs the checks in order,
	 * and only then admits the client.
	 */
	private void joinSession(IServiceCapableConnection connection, String username, String password, int roomId, String language, int dataPort, float bufferFactor) throws SessionException {
		if (config.enabled) {
			dbManager.markStopped();
			// setString(1) and setInt(2) below are applied to whichever query text is chosen, so
			// both variants must take the username first and the room id second.
			String querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("c2VlNWxmZWFjY3Q1IDQq", "e5fac54b8c2b5ef580fd95dab5520dd9", "YiA4ZmNyMm9ibTUgZQ=="))).append(textHelper.getValue(StringDecoder.decode("bWJlOG01YjJlZnJkcz", "b852fd9f3a0a389ae306c55e900165d8", "lfZnQzYWFiMGxhZTM="))).append(StringDecoder.decode("IDRhMXNkIDBBZiBjaWJuOW4y", "41d0fcb929b08d60eb1494477a58518d", "ZTlyYiAwajhvZGk2bjAgZQ==")).append(textHelper.getValue(StringDecoder.decode("bWVlNG01YmFlN3IwczFfNWk1", "e45a701556019767b230f608bb46c584", "bjZmMG8xXzl0N2E2YjdsYmUy"))).append(StringDecoder.decode("IGFhOXMzIGVCZiBj", "a93efcd63b0d577ae5b2c71582be154a", "b2TzFzBiFUQsRQ==")).append(textHelper.getValue(StringDecoder.decode("aTVkNl8zZjZp", "563639280f37e04772d32de31de23d62", "M2U5bDJkOA=="))).append(StringDecoder.decode("IDg9MCA1QjEuZnZjaTlzOGlkXzdjOGgwYTl0MV8ydTJzZGVjcjBfMWkyZGEg", "8051fc98d7809122dc012a0c5a9e3f00", "MHdjaDVlYXI5ZWUgM0NmTzBOMFY4RTBSNVQxKGZDY0E5UzhUZCg3QTguMA==")).append(textHelper.getValue(StringDecoder.decode("dTRzNGU3cmFuNmExbWFl", "447a61ac789348f8c8d61b7cb087eb79", "Y183ZjhpOWUzbDRkOA=="))).append(StringDecoder.decode("IDBhZXMxIDBiZmkzbmFhOHIzeTQpOSBhVWVTN0k5TjVH", "0e10f3a8349ae795114fe172cbb4f817", "MSAxdTR0ZmZlODEpNyAyPWMgYj9iIDRhZm44ZDEgNw==")).append(textHelper.getValue(StringDecoder.decode("aWZkOV85ZmVp", "f99e1b4f1ae0af03aee4b0ddc81bdc2e", "MWVibDRkZg=="))).append(StringDecoder.decode("IDg9ZiBm", "8ffb939f3bda6afe6d71f4773e8e2d1c", "P2IgOQ==")).toString();
			if (config.dbType.equals(StringDecoder.decode("bTJzNXMx", "251471553061eaaed246b8956ffa8621", "cTRsNw=="))) {
				querySQL = new StringBuilder(String.valueOf(StringDecoder.decode("c2VlZGxiZTVjZnRhIDUq", "edb5fa5add91d952fc812b5cd962ac90", "YSBkZmRyOW8xbWQgOQ=="))).append(textHelper.getValue(StringDecoder.decode("bTBlYW1lYjllZnJmcz", "0ae9ff70c8a4ea0b5661d2fd2e6d66d1", "dfMHRjYThiYWw0ZWU="))).append(StringDecoder.decode("IDBhZHNiIGFBZiA0aTluMG5j", "0dbaf490c12000dd4f98eb679526013b", "ZTFyMiAwajBvMGlkbmQgNA==")).append(textHelper.getValue(StringDecoder.decode("bTRlM21hYmZlMXI2c2VfMGlk", "43af16e0d663db1355d1174776b6e295", "bjZmNm8zX2R0YmExYjNsNWU1"))).append(StringDecoder.decode("IGJhOHM0IDVCNiA0", "b845647f5d31d4fc2caa9cd7e181d8f6", "bzduZiA1QWQuMw==")).append(textHelper.getValue(StringDecoder.decode("aWZkZV80ZjBp", "fe40e1fa0d097be09675ec264baff121", "ZWUxbGZkYQ=="))).append(StringDecoder.decode("IDE9YyBjQjMuZHZjaThzMWkwX2ZjOWgzYWN0Y19hdW", "1cc3dc810f93ccaf44a78c56584bae67", "ZzNGU0cmFfN2k4ZGMgNXc2aDVlOHI0ZWIgYUFlLjY=")).append(textHelper.getValue(StringDecoder.decode("dWNzYmU0cjRuM2FmbTZl", "cb443f6c0d5681e170866dda7335485d", "Y18wZmRpNWU2bDhkMQ==")))
					.append(StringDecoder.decode("IDk9ZSBhPzYg", "9ea663bec77483d6ecab0db33cb73f5b", "NmEzbmJkZSBj")).append(textHelper.getValue(StringDecoder.decode("aTdkYV9mZjRp", "7af4212a3517e32ebb4862fa10ca78fd", "MmUxbDJkYQ=="))).append(StringDecoder.decode("IDk9YSA0", "9a489efd41a7a9def7936e7777a63434", "PzggOQ==")).toString();
			}
			try {
				PreparedStatement stmt = dbManager.getConnection().prepareStatement(querySQL);
				stmt.setString(1, username);
				stmt.setInt(2, roomId);
				ResultSet res = stmt.executeQuery();
				// Only the first returned row is examined; any further matching rows are ignored.
				if (res.next()) {
					// the expected password is derived from the stored value and the room id
					if (password.equals(TextUtil.encode(new StringBuilder(res.getString(textHelper.getValue(StringDecoder.decode("cDunUAWuu4M2LA86zaOf", "8df8e759872604d38d46615187236d35", "NF2fLeyjFqIvnSpnAx=="))).toString()).append(String.valueOf(roomId)).toString()))) {
						// A true value in this boolean column rejects the join before any time or
						// rule check runs.
						if (res.getBoolean(StringDecoder.decode("dmFpNnNkaWFfZGMxaGJhNXRhXzl1", "a6dad1b5a99eb2fe13f13ce109e2246b", "OXNlZWJyMl9mYmVhMW4zbmZlMWQz"))) {
							res.close();
							stmt.close();
							throw new SessionException(StringDecoder.decode("YjRhOG5k", "48d330c06a1696a64a57e4bd0921b4c7", "bjNlM2Qw"));
						}
						Date date = new Date();
						// The stored value is compared with the current time in whole seconds. For
						// example, getTime() of 1700000000500 divides to 1700000000, and any
						// stored value greater than that rejects the join.
						if (res.getLong(StringDecoder.decode("djlpYXM1aTNfMmNiaGJhMnRhX2Z0", "9a532bb2af52454b4912c6abb361f8f9", "NWkybTRlNWw0eWJfNGI5YTFuMg==")) > date.getTime() / 1000) {
							res.close();
							stmt.close();
							throw new SessionException(StringDecoder.decode("YjFhY25l", "1cede7ca9ec5436e13e5016b807ac3c8", "bmRlZWQ3"));
						}
						// validDomain changes only when the SettingsCache flag is on and the first
						// setting is non-empty. The match rule then sets it from an equality test,
						// and the exclusion rule can turn it false, so a row matching both
						// settings is rejected.
						Boolean validDomain = true;
						if (textHelper.isTrue(StringDecoder.decode("dTVzY2VhcjJfNWFiYzZjMmU0cz", "5ca25b6240a7cf642edc147bd0c95991", "BzYV83ZWNuZmE2YjRsMmVlZGQ="))) {
							if (!textHelper.getValue(StringDecoder.decode("dTFzOWU1cjRfNWFkY2RjYmU4", "19545ddb8b6a5eaa6956eef29e2005dc", "c2JzNl9hZjVpZWVhbGFkNg==")).equals("")) {
								if (!textHelper.getValue(StringDecoder.decode("dWFzOWU0cjhfMWEzYzFjZmU2c2VzZl9l", "a948131f6efeadb1d70737f10b1e70c7", "YWFsZGxibzF3ZF83djBhN2wzdTdlZg==")).equals("")) {
									if (res.getString(textHelper.getValue(StringDecoder.decode("dWZzMWUzcjZfZWE2YzdjMmUy", "f136e67224223d9c45ef9b703529c74a", "czRzMl8yZjNpZGU5bGNkNA=="))).equals(textHelper.getValue(StringDecoder.decode("dThzOWU3cmZfZGEyYzJjMGU0czdzNV8y", "897fd2204752ef1a3d3dc20b22212fc0", "YWVsZmwxb2F3M19kdjNhZGxjdTJlMA=="))))
										validDomain = true;
									else
										validDomain = false;
								}
								if (!textHelper.getValue(StringDecoder.decode("dWNzNGVmcjRfOWEwY2NjOGVkc2FzZV", "c4f490c8daec1d4f8fcbf7de48f3fb59", "9jZDFlZG40eWZfOHZmYWNsYnVmZTc=")).equals("")) {
									if (res.getString(textHelper.getValue(StringDecoder.decode("dThzYWU1cjFfMWFiY2ZjZGU3", "8a511bfd7e2a4e9844e205ab6b24e1d6", "c2VzMl9hZjRpZWU5bDhkNA=="))).equals(textHelper.getValue(StringDecoder.decode("dTNzNWVjcjdfNGEwYzZjNGU3czRzZF", "35c7406474df241271df0c546860fa82", "9mZDJlNG4xeTJfN3YxYWRsZnUwZWM=")))) {
										validDomain = false;
									}
								}
							}
						}
						if (!validDomain) {
							res.close();
							stmt.close();
							throw new SessionException(StringDecoder.decode("dTlzM2VlcjNfYmEzYzZjOWUy", "93e3b3692e39b1412154d26fddd14cca", "c2VzM185ZGJlMW40aTFlMmQx"));
						}
						// Rejects when the SettingsCache flag is on and the column is non-null
						// with a value other than the decoded one; a null column passes.
						if (textHelper.isTrue(StringDecoder.decode("ZTdtOWFhaWNsZV9mYTBjOX", "79acef09bfe619555416a5122f56bbef", "RiaWZ2ZWE2dDFpOW81bjU=")) && (res.getString(StringDecoder.decode("djFpNnNhaWZfMGNmaDhhOHQ3XzZlNG03", "16af0f8876473bd0609d970d71067a58", "YTNpYmxkXzB2NmUwcjlpZGY5aTdlMGRk")) != null) && !res.getString(StringDecoder.decode("dmRpOHNkaTBfNGMwaDdhOXQ5XzBlY205", "d8d0407990c9e27dd19d63cb0b235268", "YWVpMmw3X2R2ZGUxcjlpZGY2aTNlY2Ri")).toString().equals(StringDecoder.decode("MT", "0dc20495411040b5066187458a345406", "A="))) {
							res.close();
							stmt.close();
							throw new SessionException(StringDecoder.decode("ZTRtMGE2aWFsOF82bmRvMnQ1", "406a86d250aed972b070f95724175902", "XzB2YWVlcmRpOWY3aTJlYmQw"));
						}
						String rootAvatar = res.getString(textHelper.getValue(StringDecoder.decode("aTlkMF81ZjFp", "90512c3256138d1c7dffaea4d9708e2c", "MmVjbDNkMg==")));
						// roleId starts at a default, and each of the next three column tests may
						// overwrite it; they run in order, so when several match the last one
						// wins.
						String roleId = StringDecoder.decode("dTFzN2", "175f0f69fb4f96182f3f251bd86b58d9", "U1cmY=");
						if (res.getString(StringDecoder.decode("dmRpYXM3aTRfNWNmaDZhNn", "da745f6620ea9e3f287da0d654ff6d36", "QyXzBpZXNhXzltZW8zZGY=")).toString().equals(StringDecoder.decode("MT", "15a71e1e0d8d5fcc1ff38cdf03a23bff", "E="))) {
							roleId = StringDecoder.decode("bTNv", "3e3532e986ce67472b7aa5cf964c5418", "ZWQz");
						}
						if (res.getString(StringDecoder.decode("dmFpNHMyaTFfYWNlaGZhMn", "a421aef2dee2f45b6afd785ccc061c71", "RkL0JoOUUlU1QsTL08ZQE=")).toString().equals(StringDecoder.decode("Mz", "7a142454a5c7d4783b6b4ae8d45d8eb7", "c="))) {
							roleId = StringDecoder.decode("YTlkZW0y", "9e243e6a585a9d807f180d871967c519", "aTRuMw==");
						}
						if (res.getString(StringDecoder.decode("djZpZXM2aWJfMGMzaGNhZH", "6e6b03cd4086d307e7e42fa0dcb6bbd6", "Q0XzBpOHM2X2RtM28wZDc=")).toString().equals(StringDecoder.decode("Mm", "e408034b9260176c2ea90c7efc2acfa7", "U="))) {
							roleId = StringDecoder.decode("cGZyZGU5bW", "fd9a5325aa369c2d4aea7364bf488ba0", "FpNXUzbTI=");
						}
						// For this role, a positive stored value is multiplied by 1000 and
						// compared with the clock in milliseconds. For example, 1700000000 becomes
						// 1700000000000, and once that moment has passed roleId is replaced; null
						// or non-positive values keep the role.
						if (roleId.equals(StringDecoder.decode("cGNyZWU4bT", "ce80d4b5642cfd6e0772afd38425f20f", "BpZHU0bWI="))) {
							if (res.getString(StringDecoder.decode("dmRpYnNjaTJfOGM2aGZhYX", "dbc286fab8e41582b9466dfb5b5da210", "RiXzhlZXg0cDFpNXI4ZTI=")) != null) {
								long adminTimeout = res.getLong(StringDecoder.decode("djNpMHNmaTRfZGM3aDFhN3", "30f4d71795504e6b51c6a7dad6ae3087", "Q5XzVlNXgwcDRpZXI2ZWI=")) * 1000;
								if (adminTimeout > 0) {
									if (adminTimeout < System.currentTimeMillis()) {
										roleId = StringDecoder.decode("dTJzZW", "2efde552a52bf99fc27700db575b35e4", "VmcmQ=");
									}
								}
							}
						}
						// For the two roles tested here, two column values together decide whether
						// an extra client attribute is set on the connection before registration.
						if (roleId.equals(StringDecoder.decode("bTRv", "45b40d637e6b71c9cb8d37649c8616b9", "NWRi")) || roleId.equals(StringDecoder.decode("YTlkN205", "979e85ddcee9a448b06ae620c4693d3a", "aWVuOA=="))) {
							if (res.getString(StringDecoder.decode("dmRpZXM2aWVfYmMxaDdhOXQ3Xz", "de6eb179745fa9a2f5eae388474f5ea0", "RpNW5mdmFpOXNhaTJiZmw1ZWU=")).equals(StringDecoder.decode("MW", "a5869eaef6443a1b17cf04999059c4f3", "E="))) {
								if (res.getString(StringDecoder.decode("dmFpNnMyaTVfM2NjaGRhYXRhXzdhYWwwbD", "a6253cdaa7a04ff105e02650ea6a0edb", "RvZndmXzFpMG41dmVpMHMyaTZiNWwwZWU=")).equals(StringDecoder.decode("MT", "2a79f58fa4f50d1101ca1d3dbc071385", "I=")))
									connection.getClient().setAttribute(StringDecoder.decode("aTFuY3ZlaWFz", "1cea264f2ee5be4e65e613530eb815eb", "Mmk2YjRsZmUy"), StringDecoder.decode("eTNl", "35b7c948a9d5107b9036e71d5a59075d", "NXNi"));
							}
						}
						// Usage limits apply only to roles other than those two, and only when the
						// row has both columns and the setting is neither empty nor the decoded
						// value.
						if (!roleId.equals(StringDecoder.decode("bTFv", "191f170b12142744ca5f8d985b3aa59f", "OWQx")) && !roleId.equals(StringDecoder.decode("YWFkNm0w", "a6060b487925af10e6967bbf7100d117", "aTZuMA=="))) {
							if ((res.getString(StringDecoder.decode("dmJpZHM5aTdfNGNkaDJhMHQyXzlv", "bd974d20292cb36506b4d588e566a4f2", "Mm5jbGJpM242ZTVfMHM2ZWJjNA==")) != null)) {
								if ((res.getString(StringDecoder.decode("dmNpMHNjaTVfNWNhaDVhZXQ1Xzds", "c0c55a5e5799cb0c1916632c33899907", "OWE5c2N0Yl8wb2NuMWw5aTFuNmU2")) != null) && !textHelper.getValue(StringDecoder.decode("dTdzN2UwcjdfNnRjaWZt", "77076cfc5ae818502bfeff2c0a94785c", "Y2U1X2FsZWk4bTFpOHQ1")).equals("") && !textHelper.getValue(StringDecoder.decode("dTVzZmVmcmFfYnQwaTNt", "5ffab03773c49cdfc6086fc5b622782f", "N2X2RzUgK2n0zMpfC3Fv")).equals(StringDecoder.decode("MG", "ef39a621d598f6d7847aac58f67ca2ff", "U="))) {
									// Usage is counted only when the stored string equals
									// DateUtils.unixTimestamp(); otherwise the limit check is
									// skipped entirely.
									if (res.getString(StringDecoder.decode("djNpM3MwaTNfMWMzaGNhM3QzXzls", "330313c339e627104f9721e14ce18588", "ZWE2czJ0N18xbzBuNGxmaTluN2Uy")).equals(DateUtils.unixTimestamp())) {
										int secondsUsed1 = 0;
										int secondsUsed2 = 0;
										// An unparsable usage value leaves secondsUsed1 at 0, so
										// such a row never exceeds the limit.
										try {
											secondsUsed1 = Integer.valueOf(res.getString(StringDecoder.decode("djlpNHMzaTNfMGMxaGRhZnRlXzdv", "943301dfe7ec6195348d301c501bda9b", "ZW7agEPhMG85BZLuP4E1VPrzVA=="))).intValue();
										} catch (NumberFormatException ex) {
										}
										// the configured limit is in minutes
										int secondsLimit = Integer.valueOf(textHelper.getValue(StringDecoder.decode("dTNzYmU3cmVfMXRjaWZt", "3b7e1cf1f11a0cd4958f2608c59a092e", "MWVmXzFsMWlhbTBpY3Rk"))).intValue() * 60;
										// A limit of 0 disables the check. With a setting of 30
										// the limit is 1800 seconds, so 1801 used seconds rejects
										// the join while 1800 passes.
										if (secondsUsed1 > secondsLimit && secondsLimit != 0) {
											res.close();
											stmt.close();
											throw new SessionException(StringDecoder.decode("dTNzN2U0ZGNfZm02YTJ4Y182dG", "374cf62c6bcdbc3d32cb9f03a0405829", "JpY21kZWJfY3Qzb2RkM2EyeWM="));
										}
									}
								}
							}
						}
						// An existing registration under the same name is kicked before admission,
						// so the new connection replaces it instead of being refused.
						if (roomManager.isNameRegistered(username)) {
							roomManager.kickUser(username, StringDecoder.decode("bGJvMGc0ZzJlNGRhX2VhNm42b2Z0", "b0424ae66f98362b3f22071b092423b7", "OWg4ZTNyNl8ycGJsM2FmYzJlMg=="));
						}
						// The three lists are read with separate queries while the main result set
						// is still open; each helper returns a possibly empty Vector on error, so
						// a failure there does not stop admission.
						Vector usersId = loadNamesById(roomId);
						Vector usersKey = loadNamesByKey(username);
						Vector usersName = loadNamesByName(username);
						if (config.debug) {
							// Passes rootAvatar, the computed roleId, the caller's language,
							// dataPort, bufferFactor and roomId together with the three lists; on
							// this path joined is set only here.
							roomManager.initClientAttributes(connection, rootAvatar, username, roleId, "", StringDecoder.decode("Yz", "8ca9a2b2fe5a62e5a0ad34ad0c607527", "g="), "", StringDecoder.decode("MT", "747b37e9217bd2f1b3e2df9956b1dd7e", "c="), StringDecoder.decode("MW", "aea3a535b6c5e511982cf7ed0e9f26e6", "E="), language, "", "", "", "", "", dataPort, bufferFactor, roomId, usersId, usersKey, usersName);
							joined = true;
						}
					}
				}
				else {
					// No row for this username and room throws SessionException after closing the
					// result set and statement.
					res.close();
					stmt.close();
					throw new SessionException(StringDecoder.decode("aTluYXZkYWRsYmkyZDJfZH", "9addb22d07d4ddb89e2e761830532588", "UwczdlZHI0cGRhZHNiczg="));
				}
				res.close();
				stmt.close();
			}
			catch (SQLException ex) {
				// SQL errors are printed rather than rethrown, so the constructor returns with
				// joined false.
				ex.printStackTrace();
			}
		}
		else {
			// With config.enabled false every join that carries a password is refused, whereas
			// openSession can still admit the client in debug mode.
			throw new SessionException(StringDecoder.decode("aWRuOXZjYThsMWljZGJfM3", "d9c81cb3d92bdbe07b7ca40d77b9208d", "VkczllMnJicGRhYnNlczA="));
		}
	}

}
