package app.chat4;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Creates the server-side session for one connection. An empty access code reserves a stream name,
 * and any other code starts a stream after checking it against the stored record. The access code
 * must not be null, since its length is read first.
 */
public class StreamSession {
	
	/**
	 * The shared instances are fetched once for each session object.
	 */
	private DatabaseConnector database = DatabaseConnector.getInstance();
	private XmlConfig settings = XmlConfig.getInstance();
	private SettingsCache textHelper = SettingsCache.getInstance();
	private ClientSessions registry = ClientSessions.getInstance();
	/**
	 * This becomes true only after a session was added to the registry; with session tracking off
	 * it stays false even when every check passed.
	 */
	public Boolean created = false;

	// constructor
	public StreamSession(IServiceCapableConnection connection, String streamName, String accessCode, int channelId, String userId,int mistakes, float dropArrowRatio) throws StreamException {
		
		// check if an access code was given
		if (accessCode.length() == 0) {
			
			// reserve the stream
			reserveStream(connection, streamName);
			
		} // if
			else {
			
			// start the stream
			startStream(connection, streamName, accessCode, channelId, userId,mistakes, dropArrowRatio);
		
		} // else
		
	} // StreamSession	
	
	// reserve stream method
	private void reserveStream(IServiceCapableConnection connection, String streamName) throws StreamException {
		
		// check if a unique stream name is requested
		if ((streamName.length() == 0) || (streamName.equals(""))) {
				
			// generate a unique stream name
			streamName = StringDecoder.decode("RzR1MGU3", "4074ef7a53a56d5106ea6d951e307177", "czR0ZQ==") + registry.streamCounter++;
			
			// Each retry advances the counter twice, once to skip and once after building the
			// name, so candidates step by two; with the counter at 7 the first name uses 7, and if
			// it is taken the next uses 9 and leaves the counter at 10.
			while (registry.hasStream(streamName) == true) {
				
				// skip one counter value
				registry.streamCounter++;
				
				// generate the next stream name
				streamName = StringDecoder.decode("Rzh1Y2U2", "8c68a86be86881858b4ac6ac500725ec", "czh0YQ==") + registry.streamCounter++;
				
			} // while
			
		} // if
		
		// check if the database is used
		if (settings.useDatabase == true) {
			
			// The connection is made sure of before the statement text is built and prepared
			// inside the try.
			database.ensureConnected();
			// Table and column names come from settings and are joined into the statement text,
			// while only the stream name is bound as a parameter.
			String stmtString = StringDecoder.decode("czZlMmw2ZWRjN3Q0IGIq", "626d74b54e98ee0a833eb7dcc631284b", "NSA0ZmVyOW84bWUgZQ==") + textHelper.getString(StringDecoder.decode("bTVlMG02YmNlYnJicz", "506cbb89003545ce74d32c2c982c06c2", "hfOXQwYTBiM2w1ZTQ=")) + StringDecoder.decode("IDFhN3M2IDRBMSBhaWJuMW5j", "17641ab1c2795a121975c49915f181d6", "ZTJyNyA5ajVvYWkxbjIgMQ==") + textHelper.getString(StringDecoder.decode("bTllNW00YmJlNXIzczJfNmk2", "954b532665e3cddaefd0258151fc90e7", "bjVmZW8zX2N0ZGFkYmFsZWVm")) + StringDecoder.decode("IDFhNnM3IDFCZiBl", "1671fe9de87ec86c6598293058ac1ed7", "bzluZCBlQTguNw==") + textHelper.getString(StringDecoder.decode("aTlkOV81ZjZp", "995677782505adede82460f7460005a9", "N2U3bDdkOA==")) + StringDecoder.decode("IDU9MSA1QjMuM3Y1aTVzYWkyX2FjZGg3YWJ0NV9kdTJzZmVlcjZfOWljZDAg", "5153355a2ad7b5d2fe69c04abf6ca54b", "NHdhaGJlZnI2ZWMgYSA1QzRPYk41VjFFNVIzVDMoNUM1QWFTMlRhKGRBNy5i") + textHelper.getString(StringDecoder.decode("dWNzNWVicjBuMWEybWFl", "c5b012adf5044ee2ad3cc534d2beaf90", "ZF1nNgWtOKN0vLIwME==")) + StringDecoder.decode("IDRhN3M0IDZiOWkxbmVhY3IyeWUpYiA0dTZzYm", "474691ec2eb46b9f587405b182c29ed7", "k5bmZnNSA4dTd0NGYwODUpYiAxPTggMj9jIDI=");
			
			// use the alternative statement for this database type
			if (settings.databaseType.equals(StringDecoder.decode("bTlzN3Mz", "973d6ba942e373cfd7613b2938ecfb5a", "cWRsNg=="))) {
				
				// This replaces the whole statement for the matching database type; it must keep
				// the same single placeholder, because the binding below is shared by both
				// variants.
				stmtString = StringDecoder.decode("czZlMWwzZTljNXRhIDIq", "61395a2d3e61c98d1597684faf45891e", "ZCDtGxLhDl4ksWKnCT==") + textHelper.getString(StringDecoder.decode("bWZlZW1jYjRlNHIzc2", "fec443e3bffe044759bd9c92743c6cb6", "VfM3RiYWZiZmxlZTA=")) + StringDecoder.decode("IDhhMXM1IGRBOSA5aWNuNG5j", "815d99c4ccf0cd3d513d1706b2bb06a4", "ZWNyZiAwamNvZGkzbmQgNQ==") + textHelper.getString(StringDecoder.decode("bTRlM205YjFlMHIxczBfYmlm", "4391010bfe42956a0d3624b7dd51119c", "bmVmNG8yXzl0NWE2YmFsMGVk")) + StringDecoder.decode("IDhhYnM0IDZCYyAz", "8b46c3d78e0d4ee932e08268610ff750", "b2RuNyA4QWUuMA==") + textHelper.getString(StringDecoder.decode("aTNkMF8yZmFp", "302ad1e53baaf7bf966e6aed10c52d80", "ZGUxbGVkNQ==")) + StringDecoder.decode("IDU9OCA4QmEuYnY1aTdzOWlmX2VjNGhjYWF0Yl8ydWNz", "588ab579fe4cab2ce262bb59d74589e4", "ZWUycjZfMmliZGIgNXc5aGRlN3I0ZTUgOCA5QWUuNA==") + textHelper.getString(StringDecoder.decode("dTNzYmVjcjluMWE2bTJl", "3bc9162f79401cddcbc6b7094b4575fb", "Zl83ZjlpNGUwbDFkYw==")) + StringDecoder.decode("IDk9OSBl", "99eb4c633a2fd3c9a5aeef8fa289a443", "P2IgNA==");
				
			} // if
			
			// request database statement
			PreparedStatement preparedStmt;
			
			// Only SQLException is caught here: it is printed and the constructor returns normally
			// with created left false, while a StreamException thrown inside passes on to the
			// caller.
			try {
				
				// compile the query
				preparedStmt = database.getConnection().prepareStatement(stmtString);
				
				// The first placeholder takes the stream name, which may be the generated one from
				// above.
				preparedStmt.setString(1, streamName);
			
				// execute the query
				ResultSet rs = preparedStmt.executeQuery();
				
				// Any row means the name is already stored, so the reservation is refused with a
				// StreamException and created stays false.
				if (rs.next()) {
				
					// throw error message
					rs.close();
					preparedStmt.close();
					throw new StreamException(StringDecoder.decode("YWRsY3JjZTFhMmQ1eT", "dcc12505b42932cd8ea9865ff12f233f", "BfNXRiYTRrMmU5bjM="));
					
				} // if
				
				// check if sessions are tracked
				if (settings.trackSessions == true) {
					
					// register the session
					registry.addSession(connection, StringDecoder.decode("MD", "9446813ebe1a9357fba600d3a40216ef", "k="), streamName, StringDecoder.decode("Zzh1M2Vi", "83b87500d9724e59bf377cbfb4bcbd9e", "czh0Nw=="), "", StringDecoder.decode("Y2", "dfcbd4dc5e812fc733d1558abfd060ff", "Q="), "", StringDecoder.decode("MG", "b965e31d05f4f8aba13a0a82b42c37e1", "I="), StringDecoder.decode("MT", "7509d15c42485ae44caea671650c6a6c", "c="), StringDecoder.decode("bmZv", "f333aefb6e19777b9dea3421159eef7b", "Mw=="), "", "", "", "", "", 0, 0f, 0, new Vector<String>(), new Vector<String>(), new Vector<String>());
					
					// set the flag
					created = true;
					
				} // if
				
				// close the result set
				rs.close();
				
				// close the prepared statement
				preparedStmt.close();
				
			} // try	
			catch (SQLException e)
			{
				// print the exception
				e.printStackTrace();
						
			} // catch
				
		} // if
			else {
				
				// check if sessions are tracked
				if (settings.trackSessions == true) {
				
					// register the session
					registry.addSession(connection, StringDecoder.decode("MD", "94ba8c8ac3955359e56731b068cf4684", "k="), streamName, StringDecoder.decode("ZzB1ZWVk", "0edbf7584e9f1cdc5ee7319bd501014f", "c2J0Zg=="), "", StringDecoder.decode("Y2", "bc0d8496ffc087b449a1593ecc454b81", "I="), "", StringDecoder.decode("MD", "408d26e3619a0cc2059a6e3c4c4632d4", "Q="), StringDecoder.decode("MT", "943c4ee1a33274f7da8c37e85757f7e2", "k="), StringDecoder.decode("bjRv", "45fc665e0e87e67a2ee14258c86b76b9", "NQ=="), "", "", "", "", "", 0, 0f, 0, new Vector<String>(), new Vector<String>(), new Vector<String>());
				
					// set the flag
					created = true;
						
				} // if
				
			} // else
			
	} // reserveStream
	
