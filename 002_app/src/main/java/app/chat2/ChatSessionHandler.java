/*
 * Admits a client connection to the chat when the handler is constructed. The constructor fetches
 * shared singletons and then takes one of two paths. With an empty token it takes the name-only
 * path in initSession; otherwise it takes the token-checked path in openSession. Both paths query
 * the database through prepared statements whose text is built from StringDecoder.a results,
 * config values and config lookups. Each path either throws SessionException to refuse the client
 * or calls chatState.registerClient and sets sent to true. The token path also reads three
 * per-session lists through the loader helpers before registering, and the caller learns the
 * outcome from sent or from a thrown exception.
 */
package app.chat2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;
import org.red5.server.api.service.IServiceCapableConnection;

public class ChatSessionHandler {
	/**
	 * Shared connection holder. initSession and openSession call open() before querying, and the
	 * loader helpers rely on that earlier call because they never open it themselves.
	 */
	private DatabaseManager database;
	private AppConfig config;						// config information
	private ConfigCache textUtils;							// configuration value lookup
	private VideoChatApp chatState;					// main chat state for application
	public Boolean sent;							// whether the client was registered or not
	
	/**
	 * Runs a one-parameter query bound to the session name and collects one string column from
	 * every row, in result order. On SQLException it prints the trace and returns whatever rows
	 * were already read. An empty Vector can therefore mean either no rows or a failed query.
	 */
	private Vector loadValues(String session){
		Vector roomValues = new Vector();
		// The table part of the query comes from config.endpoint, placed between two fixed pieces;
		// only the session value goes through a bind parameter.
		String query=StringDecoder.a("czZlNGwzZWRjNXQwIDIq", "643d502d87c08b2631319fe2318a752e", "ZCP5DsrvO53aaVldGz==")+config.endpoint+StringDecoder.a("YjhsMW82YzRrNV8ybGRpMHM0dGEgZHdiaDVl", "816452d04adb5ce21cc41668ea60ae49", "Y3JlZTIgMXVjc2NlNHIxbjZhNm04ZWU9YT82");
		try(PreparedStatement st = database.getConnection().prepareStatement(query)){
			st.setString(1, session);
			ResultSet rs = st.executeQuery();
			while(rs.next()){
				roomValues.add(rs.getString(StringDecoder.a("YjdsY28zYzNr", "7c3325caa67a2bd7f35dcf4868640bd6", "Mm41YWNtYWVh")));
			}
			rs.close();
			st.close();
		}catch(SQLException e){
			
			e.printStackTrace();
		}	
		return roomValues;
	}
	
