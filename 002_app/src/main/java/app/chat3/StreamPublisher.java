/*
 * Checks a connecting chat client and, if it passes, registers it on the shared chat server under
 * a name and role. The constructor chooses the path: an empty passcode goes to openStream, which
 * can make up a free guest-style name and, when a database is in use, rejects names that already
 * have a row. Any other passcode goes to validateAndPublish, which loads one database row for the
 * name and reset time, compares a hash, runs account, time, role and usage-limit checks, and then
 * loads three lists of stream data to pass to registration. A failed check throws SessionManager
 * out of the constructor, while registration sets published.
 */
package app.chat3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;
import lombok.SneakyThrows;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Validates a connecting client and registers it with the chat server.
 **/
public class StreamPublisher {
	/**
	 * A shared instance fetched when the publisher is built; every query in this class gets its
	 * JDBC connection from it.
	 */
	private DatabaseConnection dbService = DatabaseConnection.getInstance();
	private ServerConfig serverConfig = ServerConfig.getInstance();
	/**
	 * Supplies the column names and other settings that are spliced into the SQL text and used to
	 * read columns by name, so changing those settings changes the queries themselves.
	 */
	private SettingsCache settingsCache = SettingsCache.getInstance();
	/**
	 * serverId on this shared instance is read and advanced while holding its lock.
	 */
	private ChatRoomApp chatServer = ChatRoomApp.getInstance();
	/**
	 * Set once the client has been registered with the chat server.
	 */
	public Boolean published = false;
	/**
	 * Load stream names from database.
	 */
	private Vector loadStreamNames(String streamPublishName) {
		// Raw Vector with one string per matching row, in result order; it becomes one of the
		// three list arguments of registerClient.
		Vector streamNames = new Vector();
		// The table name is tablePrefix placed between two decoded fragments, and the statement
		// has one placeholder, bound to the stream publish name just below.
		String statement = 
			StringDecoder.decode("c2NlN2xlZTBjM3RkIDAq", "c7e03d0cc19fcb3904e3d0e6ecd3fa52", "YyBjZjFyOW9mbWMgYg==")
			+ this.serverConfig.tablePrefix
			+ StringDecoder.decode("YmFsY281YzNrZF9jbDhpZXM2dGYgMXc1aGZl", "ac53dc8e6f15f8b5fddceca28c709b77", "OHJiZTUgZnVkc2RlY3JlbmNhYW0yZTg9Yz83");
		PreparedStatement preparedStatement;
		try {
			preparedStatement = this.dbService.getConnection().prepareStatement(statement);
			preparedStatement.setString(1, streamPublishName);
			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				streamNames.add(resultSet.getString(StringDecoder.decode("YjlsMG85Y2Rr", "909dbb9fecb115f6277623a1b3d0394c", "Ym5iYTltZmVl")));
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			// A SQLException is only printed, and whatever rows were already collected are
			// returned, possibly none, so a failed lookup never stops registration.
			e.printStackTrace();
		}
		return streamNames;
	}
	/**
	 * Registers a client that connects without a passcode.
	 * @throws SessionManager
	 */
	private void openStream(IServiceCapableConnection conn, String name) throws SessionManager {
		// Only an empty name takes this branch; a null name would throw NullPointerException on
		// length().
		if(name.length() == 0 || name.equals("")){
			synchronized (this.chatServer) {
			// generate a name that no online user has yet
			name = StringDecoder.decode("RzZ1ZWUy", "6e24f508a28df9ddf831244cf6b9258a", "czR0Zg==")+String.valueOf(this.chatServer.serverId++);
			// Each retry adds two to serverId, one here and one in the post-increment below. From
			// 6, a taken name moves the counter to 7, the name ends in "7" and serverId becomes 8.
			// The loop ends at the first name that isUserOnline reports as free.
			while (this.chatServer.isUserOnline(name)){
				this.chatServer.serverId++;
				name = StringDecoder.decode("R2N1MmUz", "c23987872a387ff2f187ac240bf05116", "czl0OA==")+String.valueOf(this.chatServer.serverId++);
			}
			}
		}
		// With a database, the name must have no matching row before the client is registered.
		// Without one, registration happens with no lookup at all.
		if(this.serverConfig.useDatabase){
			// Called each time before the name lookup is built and run.
			this.dbService.seedData();
			String statement = 
				StringDecoder.decode("czBlMGwwZThjYnQ3IGQq", "0008b7d097d2822e419ae70e393bb08b", "MCA5ZjdyZG8ybTggMg==")
				+ this.settingsCache.getValue(StringDecoder.decode("bTBlZm1hYjllOHJhcz", "0fa98a3b223a522b08b6803cb824c49f", "NfYnQyYTJiM2xhZTU="))
				+ StringDecoder.decode("IDBhYnMyIDRBYSAxaWNuNG5m", "0b24a1c4f433755e1461d313706b1645", "ZTRyMyAzajdvNWk1bmUgMQ==")
				+ this.settingsCache.getValue(StringDecoder.decode("bThlYm02YjNlY3I1c2ZfOWlj", "8b63c5f9c416d34f901bcde4ae9ace40", "bjRmMW82X2R0M2E0YmZsOWUw"))
				+ StringDecoder.decode("IDFhOHNhIDVCZSAw", "18a5e08dbfe1b71d8df7756050c39bc9", "bzhuZCBiQWYuZQ==")
				+ this.settingsCache.getValue(StringDecoder.decode("aTVkNV80ZmVp", "554ee4044e845ac8e04ad38c961c51c9", "ZWU0bDBkNA=="))
				+ StringDecoder.decode("IDc9OSBmQjAuN3YzaWNzMmk1XzBjMmg5YWN0N18zdWJzNWU0cjFfOWljZDIg", "79f073c25029c73b5419c286e3f4d04a", "OHc2aGVlM3JmZTQgZCAwQzRPYU43VjlFZlIwVDcoM0NjQTJTNVQwKDJBOS5j")
				+ this.settingsCache.getValue(StringDecoder.decode("dTBzZmU3cjBuZmFhbTZl", "0f70fa6474f8eb20caa50d6971ac96b3", "NF83ZjRpZmU4bGVkYg=="))
				+ StringDecoder.decode("IDVhNXM2IDRiNmlmbjVhZnI1eTUpMyBidWFzN2", "55646f5f553ba7c83ffe951e7bb34766", "ljbjhnMyBmdWZ0ZWY5ODUpMSBlPTcgYj9iIDM=")
				;
			// When the configured mode equals a decoded value, a different statement is used. It
			// still has a single placeholder, because the binding below is shared by both
			// statements.
			if (this.serverConfig.mode.equals(StringDecoder.decode("bThzMXNh", "81a8aed2bfa384dafa4d3ab04cb3ef26", "cThsYQ=="))){
				statement = StringDecoder.decode("c2ZlMmw2ZTNjY3Q3IGQq", "f263c7daeba344959afa6053e6bd2a74", "YSBlZmJyYW8zbTQgNA==")
					+ this.settingsCache.getValue(StringDecoder.decode("bTJlN21lYjllN3Iwcz", "27e97016f960654bd3b303d4d0cdeb3e", "FfNnRmYTliNmwwZTY="))
					+ StringDecoder.decode("IDZhOHM4IDFBYyBlaTZuZW43", "6881ce6e79b14e0f2b19e50f45d186e5", "ZTlyYiAxajRvZWkwbmYgMg==")
					+ this.settingsCache.getValue(StringDecoder.decode("bTFlMW1mYmRlMHI4czlfOGkz", "11fd0898385aadbbed1ae4caf4dec717", "bjhmNW9hX2F0ZGFiYmJsZWVk"))
					+ StringDecoder.decode("IGVhMHNjIDJCOSBj", "e0c29c6f141998a759e44500ed87fc8b", "bzZuZiAxQTQuMQ==")
					+ this.settingsCache.getValue(StringDecoder.decode("aTZkZV8zZmRp", "6e3d9bb302394daa7a36a079e4f7b1a9", "OWVibGJkMw=="))
					+ StringDecoder.decode("IDk9MSBhQjUuOHZjaTFzNWkzX2VjY2g2YTF0Zl82dWNz", "91a58c153ec61f6c425ae178e3c444ce", "NGUycjVfYWllZDEgN3c4aGVlM3JjZTQgNCA0QWMuZQ==")
					+ this.settingsCache.getValue(StringDecoder.decode("dTNzOGUwcmVuM2FhbTZl", "380e3a6bf729bd2c3e1e35dc5afd7ba3", "Yl9mZjdpMmU5bGJkZA=="))
					+ StringDecoder.decode("IDk9YSAx", "9a1fc78fe839b75638a68959186cd31f", "P2YgYw==");
			}
			PreparedStatement preparedStatement = null;
			try {
				preparedStatement = this.dbService.getConnection().prepareStatement(statement);
				// The name bound here may be the one generated above, so a made-up name is also
				// checked against the database.
				preparedStatement.setString(1, name);
				ResultSet rs = preparedStatement.executeQuery();
				// Any row at all is enough to reject the client; no columns of it are read.
				if(rs.next()){
					throw new SessionManager(StringDecoder.decode("YWJsY3IzZWVhMWRieT", "bc3e1b7e4897450460427eea3656a936", "dfZXQ0YThrOWU3bjQ="));
				}
				// When streaming is turned off, the check still runs but nothing is registered and
				// published stays false, with no exception.
				if(this.serverConfig.streamingEnabled){					
					// Registers the client with fixed decoded values, empty strings, zeros and
					// three empty vectors, so a client with no passcode gets no stream ids, names
					// or tags.
					this.chatServer.registerClient(conn, StringDecoder.decode("MG", "a01da8a6265082b7cd789f474934a0db", "E="), name, StringDecoder.decode("Z2R1Y2Ux", "dc1e854af0d2d50736e8cda4347a4f06", "c2V0OA=="), "", StringDecoder.decode("Yz", "5a7e7fad4465e98eb86f0192c0aeea35", "U="), "", StringDecoder.decode("MD", "51e98010029f8e0e445a2b51f547d2cf", "U="), StringDecoder.decode("MT", "95529af22aad5ee7d581c8d9f22d2536", "k="), StringDecoder.decode("bjJv", "2d8cef27a4a0f30da998e23c1135405e", "ZA=="), "", "", "", "", "", 0, 0.0f, 0, new Vector(), new Vector(), new Vector());
					this.published = true;
				}
				rs.close();
				preparedStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including after a SessionManager is thrown, so the statement
				// is closed even when the client is rejected.
				if (preparedStatement != null) {
					try {
						preparedStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// Without a database, any name is accepted here, generated or supplied, and registered
			// with the same fixed values as the database path.
			if(this.serverConfig.streamingEnabled){					
				this.chatServer.registerClient(conn, StringDecoder.decode("MG", "c5bca190f2bbc42a320226705780f3f9", "M="), name, StringDecoder.decode("ZzJ1YWU0", "2a4e1dd767a7cff55321aa1e39cc6c4f", "c2V0MQ=="), "", StringDecoder.decode("Y2", "fe21ad318e7670f95152c65a1cc99a74", "Y="), "", StringDecoder.decode("MD", "59d1bb51f3f95a31fbcda1fad320b83c", "U="), StringDecoder.decode("MW", "d8ce318bbcf1f9fc806fa292d07fe477", "Q="), StringDecoder.decode("bjlv", "94e2be816c2dc75c60068fcc8b9a7f2e", "NA=="), "", "", "", "", "", 0, 0.0f, 0, new Vector(), new Vector(), new Vector());
				this.published = true;
			}
		}
	}
	/**
	 * Checks the passcode against the database and registers the client.
	 * @throws SessionManager
	 */
	@SneakyThrows
	private void validateAndPublish(IServiceCapableConnection conn, String name, String passcode, int resetTime, String country, int adSeconds, float price) {
		// A passcode can only be checked against the database. Without one, the else branch at the
		// end always rejects the client.
		if(this.serverConfig.useDatabase){
			this.dbService.seedData();
			String statement = 
				StringDecoder.decode("czJlNmw2ZTFjY3QyIDEq", "2661c210dfd745389394e74fea8eed65", "MCBkZmZyZG83bTQgNQ==")
				+ this.settingsCache.getValue(StringDecoder.decode("bTRlNG0xYmRlY3Ixc2", "441dc1b399694e763115cc7deccd7eff", "JfM3Q5YTliNmw5ZTQ="))
				+ StringDecoder.decode("IDdhOHMzIDZBZiA1aTVuNm41", "7836f556515a8aed84085d8c8bdabb82", "ZTFyNSBhajhvYWllbmQgOA==")
				+ this.settingsCache.getValue(StringDecoder.decode("bTBlZW1lYmRlMnJkczJfNWlm", "0eed2d25f7c3bf6fa301714ba5713cde", "bjdmY28zX2J0ZmE2YmZsYWUz"))
				+ StringDecoder.decode("IGNhYnNkIDdCNyBk", "cbd77d01cdc6004507d966a69bdc2696", "bzBuMSBjQWQuYw==")
				+ this.settingsCache.getValue(StringDecoder.decode("aTRkM19mZmRp", "43fdb58cc0b4b103055be23ad2f18ad3", "YmU1bDhkYw=="))
				+ StringDecoder.decode("IGQ9MCBlQjAuNXY3aTNzOWkyXzVjY2hlYTJ0Zl9jdTJzNGVkcjlfNWk1ZGIg", "d0e0573925ce2fc24d955b00083094d9", "MHcwaDBlOHIzZTAgOUM0T2ROOVZkRTBSZVQwKDVDN0EzUzlUMig1QWMuZQ==")
				+ this.settingsCache.getValue(StringDecoder.decode("dWFzOGUwcjduN2FmbWRl", "a8077fddc0b86bb43a370734a3c253c9", "ZF9jZjBpYmU4bDZkYg=="))
				+ StringDecoder.decode("IDlhMXMzIDViYmk5bjdhOXI2eWYpNSBjVThTZklhTjBH", "9135b9796f5c8fa0fa0fd3875ad4cca2", "ZiBhdTB0ZmZkODMpOCA3PTUgYT9kIDRhY25jZGEgMg==")
				+ this.settingsCache.getValue(StringDecoder.decode("aWNkMl8xZjRp", "c21445ac123ee713ad97d5e1090bb6c1", "NGU1bGFkYw=="))
				+ StringDecoder.decode("IGE9OCBh", "a8aacdfd52c097eb0ffb82a998da0c4d", "P2EgYw==")
				;
			// The alternate statement for this mode also has two placeholders in the same order,
			// name then reset time, so the binding below serves both statements.
			if (this.serverConfig.mode.equals(StringDecoder.decode("bWFzMXMz", "a13aab830f3fbd321429298964c2ced4", "cWFsYQ=="))){
				statement = StringDecoder.decode("czNlM2wzZTdjNnQ0IGUq", "333764e21ce93e8fac16949fcf0d78ba", "MiAxZmNyZW85bTMgZQ==")
					+ this.settingsCache.getValue(StringDecoder.decode("bWVlN20zYmNlYnI3c2", "e73cb7b688902e5ad4331c37e7cdf0ba", "JfNnQ4YThiOWwwZTI="))
					+ StringDecoder.decode("IGZhNHM3IDlBMSBiaWZuNm44", "f4791bf68b945a4b912f41b2a124e205", "ZWJyOSA0ajVvYWk0bmIgOQ==")
					+ this.settingsCache.getValue(StringDecoder.decode("bWJlY203YmNlZHJjc2NfZWli", "bc7cdcceb0d108c4478178dc8643a2fc", "bjBmZG8xXzB0OGFjYjRsNGU3"))
					+ StringDecoder.decode("IGJhZHMzIGRCZSBi", "bd3deb039d6186e8a05d08192336a2f5", "bzUdGrV0GCAjXq==")
					+ this.settingsCache.getValue(StringDecoder.decode("aWFkMl9jZmVp", "a2ce52393fd184c181e2aabe93282941", "NWUybDNkOQ=="))
					+ StringDecoder.decode("IDA9ZCBkQmUuYXY2aTNzZmliX2FjMmg2YTV0YV80dT", "0ddea63fba265a419cdb4f1bac4f9680", "FzOWVjcmRfYmk0ZGYgMXdiaGFlY3I0ZWYgOUE2Ljg=")
					+ this.settingsCache.getValue(StringDecoder.decode("dTFzM2VjcmVuY2E1bTZl", "13cec562c5c86d9e231118cfef59367e", "Ml9jZjVpY2U4bDZkZA=="))
					+ StringDecoder.decode("IGQ9MyBiPzYg", "d3b6c790ccb758b1a628a422a1996cc4", "Y2E3bjlkMCBj")
					+ this.settingsCache.getValue(StringDecoder.decode("aWNkZl81ZmRp", "cf5d71e49c8b70119f22f04f6b704054", "N2UxbGVkNA=="))
					+ StringDecoder.decode("IDM9MCA0", "304bb49e1cf22b661b9fc9548e1fc93a", "P2IgYg==");
			}
			PreparedStatement preparedStatement = null;
			try {
				preparedStatement = this.dbService.getConnection().prepareStatement(statement);
				// Parameter 1 is the client name and parameter 2 the reset time; the same reset
				// time later goes into the hash and into loadStreamIds.
				preparedStatement.setString(1, name);
				preparedStatement.setInt(2, resetTime);
				ResultSet rs = preparedStatement.executeQuery();
				// No matching row means the name and reset time pair is unknown, and the client is
				// rejected before any hash is computed.
				if(!rs.next()){
					throw new SessionManager(StringDecoder.decode("aTluMHZhYTRsYWk3ZGVfM3", "90a4a7e327875c8fe8e8cda62099f766", "UyczdlOHI3cDVhY3M4c2Y="));
				}
				// the passcode is the hash of a stored column value followed by the reset time
				String check_passcode = HashUtil.hash(rs.getString(this.settingsCache.getValue(StringDecoder.decode("cDdhZXMxczZ3Y29mcjlk", "7e16cf95115aef23447b43b70a68d074", "NV8xZjFpNWVhbGVkZg==")))+String.valueOf(resetTime));
				// The supplied passcode must equal the hash exactly. For example, a stored value
				// of "abc" with resetTime 42 is hashed as "abc42". On a mismatch the method skips
				// registration and returns without throwing, leaving published false.
				if(passcode.equals(check_passcode)){
					// A true boolean flag column rejects the client before any of the time, role
					// or limit checks are run.
					if(rs.getBoolean(StringDecoder.decode("djZpYnM3aWRfMmNkaDZhM3RkXzB1", "6b7d2d63d0a762f4b9708356241f8bc4", "YXM3ZTZyMl9mYjRhYm45bjdlMGQ4"))){
						rs.close();
						preparedStatement.close();
						throw new SessionManager(StringDecoder.decode("YjhhMW40", "814a4d090e5d56ef293d83c7730b097b", "bmFlNGRk"));
					}
					Date check_time = new Date();
					// The column is compared in seconds with the current time in milliseconds
					// divided by 1000. A stored value of 2000 when the clock reads 1,500,000 ms
					// (1500 s) is in the future, so the client is rejected; 1500 or less passes.
					if(rs.getLong(StringDecoder.decode("djRpY3MyaTNfMGM3aDJhOXRjX2Z0", "4c230729cf2aabdf6538fad6cec57479", "MmlhbWFlYmxkeWZfNmI1YTNuOA==")) > check_time.getTime() / 1000L){
						throw new SessionManager(StringDecoder.decode("YmZhMG4z", "f033fa2a1ecd4b890ea4ddf1b539581a", "bjNlZmRh"));
					}
					// Stays true unless one of the two settings rules below fails. The rules run
					// only when a feature flag is on and a second setting is non-empty.
					Boolean customizedHashCheck = true;
					if(this.settingsCache.isEnabled(StringDecoder.decode("dWZzOWUycmFfZGFlY2FjYWUwcz", "f92adeaa081d4d6d863296aceb088979", "hzMV9kZTRuZGE2YmRsOGU2ZDM="))&&((this.settingsCache.getValue(StringDecoder.decode("dWRzOGUxcjlfZWE0Y2NjMmU5", "d819e4c2920d8c4414e4db7b2194c2ef", "czJzMF9kZjhpY2U0bDRkMQ=="))).equals("")==false)){
						// When this allow-setting is non-empty, the row's column (named by a
						// setting) must equal it, or the check fails.
						if(this.settingsCache.getValue(StringDecoder.decode("dTJzNmUzcjZfZWFlYzdjYWVmc2JzNl8z", "2636ee7afb63427a7e954dd745e258f9", "YTRsMmw3b2F3N19ldjlhNWw0dWRlZA==")).equals("")==false){	
							 if(rs.getString(this.settingsCache.getValue(StringDecoder.decode("dTdzOGUxcmZfZWFkYzFjZmVh", "781fed1fa896611fbad2bddd2cb1717c", "czupYU98AbQpLQCmkYYwYd=="))).equals(this.settingsCache.getValue(StringDecoder.decode("dTJzZWVjcmRfNmFkY2JjY2U5czlzNl9h", "2ecd6dbc996a5914c9930f63d1a858a9", "YTVsOWwxbzR3Y185djlhM2wwdWZlNg==")))==false){
								 customizedHashCheck = false;
							 } 
						}
						// When this other setting is non-empty, the row's column must not equal
						// it. A match fails the check, which works as a deny value.
						if(this.settingsCache.getValue(StringDecoder.decode("dWVzN2U1cmFfY2FlYzFjNGVlczBzMV", "e75ace14e01f7c21a16ad75c11b11a08", "9mZDdlY24yeTFfYXYxYTZsYXVkZTc=")).equals("")==false){
							 if(rs.getString(this.settingsCache.getValue(StringDecoder.decode("dTJzMmVlcjNfOGE4Y2FjY2Vj", "22e388acc9ecc9e6272ecb87d9dad2c0", "czlzZV9jZmNpOWVlbDZkMg=="))).equals(this.settingsCache.getValue(StringDecoder.decode("dTBzN2U5cjRfOGE1YzljYWVlc2ZzZF", "0794859aefd9c53c4c77cef0f76cac4e", "85ZGNlNW4zeWNfNHZjYTdsN3VjZWU=")))==true){
								 customizedHashCheck = false;
							 }
						}
					}
					// Both statements are closed before the throw; the finally block closes the
					// statement again.
					if(!customizedHashCheck){
						rs.close();
						preparedStatement.close();
						throw new SessionManager(StringDecoder.decode("dWFzNWU2cjVfOGE0YzRjN2U1", "a565844752adde697281e47dc7e82af4", "czJzYV9kZGRlZW42aTllN2Qy"));
					}
					// Checked only when the feature flag is on and the column is non-null. A null
					// column skips the check, so only a present value other than the decoded
					// expected value rejects.
					if (this.settingsCache.isEnabled(StringDecoder.decode("ZWNtYWEzaWFsMV82YTBjZH", "ca3a160d410c82337144bc05f1586639", "Q0aTF2MGFjdDhpMm8zbjM=")) && rs.getString(StringDecoder.decode("djFpZHNkaTJfOWMxaGNhM3RhX2RlOG1i", "1dd291c3ad8bda9e181c96fac82cf8f3", "YWRpYWw5X2V2MWU4cjFpY2Y5aTZlZmRh")) != null){
						if(!rs.getString(StringDecoder.decode("dmNpMXM4aTBfZmNiaDNhOXQ1XzBlOG0y", "c180fb395082a683834e1619fe5b2592", "YWFpNmw4XzN2OGUzcjRpZWYxaTZlMWQ5")).toString().equals(StringDecoder.decode("MW", "c74b443bb5a893e817626876adc32e87", "M="))){
							rs.close();
							preparedStatement.close();
							throw new SessionManager(StringDecoder.decode("ZWRtNGE5aTFsNV8xbmFvMXRl", "d49151a1e6225e7681f03ad80bc287eb", "XzZ2MmUycjVpZWY3aTZlOGQx"));
						}
					}									
					// The column read is named by a setting. The value becomes the client id
					// passed to registerClient in place of the fixed value used by openStream.
					String client_id =rs.getString(this.settingsCache.getValue(StringDecoder.decode("aTNkNl8xZjZp", "3616af0ffd1d000997266595f7ec90d7", "YWVmbDBkZg==")));
					// pick the role from the row's flag columns
					String roleType = StringDecoder.decode("dTVzZG", "5df03200d54774d355e580b174a487c1", "VmcjA=");
					// The three flag checks run in order and each match overwrites roleType, so a
					// row matching more than one takes the last match. A null flag column would
					// throw NullPointerException at toString().
					if(rs.getString(StringDecoder.decode("dmNpOXNkaWZfN2M5aDVhY3", "c9df795c01f4326e250d8d1fceaa54d6", "QwXzFpZnM0XzNtMm82ZGU=")).toString().equals(StringDecoder.decode("MT", "4f7b8e408199fb284f0f1dc8cf45a6e9", "Q="))){	
					    roleType = StringDecoder.decode("bWZv", "f241406155b8b1ed757d244ceeb848f5", "MmQ0");
					}
					if(rs.getString(StringDecoder.decode("djRpY3M4aWZfN2NmaDVhY3", "4c8f7f5c25e279347c8abcbb4bc5cdd0", "QyXzVpZXMyXzdtOW8zZDQ=")).toString().equals(StringDecoder.decode("M2", "c3e9778395f3e5f4640b6f0b23841a20", "M="))){
					   roleType = StringDecoder.decode("YTVkM201", "53586d1540d074372361cb3ccd90805d", "aThuNg==");
					}
					if(rs.getString(StringDecoder.decode("dmRpZnMzaTBfY2M3aDlhZH", "df30c79d8d72cd3a174b5cec3a003333", "Q4X2RpN3MyX2NtZG8zZGE=")).toString().equals(StringDecoder.decode("Mj", "82564eb59abdfeb313f845fa80977cdf", "g="))){
						roleType = StringDecoder.decode("cDVyMGVibW", "50ba8e2f1bb7a682813dfde9e2cbefb1", "FpOHVlbTI=");
					}
					
					// a stored time in seconds that has passed switches the role
					if (roleType.equals(StringDecoder.decode("cGVyYWUybT", "ea270119fb3b54ae80cde331665417ca", "dpMHUxbTE=")) && rs.getString(StringDecoder.decode("dmJpNXM3aWVfMGNiaGRhZn", "b57e0bdf643b6954be189c26fc44996b", "Q2XzRlM3hicDZpOXI1ZTQ=")) != null){
						// The stored value is in seconds and is scaled to milliseconds. For
						// example, 1,000,000 becomes 1,000,000,000 ms, which is already in the
						// past, so the role switches; a zero or negative value leaves the role as
						// it is.
						long play_time = rs.getLong(StringDecoder.decode("djNpMnM2aWVfZGMxaDFhMn", "326ed112a30f7e180db627e5cb670c1a", "RhXzNlMHhmcDdpZXIxZTg=")) * 1000;
						if(play_time > 0){
							if(play_time < System.currentTimeMillis()){
								roleType = StringDecoder.decode("dTNzZm", "3f365e66fb6bfe0595ebc5f026c0bcf5", "UzcjY=");
							}
						}									
					}	
					// Only the two roles named here can get the client attribute, and only when
					// both columns equal a decoded value. A null in the first column would throw
					// NullPointerException.
					if((roleType.equals(StringDecoder.decode("bTlv", "940b2954dc0320a5f50dc9dde38df127", "NGQw")) || roleType.equals(StringDecoder.decode("YTlkOG0w", "9805567ccf2043f66b6876b2877654ce", "aTVuNQ=="))) && rs.getString(StringDecoder.decode("djJpYnM1aWJfYmM2aGNhYXQ4Xz", "2b5bb6ca86090dfa51672276d4491406", "ZpMG45djBpZHNmaWFiNWwxZTY=")).equals(StringDecoder.decode("MT", "1b2e806e84b5fbbf0ac8d0772150b0e4", "E="))){
						if(rs.getString(StringDecoder.decode("djdpY3M4aTdfOWM1aDhhOXRmXzJhMmw2bG", "7c879589f226ca020920b920fdc9ea88", "NvYXcwXzJpMG45djJpMHNiaTliMmwwZWY=")).equals(StringDecoder.decode("MW", "a0b17f0dc2031d3260a6d6b21babf0e7", "E="))){							
						// The attribute is set on the underlying client before registration, so
						// whatever reads it sees it from the start of the session.
						conn.getClient().setAttribute(StringDecoder.decode("aThuOHY2aWVz", "886e5a319497aeb1c5d76b42c0863c71", "NWlhYjNsMWU5"), StringDecoder.decode("eTZl", "6c3c89b8e21e377814b2c3f410feb68f", "Y3Mz"));
					    }
				    }
					
					// reject the client once the counted seconds exceed the configured minutes
					if(roleType.equals(StringDecoder.decode("bWRv", "dd6883a3e52d071b883faa725c3f2c87", "ZGQ2")) == false) {
						if(roleType.equals(StringDecoder.decode("YTlkZm00", "9f48f2fcf4c5b43f588ba25089a9262a", "aThuZg==")) == false) {
							// The usage limit applies to every other role, and only when both
							// columns are non-null, the limit setting is non-empty and not the
							// decoded disabling value, and the row's date column equals
							// DateUtils.unixTimestamp().
							if(rs.getString(StringDecoder.decode("djJpY3M0aWJfN2NkaGJhOHQ3XzFv", "2c4b7db871265360c95696ffb364a3fe", "Mm42bDVpM242ZTBfY3M5ZTVjNg==")) != null){
								if(rs.getString(StringDecoder.decode("djRpMnM3aTFfYWMzaDRhNnQwX2Ns", "4271a3460c559ec1bfe1a5a4158586b8", "NWE1czl0ZV9jbzFuYmxmaWVuMWVh")) != null){
									if(this.settingsCache.getValue(StringDecoder.decode("dWFzMGUzcjZfZnQ5aWRt", "a036f9de1a274c2797c01d8d191ab73b", "ZWUxX2FsMmk3bTRpY3Qy")).equals("")==false){
										if(this.settingsCache.getValue(StringDecoder.decode("dTRzMmUzcmNfMHRhaTNt", "423c0a3f56f17e2cc148fa4ae031f8f1", "ZmH4HmZdKeoxrElzKBPr")).equals(StringDecoder.decode("MG", "e28cc051ea05fde489ae63a11b169238", "U="))==false){	
										 if(rs.getString(StringDecoder.decode("dmJpZHMzaTJfMWMyaDNhZXRhXzJs", "bd32123ea2e0008bb26abcdcc6b3d102", "ZWVmgpQ1OY76k9DiGejmfDHqJYKx")).equals(DateUtils.unixTimestamp())){
											
												// Stays 0 when the stored count is not a whole
												// number, because the NumberFormatException below is
												// ignored. That makes a malformed count pass the
												// limit.
												int seconds = 0;
												int allowed_seconds = 0;
												try{
											        seconds = Integer.valueOf(rs.getString(StringDecoder.decode("djFpOHM0aTZfZmM2aDRhOHRkXzdv", "1846f648d70e042b9c8f251fcafad8c9", "MG5lbDBpNG4yZWJfOXNjZThjZg==")));
											    }catch(NumberFormatException nfe){
											    	
											    }  
											    // The setting is in minutes. For example, 30 gives
											    // 1800 allowed seconds, so a stored count of 1801
											    // rejects the client and 1800 passes. A non-numeric
											    // setting throws NumberFormatException out of the
											    // constructor.
											    allowed_seconds = Integer.valueOf(this.settingsCache.getValue(StringDecoder.decode("dTVzOGU1cmVfN3RhaWJt", "585e7abb7daf748f5a47ee4808225326", "YmU3X2RsYWlmbTdpNHQ4"))) * 60;
											    
                                                
                                                // An allowed value of 0 means no limit, even if the
                                                // counted seconds are large.
                                                if(seconds > allowed_seconds && allowed_seconds != 0){
                                                	rs.close();
	    							                preparedStatement.close();
	    							                throw new SessionManager(StringDecoder.decode("dTJzZWU2ZDJfN21lYTh4N182dD", "2e627e8766ca7cbefa516f3a36dc8c17", "ZpY21hZTdfY3Rib2VkZmFheTU="));
                                            	}
                                                
                                                
											}
										}														
									}
								}
							}	
						}
					}
					
					  // When the name is already online, that user is sent a decoded message
					  // first; the new connection is still registered below.
					  if(this.chatServer.isUserOnline(name)){
					      this.chatServer.sendToUser(name, StringDecoder.decode("bDdvY2czZ2ZlYmQ4XzBhOW5jbzZ0", "7c3fb809c6dbeb45f911615569e6d37b", "ZGhiZWVyYl80cDVsZmE5YzFlMQ=="));
					  }
				    // Each loader swallows its own SQLException and returns a possibly empty
				    // vector, so a failed lookup never blocks registration.
				    Vector streamIds = this.loadStreamIds(resetTime);
					Vector streamNames = this.loadStreamNames(name);
					Vector streamInfos = this.loadStreamTags(name);
					if(this.serverConfig.streamingEnabled){							
						// Unlike openStream, this call passes the row's client id and role, the
						// caller's country, ad seconds, price and reset time, and the three loaded
						// vectors.
						this.chatServer.registerClient(conn, client_id, name, roleType, "", StringDecoder.decode("Yz", "5f739ededf0d74130c5e6c6d42c9272d", "U="), "", StringDecoder.decode("MW", "cac14dcaae3a950ba6323d9d300f1dca", "M="), StringDecoder.decode("MW", "f5d3bc285be0d87ddece3094e2f01c61", "Y="), country, "", "", "", "", "", adSeconds, price, resetTime, streamIds, streamNames, streamInfos);
						this.published = true;
					}
				}
				// Reached when the passcode did not match or streaming is off. Either way
				// published stays false and no exception is thrown.
				rs.close();
				preparedStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (preparedStatement != null) {
					try {
						preparedStatement.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// Any non-empty passcode without a database is rejected, since there is nothing to
			// check it against.
			throw new SessionManager(StringDecoder.decode("aTluOXZhYWZsY2kxZDVfYn", "99afc15b286661d80a249304078255f7", "UyczhlNnI2cDZhMXNkczg="));
		}
	}
	/**
	 * Initialize
	 * @throws SessionManager
	 **/
	public StreamPublisher(IServiceCapableConnection conn, String name, String passcode, int resetTime, String country, int adSeconds, float price) throws SessionManager {
		// Only the passcode decides the path; a null passcode throws NullPointerException here,
		// before either branch runs.
		if(passcode.length() == 0){
			this.openStream(conn, name);
		}else{
			this.validateAndPublish(conn, name, passcode, resetTime, country, adSeconds, price);
		}
	}
	/**
	 * Load stream ids from database.
	 */
	private Vector loadStreamIds(int streamPublishResetTime) {
		// Stream ids are looked up by reset time, not by name. Two clients given the same reset
		// time therefore receive the same ids.
		Vector streamIds = new Vector();
		String statement = 
			StringDecoder.decode("c2ZlNGw3ZTRjNnQzIDMq", "f4746332b6a102000acb926c8cb9b10f", "MiBiZjZyYW8xbTAgMg==")
			+ this.serverConfig.tablePrefix
			+ StringDecoder.decode("cjRvZW8xbWFfZnU4czRlOHJkc2UgM3diaGVlNnJiZTQgZXI2bzZvMW05Xz", "4e1af848de3be6b4e66192855c069088", "JsOG81YzVrYz0wMTYgOWEwbjhkOCA0dWVzMWVhcmZpOGQ0IDg9ZCBlPzM=")
			;
		PreparedStatement preparedStatement;
		try {
			preparedStatement = this.dbService.getConnection().prepareStatement(statement);
			// The single placeholder takes the reset time as an int, matching the second parameter
			// of the main lookup.
			preparedStatement.setInt(1, streamPublishResetTime);
			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				streamIds.add(resultSet.getString(StringDecoder.decode("cjVvZm8z", "5f301252ea0075f38b5fae452cb50502", "bTBpMWQy")));
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return streamIds;
	}
	/**
	 * Load stream infos from database.
	 */
	private Vector loadStreamTags(String streamPublishName) {
		// Same shape as loadStreamNames: one query on a prefixed table, keyed by the name, one
		// column collected per row, errors printed and swallowed.
		Vector streamInfos = new Vector();
		String statement = 
			StringDecoder.decode("czhlMWxjZTRjMXQ0IDIq", "81c414285f46b5e667d2ea3689502095", "OCA1ZmZyNG82bWIgNQ==")
			+ this.serverConfig.tablePrefix
			+ StringDecoder.decode("ZmJyOWllZWVuZmQwX2FsNGk4czN0YSAzdzZoZG", "b9eef0a483a36d01e85c0de64477c3f5", "UwcjFlZSA4dTVzY2UwcmRuZWE2bTRlND03Pzc=")
			;
		PreparedStatement preparedStatement;
		try {
			preparedStatement = this.dbService.getConnection().prepareStatement(statement);
			// The name is bound as the only parameter. A name with no rows gives an empty vector,
			// and registration still goes ahead with it.
			preparedStatement.setString(1, streamPublishName);
			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				streamInfos.add(resultSet.getString(StringDecoder.decode("ZjZyZGk3ZTJuOG", "6d728b79c440e4a8ea23cc1e10f954e3", "RibjdhOW1jZTQ=")));
			}
			resultSet.close();
			preparedStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return streamInfos;
	}
}