	// start stream method
	private void startStream(IServiceCapableConnection connection, String streamName, String accessCode, int channelId, String userId,int mistakes, float dropArrowRatio) throws StreamException {
		
		// check if the database is used
		if (settings.useDatabase == true) {
			
			// The connection is checked first; startStream is the only caller of the load methods
			// below, and they use it without checking it again.
			database.ensureConnected();
			// Column names from settings are spliced into the statement text; the stream name and
			// channel id are the only bound values.
			String stmtString = StringDecoder.decode("czJlM2xiZTBjN3Q4IGIq", "23b078b88d7972e8d91d51b43cfbc323", "OCA4ZmRyN285bTcgMg==") + textHelper.getString(StringDecoder.decode("bTdlOW1lYmZlZHI1cz", "79efd593c30e0e1f036f4e7d4d29a4be", "lfM3RjYTNiMGxlZTA=")) + StringDecoder.decode("IGJhOHNmIDFBNyAwaTFuN25m", "b8f17017fad666b724c871bf00054d7c", "ZWFyZCA2ajZvNmlibjcgMg==") + textHelper.getString(StringDecoder.decode("bTZlYm1hYmVlN3JjczhfMGk2", "6bae7c806abf0dc530c93e5b8259400a", "bmFmYm9mXzB0ZGFjYjVsM2Uw")) + StringDecoder.decode("IGRhMHM5IGZCMyAy", "d09f32fdbfab4de8f929f611772d307c", "b2ZuZCBiQWYuYQ==") + textHelper.getString(StringDecoder.decode("aTJkZV84ZmRp", "2e8d1be3d15750c16fcdf107cfd4fe8e", "MWVibGVkMw==")) + StringDecoder.decode("IGY9ZiAwQjMuZXY4aTNzN2liX2VjM2gzYTN0NF9jdWVzZWVhcjZfNWk4ZDIg", "ff03e837be3334ceea6582a3198a0b49", "YXczaDFlOXI4ZWEgMENiTzROOVZmRWZSMFQzKGVDOEEzUzdUYihlQTMuMw==") + textHelper.getString(StringDecoder.decode("dWRzZWU5cjBuNmE1bTll", "de9065949ba8ae03902f87f2f40b51d3", "NF85ZmJpYWU4bGFkZQ==")) + StringDecoder.decode("IDhhMHM2IDNiMGljbmZhYnJheWIpNiA2VTRTM0ljTjZH", "80630cfbab6643c6430d2358a80608f4", "NCAzdTB0ZGYyODMpNSA4PWEgOD8wIDZhMG44ZGYgNA==") + textHelper.getString(StringDecoder.decode("aTlkNV8yZmVp", "952e36a1ceafa56e94703a4c7484b366", "M2U2bGFkMQ==")) + StringDecoder.decode("IDI9MiA0", "224685ebc1ad046ab9cd1c0feac49d52", "PzYgOA==");
			
			// use the alternative statement for this database type
			if (settings.databaseType.equals(StringDecoder.decode("bTVzM3M2", "536fc21735fd9181f252f4e9dc74c8fd", "cWZsYw=="))) {
				
				// The alternative statement must keep both placeholders in the same order, stream
				// name then channel id, since the bindings below serve both variants.
				stmtString = StringDecoder.decode("c2JlZGxjZWJjMnQyIDYq", "bdcb2263ff2009a85d3048ca8f6f18f5", "MyBmZmZyMm8wbTAgOQ==") + textHelper.getString(StringDecoder.decode("bTVlYm03YjVlZHJmcz", "5b75df7ef8fbf906537ffdd815a0e50d", "dfZXRmYThiZmxiZWY=")) + StringDecoder.decode("IDJhMXM5IGVBYyAxaTFuOG42", "219ec118605d25fe80ee9592a65f0660", "ZTByNSBkajJvNWlmbmUgOA==") + textHelper.getString(StringDecoder.decode("bThlOW02YjRlOHI1czhfZmlj", "8964858fc6122aea35aeaa4259fe7dc6", "bjZmMW8yXzJ0YWFlYmFsM2U1")) + StringDecoder.decode("IDFhY3NkIDhCYiBj", "1cd8bc5657032afa19544d36b31a3a84", "bzVuNiA1QTcuMA==") + textHelper.getString(StringDecoder.decode("aWVkMl9lZjNp", "e2e32c518bb02114b027c8e480f1ef0f", "MmVjbDVkMQ==")) + StringDecoder.decode("IGM9ZCA3QjMuOHYwaTlzNWk2X2VjM2gxYTB0Y19jdT", "cd7380956e310cc1aca47dd61bb2cb3c", "FzYWVjcmFfNGk3ZGQgZHc2aDFlYnJiZTIgY0FiLjM=") + textHelper.getString(StringDecoder.decode("dTRzZmVjcjluNGExbTFl", "4fc941103811344a8d5fcb4d1a8401bb", "MF6gUkcrDFPzgPGhCD==")) + StringDecoder.decode("IDQ9YSAxPzEg", "4a117fea176d542ffb08d270fad0e727", "N2FmbmVkYSAx") + textHelper.getString(StringDecoder.decode("aTBkNV9mZjRp", "05f4af56ec9ad973a9f0e0cfdeb4cb84", "YWVmbDVkNg==")) + StringDecoder.decode("IDY9MCAz", "603630b00cce7d7160d8e0c09165b2ad", "PzYgMw==");
				
			} // if
			
			// request database statement
			PreparedStatement preparedStmt;
			
			// Only SQLException is caught: it is printed and the constructor returns without an
			// error, so callers must read created to tell success from failure; StreamException
			// passes through.
			try {
				
				// compile the query
				preparedStmt = database.getConnection().prepareStatement(stmtString);
				
				// Parameter order matters: the stream name first, then the channel id.
				preparedStmt.setString(1, streamName);
				preparedStmt.setInt(2, channelId);
			
				// execute the query
				ResultSet rs = preparedStmt.executeQuery();
				
				// check that a row was found
				if (!rs.next()) {
					
					// throw error message
					rs.close();
					preparedStmt.close();
					throw new StreamException(StringDecoder.decode("aTluOXYwYTFsMGllZGNfYX", "99010eca6f356f38563b3a13404e3ebc", "U2m6KzJ4G4zGVwVkSvmla="));
					
				} // if
				
				// build the expected access code from the stored value and the channel id
				String accessCodeDb = rs.getString(textHelper.getString(StringDecoder.decode("cDhhM3M5c2V3ZG9jcjhk", "839edc8d2aab8a2480cc959ed1dece26", "ZF8yZmFpYWVibDhkYQ==")));
				// The expected code is the hex digest of the stored value followed by the channel
				// id in decimal; a stored "abc" on channel 12 is digested as "abc12". The match
				// uses equals, so case and length must agree exactly with the digestToHex output.
				String encString = DigestUtil.digestToHex(accessCodeDb.toString() + String.valueOf(channelId));
				
				// check if the access code is correct
				if (accessCode.equals(encString)) {
					
					// reject the stream if the flag is set
					if (rs.getBoolean(StringDecoder.decode("djRpZnMyaTdfYWM1aDlhY3RjX2F1", "4f27a59cca61790a757f0dedf4cd5bd5", "NnMxZTdyOV8wYmFhN241bjdlZmQw")) == true) {
						
						// close the result set
						rs.close();
						
						// close the prepared statement
						preparedStmt.close();
						
						// throw error message
						throw new StreamException(StringDecoder.decode("YmRhOG4w", "d8072f296309511f1f24e1f2aab8ca2e", "bjdlMmRm"));
						
					} // if
					
					// reject the stream while the stored time lies in the future
					Date dateNow = new Date();
					
					// The stored value is compared in seconds, so the current time in milliseconds
					// is divided by 1000 first; a stored 1000 against a clock of 999500 ms (999 s)
					// rejects the stream.
					if (rs.getLong(StringDecoder.decode("djRpM3MyaTdfNGMzaDhhMXRmXzB0", "43274381f0f6b736e07be6513301662f", "Zmk2bWJlN2wzeTZfZWIwYTduYg==")) > dateNow.getTime()/1000) {
						
						// throw error message
						rs.close();
						preparedStmt.close();
						throw new StreamException(StringDecoder.decode("YjNhZW5j", "3ecc3e92fa94ee36b8f85d81e81b2719", "bmNlM2Rl"));
						
					} // if
					
					// check the configured access restrictions
					Boolean authOk = true;
					
					// Restrictions apply only when the boolean setting is true and the named
					// setting is not empty; otherwise authOk stays true.
					if ((textHelper.getBoolean(StringDecoder.decode("dTVzMmVmcmRfYWFhYzFjMmU1c2", "52fdaa125a3997cca26e932382e68e66", "FzM185ZTluN2FjYmNsYWUyZDY=")) == true) && (!textHelper.getString(StringDecoder.decode("dWNzM2UwcjRfN2EzY2NjNmU1", "c30473c65efdf4638adeebb081db1874", "c2VzZl9kZmZpNGU2bDNkOA==")).equals(""))) {
						
						// The allow check runs first and may set the flag either way; the deny
						// check below can only clear it, so a deny match always wins over an allow
						// match.
						if (!textHelper.getString(StringDecoder.decode("dWVzOGU0cmVfNmEzYzhjNWVjczdzNV80", "e84e6385c75434883d7999fee520d4fb", "YTNsNGw4bzh3M19kdjdhOWw5dTllZg==")).equals("")) {
						
							// the stored value has to match the configured one
							if (rs.getString(textHelper.getString(StringDecoder.decode("dWFzM2U3cmZfYWE2YzZjZGUw", "a37fa66d0028f132a0932d09d6b12d85", "czBzMl84ZmZpMWUzbDJkYQ=="))).equals(textHelper.getString(StringDecoder.decode("dTRzY2U3cmFfZWE5Y2NjMGVlczZzZV9h", "4c7ae9c0e6ea529a57d8c0b6dbed80b3", "YTVsMmw5b2F3NV83dmRhOGxjdTBlYg==")))) {
								
								// set the flag
								authOk = true;
							} // if
								else {
									
									// set the flag
									authOk = false;
									
								} // else
						
						} // if
						
						// a stored value matching this configured one is rejected
						if ((!textHelper.getString(StringDecoder.decode("dWRzNmVhcmZfY2E1YzNjOGVkczJzN1", "d6afc538d27a121153fb54f5b3ceeae1", "9hZDFlMm4xeTFfNXYzYWZsYnU1ZTQ=")).equals("")) && (rs.getString(textHelper.getString(StringDecoder.decode("dTJzOWUwcjFfZGFhYzljMWVk", "2901da91d935d205b9ff8b3c61b29d5c", "czwgZ720KePtGvUtqPJqFv=="))).equals(textHelper.getString(StringDecoder.decode("dTVzN2VmcjBfN2EzY2NjMmVhczZzMF", "57f073c2a602da89f28fa87752bb4595", "8yZGRlYW44eTlfZnYyYThsZnVhZTg="))))) {
							
							// set the flag
							authOk = false;
							
						} // if
					
					} // if
					
					// check if the authentication is incorrect
					if (authOk == false) {
						
						// close the result set
						rs.close();
						
						// close the prepared statement
						preparedStmt.close();
						
						// throw error message
						throw new StreamException(StringDecoder.decode("dWNzY2U5cmZfY2FlYzhjNGVm", "cc9fce84f244e83cf69a114bfdf608f5", "czJzNF80ZGVlOG4zaWNlZmQ2"));
						
					} // if
					
					// check the optional setting against the stored values
					if (textHelper.getBoolean(StringDecoder.decode("ZWNtM2ExaTVsYl82YTZjZn", "c315b66f035385daa354648c9923e7f1", "QwaTN2NWEzdDhpNW9kbmE=")) == true) {
						
						// A null column passes; only a non-null value must equal the expected one.
						if (rs.getString(StringDecoder.decode("dmNpZXMxaWNfM2NkaDhhY3QyX2VlMG1m", "ce1c3d8c2e0f48521144c3d27a6f5c4f", "YTRpOGw1XzJ2MWUxcjRpNGZjaTNlZGQy")) != null) {
							
							// The value is converted to text and compared as text, so a stored
							// value with a different form fails even when it is numerically equal.
							if (!rs.getString(StringDecoder.decode("dmNpMXM5aTJfYWMxaGVhYXQxX2JlYW04", "c192a1ea1ba8833845a30023f6412ade", "YThpM2wzXzh2NGU1cmFpM2YwaTBlMmQz")).toString().equals(StringDecoder.decode("MT", "1f16aebb88e3afc59276908381edeb76", "E="))) {
								
								// close the result set
								rs.close();
								
								// close the prepared statement
								preparedStmt.close();
								
								// throw error message
								throw new StreamException(StringDecoder.decode("ZTRtM2FmaThsZV81bmVvOHRj", "43f8e5e8ce7a2a6a065562a6fcb572ad", "X2V2N2VhcjJpYWY2aWFlMGQ2"));
								
							} // if
							
						} // if
						
					} // if
					
					// get the reseller name
					String resellerName = rs.getString(textHelper.getString(StringDecoder.decode("aWJkMl8wZmFp", "b20a62c133175574fead97e50c86d1fb", "NmUybGNkMQ==")));
					
					// determine the class type from the stored values
					String classType = StringDecoder.decode("dTlzZW", "9e62baa120ba7ee36e82922123ef0821", "U2cjI=");
					
					// These three checks run in order and each may overwrite classType, so when
					// several columns match, the last matching check decides.
					if (rs.getString(StringDecoder.decode("djRpNHNkaTBfY2MwaDhhNn", "44d0c08651836d8bbcc607732827b2f6", "Q1XzFpOHMzXzZtZG84ZGI=")).toString().equals(StringDecoder.decode("MW", "f7dc3d0cb1fc9694e00a3dc26b458633", "Y="))) {
						
						classType = StringDecoder.decode("bTZv", "6a566152181daaee17b18a89f3a5d637", "YWQ1");
					} // if
					
					if (rs.getString(StringDecoder.decode("djFpYnMyaTVfZGM2aDZhZX", "1b25d66e7de68ed7e5750943a7405364", "Q3X2RpZXM2XzhtZW9kZDc=")).toString().equals(StringDecoder.decode("Mz", "05414a22d1e6339447d11b4565868422", "A="))) {
						
						classType = StringDecoder.decode("YTRkN20w", "4703236a74441567e520086fe1740648", "aTNuMg==");
					} // if
					
					if (rs.getString(StringDecoder.decode("dmRpOHM1aTFfZWNlaDhhNX", "d851ee8519d98ac96a46f840439a09d4", "QxXzlpZHM5XzhtYW9jZDk=")).toString().equals(StringDecoder.decode("Mm", "b142a5b329a9db8d7102f29cba366f70", "I="))) {
						
						classType = StringDecoder.decode("cDFyOWVhbW", "19af647871949ed08aa654936792034b", "ZpNnU0bTc=");
					} // if
					
					// fall back to another class type once the stored time has passed
					if (classType.equals(StringDecoder.decode("cGJyM2UzbT", "b330e1013cc84a436f30574201411df4", "BpZXUxbTA="))) {
							
						// A null column or a value of zero or less means no expiry; the stored
						// seconds are multiplied by 1000 so that 1500 becomes 1500000 ms before
						// comparing with the clock.
						if (rs.getString(StringDecoder.decode("djlpOHMxaWFfYmM1aGVhMX", "981ab5e198e95448c5c78d50d0ec15fe", "Q5XzhlZXg5cDVpNHI0ZTg=")) != null) {
							
							// get the expire time
							long expireTime = rs.getLong(StringDecoder.decode("djFpZHMyaTRfMmMzaGFhOX", "1d2423a97e9e9cb4edf3c52a0c3aa167", "Q3U4SdZZbkvUluE3JcDCW=")) * 1000;
							
							// check if the expire time was set
							if (expireTime > 0) {
								
								// check if the time expired
								if (expireTime < System.currentTimeMillis()) {
									
									// Once the expiry has passed, the session is registered with
									// this fallback class type instead.
									classType = StringDecoder.decode("dWZzNW", "f5325dc3c067df9a9256f36764834af9", "UzcjI=");
									
								} // if
								
							} // if
								
						} // if
						
					} // if
					
					// mark the client for these class types when both stored flags are set
					if (((classType.equals(StringDecoder.decode("bThv", "8d971e41338bfc9081f304147a9dbdc1", "ZGQ5"))) || (classType.equals(StringDecoder.decode("YTNkNG04", "34841c7a969e395b2a4d0c8c29a7432b", "aTRuMQ==")))) && rs.getString(StringDecoder.decode("dmVpOHNiaTVfYmM0aDRhY3Q3Xz", "e8b5b44c77dc0476e3db774c7923663c", "dpZG5jdjBpNHM3aTZiZWwzZWQ=")).equals(StringDecoder.decode("MW", "c3d3ec63a44df44eef19e0355866c7ae", "M=")) && rs.getString(StringDecoder.decode("djRpZHM1aTlfMGM5aDdhMXRjXzlhMWwxbG", "4d590971c911cbf083071675e44fb851", "NvYndmXzBpOG4zdjBpN3MxaTZiN2w1ZWU=")).equals(StringDecoder.decode("MW", "fe024a1106190692f2a37e554a4fbf02", "Y=")))  {
					
						// set the client attribute
						connection.getClient().setAttribute(StringDecoder.decode("aTluZnYwaTZz", "9f069aaf6a17ef584a8f590009612f3c", "OWlhYmFsZmU2"), StringDecoder.decode("eTFl", "14f0f26661aecd75856c007166f1653b", "NHNm"));
						
					} // if
						
					// check the counted bytes of today against the configured limit
					if ((!classType.equals(StringDecoder.decode("bWVv", "e2735fb1619d5441f6b8cf96c2fa3d08", "MmQ3"))) && (!classType.equals(StringDecoder.decode("YThkM203", "837c86f77ab2fddd7e2d7577f9b68d9b", "aWNuOA=="))) && rs.getString(StringDecoder.decode("djRpM3M3aTBfYWMyaDFhNnQwXzhv", "4370a21608e98b25f409db18f041b856", "ZW45bDhpYm4yZTVfZnM0ZTBjOQ==")) != null && rs.getString(StringDecoder.decode("djhpM3NjaTdfYWNhaDVhNXQ5X2Js", "83c7aa559b4374fc2ae4f31b5a334b4f", "NGEzczd0NF9mb2NuMmxhaWVuNGVm")) != null && !textHelper.getString(StringDecoder.decode("dThzY2UwcjNfYXQ2aTFt", "8c03a61a971841f1ed76809cbf008640", "YWU5XzdsMWk4bTRpMXRm")).equals("") && !textHelper.getString(StringDecoder.decode("dTlzZmU4cmFfZnQzaTht", "9f8af381974b01dbeba63666c87a57fb", "MWU5XzdsNGlibTBpMXRk")).equals(StringDecoder.decode("MD", "16f0d557a7efbcb10c175fc742775458", "E=")) && rs.getString(StringDecoder.decode("dmZpMHMyaTBfZGM2aDVhMnQ2XzRs", "f020d65264b792e8e51e79e2c8f1d9e5", "YmE3czl0Ml9lbzhuZWw1aTFuZWU3")).equals(TimeUtil.getTodayStamp())) {
						
						// load the embed bytes
						int embedBytes = 0;
						int otherValue = 0;
						
						// A count that does not parse leaves embedBytes at 0, which never exceeds
						// the limit, so such a row passes this check.
						try {
						
							// load the counted bytes
							embedBytes = Integer.valueOf(rs.getString(StringDecoder.decode("djVpYXM3aTBfMGNiaDFhZnRhXzVv", "5a700b1fa5f1fb3f966f05b3f4e3e60f", "Zm4xbGZpYm4zZWZfOXM2ZTZjZg==")));
						
						} // try
						catch (NumberFormatException ex) {
						
						} // catch
						
						// calculate the allowed bytes
						int allowedBytes = Integer.valueOf(textHelper.getString(StringDecoder.decode("dTJzOGUxcjRfY3Q5aTZt", "2814c960c0afe06ab860523a9a9796cc", "MGVjXzBsYWlmbWVpMHQ2"))) * 60;
						
						// check if the limit is exceeded, zero means no limit
						if ((embedBytes > allowedBytes) && (allowedBytes != 0)) {

							// close the result set
							rs.close();
							
							// close the prepared statement
							preparedStmt.close();		
								
							// throw error message
							throw new StreamException(StringDecoder.decode("dWRzZWU3ZGFfOW03YWJ4Y19idD", "de7a97bcb909dfd6a5a92ceb64e0ab32", "lpMG05ZWRfZnRkbzZkYWE1eWE="));
								
						} // if
						
					} // if
						
					// close an existing stream of the same name
					if (registry.hasStream(streamName) == true) {
						
						// An existing stream under this name is closed before the new session is
						// registered, so the two never share the name.
						registry.closeStream(streamName, StringDecoder.decode("bDlvZmdjZ2RlNmQ3X2ZhOG5hbzR0", "9fcd67f8a401db5406e0764b8fdbdc67", "MGgxZWRyYl81cDRsMGE2Y2VlMA=="));
						
					} // if
						
					// load the conversions
					Vector<String> conversionIds = loadIds(channelId);
					// These two lists are keyed by stream name, while the ids above are keyed by
					// channel; all three are loaded before the outer result set is closed.
					Vector<String> conversionValues = loadValues(streamName);
					Vector<String> conversionNames = loadNames(streamName);
													
					// check if sessions are tracked
					if (settings.trackSessions == true) {
					
						// register the session
						registry.addSession(connection, resellerName, streamName, classType, "", StringDecoder.decode("Yz", "1c08590cd4db1673e24a341ee5200a78", "E="), "", StringDecoder.decode("MW", "b2013e81a5c5995fe6dbff2a3cf592f4", "I="), StringDecoder.decode("MT", "45d0af1b963c9b63381de652c5de87eb", "Q="), userId,"", "", "", "", "", mistakes, dropArrowRatio, channelId, conversionIds, conversionValues, conversionNames);
					
						// set the flag
						created = true;
						
					} // if
				
				} // if
				
				// close the result set
				rs.close();
				
				// close the prepared statement
				preparedStmt.close();
				
			} // try	
			catch (SQLException e)
			{
				// print the exception
				e.printStackTrace();
						
			} // catch
				
		} // if
			else {
				
				// throw error message
				throw new StreamException(StringDecoder.decode("aWNuZXYzYWVsYmljZDNfM3", "ce3ebc33c8d3b859c7bd9291edda6038", "VjczhlZHIzcGJhOHM1czk="));
				
			} // else
		
	} // startStream