	private void initSession(IServiceCapableConnection conn, String session) throws SessionException{
		// A null session throws NullPointerException here; an empty one is replaced by a generated
		// name.
		if (session.length()==0 || session.equals("")){
			// pick the first name from the counter that is not registered yet
	        session = StringDecoder.a("R2R1YmU5", "db96d64b6da930ca1761c47a1cabedde", "czZ0ZA==")+String.valueOf(chatState.sessionSalt++);
	        while (chatState.hasRegisteredName(session)){
	        	chatState.sessionSalt++;
	        	session = StringDecoder.a("Rzh1YWVl", "8aed1d7939541b38e7db4a751d41efcf", "c2R0MQ==")+String.valueOf(chatState.sessionSalt++);
	        }
		}
		
		if(config.enabled==true){
			database.open();
			// The query is built from fixed pieces and four config values looked up by key; the
			// session name is its single bind parameter.
			String query=StringDecoder.a("c2VlYWxkZTZjYnQ2IDkq", "ead6b69623be09d101afb55393ed5335", "NiAyZjNyYm9lbTAgOQ==")+textUtils.getValue(StringDecoder.a("bTZlM21lYjdlYnJlcz", "63e7be66b440e201104c0b7267b0cf59", "ZfNnRiYTRiNGwwZWU="))+StringDecoder.a("IDhhNXNkIGVBYyBiaTBuNW4y", "85decb05208c7572b902ed3d9a530436", "ZTByOCBjajdvNWk3bjIgYg==")+textUtils.getValue(StringDecoder.a("bTllMm1lYmFlYXIzczdfZGkw", "92eaa37d0b56f48016b9e680be2f93fb", "bmJmNW82X2Z0NGE4YjBsMWU2"))+StringDecoder.a("IDFhNHNjIDRCOSBj", "14c49c290b95a1afec223f651b10c3ba", "bzJuOSAwQWIuOQ==")+textUtils.getValue(StringDecoder.a("aWJkOV8wZjBp", "b900d42d6448aef7d512adb036c25ac4", "ZGU0bDJkZA=="))+StringDecoder.a("IDM9NSA3QjUuMHZhaTVzNmkyXzZjMGg4YTR0OV8xdWFzYWVmcmJfNGk0ZGIg", "35750a562608491aafb44bfd2f1a9a01", "ZndkaDJlZnIxZWEgOSBhQzBPMU4zVjVFN1I1VDAoYUM1QTZTMlQ2KDBBOC40")+textUtils.getValue(StringDecoder.a("dWJzYWU4cmZuZGFibWJl", "ba8fdbbc5efac6ac2e71de33b8e2325c", "Y181ZmVpZmVhbGNkNg=="))+StringDecoder.a("IGJhZXM4IGZiNGllbmRhY3I5eWYpMCBhdWRzOG", "be8f4edc9f0ad8caa45867619bbdfb5f", "ljbmFnYSA0dTV0OGY2ODcpNiAxPTkgYj9iIGQ=");
			// For one particular config.host value, a differently assembled query replaces the
			// default one, and it is bound with the same single setter call.
			if(config.host.equals(StringDecoder.a("bTNzOXMw", "39047026646c0601628fbd7f428ca1d5", "cTRsNw=="))){
				query=StringDecoder.a("czBlOGwxZWFjOXQ0IDgq", "081a948638bb1e9edb3b78243002d7a7", "NiAzZjhyYm9ibTEgZQ==")+textUtils.getValue(StringDecoder.a("bTNlN21kYjllMHIxcz", "37d90182d54cb7fee29559c0ef655ff6", "hfMnRkYTViNGxjZWI="))+StringDecoder.a("IGJhY3NmIDFBOSA4aWZuNG40", "bcf198f44e769f35e4e85e89760ee241", "ZWVyNyA2ajlvZmkzbjUgZQ==")+textUtils.getValue(StringDecoder.a("bTJlNm0zYjllZHJiczZfZWlm", "2639db6ef9344c01a3525b30637dd613", "bjlmM280XzR0Y2EwYjFsYWUz"))+StringDecoder.a("IGVhZXM4IDNCNyA4", "ee837896a11cbcca0097762d9d1962ee", "bzluNiBhQTEuMQ==")+textUtils.getValue(StringDecoder.a("aTFkYV9hZmRp", "1aad9539294522c09f035c4656d24128", "OWU1bDNkOQ=="))+StringDecoder.a("IDA9OSBmQjEuMnZmaTdzY2kxXzhjZWhmYWJ0OF83dTNz", "09f12f7c18efb87363c297cf1084c28d", "NmUzcmNfMmk5ZDcgY3dmaDFlMHI4ZTQgYyAyQTguZA==")+textUtils.getValue(StringDecoder.a("dWZzNGUwcjVuOWEybTBl", "f40592087f2c94230e90f829f6a3099e", "OF37ZvSwOvMtsCdnPU=="))+StringDecoder.a("IDE9OSAz", "193436f76679707d22bca0711bdeeab4", "PzQgMw==");
			}
			PreparedStatement senderStmt;
			try {
				senderStmt = database.
						getConnection().prepareStatement(query);
				senderStmt.setString(1, session);
	            ResultSet resultSet = senderStmt.executeQuery();
	            // Any returned row refuses the name. The result and statement are closed before
	            // the throw because SessionException is not caught by the SQLException handler
	            // below. With no row and secureFlag false, nothing is registered.
	            if(resultSet.next()){
	            	resultSet.close();
	            	senderStmt.close();
	            	throw new SessionException(StringDecoder.a("YTRsOHJiZTFhZGQ5eT", "48b1d970e0f5045ad4a3c5e5a10fad4d", "dfMHRlYTBrZmU1bjA="));
	            }
	            else if(config.secureFlag==true){
	            	// Registers with fixed literal attributes, zero numeric values and three empty
	            	// Vectors; only the session name comes from the caller.
	            	chatState.registerClient(conn, StringDecoder.a("MD", "54dd1e5ac038559b35fd771c41afbb01", "U="), session, StringDecoder.a("ZzN1ZGVl", "3de3ba269d501ab8602fb8d5d3b860ba", "czN0Yg=="), "", StringDecoder.a("Yz", "1cab3d01779e86a7e12da06614a68193", "E="), "", StringDecoder.a("MD", "9319cbcb7a1a4280178e4e469209cec2", "k="), StringDecoder.a("MT", "1dc9deb7f634feffa6812c35eebc9b2b", "E="), StringDecoder.a("bmNv", "ca7ad6422b853f5afcdcf3d8a174a416", "YQ=="), "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
						this.sent = true;
	            	}
	            resultSet.close();
	            senderStmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		else if(config.secureFlag==true){
			// With the database disabled, the name is registered without any lookup, again only
			// when secureFlag is true.
			chatState.registerClient(conn, StringDecoder.a("MG", "a405d1beb299f88a0b54832da714db76", "E="), session, StringDecoder.a("ZzN1OGVi", "38b43cd22e6f87d582b8785be85e2fbd", "czR0Mw=="), "", StringDecoder.a("Y2", "f975ab4fd12a308ecbc79688721f820d", "Y="), "", StringDecoder.a("MD", "9656c06bd9ca005a2f3c3f83d13911c5", "k="), StringDecoder.a("MT", "57199ff7a17fe1c357b7f8f3a7d19542", "U="), StringDecoder.a("bjhv", "8fca7d529da9b363809ec0db17945ea6", "Zg=="), "", "", "", "", "", 0, 0.0F, 0, new Vector(), new Vector(), new Vector());
            this.sent = true;
		}
	}
	
	/**
	 * Token path: it refuses outright when the database is disabled, then looks up one row by
	 * session name and sessionId. It runs checks on that row in order: token match, a boolean
	 * column, a stored time, configured field matches, a further flag check, role derivation and
	 * an optional age limit. The first failing check throws SessionException. If every check
	 * passes, it drops any registration under the same name, loads three lists and registers the
	 * client when secureFlag is true.
	 */
	private void openSession(IServiceCapableConnection conn, String session, String authT, int sessionId, String clientId, int webSessionRoom, float webSessionCreditCost) throws SessionException{
			if(config.enabled==false){
				throw new SessionException(StringDecoder.a("aWJuNHY2YWFsMmk3ZGNfNX", "b46a27c5c80d2d8ae2d0ccba7dd097ad", "VjczhlMHJkcDJhZHM4c2E="));
			}else{
			database.open();
			// Five config values are spliced into the query; the two bind parameters are the
			// session name and sessionId.
			String query=StringDecoder.a("c2NlMWwzZWNjY3QwIGQq", "c13cc0d2ca0dc4b0158b9539f4f67b25", "MiBjZmFyMG9kbWMgNA==")+textUtils.getValue(StringDecoder.a("bTRlN20xYjNlMnI3c2", "471327e23dab99052b8d647f3a449cc1", "VfMnQzYWRiYWxiZTk="))+StringDecoder.a("IDdhY3MyIDBBYyA1aTVuNG42", "7c20c554615bfc897abd1f70ef038831", "ZTFyNSBiamZvY2k4bjkgNw==")+textUtils.getValue(StringDecoder.a("bTFlOW0wYjZlNXJmczZfNmk2", "19065f6661dcc0567fd0a81611c82298", "bjFmZG9jX2N0MGE1YjZsN2Vm"))+StringDecoder.a("IDBhZXMyIGRCOSA1", "0e2d95ae570cc1675303177d767113c1", "b2FuZSA1QTcuMA==")+textUtils.getValue(StringDecoder.a("aWJkZV82ZjFp", "be61372137858fda1aefbda0141630f1", "M2U3bDJkMQ=="))+StringDecoder.a("IDc9MSA4QjAuN3ZkaWFzM2lmX2RjNGg4YWR0YV8xdWNzYmU4cjJfZmlmZGYg", "71807da3fd48da1cb82ffffb336ec528", "ZndiaDNlM3I2ZWUgY0M1TzJOOFY3RTFSOFQwKDdDZEFhUzNUZihkQTQuOA==")+textUtils.getValue(StringDecoder.a("dWNzMWU1cjJuOGExbTZl", "c15281633f1ac90f277a84468725544b", "M18zZmZpMWVhbGNkOQ=="))+StringDecoder.a("IGJhOHNkIGViOWljbjNhMXIweTYpNiAxVWNTYkljTmNH", "b8de9c310661cbccf6aef1addd580c5f", "ZiU4pFQ1FAWxDQPoUBJdERGgBL28XEnkCI9rSGRmTs==")+textUtils.getValue(StringDecoder.a("aTZkYl9hZmRp", "6baddfea450c67c0224708262f9d1737", "ZGVmbGVkYQ=="))+StringDecoder.a("IDM9MCBj", "30c19f7379e46159f568fc01bddafd34", "PzEgOQ==");
			if(config.host.equals(StringDecoder.a("bWRzZHNi", "ddbff2ed696293b5f68fbe7f60fb76c9", "cWZsZg=="))){
				// The host-specific variant replaces the query but is bound with the same two
				// setter calls below.
				query=StringDecoder.a("czRlZWxlZWZjZXRiIDgq", "4eefeb846430fc15d06c13b6da1c86b6", "NCE0ApEuG61hoKJrJr==")+textUtils.getValue(StringDecoder.a("bWVlZG00YjNlZXI5cz", "ed43e9652f2f31ff7f1675d0c117055e", "ZfNXQyYWZiMmxmZTM="))+StringDecoder.a("IDlhOXMwIDBBZiBkaTJuOG5h", "9900fd28a0cc430c12983f1bfede2736", "ZTByYyBjajRvM2kwbmMgMQ==")+textUtils.getValue(StringDecoder.a("bWVlNW1jYmFlZXJjc2ZfYmkw", "e5caecfb0abdbd044b9406bddc00fd39", "bmFmYm9kX2J0ZGEwYjRsNGVi"))+StringDecoder.a("IGRhY3M4IDVCMCAx", "dc85013eb7c6736ef31ae07e4bd28617", "bzNuZSBiQTcuYw==")+textUtils.getValue(StringDecoder.a("aWVkMF82ZmFp", "e06ab5ee158c7ee705a6d13a7c4d47a3", "YmU1bGVkZQ=="))+StringDecoder.a("IGY9NCA0QmUuYnY5aWFzZWkzXzljMWg5YTV0MV8zdW", "f44eb9ae3919513e67077d40677174bd", "VzNmU3cjBfN2k3ZGQgNHcwaDZlN3I3ZTEgN0E0LmI=")+textUtils.getValue(StringDecoder.a("dTdzNWU4cmJuOWE2bWRl", "758b96d85301eb85601a105efdbcb8ca", "OF81ZjNpMGUxbGVkYg=="))+StringDecoder.a("IDk9MyA1PzMg", "93539cc56c2a7af41367555becb7b45c", "OWFjbmNkNSA2")+textUtils.getValue(StringDecoder.a("aTBkMV83ZmZp", "017fb5fab29edaceade8386a48a1f5d4", "YmU1bGZkYQ=="))+StringDecoder.a("IDQ9YSA3", "4a77d6d17a00bac0bd0c2306ac5b3bc1", "PzcgZA==");
			}
			PreparedStatement senderStmt;
			try {
				senderStmt = database.
						getConnection().prepareStatement(query);
				senderStmt.setString(1, session);
				senderStmt.setInt(2, sessionId);
	            ResultSet resultSet = senderStmt.executeQuery();
	            // No row for this name and id refuses the client.
	            if(resultSet.next()==false){
	            	resultSet.close();
	            	senderStmt.close();
	            	throw new SessionException(StringDecoder.a("aThuMXZmYTlsN2kxZDlfOX", "81f971997e82026fceb1b1ff70be5fc1", "U3c2VlOHIycDBhMnM2c2Y="));
	            }
	            else{
	            	// the token must equal the hash of the stored value followed by the id
	            	if(MessageDigest.isEqual(authT.getBytes(StandardCharsets.UTF_8), HexUtil.hashLowerHex(String.valueOf(resultSet.getString(textUtils.getValue(StringDecoder.a("cGZhY3M0czZ3ZG81cjdk", "fc46d57117d121c74c78bda1d1885e18", "MV8xZjdpZGUxbDJkMQ=="))))+String.valueOf(sessionId)).getBytes(StandardCharsets.UTF_8))
	            	){
	            		// Reached only when the token matched; a mismatch skips this whole block
	            		// without any exception, leaving sent false. The expected token is
	            		// hashLowerHex of the stored text followed by the decimal id, e.g. stored
	            		// "abc" with id 42 hashes "abc42". A NULL stored value becomes the text
	            		// "null" through String.valueOf. MessageDigest.isEqual compares the byte
	            		// arrays without stopping at the first difference.
	            		if(resultSet.getBoolean(StringDecoder.a("djBpY3NjaTVfNGMwaGZhOXQ3Xzl1", "0cc540f979447ac77d84e7ac31f5d2bb", "NHM0ZTdyYV9jYjdhN25kbjhlNGRl"))==true){
	            			resultSet.close();
	    	            	senderStmt.close();
	            			throw new SessionException(StringDecoder.a("YjRhYW4x", "4a1024cd6fce815107b406134f0f84ce", "bjBlMmQ0"));
	            		}
	            		else{
	            			// The comparison is in whole seconds because getTime()/1000 truncates
	            			// the milliseconds. For example, a stored 1000 against a clock of
	            			// 999.9 s, which divides to 999, still refuses.
	            			Date date = new Date();
	            			// reject while the stored time (in seconds) still lies ahead
	            			if((resultSet.getLong(StringDecoder.a("djFpM3M3aTlfNmNmaDRhOXQ4X2R0", "13796f498d9976864e03de5a371fea54", "OWk5bTdlNmw4eTZfNGJlYTBuMw==")))>(date.getTime()/1000)){
		            			resultSet.close();
		            			senderStmt.close();
		            			throw new SessionException(StringDecoder.a("YmVhN245", "e79ccd085c995af1d33c346ca4ca19f7", "bmNlY2Rk"));
		            		}
	            			
	            			// Starts permissive, and the nested checks run only when the config
	            			// flag is set and the first config value is non-empty. A configured
	            			// required value sets the result to whether the row's field equals it.
	            			// A configured second value then forces false on a match and never
	            			// sets true, so it can override the first. A SQL NULL in either
	            			// compared field makes equals throw NullPointerException.
	            			Boolean isLoginAllowed = true;
	            			if(textUtils.isTrue(StringDecoder.a("dTRzOGUycmRfY2EyYzdjOGVkcz", "482dc278d65c61e8d9f670b8343594d3", "ZzNV9jZTZuMWFlYjhsZGU5ZGY="))){
	            				if(!textUtils.getValue(StringDecoder.a("dWZzYWUzcjNfZWFiY2NjOWU4", "fa33ebc986b0b79c261b47cac5be70cf", "czZzYl8wZmJpN2U5bGNkMg==")).equals("") ){
		            				if(!textUtils.getValue(StringDecoder.a("dTNzMmVhcjFfZmE2YzBjY2Uwc2VzMF8x", "32a1f60c0e017fd1dce9d87dfc7a856a", "YTdsZmxkbzF3ZF9jdmVhOWxkdThlNw==")).equals("")){
			            				if(resultSet.getString(textUtils.getValue(StringDecoder.a("dTNzM2VlcjlfNGFjY2VjMmVj", "33e94ce2c0d1eaf92c332758b3d10747", "czBzZF8xZmVpYWVmbDlkMg==")))
			            						.equals(textUtils.getValue(StringDecoder.a("dWNzZmVmcjNfZWEyY2NjOGVjc2FzMl9j", "cff3e2c8ca2caeafc21be33a74bde0a6", "YWFsZWxhb2Z3Y18ydjFhYmxldTNlMw==")))){
			            					isLoginAllowed=true;
						            	}else{
						            		isLoginAllowed=false;
						            	}
			            				}
			            				if(!textUtils.getValue(StringDecoder.a("dTRzYmU3cjFfZWE0Y2VjMGUzczVzM1", "4b71e4e0353a04363733927db0b1d931", "9hZDBlNG4zeTZfM3Y3YTNsM3U5ZTI=")).equals("")){
							            	if(resultSet.getString(textUtils.getValue(StringDecoder.a("dWFzYWU5cmNfNWE2YzdjNWUy", "aa9c56752b3855e3d64497c88b4a965c", "c2JzM184ZjVpNWVlbDNkZA==")))
			            					.equals(textUtils.getValue(StringDecoder.a("dWFzNmVicjVfZGE0YzVjYmU3c2NzMF", "a6b5d45b7c0d0e632b3db1695af1e748", "9kZDBlZW42eTNfMnZiYTNsZHViZTE=")))){
							            		isLoginAllowed=false;
							            	}	
			            				}
		            				}
	            				}
	            				if(isLoginAllowed==false){
	            					resultSet.close();
		    	            		senderStmt.close();
		            				throw new SessionException(StringDecoder.a("dWJzM2VjcjNfY2E0Y2RjMmVi", "b3c3c4d2b2af419aeb5addc370e3b1be", "czJzYV9mZDRlMW45aWFlZWRi"));
	            				}
		            			// Refuses when the config flag is set, the column is non-null and
		            			// its text differs from one fixed value; a NULL column passes this
		            			// check.
		            			if( (textUtils.isTrue(StringDecoder.a("ZTJtZGE5aWVsN185YThjZn", "2d9e798fbb3ab6bd623bf2b4edcc154a", "RiaWJ2M2FhdGJpNm9ibmQ=")))==true && (resultSet.getString(StringDecoder.a("djhpOHNhaTBfNWMwaDZhZXRlXzVlOG02", "88a0506ee5867415dc89d26f51c70484", "YTdpNGwxXzV2ZGVjcjhpOWZkaTJlNmRm")))!=null && !(resultSet.getString(StringDecoder.a("djZpZnM1aThfMWM3aDFhMHQ4XzRlZG04", "6f58171084d8cdf538a5f744d22fac9e", "YWNpZGxmXzV2M2U4cmFpNWZmaTdlNGQ0")).toString()).equals(StringDecoder.a("MT", "5b89298d87eaa8f266e01017228d9495", "U="))	){
	            					resultSet.close();
		    	            		senderStmt.close();
		            				throw new SessionException(StringDecoder.a("ZTFtOGEwaTBsM19ibjZvOXRi", "18003b69b6e7f799b0dc778773ca285a", "XzZ2ZWU3cmZpN2Y5aTllYmQw"));
		            			}
		            			
		            			String clientName= resultSet.getString(textUtils.getValue(StringDecoder.a("aWRkM19kZmFp", "d3dae7c822c898022f1537b97daa90f6", "ZWU3bGNkOA==")));
		            			// Default role. Each of the three following checks overwrites it,
		            			// so when several match, the last one wins. Those checks call
		            			// toString directly on getString, so a NULL in the columns they
		            			// read throws NullPointerException.
		            			String clientRole= StringDecoder.a("dTdzMW", "71e8e236117a1e121dd4b8ea1a3b9381", "Vlcjg=");
		            			if( (resultSet.getString(StringDecoder.a("djFpOHNlaTlfNGMzaDJhNX", "18e943252f4a177b880ce54a5adab8a7", "QyL2FqGBDgHtYdD215BGQ="))).toString().equals(StringDecoder.a("MW", "cd1e8a5bf1ef4211a63970e582d2bdb9", "M="))		) {
		            				clientRole= StringDecoder.a("bTRv", "441ef827f7f103c25e15fc29ae021553", "NGQx");
		            			}
		            			if( (resultSet.getString(StringDecoder.a("dmJpMXMyaTNfNWMwaGNhY3", "b12350cc5300b93a13f426b765b1bc35", "Q1XzNpMHMwX2JtOW8zZGE="))).toString().equals(StringDecoder.a("Mz", "350f8317e7d714663fbbaec57ae5f04a", "M="))		) {
		            				clientRole= StringDecoder.a("YThkOG0w", "8806630d807cbcdd4924062eee3c3258", "aTZuNg==");
		            			}
		            			if( (resultSet.getString(StringDecoder.a("djJpYnNlaTRfNGMyaDRhNn", "2be4424617f53265e78d517b64670faf", "QxOputStR0XyWrDy04DSM="))).toString().equals(StringDecoder.a("Mm", "c80a9590a1c01ea1de176591c232ec79", "M="))		) {
		            				clientRole= StringDecoder.a("cDJyNWUxbT", "251120fed5c8237b4879d6ed2c211f2b", "FpMnUwbWY=");
		            			}
		            			// fall back to another role once the stored time (in seconds) has passed
		            			if( 
		            					clientRole.equals(StringDecoder.a("cDdyNmUzbT", "7632e0ede6bb92f3463a03568c5180e2", "JpZXUwbWU=")) && (resultSet.getString(StringDecoder.a("djZpYnMyaTVfYmNhaDVhZX", "6b25ba5e93f89fa75fddb8bec658031c", "Q5OcQfCzo5cHnzGzUwTVa=")))!=null
		            					) {
		            				// Stored seconds are scaled to milliseconds to compare with
		            				// System.currentTimeMillis. E.g. 1,000 becomes 1,000,000 ms,
		            				// long past, so the role falls back. A zero or negative value
		            				// leaves the role unchanged.
		            				long awd = (resultSet.getLong(StringDecoder.a("djNpYnM2aWRfZmNlaGFhY3", "3b6dfeac28cdf1eb769de8b666e2d4d3", "QyXzhlY3hkcGZpMXJlZWI=")) * 1000);
		            				if(awd>0){
		            					if(awd<System.currentTimeMillis()){
		            						clientRole=StringDecoder.a("dTdzZW", "7e0af0ee904f79b94d26d5692cda454f", "UwcmE=");
		            					}
		            				}
		            			}
		            			// For either of two roles, when two row fields equal fixed values,
		            			// an attribute is set on the connection's client; it does not
		            			// affect the registration below.
		            			if( 
		            					(clientRole.equals(StringDecoder.a("bWFv", "abf9ae1359604dcc73716737f0f0d4a9", "YmRm"))||clientRole.equals(StringDecoder.a("YTVkYm0z", "5b3382a3452ca66dc7189f0e84325744", "aTNuOA==")))
		            					&& (resultSet.getString(StringDecoder.a("dmNpNXMwaTFfMGM1aDNhZXQ5Xz", "c501053e9303f120e1a15e334b8fb4d9", "NpMG4zdmZpMXMyaTBiZWwxZWE="))).equals(StringDecoder.a("MT", "773f8763bf545ce19a2d9556c53691fe", "c="))
		            					&& (resultSet.getString(StringDecoder.a("djJpN3M0aWZfMmNhaDBhN3Q0XzNhZGw5bD", "274f2a0743d9062e1c1edb91f528cfea", "BvNncyX2VpMW5jdjFpZXNkaWJiOWwxZWY=")).equals(StringDecoder.a("MT", "8c843d207594a403c2d6ed65594531b4", "g="))	)
		            					) {
	            					conn.getClient().setAttribute(StringDecoder.a("aWZuM3Y0aTRz", "f344b256fa32273913c52ec17da110a1", "YmkyYjVsNmVm"), StringDecoder.a("eTll", "93ec14d0c97f89791fb35dd501420bdd", "M3Nl")); 
		            			}
			            				            				
		            			// The limit check applies only to roles outside those two and only
		            			// when both fields are non-null. It also needs a non-empty config
		            			// value that differs from a fixed one and a row field equal to
		            			// DateUtils.unixTimestamp().
		            			if( !clientRole.equals(StringDecoder.a("bWJv", "b64b6602a0b08073af6504af5e218df7", "NmQ0")) && !clientRole.equals(StringDecoder.a("YTFkYW1h", "1aa0dfab88822250512cae64ae299b59", "aTBuZA==")) &&  (resultSet.getString(StringDecoder.a("djdpNnMwaWVfMGNmaDJhMHQyXzNv", "760e0f2023ad6afafdfb6385d4b8a3d3", "YW6eqJOfKH2fFXUlGbNdBRIkMh==")))!=null  && (resultSet.getString(StringDecoder.a("djhpYXM2aWZfMWM3aGNhNnRiXzhs", "8a6f17c6b841e5b34a2b9c59752da78d", "NGExc2V0NV9ibzNuNGxhaTJuYmU5")))!=null
		            				) {
		            				if(  !textUtils.getValue(StringDecoder.a("dWRzOGVlcjFfNnQ1aTNt", "d8e1653d2e3693ea3af8752c0b9dbcef", "ZGUyX2VsM2k2bTlpM3Rl")).equals("")	   && !(textUtils.getValue(StringDecoder.a("dTFzYWU0cjFfM3Q2aWVt", "1a4136e0650604abab056f5fbfbfca6e", "MGU2XzVsMGk2bTBpNHRh")).equals(StringDecoder.a("MG", "e408096c4201c58322387c6328c2022c", "U=")))
		            				   	&& ((resultSet.getString(StringDecoder.a("djlpZnMwaWRfOGM2aDNhNXRjXzBs", "9f0d8635c09d2e90fd48b2846c2c4926", "OWFkczJ0ZV85bzBuZmxkaTRuOGVi")))).equals(DateUtils.unixTimestamp())
		            		){
		            				// An unparseable stored value leaves 0, which never exceeds a
		            				// non-negative limit.
		            				Integer ageSelectionInt = 0;
		            				try{
		            					ageSelectionInt = Integer.valueOf(resultSet.getString(StringDecoder.a("djVpMHNmaWVfOWM5aDBhMHRkXzVv", "50fe9900d56db896b922a5e12d2a6e9f", "Nm5kbGJpOG45ZTZfYnM5ZTJjMg==")));
		            				}catch(NumberFormatException e){
		            					
		            				}
		            				// configured limit is in minutes, 0 disables it
		            				Integer defaultAgeSelectionInt = (Integer.valueOf(textUtils.getValue(StringDecoder.a("dWFzZWUycjBfMHRkaTht", "ae200d8c250a1f411a6b67c092c25c23", "Y2MhUtTjDRhlvGThQiX0")))*60);
		            					// E.g. a configured 30 gives 1800, so a stored 2000
		            					// refuses while 1800 passes. A configured 0 gives 0, and
		            					// the inner check lets every value through. A non-numeric
		            					// config value makes Integer.valueOf throw
		            					// NumberFormatException, which neither catch handles, so
		            					// it leaves the constructor.
		            					if(ageSelectionInt>defaultAgeSelectionInt){
		            						if(defaultAgeSelectionInt!=0){		            					
		            							resultSet.close();
		    	            					senderStmt.close();
		            							throw new SessionException(StringDecoder.a("dTdzOWU4ZDlfZG02YTZ4MF8zdD", "7989d66036112aa959e586da46a3bb50", "ZpMW0xZTJfYXRhbzlkNWE5eWU="));
		            						}	            					
		            					}
		            				}
		            			}
		            			
		            			// drop an existing registration under the same name
		            			if(chatState.hasRegisteredName(session)) {
		            				// The existing holder of the name is removed first, so the
		            				// newer connection replaces the older one.
		            				chatState.kickByName(session, StringDecoder.a("bDBvMmc2Z2FlYWQ1XzZhMG5ib2N0", "026aa560bcc37c564b93ece7eacff17e", "Y2gzZTdyY181cDZsNGFiYzllMw==") );
		            			}
		            			
		        				// These helpers reuse the connection opened above. On SQL errors
		        				// they return empty or partial Vectors rather than refusing the
		        				// login.
		        				Vector allowedIps = loadIds(sessionId);
		        				Vector roomValues = loadValues(session);
		        				Vector venueValues = loadItems(session);
		            			
		        					if(config.secureFlag==true){
		            					// Unlike the name-only path, this registration carries the
		            					// row's name, the derived role, clientId, room, credit
		            					// cost, sessionId and the three loaded lists.
		            					chatState.registerClient(conn, clientName, session, clientRole, "", StringDecoder.a("Yz", "003a4859b9534999bd257c07049a8b50", "A="), "", StringDecoder.a("MT", "769ef92a96495972b6f50603322b9206", "c="), StringDecoder.a("MW", "ee377692fa92b662f436747eef0626c9", "U="), clientId, "", "", "", "", "", webSessionRoom, webSessionCreditCost, sessionId, allowedIps, roomValues, venueValues);
		    	                        this.sent=true;
		        					}
		        					
	            			}
	            		}
	            	}
	            // Normal exit, also reached after a token mismatch or when secureFlag is false.
	            resultSet.close();
	            senderStmt.close();
				} catch (SQLException e){
				e.printStackTrace();
				}
			}
	}
	
	
	/**
	 * Same pattern as loadValues, but bound to the integer session id and reading a different
	 * column. An SQL error yields whatever was collected so far.
	 */
	private Vector loadIds(int site) {
		Vector allowedIps = new Vector();
		String query=StringDecoder.a("c2ZlYWxiZWZjOXRlIDkq", "fabf9e9b01d10b55b9ba757b577550cd", "YiAwZjFyZG8xbTAgYg==")+config.endpoint+StringDecoder.a("cjJvYm84bTFfYXVkc2ZlN3Ixc2MgNHc2aDdlMXI4ZWUgMHI1bzZvNW0wXz", "2b81adf71c46718e05650582813631b5", "VsOG8yYzhrMT0zMTYgM2ExbmJkNSAydWJzOGUxcmFpZGRmIDc9MSBjPzQ=");
		try(PreparedStatement st = database.getConnection().prepareStatement(query)){
			st.setInt(1, site);
			ResultSet rs = st.executeQuery();
			while(rs.next()){
				allowedIps.add(rs.getString(StringDecoder.a("cmRvZG80", "dd4f0241291d0f35b5c93ff09a525b02", "bWZpMGQy")));
			}
			rs.close();
			st.close();
		}catch(SQLException e){
			
			e.printStackTrace();
		}	
		return allowedIps;
	}
	
	/**
	 * Same pattern again, keyed by session name, with the table part taken from config.endpoint.
	 * An SQL error returns the rows read so far.
	 */
	private Vector loadItems(String session){
		Vector venueValues = new Vector();
		String query=StringDecoder.a("c2JlNmxiZTVjYXQzIGEq", "b6b5a3ad8a57f54745e4c205f9f33e24", "ZCA4ZmFyNW83bWYgNQ==")+config.endpoint+StringDecoder.a("ZmNyOWk2ZWNuY2RhX2JsNWk4c2J0YiAwd2RoZG", "c96ccab58bb0ddcc07d0eedf25b9c155", "VjcmNlMCA3dWRzMGVlcmVuZGFmbTJlNT1iPzk=");
		try(PreparedStatement st = database.getConnection().prepareStatement(query)){
			st.setString(1, session);
			ResultSet rs = st.executeQuery();
			while(rs.next()){
				venueValues.add(rs.getString(StringDecoder.a("ZjhyMWlhZWZuOW", "81af92a255ad074fa0a3937205fc202d", "QybmFhMm01ZTU=")));
			}
			rs.close();
			st.close();
		}catch(SQLException e){
			
			e.printStackTrace();
		}	
		return venueValues;
	}
	
	
	/**
	 * All work happens here. The outcome is either a thrown exception, leaving the caller with no
	 * handler, or a handler whose sent field says whether registerClient was called.
	 */
	public ChatSessionHandler(IServiceCapableConnection conn, String session, String authT, int sessionId, String clientId, int webSessionRoom, float webSessionCreditCost) throws SessionException {
		database = DatabaseManager.getInstance();
		config = AppConfig.getInstance();
		textUtils = ConfigCache.getInstance();
		chatState = VideoChatApp.getInstance();
		// Reset before either path, so a path that returns without registering leaves it false.
		this.sent=false;
        // A null authT throws NullPointerException; only an empty token selects the name-only
        // path.
        if(authT.length()==0) {
        	// no token given: open a session without checking credentials
        	this.initSession(conn, session);
        }
        else{
        	// Every check failure inside propagates out of the constructor as SessionException.
        	this.openSession(conn, session, authT, sessionId, clientId, webSessionRoom, webSessionCreditCost);
        }
	}

}