	// conversionIds load method
	private Vector<String> loadIds(int channelId) {
		
		// create the vector
		Vector<String> passValues = new Vector<String>();
		
		// The table prefix from settings is joined into the statement text, and the channel id is
		// bound as its only parameter.
		String stmtString = StringDecoder.decode("czVlZGwzZTNjOXRiIDMq", "5d339b32287a22970dc66db8fedede88", "MiLyRrkrF58poZHfPr==") + settings.tablePrefix + StringDecoder.decode("cjNvYm9jbTNfZHUwczRlNXJiczEgMXdjaGRlY3JlZTkgY3I2b2VvMW1kX2", "3bc3d045b11cdce9c6e1dd4d00d7c616", "RsNG9kYzBrMD1kMTcgY2E2bjFkNiAzdWJzY2UzcmRpMGQ0IDU9YiAxPzE=");
			
		// request database statement
		PreparedStatement preparedStmt;
			
		// On SQLException the rows read so far are returned, possibly none; the method never
		// returns null.
		try {
			
			// compile the query
			preparedStmt = database.getConnection().prepareStatement(stmtString);
			
			preparedStmt.setInt(1, channelId);
		
			// execute the query
			ResultSet rs = preparedStmt.executeQuery();
			
			// iterate the request results
			while (rs.next()) {
				
				// add the value to the vector
				passValues.add(rs.getString(StringDecoder.decode("cjFvN285", "179c7a80abe539286ca291b6a0272128", "bWNpN2Rh")));
				
			} // while
			
			// close the result set
			rs.close();
			
			// close the prepared statement
			preparedStmt.close();
				
		} // try	
		catch (SQLException e)
		{
			// print the exception
			e.printStackTrace();
					
		} // catch
		
		// return the vector
		return passValues;
		
	} // loadIds
	
	// conversionNames load method
	private Vector<String> loadNames(String streamName) {
		
		// create the vector
		Vector<String> passValues = new Vector<String>();
		
		// The table prefix is spliced into the text, and the stream name is the single bound
		// parameter.
		String stmtString = StringDecoder.decode("czZlOGxhZTJjNHQ0IDcq", "68a2447b790dc9a6bb73e44d7f029e10", "YiA3ZjlyMG9kbWMgOQ==") + settings.tablePrefix + StringDecoder.decode("ZjdyZGk2ZTduOWQwXzdsYWk3czl0OCBkdzBoNm", "7d67907a798d069e8b3a0366588c9383", "U5cmVlOCBidTNzYWUwcjNuNmE2bTVlOD04P2M=");
			
		// request database statement
		PreparedStatement preparedStmt;
			
		// On SQLException the partly filled list is returned, never null.
		try {
			
			// compile the query
			preparedStmt = database.getConnection().prepareStatement(stmtString);
			
			preparedStmt.setString(1, streamName);
		
			// execute the query
			ResultSet rs = preparedStmt.executeQuery();
			
			// iterate the request results
			while (rs.next()) {
				
				// add the value to the vector
				passValues.add(rs.getString(StringDecoder.decode("ZjRyZWlmZWJuOW", "4efb92c053ada89ed6d92bda8a1a5bbb", "QybmNhMG01ZTM=")));
				
			} // while
			
			// close the result set
			rs.close();
			
			// close the prepared statement
			preparedStmt.close();
				
		} // try	
		catch (SQLException e)
		{
			// print the exception
			e.printStackTrace();
					
		} // catch
			
		// return the vector
		return passValues;
		
	} // loadNames

	// conversionValues load method
	private Vector<String> loadValues(String streamName) {
		
		// create the vector
		Vector<String> passValues = new Vector<String>();
		
		// The table prefix is spliced into the text, and the stream name is the single bound
		// parameter.
		String stmtString = StringDecoder.decode("c2FlZWw3ZTdjMXQxIDcq", "ae7711716516ea27d04aaa4aec3a0720", "MSA2ZjVyMW82bWUgYQ==") + settings.tablePrefix + StringDecoder.decode("YmZsY28xYzhrMl9kbGVpOXM2dGEgM3cyaGRl", "fc182de96a32db61d0d79c010f68d5ad", "YnI2ZTEgZHUwc2RlN3I5bmNhMG0xZTA9Zj82");
			
		// request database statement
		PreparedStatement preparedStmt;
			
		// On SQLException whatever was read is returned, possibly an empty list.
		try {
			
			// compile the query
			preparedStmt = database.getConnection().prepareStatement(stmtString);
			
			preparedStmt.setString(1, streamName);
		
			// execute the query
			ResultSet rs = preparedStmt.executeQuery();
			
			// iterate the request results
			while (rs.next()) {
				
				// add the value to the vector
				passValues.add(rs.getString(StringDecoder.decode("YmVsNW9iY2Nr", "e5bccb14e593aafccbc0ee4bf513249a", "Y25iYTFtNGVl")));
				
			} // while
			
			// close the result set
			rs.close();
			
			// close the prepared statement
			preparedStmt.close();
				
		} // try	
		catch (SQLException e)
		{
			// print the exception
			e.printStackTrace();
					
		} // catch
			
		// return the vector
		return passValues;
		
	} // loadValues

} // StreamSession
