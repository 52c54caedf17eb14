/*
 * Manages chat persistence and per-user billing for a Red5 application through one lazily created
 * shared instance. Every SQL statement is built at run time by joining StringDecoder.decode
 * results with config.endpoint or ConfigCache values, then run as a PreparedStatement on the
 * connection handed out by DatabaseManager. Chat messages go into pendingRecords as maps through
 * queueMessage and are written in one batch by flushQueue. Charging and transfers follow one path:
 * a balance is read, the change goes to updateAmount, a row is written by insertTransaction, and
 * the outcome reaches the client through conn.invoke with a MessageFactory message. Several
 * methods skip their database work when config.enabled is false, and every SQLException is caught
 * and printed, so callers get defaults such as 0, false, null or an empty Vector.
 */
package app.chat2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

import app.chat3.MessageFactory;
import app.device.DateUtils;
import com.norvodex.videochat.StringDecoder;

/**
 * Extends the Red5 ApplicationAdapter, but the methods here are called directly with connections
 * or clients passed in. They do not rely on adapter callbacks.
 */
public class ChatApplication extends ApplicationAdapter

{
	/**
	 * Set on the first getInstance call and returned by every later call. Static callers and
	 * instance methods therefore see the same pendingRecords buffer.
	 */
	private static ChatApplication instance = null;
    private DatabaseManager database;
    private AppConfig config;
    
    /**
     * One-shot guard for initializeTables. It is per instance, so a second ChatApplication built
     * with new would run the setup statements again.
     */
    private Boolean initialized;
    /**
     * Source of the table names, column labels and numeric settings that most queries splice into
     * their SQL text, so query shapes depend on its current values.
     */
    private ConfigCache settings;
    /**
     * Raw Vector of HashMap messages. queueMessage appends to the end and flushQueue removes from
     * the front, so insertion order is the write order.
     */
    private Vector pendingRecords;
    
    /**
     * Binds the three collaborator fields to the DatabaseManager, AppConfig and ConfigCache
     * singletons, so every instance uses the same connection source and configuration. The buffer
     * starts empty.
     */
    public ChatApplication() {
        this.database = null;
        this.config = null;
        this.settings = null;
        this.initialized = false;
        this.pendingRecords = new Vector();
        this.database = DatabaseManager.getInstance();
        this.config = AppConfig.getInstance();
        this.settings = ConfigCache.getInstance();
    }
    
    /**
     * Runs two parameterless setup statements the first time it is called. Later calls return at
     * once, whether or not the first run succeeded.
     */
    public void initializeTables() {
        if (this.initialized) {
            return;
        }
        // The flag is set before the enabled check and before any SQL runs. A call made while
        // disabled, or one whose statements fail, still uses up the single run.
        this.initialized = true;
        if (this.config.enabled) {
            // The first statement's SQL embeds a ConfigCache value, while the second one (sql2)
            // embeds config.endpoint. Both texts are fixed when built and take no bind parameters.
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("dWVwNmRmYT", "e6f5705e79c427458c7847f7bf47da36", "V0N2UwIDU="))).append(this.settings.getValue(StringDecoder.decode("bTZlMW03YmNlMnJjczJfM2lh", "617c2c23a35ad565a9540a8e3fb0dd7b", "bjNmNW9hX2R0NWE2YjVsYWU5"))).append(StringDecoder.decode("IGVzY2U1dDcgYXYxaTRzZmk0XzNjNmgzYWF0Nl", "ec57a14f4363a6266a403edbaa90cc29", "8yaTZzNl9hbzRuMGwzaWVuZGViIGE9YSA5MDA=")).toString();
            // Each statement has its own try block, so an SQLException from the first is printed
            // and the second still runs.
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.executeUpdate();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            final String sql2 = new StringBuilder(String.valueOf(StringDecoder.decode("ZGVlNWwzZTF0NWUz", "e53153fd1c2cb887e17dcb29c7ba462a", "IGZmZHIxb2NtMiBj"))).append(this.config.endpoint).append(StringDecoder.decode("bzBuYmw2aTNuNWU0", "0b635465059cd52d94cccd40546df4bd", "XzZ1NXMwZTVyOXNj")).toString();
            try {
                final PreparedStatement ps2 = this.database.getConnection().prepareStatement(sql2);
                ps2.executeUpdate();
                ps2.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Buffers one chat message as a map of strings and may flush the whole buffer at once. An
     * empty msgTo drops the message silently, and a null msgTo or channel throws
     * NullPointerException from equals.
     */
    public void queueMessage(final IClient source, final String msgText, String msgTo, String channel) {
        if (msgTo.equals("")) {
            return;
        }
        // The sender name comes from VideoChatApp for the given client. It may be replaced below
        // when the channel test matches.
        String msgFrom = VideoChatApp.readClientName(source);
        final HashMap message = new HashMap();
        message.put(
        		StringDecoder.decode("cmNvMG", 
        								"c05e68b4922d79e3a2bec373e4e0755b", 
        								"81bWU="),
        		msgText);
        
        // Because && binds tighter than ||, the recipient comparison only joins the third channel
        // comparison. The first two channel values match on the channel alone, whatever msgTo
        // holds.
        if (channel.equals(StringDecoder.decode("TDNlOGYzdGUgZHRlaDZlZiAw", 
        											"383ede6f080b385ec509fcb41a128c92", 
        											"YzcmBVEzfXRaIF69r0MpYq==")) || 
        		
        		channel.equals(StringDecoder.decode("TDllZWZmdGIgNHRiaDBp", 
        												"9efb4b0ed0a38bfa542df84930009172", 
        												"ZXDvTMAjPW4kmytlOt==")) || 
        		
        		channel.equals(StringDecoder.decode("SjZvM2k5bmRlOWQ1IDB0ZG", 
        												"639d950d02e1bf2b52ae9405ec52c5ab", 
        												"gwaTJzZSAxcmJvZm8ybWI=")) && 
        					   
        						msgTo.equals(StringDecoder.decode("SjRvZmk5bjhM", 
        								"4f98cf4308aace6d4c6245a2cb9b02f6", "Y2VmYTR2M2Uw"))){
        	// When the test matches, the stored record is rewritten. msgTo becomes the sender
        	// name, a decoded separator and the channel name, so the original sender is kept
        	// inside msgTo.
        	msgTo = 
        	        new 
        	        		StringBuilder(String.valueOf(msgFrom)).
        	        			append(
        	        					StringDecoder.decode("ID", 
        	        											"78986fdba3073ebe359b02df223161bf", 
        	        											"c=")).
        	        									append(channel).toString();
        	          
        	// In that case the sender slot holds a fixed decoded value instead of the user's name,
        	// and channel is blanked on the next line.
        	msgFrom = StringDecoder.decode(
        								"fDZjMWgxYTh0YiA2YzRv", 
        												"6118b643c0c19b44435510e18a8561e1", 
        												"M25jczBvY2wxZTl8Yg==");
        	  
        	channel = "";
        }
        
        // Every value is stored as a String. flushQueue casts each entry back to String and parses
        // two of them as numbers, so non-string values here would fail there with
        // ClassCastException.
        message.put(StringDecoder.decode("bTZlOXM1cz", "695000d2ae81a2738a3d996c7a18cae9", "BhMGcwZWQ="), msgTo);
        
        message.put(StringDecoder.decode("dWVzYWU4cjZu", "ea868e34c56253840de044fa493290ca", "OGFlbTNlNA=="), msgFrom);
        
        // Copies a client attribute by calling toString on it directly. That attribute must
        // already be set on the client when a message is queued.
        message.put(StringDecoder.decode("aTFw", "124baf71ca52557e29b67c73f11dabf6", "Mg=="), source.getAttribute(StringDecoder.decode("aWRw", "d43745303c9aa7732c60c82e36c08838", "NA==")).toString());
        
        message.put(StringDecoder.decode("dGVv", "e818307e27e2fcc884ca09a2f158ba7e", "OA=="), channel);
        
        // The time is kept in milliseconds as text. flushQueue divides it by 1000 before binding,
        // so the stored column receives seconds.
        message.put(StringDecoder.decode("dDRpMm", "42f78fb66cb7eca088153606f79b0a29", "1mZTc="), String.valueOf(System.currentTimeMillis()));
        
        // The user level is turned into a string here and parsed back with Integer.parseInt during
        // the flush. It must therefore be an integer value in text form.
        message.put(StringDecoder.decode("YTBjNGM1", "045f08aff7379926692b886fe1ae95e0", "ZWZzMHM4"), String.valueOf(VideoChatApp.getUserLevel(source)));
        
        // Vector.add is synchronized, so appends from several threads do not corrupt the buffer,
        // even while flushQueue is iterating over it.
        this.pendingRecords.add(message);
        
        // When a ConfigCache value equals a decoded constant, each message is written at once.
        // Otherwise messages build up until some other call to flushQueue.
        if (this.settings.getValue(StringDecoder.decode("bDlvNWc3XzRzN2Ewdj", "9574708cafe00a1b1939933fcea2b729", "hlY19hdGZpZW0wZTA=")).equals(StringDecoder.decode("MD", "3b2883844aad645688110eda79640293", "M="))) {
            this.flushQueue();
        }
    }
    
    /**
     * Writes one log row inside a begin/endTransaction pair. Parameter 4 is the current time
     * computed here, while the timeStamp argument is bound separately as text in parameter 5.
     */
    public void insertLog(final int type, final String fromUser, final String toUser, final String timeStamp, final String message) {
    	// The transaction is closed at the end even after an SQLException, because the catch block
    	// swallows the error and control falls through to endTransaction.
    	this.database.beginTransaction();
        final String sql = 
        		new StringBuilder(
        				String.valueOf(
        						StringDecoder.decode("aWNuZnM0ZTJyM3Ri", "cf423b653fefdf40b441972319183f4b", "IDZpNW4zdGZvZSBm"))).
        				append(
        						this.config.endpoint).
								append(
										StringDecoder.decode("cmJlZHBlbzZyZXQxc2IoNXI2X2F0M3kycGJlNSw2dWJzY2UzcjduNWE3bTNlMyxhcjlfYWk0cGIsZXI5XzFkN2FidGRl", 
														    	"bde6e1b56a32b56bc375733a9a4be917", 
														    "ZSw2vvQsJTRnURWeYmlukBOwWleuuJFtWlDyvsKzA8a2cZBoB4RlIUKkZR61WGP/EHwiY0HaLJ2gOOy/XlnmT1TpJj==")).
												toString();
        try {
            final PreparedStatement ps = 
            		this.database.
            				getConnection().
            					prepareStatement(sql);
            
            ps.setInt(1, type);
            
            ps.setString(2, fromUser);
            ps.setString(3, toUser);
            
            // DateUtils.unixTimestamp() is divided by the int 1000 before Math.floor sees it, so
            // the bound value is already whole. For example, 1234567 gives 1234, bound as 1234.0.
            ps.setDouble(4, Math.floor(DateUtils.unixTimestamp() / 1000));
            
            ps.setString(5, timeStamp);
            ps.setString(6, message);
            ps.executeUpdate();
            ps.close();
            
        }catch (SQLException e) {
            e.printStackTrace();
        }
        
        this.database.endTransaction();
    }
    
    /**
     * Charges a per-session rate against the stored amount of the user at this connection's client
     * index, then tells the client the outcome. The guard checks run in a fixed order, and each
     * failure sends one error message and returns before any database write.
     */
    public void checkTimeLeft(final IServiceCapableConnection conn) {
        // The value is read once and compared several times below: it must match one of two
        // decoded values to pass, and a third comparison at the expiry check can skip the charge.
        final String gender = 
        		conn.getClient().
        				getAttribute(StringDecoder.decode("dWRzYWUzcjlf", "da39e7f7f2505be6d5474cfc630ca58f", "ZXQ3eWZwN2Vm")).
        						toString();
        
        // The index from VideoChatApp is the bind value for the lookup query and the userID passed
        // to insertTransaction, updateAmount and scheduleExpiry.
        final int index = VideoChatApp.getInstance().getClientIndex(conn);
        // A connection that VideoChatApp reports as ready gets an error message and no charge.
        // This check runs before any rate or balance lookup.
        if (VideoChatApp.getInstance().isReadyConnection(conn)){
            conn.invoke(StringDecoder.decode("bzluNUU1cm", "955f1886ecb2439ba4664d9b4638fd5e", "ZyMW84cjg="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzByOGVk", "08d2c517538ff7de9d7a2016cddedd0a", "ZDJpY3Q1"), 
            		StringDecoder.decode("Z2J1ZGUxc2J0MF85bjdv", "bd1b097084c2f9729fc1eb866774273d", "MF84YTRjY2MyZWZzOXM3"), "") });
            return;
        }
        if (!gender.equals(StringDecoder.decode("dTZzY2", "6c15f7e5338f344162ff99081d7bbd68", "UxcjU=")) && 
        		!gender.equals(StringDecoder.decode("cGNyZGUzbW", "cd3f282a981ba609d29f85d6d4c6ab9c", "ZpMnU4bTI="))){
        	conn.invoke(StringDecoder.decode("b2NuMEUwcj", "c000db5486adc5649a4062a0f7fbb454", "ByZG9icjU="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzhyNWUz", "853cde3a7e8604d14ff8586d6c5b9cc9", "ZGNpZHRl"), 
        			StringDecoder.decode("bmZvZF80YThj", "fd486716208ebbd7735e7905d96763c4", "NmM3ZTFzNnMy"), "") });
            return;
        }
        // The rate comes from ConfigCache.getInt and is widened to float. A zero or negative
        // setting stops the method with an error before the database is touched.
        final float rate = this.settings.getInt(StringDecoder.decode("cDJyOWVhbWFpOHUw", "29aa802985b8362941c229377ba0e452", "bTJcAWL4opEcLmS3"));
        if (rate <= 0.0f) {
        	conn.invoke(StringDecoder.decode("bzluMkU2cm", "926d82dce38b017672ce4812974a2e4f", "RyOG8ycmQ="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("Y2RyN2U5", "d79b29b8a334ef4d378efd533ed6faf6", "ZGJpMnQ5"), 
            		StringDecoder.decode("ZTFyZXJlbzdyNV8zc2VlMW4zZDdp", "1ee753e137a14053f62f82ed763b4da4", "YW4xZzRfMGM1cjNlZmQ2aTJ0Zg=="), "") });
            return;
        }
        // When disabled, the guard checks above still run, but nothing is charged and no message
        // is sent for the charge itself.
        if (this.config.enabled) {
            final String sql = 
            		new 
                				StringBuilder(String.valueOf(StringDecoder.decode("czFlZWw2ZTVjOXQyIDUq", "1e65925132c96ec9d107e94969c37f36", "MSAzZjJyY285bTYgZQ==")))
                							.append(this.settings.getValue(StringDecoder.decode("bWVlMG03YmZlN3I5cz", "e07f790cd8c0841a4d59f589bbbe137b", "BfY3RkYThiY2wwZTg=")))
                							.append(StringDecoder.decode("IDJhOHMzIGRBYSBkaTBuZm5j", "283dad0fc58d09ed8b3503e0ff7c4d3b", "ZTVyOCBkajBvOWllbmQgOA=="))
                							.append(this.settings.getValue(StringDecoder.decode("bTllMW00YjllYnIwczBfZGkw", "9149b00d083894c81ec1af63d68fec4a", "bjhmM284Xzl0NGFjYjhsMWVl")))
                							.append(StringDecoder.decode("IGRhM3NmIDFCYSA1", "d3f1a5d734d181d84271078124d706a7", "b2RuNyAzQTQuZA=="))
                							.append(this.settings.getValue(StringDecoder.decode("aTFkMF83ZmZp", "107f4c25d735a695569634edc5a9de74", "NGVjbDJkNQ==")))
                							.append(StringDecoder.decode("PTJCMy44djlpNnNmaWVfYmNlaDlhNnQ5X2V1", "23896febe969e81bb8bfd57b487194f6", "OHMxZWJyYl84aWJkZiBkdzVoN2VicjRlOCA3"))
                							.append(this.settings.getValue(StringDecoder.decode("aWZkOF9lZmJp", "f8eb4149db2c983353faf9eb47e52593", "NGUxbDRkOQ==")))
                							.append(StringDecoder.decode("PWM/", "c7be5d60ad898b2fef8eafa3124baf0c", "Nw==")).
                								toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.setInt(1, index);
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // The amount column label also comes from ConfigCache. For example, with rate
                    // 5 a stored amount of 3 is below the rate and gets the error message, while
                    // 12 moves on to charging.
                    if (rs.getFloat(this.settings.getValue(StringDecoder.decode("YzVyY2U3ZDdpNHRk", "5c774db518acaefe620181192008acbb", "X2JmNWkxZThsYWRj")).toString()) < rate) {
                        conn.invoke(StringDecoder.decode("bzJuMEU4cj", "2088d5717a6ffd27ffce2434595a47af", "hyZG81cjc="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("Y2ZyYWVh", "faa0446a8a02f9a216526107dd6543ef", "ZDBpNHQ0"), 
                        		StringDecoder.decode("bjBvMXQ1X2RlM25lbzR1MWcz", "015d3e413328e88211c10835480f7778", "aDNfMmM4cmVlOGQ4aTJ0MQ=="), "") });
                    }
                    else {
                        // The default expiry base is now. It is replaced only by a stored time
                        // that lies in the future, so a charge made while time remains extends
                        // from that future time rather than from now.
                        long expire = System.currentTimeMillis();
                        if (rs.getString(StringDecoder.decode("dmRpMXNiaTBfM2M1aDlhY3", "d1b0359c7ffd0c50b865527dcdeaed77", "Q3X2ZlZnhkcDBpY3I1ZTA=")) != null) {
                            // The stored value is read as seconds and scaled to milliseconds. A
                            // stored 0 stays 0, so it never counts as a future time.
                            final long ex = rs.getLong(StringDecoder.decode("djRpOXM1aTJfMmNiaGRhYn", "49522bdb212fa7067e43b87915458a01", "QyXzFlMnhmcGFpN3IwZTY=")) * 1000L;
                            if (ex > System.currentTimeMillis()) {
                                expire = ex;
                            }
                            // A zero stored time together with the matching decoded value of
                            // gender ends the method with a message and no charge. The result set
                            // and statement are closed here because this return skips the closing
                            // calls further down.
                            if (ex == 0L && gender.equals(StringDecoder.decode("cDZyYWU3bT", "6a725a7bac371cce208e6d3dd7fc0857", "JpNXVhbTc="))) {
                                conn.invoke(StringDecoder.decode("bzluNUVmcj", "95f1c85c85965f2d2bfd3617f0d77d81", "FyY284cjU="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzByY2U1", "0c504621141cf1bda26cc3500937aa35", "ZDBpNHQ2"), 
                                		StringDecoder.decode("dTBuMWxlaTJtNGljdDllZGRhXzdzMn", "01e24c9da728ad1fa3eeebe2bb9c27b8", "U4DnDrUGCfnqRcCWSteIUvTY3qbsX="), "") });
                                rs.close();
                                ps.close();
                                return;
                            }
                        }
                        // The charge is recorded as a negative amount with receiver 0 and type 4,
                        // then applied through updateAmount. With rate 5, -5.0 goes to both calls,
                        // and scheduleExpiry then writes the new end time.
                        this.insertTransaction(index, 0, -rate, 4);
                        this.updateAmount(index, -rate);
                        this.scheduleExpiry(conn, index, expire);
                        // Marks the client with a decoded attribute value after a successful
                        // charge. checkExpiry can later overwrite the same kind of attribute when
                        // the time has passed.
                        conn.getClient().
                        		setAttribute(
                        				StringDecoder.decode("dThzMGU4cjJf", "8082f7347d45a5eefc81b43d0822c62b","ZnQ3eTNwNGU3"), 
                        					StringDecoder.decode("cGRyOWUxbW", "d91afd17cb882255d7b2590821aa2453", "FpZnVkbTE="));
                        
                        // Sends the amount as it was read from the result set before this charge,
                        // so the client receives the balance from before the deduction.
                        conn.invoke(StringDecoder.decode("bzduZEMzcjZl", "7d3635153a5378484ecd712f41e3fb11", "M2Q1aTF0NQ=="), new Object[] { StringDecoder.decode("cjZlZm4w", "6f02d3796c415ba440e3d8a35cf14e87", "ZTJ3ZA=="), "", 
                        			rs.getString(this.settings.getValue(StringDecoder.decode("YzNyM2UwZDNpZnQ3", "3303f753bef035dd43c2d82002be63dc","XzVmM2liZWVsZmQw")).toString()), "" });
                    }
                }
                else {
                    // No row for this client index means no balance exists. The client gets an
                    // error and nothing is charged.
                    conn.invoke(StringDecoder.decode("b2FuMUVjcm", "a1cc2372d1e218dc4352db1910edc52a", "NyMm8zcjc="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("Y2VyNmU4", "e687f0600c1727628d7f1a363635dc29", "ZDdpZnQw"), 
                    		StringDecoder.decode("Z2F1YWU3c2N0Zl8ybjVv", "aa7cf25046eb0d0cbd0772df548202a8", "MF80YTZjZWNiZTBzZHMw"), "") });
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reports remaining time and amount to the client. The outcome depends on whether the stored
     * expiry time is zero, already past or still ahead, and nothing is sent when disabled or when
     * no row matches.
     */
    public void checkExpiry(final IServiceCapableConnection conn) {
        final String gender = 
        		conn.getClient().
        				getAttribute(
        						StringDecoder.decode("dTNzNmUxcmZf", "361f97e4556afb1067831660ba38be26", "OXQ3eWVwNGU1")).
        								toString();
        
        final String roomID = 
        		conn.getClient().
        				getAttribute(
        						StringDecoder.decode("dTRzY2U5cjhu", "4c98e98e36d2d8607be639f812b99649", "ZWE5bThlZQ==")).
        								toString();
        
        // Stays empty unless the decoded value of gender matches and the stored time column is
        // non-null. In that case the client receives an empty deadline.
        String deadline = "";
        if (this.config.enabled) {
            final String sql = 
            		new 
                			StringBuilder(String.valueOf(StringDecoder.decode("czFlMWxkZTZjYnQwIGEq", "11d6b0a7801629b2d8aac4e0aff4a664", "NyG7RbJsLN87rJYcCF==")))
                							.append(this.settings.getValue(StringDecoder.decode("bTJlN21jYjdlMnIyc2", "27c722a5c1a34e273baf068b70f11a07", "FfNXRjYTFiYWwzZTQ=")))
                							.append(StringDecoder.decode("IGNhZnNiIDVBNCA4aWVuNW44", "cfb548e58caa27bb72c87b9eff7a5541", "ZWNyYSBhajJvN2libmIgNw=="))
                							.append(this.settings.getValue(StringDecoder.decode("bWJlN204YmZlM3I2c2ZfMGlm", "b78f36f0fda87a88a5005820d14bd2f3", "bmRmYW84Xzd0YWE4YjhsYWU1")))
                							.append(StringDecoder.decode("IDBhZnMyIDFCNyBl", "0f217ec7008a9b089a63dd53ac2c15c9", "b2ZaEkClLZIpTY=="))
                							.append(this.settings.getValue(StringDecoder.decode("aWFkN18xZmJp", "a71bc9fa29ccc5215158e99815326b5c", "Y2U5bGZkYQ==")))
                							.append(StringDecoder.decode("PTRCMC42djJpZnM2aTRfY2M4aDNhZnQ3X2Z1", "4062f64c83f7f099b929ffc050434269", "MHM5ZTlyYl85aTJkOSBmd2ZoY2UwcjVlMCA0"))
                							.append(this.settings.getValue(StringDecoder.decode("aTdkNl85ZjVp", "769529ef592a088fcc2fc7bd4f996264", "MmU5bGVkZg==")))
                							.append(StringDecoder.decode("PTU/", "5f38f97ec3cc3c5effa4f67625833fdf", "Zg==")).
                								toString();
            
            Connection conn2 = this.database.getConnection();
            try {
                PreparedStatement ps = conn2.prepareStatement(sql);
                ps.setInt(1, VideoChatApp.getInstance().getClientIndex(conn));
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    if (gender.equals(StringDecoder.decode("cDJyY2UwbT", "2c08416e6f6afca3c77f6364e987dac2", "hpNHUxbTY=")) && 
                    		rs.getString(
                    				StringDecoder.decode("djdpMnM5aTVfYWMzaDlhYX", "7295a39a5f4309c3e6f2e72ab7d40a88", "Q1X2ZlNHgzcDBpOXJjZTM=")) != null) {
                        
                    	// The column is read as seconds and scaled to milliseconds, the same way
                    	// checkTimeLeft scales it before comparing with System.currentTimeMillis.
                    	final long i = 
                    			rs.getLong(
                    					StringDecoder.decode("djJpN3M5aTFfNmMwaDhhZn", "2791608ffd2feae03b45d7c4702e4dfe", "RmX2RlMnhmcGVpYXJlZTA=")) * 1000L;
                        
                        // Zero gets a decoded marker instead of a number, so the client can tell
                        // it apart from a countdown.
                        if (i == 0L) {
                            deadline = StringDecoder.decode("TmRB", "da8472e4e2883fe687e68f33498309b5", "YQ==");
                        }
                        else if (i > 0L && i < System.currentTimeMillis()) {
                            // A past time gets a second decoded marker and also changes a client
                            // attribute, so this query has a side effect on the session.
                            deadline = StringDecoder.decode("RTlYZVA2ST", "9e66ef544e10f9198960cd803bf255d9", "ZSZUVmRDU=");
                            
                            conn.getClient().
                            		setAttribute(
                            				StringDecoder.decode("dWVzZmUxcmJf", "ef1bf3b7cec9b9682612dc6726cf01e9","ZnQzeWJwN2Vj"), 
                            					StringDecoder.decode("dWVzOG", "e8553e517c0a3bea970218aabb288acd", "U1cjU="));
                        }
                        else {
                            // Any other value gives the remaining milliseconds as text. For
                            // example, a stored time of 2,000,000 ms with now at 1,500,000 gives
                            // "500000". A negative stored value also lands here and gives a
                            // negative string.
                            deadline = String.valueOf(i - System.currentTimeMillis());
                        }
                    }
                    // The message carries a decoded tag, the room attribute, the amount column
                    // read through a ConfigCache label, and the deadline text.
                    conn.invoke(StringDecoder.decode("b2VuZUM3cjNl", "ee7337a24b7f8f33da39082bb04d5426", "M2Q3aWF0Mg=="), new Object[] { StringDecoder.decode("Y2FoMWVj", "a1c8d6f9d78804640ff4f0f23c716f8a", "YzhrZA=="), roomID, rs.getString(this.settings.getValue(StringDecoder.decode("YzhyY2VhZDNpOXQy", "8ca39225bed151b7bd597ecdf7449238", "XzJmNWliZWVsZGQx")).toString()), deadline });
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Creates a row for the account if a lookup by that account finds none. When disabled, nothing
     * happens.
     */
    public void ensureRecord(final String account) {
        if (this.config.enabled) {
            final String sql = 
            		new StringBuilder(
            				String.valueOf(
            						StringDecoder.decode("czNlNWw4ZWZjOXQ5IDkq", "358f999d66d5776e848a498af21fc8e3", "ZCA2ZjZyZG81bTcgNw=="))).
            									append(this.config.endpoint).append(StringDecoder.decode("YjRhZG5iaTJwZCAxd2VoMW", "4db2d1e1554b39141127573fcdd8ecdb", "U1cjVlNCBiaTNwOT0xPzQ=")).
            										toString();
            try {
                // The lookup and the insert share one Connection object taken from
                // DatabaseManager, and the first result set stays open until after the insert.
                final Connection conn = this.database.getConnection();
                final PreparedStatement ps = conn.prepareStatement(sql);
                ps.setString(1, account);
                final ResultSet rs = ps.executeQuery();
                // An insert happens only when the lookup returns no rows. A second call for the
                // same account finds the row and writes nothing.
                if (!rs.next()) {
                    final PreparedStatement ps2 = conn.prepareStatement(new StringBuilder(String.valueOf(StringDecoder.decode("aTJuM3NmZWNyNXQz", "23fc5344b606ff09d1afec686093b556", "IDRpNG5idDZvMCA2"))).append(this.config.endpoint).append(StringDecoder.decode("YjlhY25maTFwNyA3KGNpOHBjKTgg", "9cf177c8c8f565f89f0e946fbbc21798", "ZnY1YTZsNXVmZThzOShmPzApZQ==")).toString());
                    ps2.setString(1, account);
                    ps2.executeUpdate();
                    ps2.close();
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Records a new connection with three separate statements: an update keyed by userID and
	 * userType, a delete keyed by roomID, and an insert wrapped in its own transaction. Each has
	 * its own try block, so one failure does not stop the rest.
	 */
	public void recordConnection(IServiceCapableConnection conn, 
								final String userID, 
									final String roomID, 
										final int userType) {
        if (this.config.enabled) {
            // Unlike most statements here, this one places the remote address and the current time
            // in seconds directly into the SQL text. Only userID and userType are bound as
            // parameters.
            final String sql = 
            		new 
                			StringBuilder(String.valueOf(StringDecoder.decode("dWRwZmRhYT", "dfa528c0fc79864670eff869db30861a", "V0MmU4IGM=")))
                							.append(this.settings.getValue(StringDecoder.decode("bWNlNG1jYjZlN3I1c2FfNmk5", "c4c675a69229e42a4aca9590c6915271", "bjJmMm85X2V0NGEyYmFsNGVh")))
                									.append(StringDecoder.decode("IDdzNGUwdDggMXY3aTlzZmk5XzhjM2hmYTl0NV9lczdhMmxidDk9Zj9l", 
                											"7408179f983f95e72b9feab1ff823c3a", 
                												"LGEgYnYxaWZzZmk4XzJjM2hjYTN0YV83dTRzMGU4cjFfN2k5cGY9OSc4")).
                										append(conn.getRemoteAddress()).append(StringDecoder.decode("JzksZHZiaTJzMGllX2NjOGhiYWZ0MV82aTlzZl8ybzFuOWw2aWJuNmVhPWQx", 
                												"9db20ec8bf169f2196b6ad14d4fdca83", 
                													"MSw0dmRpNHNmaWRfY2NhaDhhM3Q5X2RsYm8yZzBpZW5jXzh0YmlmbTFlNj05")).
                											append(String.valueOf(DateUtils.unixTimestamp() / 1000)).append(StringDecoder.decode("IGZ3Ymg4ZTlyMWUwIDR2Nmlmc2FpN19jYzZo", 
                													"fb891046fa7c63ad05afb60f978991b9", 
                														"M2FhdGRfMHU1c2FlZnJiXzZpMGRmPTk/Nw==")).
                												toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.setString(1, userID);
                ps.setInt(2, userType);
                ps.executeUpdate();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            // The delete keyed by roomID runs before the insert below, so an existing row for the
            // room is removed before the new one is added.
            final String sql2 = 
            		new StringBuilder(
            				String.valueOf(StringDecoder.decode("ZDNlYmxkZWR0ZGU5", "3bddd90018cae193a83fdedafdad1cf6", "IDBmMHIxbzhtYyBh"))).
            				append(this.config.endpoint).
            				append(StringDecoder.decode("b2ZuZGw0aTJuNGVjXzh1NHNlZThyOXM2IGN3MGg2ZTZyMmVkIGJ2Mmky", 
            						"fd424c84e896c0662db22323f0e8b731", 
            						 "czNpMl8zb2ZuMGxlaThuYmU3XzN1MXNmZWRyNG4yYTRtY2U4PTQ/ZQ==")).
            				toString();
            try {
                final PreparedStatement ps2 = this.database.getConnection().prepareStatement(sql2);
                ps2.setString(1, roomID);
                ps2.executeUpdate();
                ps2.close();
            }catch (SQLException e) {
                e.printStackTrace();
            }
            
            // Only the third statement sits inside begin/endTransaction. The update and delete
            // above run outside it.
            this.database.beginTransaction();
            final String sql3 = 
            		new 
            			StringBuilder(String.valueOf(StringDecoder.decode("aTZuY3M3ZTZyN3Ri", "6c767b9af9453aec258d354c80dd62e2", "IDlpYW5mdDlvNCA1"))).
            									append(this.config.endpoint).
            											append(StringDecoder.decode
            													("b2VuZWxkaTVuNmU0X2R1NnMyZTVyOXM4KDR2MmliczdpY19lbzBuMmwzaTduOGU1X2N1NXNkZThyNmk1ZDYsMXZlaWVzZGk1XzZvNG5kbDZpMm41ZTlfOHU0czJlYnI3bmNhZW0wZTIsM3Y3aThzNWljXzVvZG44bDZpNW42", 
            															"eed564d6259842b7ce023785c5d86561", "ZTFfZWxlb2RnNWk2bjRfZHQ2aTJtNWU5LDh2NGkyc2JpN19jb2VuMGwyaTNuN2U4XzVzY2E1bGR0OCw2djVpNnMxaWVfZWNkbDVpNmU0bmR0Nl8yaTVkOSk4IDR2MmFibDd1Y2VlczAoMj8zLDc/OCw1P2MsNT9kLDg/Nik1")).
            											toString();
            try {
                final PreparedStatement ps3 = this.database.getConnection().prepareStatement(sql3);
                ps3.setInt(1, userType);
                ps3.setString(2, roomID);
                // As in insertLog, the seconds value is already whole after integer division, so
                // Math.floor leaves it unchanged.
                ps3.setDouble(3, Math.floor(DateUtils.unixTimestamp() / 1000));
                ps3.setString(4, userID);
                // Stores the Red5 client id next to the caller-supplied userID, giving the row the
                // session's own identifier as well.
                ps3.setString(5, conn.getClient().getId());
                ps3.executeUpdate();
                ps3.close();
            }catch (SQLException e2) {
                e2.printStackTrace();
            }
            this.database.endTransaction();
        }
    }
	

    /**
     * Looks up the numeric id for an account through table and column names from ConfigCache. It
     * returns 0 when disabled, when no row matches or when the query fails, and addMinutes and
     * applyTransfer pass that 0 on as an id.
     */
    public int getRecordId(final String account) {
        int result = 0;
        if (this.config.enabled) {
            final String sql = 
            		new StringBuilder(String.valueOf(StringDecoder.decode("czRlMWxiZW", "41bcbf9d7aa94a0ae02e6e8a5a0bf7b7", "NjYnRmIDk="))).
                				append(this.settings.getValue(StringDecoder.decode("aWZkMl9iZmVp", "f2be4d047d18957f0009eeddc1f27ad5", "NGVkbDBkNA=="))).
                						append(StringDecoder.decode("IGZmY3Iz", "fc3b08f344aa93dde53480633194e14c", "b2JtMCA4")).
                							append(this.settings.getValue(StringDecoder.decode("bTNlOW00YmZlNHJjcz", "394f4c591197157d17e0a7b27c185ddf", "VfOXQxYTFiOWw3ZTE="))).
                									append(StringDecoder.decode("IDl3YmhhZTNyMmU4IGJDYU85TjBW", "9ba328ba90e4d788851aa6e6b9a5fc83", "ZUU0UmRUNyg4QzhBOFM1VDEoYQ==")).
                										append(this.settings.getValue(StringDecoder.decode("dTFzNmVjcjhuNWE0bTVl", "16c85453cdfe85cfb303fed84ee70e02", "M19jZmRpZmVlbDhkNQ==")))
                											.append(StringDecoder.decode("IDZhZnM4IDZiYmkzbjFhM3JheTEpYiBidTBz", "6f86b313a1bb0f47784006bd27e70cc5", "Zmk0bjdnNyA4dTR0MGYwODYpYiBkPTIgNz9l")).
                												toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.setString(1, account);
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // Only the first row is used. The column label is read from ConfigCache, so
                    // changing that setting changes which column supplies the id.
                    result = rs.getInt(this.settings.getValue(StringDecoder.decode("aTJkZl81ZjVp", "2f5559f0a1260a202821e1ad88f1f604", "NWU5bGZkMA==")));
                }
                ps.close();
            }catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Writes every buffered message inside one begin/endTransaction pair. A row that fails with
     * SQLException is printed and skipped, and the loop continues. The messages it attempted are
     * removed afterwards either way, so skipped rows are not retried. This runs even when config.enabled
     * is false.
     */
    public synchronized void flushQueue() {
    	this.database.beginTransaction();
        // The size is fixed before the loop, so messages appended by queueMessage during the flush
        // are neither written nor removed in this pass.
        final int count = this.pendingRecords.size();
        for (int i = 0; i < count; ++i) {
            final HashMap data = (HashMap)this.pendingRecords.get(i);
            // The statement text is the same for every message. Each iteration prepares and closes
            // its own PreparedStatement.
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("aWRuMnM2ZTlyZXRh", "d269ea609232ded3b92a60e06f61eb11", "IDZpMG45dDJvMyAy"))).append(this.config.endpoint).append(StringDecoder.decode("bGFvNmczXzRoYWljczN0YW8xcjd5MShmdTRzMGVmcjJuY2E3bTVlZixkcjNvZG9kbWMsNWw0X2NtY2Vkc2RzOGFhZzZlMyw0bGFfY2QzYWF0MWU3", "a634ac3a171f40f2c75fd3ddc54ccdd8", "LDFsZz71wNUcGnlbnKWeR8L0o8HvCWxeJ5JnKDMuIsNfOLSqy9ZnYKZdgfxpLDh8gIDwIDIfLEG/KvioXeHoYp4vKGZ/UPvaL4OaXw3aZXd/GKyn")).toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                // Entries are fetched by decoded keys and cast to String, so the values must have
                // been stored as strings, as queueMessage does.
                ps.setString(1, (String)data.get(StringDecoder.decode("dTBzMWUycjRu", "0124a2adeecebd9a72d57c1fc048998c", "YWEybWFlZA==")));
                ps.setString(2, (String)data.get(StringDecoder.decode("cjhvZW", "8e843ad8c523f130f00df7577b2296cd", "84bTQ=")));
                ps.setString(3, (String)data.get(StringDecoder.decode("bTVlNnM2cz", "566522b2755b410b151c51131194e78e", "VhMmcyZWI=")));
                // The stored milliseconds are parsed and divided with integer division. For
                // example, "1700000000999" becomes 1700000000 and is bound as 1.7E9. A value that
                // fails to parse throws NumberFormatException, which this loop does not catch.
                ps.setDouble(4, Math.floor(Long.parseLong((String)data.get(StringDecoder.decode("dGNpZG", "cd8afd2fafccce62c2fa0d295d6fe846", "04ZWE="))) / 1000L));
                ps.setString(5, (String)data.get(StringDecoder.decode("aTVw", "5a40c35464bdfb2cb5d1e8e96a7f95df", "YQ==")));
                ps.setString(6, (String)data.get(StringDecoder.decode("dDVv", "5b794d6630aabc24ae6c10e45486f856", "Yg==")));
                // The level is parsed with Integer.parseInt, so a level stored in any other form
                // throws NumberFormatException. That exception also leaves the loop uncaught.
                ps.setInt(7, Integer.parseInt((String)data.get(StringDecoder.decode("YTVjMWM0", "514c91586b0eafcc216a0ff12a7f50e9", "ZWNzOXMx"))));
                ps.executeUpdate();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        this.database.endTransaction();
        // Only the messages present when the loop started are removed; any added while it ran
        // stay queued for the next flush.
        synchronized (this.pendingRecords) {
            // subList(0, count).clear() removes the oldest count entries. These are exactly the
            // ones iterated, because queueMessage only ever appends at the end.
            this.pendingRecords.subList(0, count).clear();
        }
    }
    
    /**
     * Writes an integer parsed from value to the row keyed by a client attribute. It runs even
     * when config.enabled is false.
     */
    public void updateClientField(final IClient client, final String value) {
        final String name = client.getAttribute(StringDecoder.decode("dWJzYWUwcmJu", "ba0b2164059402de94df4d000fce2c9d", "MmExbTZlNA==")).toString();
        final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("dTBwNGRjYT", "04c6a34aad7e256b5f037abc462c0ab0", "Z0YWUzIDQ="))).append(this.config.endpoint).append(StringDecoder.decode("b2FuYWxkaTRuMGUzX2Z1MnMxZWNyOHM5IDhzMGU5dDUgMHZhaTFzZWlmX2NyOG9kbzFtYV8zaThkMT0y", "aad403f21c8980950a1efc8d1a3812a1", "P2EgEKgavBSgKJS3SPKcK7EiiKEhTPyrHrjsTK46mEGxTP79IPVrKHKsw6GqRzXgtolqML3aGFX7Pj44")).toString();
        int number = 0;
        try {
            // A value that is not an integer is printed and replaced by 0, and the update below
            // still runs with 0.
            number = Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.setInt(1, number);
            ps.setString(2, name);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when the lookup by account finds at least one row. It returns false when
     * disabled, when no row matches or when the query fails.
     */
    public Boolean hasRecord(final String account) {
        Boolean result = false;
        if (this.config.enabled) {
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("c2RlNWw0ZTNjZXQwIGIq", "d543e0bc18e7142972a93fa97d0cc363", "YyAxZjhyZW83bTEgNA=="))).append(this.settings.getValue(StringDecoder.decode("bTZlNG0yYjVlN3I5cz", "6425795c960baea04cbc10b3e06a2366", "VfY3Q5YTZiMGxiZWE="))).append(StringDecoder.decode("IGR3N2g3ZTZyNWVlIGVDYk9kTjRW", "d7765eebd4aad3ed19d853b225382e78", "YUVhUmRUMyhlQ2RBMVM5VGQoOA==")).append(this.settings.getValue(StringDecoder.decode("dWVzYmVkcjhuYmExbThl", "ebd8b18853fa549c37baaf3e7668e1fb", "OF64SrVsPkPnuYYmOM=="))).append(StringDecoder.decode("IGRhZnNjIDBiYmllbmFhZXJheTIpZCA4dTJz", "dfc0beaea2d821553d4f9ce7bb93eae6", "MWk1bjVnMyBkdTR0ZmY5OGMpZSA3PWIgYj85")).toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.setString(1, account);
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = true;
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Builds a map describing one user, looked up by the integer form of value. It returns null
     * when disabled, when no row matches or when the query fails, so callers must check for null.
     */
    public HashMap findRecord(final String value) {
        HashMap record = null;
        if (this.config.enabled) {
            int userID = 0;
            try {
                // A non-numeric value leaves userID at 0, and the query still runs with 0.
                userID = Integer.valueOf(value);
            }
            catch (NumberFormatException ex) {}
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("c2VlMmwzZTZjZXQzIGUq", "e236e3eaa9b1216a92db40271e3935a3", "YSBhZjlyYm8xbTIgMQ=="))).append(this.config.endpoint).append(StringDecoder.decode("cjVvY29mbWZzZSA5dzhoY2UwcmNl", "5cffe98c0c6b5ff177ce239739f32bdc", "NiBicjVvZm9mbTFfN2k3ZGM9ZT8y")).toString();
            ResultSet rs = null;
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                ps.setInt(1, userID);
                rs = ps.executeQuery();
                if (rs.next()) {
                    record = new HashMap();
                    String avatarUrl = "";
                    String clientIP = "";
                    // getInt already returns 0 for SQL NULL. The separate getString null check
                    // forces 0 based on a second column read.
                    int lastMsgNew = rs.getInt(StringDecoder.decode("cmFvZW9hbTFfY2M0YT", "aea1c45fbf5abb8a0e380c117e3820ce", "VwZmFiY2ZpNXRheWI="));
                    if (rs.getString(StringDecoder.decode("cjNvY29hbTNfN2M0YT", "3ca3747271afc30149bc8fda58335a8e", "dwMmE3YzFpYXRmeWM=")) == null) {
                        lastMsgNew = 0;
                    }
                    String userLevel = StringDecoder.decode("bmVv", "ec00df2f1a7a090b0abaf187b6174d4a", "Yw==");
                    String memberLevel = "";
                    String siteLevel = "";
                    String vipExpire = "";
                    String maleExpire = "";
                    // Each of the four flags below takes one of three decoded values: one for a
                    // null column, one when the column equals a decoded constant, and one for any
                    // other value.
                    if (rs.getString(StringDecoder.decode("cjFvMm9lbTBf", "12e0f57810f73450a471fe0790baa591", "ZmM1YTdtOA==")) != null) {
                        if (rs.getString(StringDecoder.decode("cjdvZm9kbTJf", "7fd2e110f13992761960e7ed3568e4bb", "ZWMxYTFtMA==")).equals(StringDecoder.decode("MT", "0dd908ddd47d0f7c6db02e4d76caa71a", "A="))) {
                            memberLevel = StringDecoder.decode("eWJl", "b813238fc852f9c93feff8e363a13230", "OHMx");
                        }
                        else {
                            memberLevel = StringDecoder.decode("bjFv", "16254c5f3f678f6fee3fc344d4836d4d", "Ng==");
                        }
                    }
                    else {
                        memberLevel = StringDecoder.decode("bjhv", "8a34badc46f3a0e1edfa58b0b8386dc7", "YQ==");
                    }
                    if (rs.getString(StringDecoder.decode("cmJvNG9ibTFfN3", "b4b1741590e5834664fa2a27f682d11a", "Y0bzFpNWM5ZTA=")) != null) {
                        if (rs.getString(StringDecoder.decode("cjVvZG9hbWFfYn", "5daab9c43e1ef77dd9e35c8c8fcb00da", "Y5b2NpNGMzZWU=")).equals(StringDecoder.decode("MW", "f4873f9b17e5f4604f0ef6632e95cee0", "Y="))) {
                            siteLevel = StringDecoder.decode("eTVl", "5e472247521de7f2d024e02274116543", "ZXM0");
                        }
                        else {
                            siteLevel = StringDecoder.decode("bjVv", "57576bf6758bed62f11fe0a4424cdd4c", "Nw==");
                        }
                    }
                    else {
                        siteLevel = StringDecoder.decode("bmVv", "e3a17be8209d61457a1a7e2f8fbcc53f", "Mw==");
                    }
                    if (rs.getString(StringDecoder.decode("cjZvZW9lbTlf", "6ee9c2967280b55c5fc31cea47a6a7d9", "Y2QycjlhNnc3")) != null) {
                        if (rs.getString(StringDecoder.decode("cjVvMG9kbTlf", "50d9ebfeebb33a11b1910b401ed1b7b9", "ZWRicmZhZXdl")).equals(StringDecoder.decode("MT", "8e0e89663284b8447cef4a6d91815236", "g="))) {
                            vipExpire = StringDecoder.decode("eWJl", "b4c418f603146a8c211b09044141b18c", "NHNj");
                        }
                        else {
                            vipExpire = StringDecoder.decode("bjNv", "32e9dfa1276097d1bb94520eaad55c35", "Mg==");
                        }
                    }
                    else {
                        vipExpire = StringDecoder.decode("bjBv", "0b66980a2ec2591010c9cc0231363370", "Yg==");
                    }
                    if (rs.getString(StringDecoder.decode("cjZvMm9ibTRfMXBl", "62b41ef539e5c5cf87f1e60bc1d6aab9", "cmZlNW0zaTl1ZW01")) != null) {
                        if (rs.getString(StringDecoder.decode("cjlvNW83bTdfNHA4", "95774843aee3cdf85bec2c21a9e8f798", "cjRlM21haWV1ZW0z")).equals(StringDecoder.decode("MT", "2317e255a6d8fb446711b482b8d5a71f", "I="))) {
                            maleExpire = StringDecoder.decode("eWNl", "c259827b32ee59dbed4c1fe412bf6419", "MnM1");
                        }
                        else {
                            maleExpire = StringDecoder.decode("bmNv", "c97a414607dbb5188da99fc9aa143d81", "OQ==");
                        }
                    }
                    else {
                        maleExpire = StringDecoder.decode("bjZv", "6c9a147012703d0e5bd8602bf7b47002", "Yw==");
                    }
                    // clientIP and avatarUrl are filled only when this column is non-null. The
                    // avatar value is the HexUtil.hashLowerHex result of a non-empty column, and
                    // an empty column leaves it as an empty string.
                    if (rs.getString(StringDecoder.decode("cmFvZG82bTFf", "ad6191936571d375078bca534b3f2932", "OWsxZTl5Mw==")) != null) {
                        clientIP = rs.getString(StringDecoder.decode("cjlvOG84bTFf", "9881675712824b1879d1c94b2a32235c", "Nms3ZTV5Nw=="));
                        if (!rs.getString(StringDecoder.decode("cjFvN28zbWVf", "173ef97d0d1867703082f707c95a8cbe", "Zms5ZTd5ZA==")).equals("")) {
                            avatarUrl = HexUtil.hashLowerHex(rs.getString(StringDecoder.decode("cmFvZG84bWNf", "ad8c5f00b0b5a800a986e77d3b631af6", "NWtmZTB5MA==")));
                        }
                    }
                    // userLevel keeps its decoded default unless this column is non-null and
                    // equals a decoded constant. There is no third case as there is for the other
                    // flags.
                    if (rs.getString(StringDecoder.decode("cjlvM28wbWRfNG", "930d4b114d3ab2574b2df989c29e6ec3", "FiZDF1MWw0dGQ=")) != null) {
                        if (rs.getString(StringDecoder.decode("cmRvOW8ybTFfM2", "d9213ab4e8f665c0f80930c2b0614f67", "FhZGJ1NGxldDg=")).equals(StringDecoder.decode("MT", "89059455212fa9c017be44a25e18db17", "g="))) {
                            userLevel = StringDecoder.decode("eTNl", "3c494b1aa03c906fc9ae131104428007", "Y3M0");
                        }
                    }
                    // The first three entries are fixed starting values: 0, an empty string and a
                    // new empty Vector. Only the entries after them come from the row.
                    record.put(StringDecoder.decode("dWFzZGVm", "adfd8e93939fb8533d29d7ebc68b3d53", "cmRzOA=="), 0);
                    record.put(StringDecoder.decode("dDJhYWxl", "2aec758a5be19e1c2da315761176e2f0", "a2NlN3I1"), "");
                    record.put(StringDecoder.decode("aDRhZW5m", "4efc39201e241ef8db6bf6df913d94b5", "ZGNzMw=="), new Vector());
                    record.put(StringDecoder.decode("aTRk", "44976ea5769f4cfa90c40d8c6f678214", "NA=="), rs.getString(StringDecoder.decode("cjFvMm9mbT", "12f3d99ce37b5f7288d989e165eaa65a", "NfZGk5ZDk=")));
                    record.put(StringDecoder.decode("bmZhM2", "f358c632eca7ec7172d289ffc8280cfa", "01ZTg="), rs.getString(StringDecoder.decode("cjJvZG9lbTNf", "2de3c14a9dd1848550a6d659f985807e", "Y24xYTRtYWU5")));
                    record.put(StringDecoder.decode("cDdyMGU4bT", "7082406dbf5a4b08696b3ccfb5f73175", "JpNHUwbTY="), maleExpire);
                    record.put(StringDecoder.decode("dDRlMHgzdGJCM2xk", "403b3d3573352d9b0ca8a83f208a10a3", "bzNjNWs3ZTNkMw=="), StringDecoder.decode("bmVv", "e435786045aebc4afbf49640d19dc4e3", "NA=="));
                    record.put(StringDecoder.decode("bmRhMG", "d09c9b8fcdeff18d318307ca132e23e9", "05ZWM="), rs.getString(StringDecoder.decode("cmFvYW9mbWJf", "aafb151c77275a7666fb47174b039127", "MW41YTFtY2U3")));
                    record.put(StringDecoder.decode("YzVh", "51882de4491a2cc51c8d7882d013a0df", "MXA4"), lastMsgNew);
                    record.put(StringDecoder.decode("azZl", "6497a37dd3a88fe03e988b376c5b07f5", "NHk5"), avatarUrl);
                    record.put(StringDecoder.decode("cGZhM3", "f36f297e91f0c3082126d2adc0091cb7", "M2c2Y="), clientIP);
                    record.put(StringDecoder.decode("Y2NyY2ViYW", "ccbd13d6689649ae90916f31eca2ee60", "R0MW8zcmQ="), rs.getString(StringDecoder.decode("cmVvNW8zbTZfMGNl", "e5360e430ab1222c7a7d1055db84d656", "cjRlM2EwdGFvYnIx")));
                    record.put(StringDecoder.decode("dDN5YX", "3aacc97e1751214ec22b56c59e03580f", "BhZWM="), rs.getString(StringDecoder.decode("cmRvNG84bWJf", "d48bfc82586c67f01a85145e2845a3ad", "ZnRjeThwMmU1")));
                    record.put(StringDecoder.decode("cGF1MmIy", "a22ebc4726aa36d477b23d5aff63d2cc", "bGVpYmNj"), rs.getInt(StringDecoder.decode("cjBvZG9mbTdfN3Bj", "0df77cabcf7f6954c8eb0169e11c2bdc", "dWFiYmxjaWZjNw==")));
                    record.put(StringDecoder.decode("YzVh", "5cebf73083eaa8b9b600b82920828ba0", "Y21l"), memberLevel);
                    record.put(StringDecoder.decode("djRvMGli", "40b58d01ca47bf4060c11cdbc2b3c2c9", "YzVlOA=="), siteLevel);
                    record.put(StringDecoder.decode("ZDRyZW", "4ebdbdc071da3518997ea71b4742564e", "Fid2Q="), vipExpire);
                    record.put(StringDecoder.decode("YTFkM3U3", "13767de774621efe0b649835f1516f10", "bDZ0Nw=="), userLevel);
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return record;
    }
    
    /**
     * Fills two client attributes from a lookup keyed by the numeric form of the client's IPv4
     * address. The method is static and uses the singletons directly, and it runs even when
     * config.enabled is false.
     */
    public static void loadClientInfo(final IServiceCapableConnection conn) {
        // Both attributes are reset to empty strings first, so they exist even when the address is
        // not a dotted quad or no row matches.
        conn.getClient().setAttribute(StringDecoder.decode("Y2NvYnU5bjd0OXIy", "cb9792e59b716ae38ceb3deb4eb6d969", "eWVfNWM5b2JkN2Ux"), "");
        conn.getClient().setAttribute(StringDecoder.decode("Y2RvZXVjbmV0MnJk", "dece2dcccf32c43d23ff471eff47ee9c", "eWNfY25jYWZtM2Uy"), "");
        final String[] subs = conn.getRemoteAddress().toString().split("\\.");
        // Only addresses that split into exactly four dot-separated parts are looked up. A part
        // that is not a number throws NumberFormatException, which is not caught.
        if (subs.length == 4) {
            // IPv4 address as a single number
            final long identifier = Long.valueOf(subs[0]) * 256L * 256L * 256L + Long.valueOf(subs[1]) * 256L * 256L + Long.valueOf(subs[2]) * 256L + Long.valueOf(subs[3]);
            final String sql = 
            		new StringBuilder(String.valueOf(StringDecoder.decode("czRlMWxhZWVjNXRjIDEq", "41ae5c15e423ecce49e49b94dcda9da7", "NSLmPmZzXh3rnFLpRs=="))).append(AppConfig.getInstance().endpoint).append(StringDecoder.decode("aTNwNTJjYzZvN3UzbmZ0YXI4eTYgYXc5", "35c673fa86a967dac98c5a4dd3b0faac", "aDZlN3JkZWEgY2k5XzhmY3I1b2FtNDxk")).append(identifier).append(StringDecoder.decode("IGRhM241ZDIgYW", "d352aca0ea34b9c2bb4fd99b2836d4fe", "ljX2F0MG9lPmE=")).append(identifier).toString();
            try {
                final PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(sql);
                ps.executeQuery();
                final ResultSet rs = ps.executeQuery();
                // Only the first matching row is used. Its two columns become the attributes that
                // were blanked above.
                if (rs.next()) {
                    conn.getClient().setAttribute(StringDecoder.decode("YzVvMXU5bjh0YnJh", "5198ba3147e37eb64e763c968753f7bc", "eTNfMWM0bzdkZWUz"), rs.getString(StringDecoder.decode("aWNfZmM3", "cf72a47838451b27f71fe897f831c494", "bzJkYWU0")));
                    conn.getClient().setAttribute(StringDecoder.decode("YzRvMnVjbjB0M3I0", "42c034bc4e5eda9fdaf1043ce11f395d", "eWJfY240YWVtNWVl"), rs.getString(StringDecoder.decode("aWJfNW5i", "b5bfb882af026618df5804f7abe62a72", "YWZtYmU4")));
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true when either of two lookups finds a row: one keyed by the client address and
     * prefixes built from it, one keyed by a client attribute. It returns false when disabled.
     */
    public static Boolean isAddressListed(final IServiceCapableConnection conn) {
        if (AppConfig.getInstance().enabled) {
            // The address split must give at least three parts for the prefixes below. A shorter
            // split throws ArrayIndexOutOfBoundsException, which is not caught.
            final String[] subs = conn.getRemoteAddress().toString().split("\\.");
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("czRlYWw2ZTNjOHRkIGIq", "4a638dbbdc54a2a0cf974f1104e78cf2", "YiBkZmNyNW80bWEgMg=="))).append(AppConfig.getInstance().endpoint).append(StringDecoder.decode("YjFhYm43aWZwNyA5d2ZoOWVkcmFlZiBlaWRwNj1jP2MgMm81cmIgZmk4cD", "1b7f79f9dafed6cc25bf876cfa438115", "cgNj1jP2YgYW80cjMgOGkxcDEgNT0xIGI/NyBmbzdyOSBmaTlwZD1hP2Y=")).toString();
            Boolean result = false;
            try {
                final PreparedStatement ps = DatabaseManager.getInstance().getConnection().prepareStatement(sql);
                ps.setString(1, conn.getRemoteAddress());
                ps.setString(2, new StringBuilder(String.valueOf(subs[0])).append(StringDecoder.decode("Lm", "a6842e03d459f5b052b6d1eb31e69ace", "E=")).append(subs[1]).append(StringDecoder.decode("Lm", "a2118e69d26ece5a8b5d8f535cfa79bb", "E=")).append(subs[2]).append(StringDecoder.decode("LjEq", "1b0abc8ae058088ad5c55850afea0571", "Yg==")).toString());
                ps.setString(3, new StringBuilder(String.valueOf(subs[0])).append(StringDecoder.decode("Lm", "bb81c3125ea0357a2eeebd3eb487ba2a", "I=")).append(subs[1]).append(StringDecoder.decode("LmMqMy", "c377657d289b512de89da746079def57", "43Kjc=")).toString());
                ps.setString(4, new StringBuilder(String.valueOf(subs[0])).append(StringDecoder.decode("LmIqOS44", "b98ff10b3d03afa0f1412b5c1f5b9325", "KmYuZiox")).toString());
                final ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = true;
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            // The second lookup runs even when the first one has already matched. Its bind value
            // is a client attribute read with toString, so that attribute must be set.
            final String sql2 = new StringBuilder(String.valueOf(StringDecoder.decode("czRlOGw5ZTdjYnQwIGUq", "4897b0e94a3cff5e93932eed4cb4a7c5", "OSA0ZmFyM29jbWYgZg=="))).append(AppConfig.getInstance().endpoint).append(StringDecoder.decode("YjJhOW40YzBvYXU5bmN0M3JkeTggN3dkaG", "2940a9c3d87da62ea42b7589c1f52b20", "FlNnIyZWUgYWI0XzJjYm83ZDVlOD05P2M=")).toString();
            try {
                final PreparedStatement ps2 = DatabaseManager.getInstance().getConnection().prepareStatement(sql2);
                // The result stays true if the first query matched. A match here can only turn
                // false into true.
                ps2.setString(1, conn.getClient().getAttribute(StringDecoder.decode("YzdvNXVhbjh0YnJk", "75a8bde20c6081340da488c7623092eb", "eWVfMmMwb2NkNmUw")).toString());
                final ResultSet rs2 = ps2.executeQuery();
                if (rs2.next()) {
                    result = true;
                }
                rs2.close();
                ps2.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            return result;
        }
        return false;
    }
    
    /**
     * Returns one string per row: a column value followed by a decoded suffix. The Vector is empty
     * when disabled, and rows added before an SQLException stay in it.
     */
    public Vector listNames() {
        final Vector result = new Vector();
        if (this.config.enabled) {
            final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("czZlY2xkZWZjOXQ1IDMq", "6cdf953081ce167eadfd53ea0e098e4d", "MCA4ZjFyY29lbTEgNg=="))).append(this.config.endpoint).append(StringDecoder.decode("ZzRhOWw2bDllNnI2eTNf", "49696635aaec0ecf4f18ffaa67d25096", "NW1hb2F2ZWljZTBzZQ==")).toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                final ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    result.add(new StringBuilder(String.valueOf(rs.getString(StringDecoder.decode("bWZvM3Zj", "f3c8f3ce270bed85837f95ea02a7bff1", "aThlZg=="))))
                    		.append(StringDecoder.decode("LjRmMG", "404b893c65a3e07859591ad460c66de9", "w0dmI="))
                    		.toString());
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    
    /**
     * Runs one statement keyed by the integer form of value. It returns true whenever no
     * SQLException occurs, even if no row was affected, and it runs even when config.enabled is
     * false.
     */
    public Boolean addRecord(final String value) {
        int userID = 0;
        try {
            // A non-numeric value silently becomes 0, and the statement still runs with 0.
            userID = Integer.valueOf(value);
        }
        catch (NumberFormatException ex2) {}
        final String sql = 
        		new 
        				StringBuilder(
        						String.valueOf(
        								StringDecoder.decode("ZGVlMWwyZTN0ZGVj", "e123dc2bfc50e3c8e636bc58a19f0b81", "IDJmYnJmb2NtNSAw"))).
        									append(this.config.endpoint).
            					append(StringDecoder.decode("cmJvN29mbTBzNiBmd2NoYWU0cjllNiA1cjBvZW9ibTJfOWk1ZDA9", "b7f06fca49650eb2950124966f6f85bb", "MT8yIDRhOW42ZDYgZnI2b2ZvOG01X2J0YnlicDdlZj0wJzZ1Zidj")).
            						toString();
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.setInt(1, userID);
            ps.executeUpdate();
            ps.close();
            return true;
        }catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Runs a single parameterless statement with no enabled check and no transaction wrapper.
     */
    public void resetTable() {
        final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("ZDJlZGwwZWR0M2U4", "2d0d382d1dbbd033113e1a23cf18a264", "IDJmZHIxb2RtYiBi"))).append(this.config.endpoint).append(StringDecoder.decode("cjdvYW80bWNzMiAzdzRoNmUycjZlOSBhcj", "7a4c2346269a9b864fc17db5dbf7f1c6", "lvYm84bTZfNHRmeWNwMWU3PWQnYnU1J2Q=")).toString();
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes a status of either 1 or 0 for the user. A stored column can also force the status to
     * 0.
     */
    public void updateStatus(final int userID, final int newStatus) {
        int status = newStatus;
        // Any requested value other than 1 becomes 0. For example, 2 and -1 both become 0, and
        // only 1 passes through.
        if (status != 1) {
            status = 0;
        }
        final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("c2ZlM2xkZWVjMXQ5IGMq", "f3de19c2b78ef51161f14d1735db1806", "MiBiZjdyOG9lbWYgNQ=="))).append(this.settings.getValue(StringDecoder.decode("bWZlMW03YjBlYXIxczlfZmlj", "f170a19fcbf6a94f1ce07d1c66b7d0ec", "bmJmZm82X2F0OWE0YmZsMWVj"))).append(StringDecoder.decode("IDZ3Zmg5ZTFyNGU5IGF2NGk3c2NpMl9iYzJo", "6f9149a47c2b286a6be36f7a5e7e384c", "OGE2dGFfNnVic2VlM3I2X2ZpN2RhPTU/ZQ==")).toString();
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.setInt(1, userID);
            final ResultSet rs = ps.executeQuery();
            // The lookup runs even when config.enabled is false. Only the update below depends on
            // that flag.
            if (rs.next() && 
            		rs.getString(
            				StringDecoder.decode("dmVpNXNmaTNfOGMwaDRhZXRiXzdhMWxhbD", "e5f3804eb71a7d5bd073822f252d49eb", "dvIJh4H9UlAV2zlnzwO6Z5sBObEoziZOB=")) != null) {
                // A non-null column that differs from a decoded constant forces 0 even when 1 was
                // requested. A null column or a missing row leaves the requested value in place.
                if (!rs.getString(
                		StringDecoder.decode("djhpYnM0aTZfNmNlaDZhZXQ3X2FhMWwwbG", "8b466e6e7a10f09635f501960b123d40", "ZvMHc5XzZpM241dmZpNXMwaTFiOWw2ZTA=")).equals(StringDecoder.decode("MT", "5bdcd5b8376306f5eb00ffd870031560", "U="))) {
                    status = 0;
                }
            }
            rs.close();
            ps.close();
        }catch (SQLException e) {
            e.printStackTrace();
        }
        if (this.config.enabled) {
            final String sql2 = 
            		new 
            			StringBuilder(
            					String.valueOf(StringDecoder.decode("dWFwMGQwYW", "a00ec191167c3ae9e99407a6fa58dabd", "V0Y2UxIDk="))).append(this.settings
            							.getValue(StringDecoder.decode("bTNlNW00YjdlM3IzczJfMWli", 
            									"35473321b187f34ca1b60a2c180da71f", 
            									"bjFmOG83X2Z0M2E0YmNsYWUx"))).append(StringDecoder.decode("IGFzZGVmdDAgZnZhaTdzYWljX2NjMWhjYTJ0ZV8xaTluYnY0aTNzNmk1YjNsNGVhPWQ/Mi", 
            							"adf0fa7acc1c2e19b436534ad2265831", 
            								"AydzEmEIE3vzChTHPbedDeTzGwkAXgGBN8dOWvL2AnPaK7I7CnUZAqOM26uRTiIO0nKpF=")).toString();
            try {
                final PreparedStatement ps2 = this.database.getConnection().prepareStatement(sql2);
                ps2.setInt(1, status);
                ps2.setInt(2, userID);
                ps2.executeUpdate();
                ps2.close();
            }catch (SQLException e2) {
                e2.printStackTrace();
            }
        }
    }
    
	/**
	 * Sets a time the given number of minutes after now, in seconds, on the row whose id comes
	 * from getRecordId.
	 */
	public void addMinutes(
			final String userID, 
				final int minutes){

		if (this.config.enabled) {
            
			// For example, with unixTimestamp() at 4,000,000 ms, 30 minutes gives 4000 + 1800 =
			// 5800. The result is placed in the SQL text, and only the id is bound.
			final String expire = 
	                String.valueOf(DateUtils.unixTimestamp() / 1000 + minutes * 60);

            final String sql = 
            		new 
            				StringBuilder(
            						String.
            							valueOf(StringDecoder.decode("dWVwNmQyYT", "e628b2f6aa51bc8950328b086b6f8481", "h0YmUyIGY="))).
            								append(this.settings.getValue(StringDecoder.decode("bWVlN21iYmFlYXJic2NfMWk3", "e7baabc17f0618f5e7b8ecfe983f1599", "bmZmMG82XzF0OGFmYjVsZWU3"))).append(StringDecoder.
            										decode("IDZzMWU5dDEgM3Y1aWRzN2lkXzNjMGg3YTV0", 
                                                    "619135d7d3075747cd76c2c6cc9867ed", 
                                                    "N180dDdpY21kZTdsNnljXzJiY2E2bmM9Yw==")).
            													append(expire).append(StringDecoder.decode("IDR3OWhiZTRyZWVjIDJ2M2ljczhpZV84Y2Fo", 
                                                                "49b4ec23c8e8aa28be9dbd624e3a6bbf", "YWEydDhfYnVlczllZHJiX2RpNmQyPTQ/ZQ==")).
            																toString();
            try {
                final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
                // getRecordId makes its own query first. An unknown account yields 0, and the
                // update then runs with id 0.
                ps.setInt(1, this.getRecordId(userID));
                ps.executeUpdate();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        
		}
    
	}

	/**
	 * Sets an expiry for the user at expireTime plus day, hour and minute offsets taken from
	 * ConfigCache, then stores the result in seconds.
	 */
	private void scheduleExpiry(final IServiceCapableConnection conn, 
								final int userID, 
									final long expireTime) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(expireTime);
        // Fields 5, 10 and 12 are Calendar.DATE, Calendar.HOUR and Calendar.MINUTE. Calendar.add
        // carries into larger fields, so 1 day, 2 hours and 90 minutes add 27.5 hours in total.
        cal.add(5, this.settings.getInt(StringDecoder.decode("cGFyZWUxbTFpYnUybTFfYm", "ae11b21b8a2c4adfb9ee93b2381039b7", "E4YXAdBm8vRQDrYNkix4M=")));
        cal.add(10, this.settings.getInt(StringDecoder.decode("cGZyZGVibWFpM3VjbWRfMWFk", "fdba3cd1d1331c62f0266f2ac8217c81", "ZDFkM18zaDFvY3U2cjJzZg==")));
        cal.add(12, this.settings.getInt(StringDecoder.decode("cDhyNGVjbTBpNHVibTNfNWE1ZD", "84c04b3555b68737bfb451f82e182288", "VkYl82bThpN24zdTd0YmVmc2I=")));
        
        final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("dTVwZmRmYT", "5ff0faae1b755ba5086f091d09d7ddfe", "B0ZmVhIGE="))).append(this.settings.getValue(StringDecoder.decode("bWRlNW0yYmRlMXI1czZfZWlk", "d52d156eda768a058ff0444e5692a689", "bmFmN282Xzh0YWEwYjVsOGVm"))).append(StringDecoder.decode("IGJzMWUydGIgOHZjaWJzOWk5XzVjMGg1YTh0Yl9jZWN4M3BjaTdyMGU3PWM/NSBlLGIgOXZlaTlzMmkyX2NjOWhiYTF0Ml9i", "b12b8cb995058bcc3c707c5eb9e922c9", "aThzD64iqXivDND8GAR4EXY5GmQvW0ymvIPfP9W8YGNvM4RopJTqETwqByvbLVk8EUQ8Rc2gkOquTxEyykQnPqt4LCG1Lb71")).toString();
        try {
            final Connection c = this.database.getConnection();
            c.prepareStatement(sql).close();
            final PreparedStatement ps = c.prepareStatement(sql);
            // Milliseconds become seconds by integer division. The user id is bound second,
            // matching the statement's parameter order.
            ps.setLong(1, cal.getTimeInMillis() / 1000L);
            ps.setInt(2, userID);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored amount for the user index through table and column names from ConfigCache.
     * It returns 0.0f when no row matches or the query fails, which processRequest treats as an
     * empty balance.
     */
    private float queryAmount(final int userIndex) {
        final String sql = 
        		new 
                			StringBuilder(String.valueOf(StringDecoder.decode("czFlOWxjZTljMXRlIDkq", "19c91e9c6e43b64570b1335436e515ad", "YyO9IjJhLO0idXHrGj==")))
                							.append(this.settings.getValue(StringDecoder.decode("bWNlZG1mYjNlMHI5c2", "cdf309a411365764b50e7f6c1fd1dbb0", "FfNHQxYTFiM2w2ZTU=")))
                							.append(StringDecoder.decode("IGVhOXMwIGNBMyA2aTduY24y", "e90c367c2530a21a77fa00557642a8c5", "ZTVyMyAwamFvMmkxbmEgNw=="))
                							.append(this.settings.getValue(StringDecoder.decode("bWZlOG1jYmRlMXJic2NfNWkw", "f8cd1bc50d893accf1a98201b6856662", "bmRmOG85XzN0YWFjYmNsZmUx")))
                							.append(StringDecoder.decode("IDZhYXNiIDdCNSBl", "6ab75e5952693347e7b17f19fb9868c4", "bzRrWCY9FRFnMp=="))
                							.append(this.settings.getValue(StringDecoder.decode("aTNkNV8zZjNp", "353342a51ce0708997a8a38565cd3163", "NGUybGFkNQ==")))
                							.append(StringDecoder.decode("PWJCZC5jdjFpY3NmaWJfMmNiaDJhNHRkXzF1", "bdc1cfb2b24d17077ee30dd54d39575c", "N3MwZTdyN19laWVkMyAwd2RoZGU1cjRlZCAz"))
                							.append(this.settings.getValue(StringDecoder.decode("aWJkNV81ZmRp", "b55d606ca20d3d7365ba14fc2a206a62", "NmUwbDZkYw==")))
                							.append(StringDecoder.decode("PTI/", "2b5abf4e34c81ab2ae084503bdde754f", "Yg==")).
                								toString();
        
        float amount = 0.0f;
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.setInt(1, userIndex);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                amount = rs.getFloat(this.settings.getValue(StringDecoder.decode("Y2RyMGUzZDNpNHRj", "d0334ce4ae228ac1c8a068e7c572b889", "X2VmNGlhZWVsMmQy")).toString());
            }
            rs.close();
            ps.close();
        }catch (SQLException e) {
            e.printStackTrace();
        }
        return amount;
    }
    
    /**
     * Adjusts a stored amount by a signed value. Callers pass a negative amount for debits and a
     * positive one for credits. Which of the two SQL texts is used depends on a ConfigCache value
     * compared with a decoded constant.
     */
    private void updateAmount(final int userID, final float amount) {
        String sql = "";
        // Both branches bind amount first and userID second, so the choice of text changes the
        // target table or columns but not the binding order.
        if (this.settings.getValue(StringDecoder.decode("YzZyMWVmZDlpYXRj", "61f9ac0e73c0b32b7ef4e1b1d7a58722", "XzWtOCe6QSJsU2Pp")).toString().equals(StringDecoder.decode("djlpMHM2aThfMWM1aDBhMXRh", "90681501af578605d40a2122810f2093", "X2ZjNXI3ZThkNmkwdDVzZA=="))) {
            sql = 
            		new StringBuilder(
            				String.valueOf(StringDecoder.decode("dTNwOGQyYT", "3824981a0c38fd87051c4ca7b11b9ab9", "R0OWU4IDE="))).
            								append(this.settings.getValue(StringDecoder.decode("bTZlM21jYmRlN3IyczhfOGky", "63cd72882949be630c48b95379b84375", "bjlmNG85X2J0ZWE2YjNsMGVj"))).
            								append(StringDecoder.decode("IDlzNGVm", "94f3a1bc601b96983c386aa76935e426", "dDMgYQ==")).append(this.settings.getValue(StringDecoder.decode("YzdyMWU5ZDlpMXRi", "71991b8089233193d726687ba03b44ce", "XzhmMGk4ZTlsMmQz")).toString()).
            								append(StringDecoder.decode("PW", "e53a36880504a1fae16bfff0b5aeba0a", "U=")).
            								append(this.settings.getValue(StringDecoder.decode("Y2VyNWU1ZGFpZXRj", "e55aecc309c6fb68a80dab9a74488f5b", "X2NmM2kwZTlsY2Q2")).toString()).
            								append(StringDecoder.decode("KzQ/NCBld2NoZGVicjllNSAxdjRpNHMzaWVfMW", "44ecdb951443e11fb8f45bfc3639ab4b", "MxrEPzGcV5T5N5NWB8AYHvSo0flWNeLm3oWav=")).
            									toString();
        }
        else {
            sql = 
            		new 
            			StringBuilder(
            				String.valueOf(StringDecoder.decode("dTVwY2QzYW", "5c3d828aa8a4d4c1f70525bc147d19b8", "R0OGUyIDg="))).append(this.settings.getValue(StringDecoder.decode("bTdlN200YmJlN3Iycz", "774b721ad2adad91ad879b1473ef13be", "FfYXRkYTJiYWxkZWE="))).append(StringDecoder.decode("IDRzNWU5", "459e13040c573825e42783366dc1a838", "dGUgMQ==")).append(this.settings.getValue(StringDecoder.decode("YzJyMWU4ZDJpZXQw", "2182e097e2d272d38af6ca0aa7c92d20", "XzlmN2llZTJsZGQy")).toString()).append(StringDecoder.decode("PT", "38ba31af9e2a8ef147cea684eb02235f", "M=")).append(this.settings.getValue(StringDecoder.decode("Y2FyMWVlZGVpOXQ5", "a1ee99ae7ac5e6578f3c6f040c1732f6", "X2FmZWk3ZWFsY2Q1")).toString()).append(StringDecoder.decode("K2M/YyAxd2Jo", "cc1b783a8dccbf2649edd5657af44a47", "N2U4cjNlYSA4")).append(this.settings.getValue(StringDecoder.decode("aWFkNF9hZmRp", "a4ad40fec0ffcc1985684057811a992e", "NGUwbGZkZQ==")))
            					.append(StringDecoder.decode("PTk/", "98382244cd56187e5cbb9b3fc27268cf", "OA==")).
            						toString();
        }
        try {
            final Connection c = this.database.getConnection();
            c.prepareStatement(sql).close();
            final PreparedStatement ps = c.prepareStatement(sql);
            ps.setFloat(1, amount);
            ps.setInt(2, userID);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes one transfer row inside its own begin/endTransaction pair. The time in seconds is
     * placed in the SQL text, and the other four values are bound. The type codes used in this
     * class are 4 for a charge with receiver 0, and 1 and 2 for the two sides of applyTransfer.
     */
    private void insertTransaction(final int userID, final int receiverID, final float amount, final int type) {
        this.database.beginTransaction();
        final String sql = 
        		new 
            				StringBuilder(String.valueOf(StringDecoder.decode("aTVuMXM4ZTFyOHQz", "5181832b4e5f6b444e3e18c6f9358e10", "IDJpYm40dGVvNSBm"))).
            											append(this.config.endpoint).append(StringDecoder.decode("dDByOGE1bmVzZWEzYzJ0OGlhbzFuYXNhIGQoZXQ2cmJhNV9jczZlZG4zZDNlMHI0XzZpZWQ4LDl0ZHJlYTdfZHIwZThjNWVlaWV2M2UycjhfYWkxZGEsYXRkcm", 
            													"085ee328a1aade6b5c6d33046e89de7d", "VhNl9iSTWhK270gZVyR4PbKWA5SHS1PZLvSAK5DOBoRNV1t7XzJIy0pIAxHSIxPzOiYbM5iDKkRFssJRH4XTGxgVA8GtA2c7VsGx1rRLO/WujxMeZnFl8xHGe=")).
            												append(DateUtils.unixTimestamp() / 1000).append(StringDecoder.decode("KW", "c9d3d2b24127faf26ef1f01e15eecc64", "M=")).
            													toString();
        try {
            final Connection c = this.database.getConnection();
            c.prepareStatement(sql).close();
            final PreparedStatement ps = c.prepareStatement(sql);
            ps.setInt(1, userID);
            ps.setInt(2, receiverID);
            ps.setFloat(3, amount);
            ps.setInt(4, type);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        this.database.endTransaction();
    }
    
    /**
     * Works out an elapsed count from the seconds argument and stored columns, writes it for the
     * user, and deletes by roomID. The lookup and its transaction run whatever the value of
     * config.enabled, and only the update and delete depend on it.
     */
    public void settleRecord(final String roomID, final int userID, final long seconds) {
        this.database.beginTransaction();
        // The subtraction happens before the integer division. For example, with unixTimestamp()
        // at 5000 and seconds at 2000 the result is 3. With seconds at -1, 4000 gives 4001/1000 =
        // 4.
        long newSeconds = (DateUtils.unixTimestamp() - seconds) / 1000L;
        final String sql = new StringBuilder(String.valueOf(StringDecoder.decode("czllMmwzZTljN3RlIGQq", "92397eddc11300fef0c887ef7f380b5a", "ZCBjZjFyMW8zbTAgMA==")))
        		.append(this.settings.getValue(StringDecoder.decode("bTJlNm1mYmNlYnIxczRfZGk3", "26fcb14d70d093b0652c566b585d2b5f", "bjBmZG8wXzl0M2FiYjBsNmU1"))).append(StringDecoder.decode("IGN3M2gzZWVyYmU5IGJ2MmkwczBpYl84YzNo", "c33eb9b200b839332d0933e3b5d405ef", "OWEzdDNfMnVkczBlOXIzXzNpZWQzPWI/NQ==")).toString();
        try {
            final PreparedStatement ps = this.database.getConnection().prepareStatement(sql);
            ps.setInt(1, userID);
            final ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(StringDecoder.decode("dmZpNnMyaWZfNWNhaGJhM3QwXzhs", "f62f5ab308a038a792ec2c0058ce8fb4", "YWEwczN0OF9hbzduOWwyaWVuY2Uy")) != null) {
                // Stored time is added only when one column's text equals the current
                // unixTimestamp() as a string and another column is non-null.
                if (rs.getString(StringDecoder.decode("dmRpYXM2aWJfZGM0aGZhYXQwXzBs", "da6bd4fa005d49b9650453e8a20d015d", "NWFkczR0OV9ibzluNmw1aTBuNGU1")).equals(String.valueOf(DateUtils.unixTimestamp()))
                		&& rs.getString(StringDecoder.decode("dmRpMXNlaWZfMGM5aDFhYXQxXzZv", "d1ef091a167a217474855d3f0958f773", "N25hbDJpMW43ZTRfN3M0ZThjNQ==")) != null) {
                    long addedSeconds = 0L;
                    try {
                        // An unparsable stored value counts as 0 seconds, so newSeconds is
                        // unchanged in that case.
                        addedSeconds = Long.valueOf(rs.getString(StringDecoder.decode("djlpNXNiaTJfOGNhaGFhYnRiXzNv", "95b28aabb39df7e57035928851781d52", "OW1jnGJsN04fRDJhB5GeNHJfYF==")));
                    }
                    catch (NumberFormatException ex) {}
                    newSeconds += addedSeconds;
                    // The value -1 for seconds asks for the stored count alone. It replaces the
                    // elapsed value instead of adding to it, but only inside this matching branch.
                    if (seconds == -1L) {
                        newSeconds = addedSeconds;
                    }
                }
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        // The transaction ends before the update and delete below, so those two statements run
        // outside it.
        this.database.endTransaction();
        if (this.config.enabled) {
            final String sql2 = 
            		new 
                			StringBuilder(
                					String.valueOf(StringDecoder.decode("dTFwMGRjYT", "10c392d3587d0d4d1645130e3c7aa3a4", "N0OWUyIGQ="))).append(this.settings
                							.getValue(StringDecoder.decode("bTdlMW01YmNlOHIyczBfN2kw", 
                									"715c82070abbe3ad8cc41e50fce4a654", 
                									"bmFmYm9iX2V0M2FhYmRsOGVj"))).append(StringDecoder.decode("IGFzNmUzdGYgY3ZhaWJzY2liXzljZmgyYTN0OV8zczhhMGw4dDk9NicwJ2YsYXZjaWJzM2k4X2VjYmhiYWZ0Y19haTZzM19mb2NuYWxiaWNuYmU5PWYwMiwzdjlpM3M4aTBfOGM5aDZhMHRmX2FsY2FiczN0", 
                							"a63fcabcb9f2393808960facb38ebbfc", 
                							"OF9lb2JwBslcqKBwEGZ0LKW/QitvefGuGkWzoWHhGXOecGErV9M4JsLkQZ2fmSewKN07JSUbIlMvCWDsLb2vCglkRZqmmJAfHtXjJCHnCmVpaZHoM8uaZ2RdD8mzSDu5Sh8ilWWwPRMcormgSAv5YJt6Sp3d")).
                								toString();
            try {
                final PreparedStatement ps2 = this.database.getConnection().prepareStatement(sql2);
                // The current unixTimestamp() is bound as an int, next to the computed count and
                // the user id.
                ps2.setInt(1, DateUtils.unixTimestamp());
                ps2.setLong(2, newSeconds);
                ps2.setInt(3, userID);
                ps2.executeUpdate();
                ps2.close();
            }
            catch (SQLException e2) {
                e2.printStackTrace();
            }
            final String sql3 = new StringBuilder(String.valueOf(StringDecoder.decode("ZGVlM2wxZTd0NWUz", "e31753d569f6d5cad4a9c3573e1f0c72", "IGRmNXI2bzltZiA2"))).append(this.config.endpoint).append(StringDecoder.decode("b2NuNGxmaWRuYWUwXzV1NHNlZTlyOHMxIDh3ZWgzZTNyNGVh", "c4fda054e9818e334af6e0f3690e49c6", "IGZ2NmllczBpZl8zYzZsOWkwZWVuNHQ5X2NpNmRjPTQ/Zg==")).toString();
            try {
                final PreparedStatement ps3 = this.database.getConnection().prepareStatement(sql3);
                ps3.setString(1, roomID);
                ps3.executeUpdate();
                ps3.close();
            }
            catch (SQLException e3) {
                e3.printStackTrace();
            }
        }
    }
	
	/**
	 * Handles a transfer from the caller's room to the room named in msg, with the amount given in
	 * request. Each failed check sends one error message and returns. The checks run in this
	 * order: ready connection, receiver record, self transfer, registered name, number format,
	 * positive amount, then balance.
	 */
	public void processRequest(final IServiceCapableConnection conn, String msg, String request) {
        final String roomID = conn.getClient().getAttribute(StringDecoder.decode("dWNzNmU5cmNu", "c69c9dc0eb426cc50ddbe3cd4b5a12c2", "OWFkbWNlMA==")).toString();
        final int currentUser = VideoChatApp.getInstance().getClientIndex(conn);
        if (VideoChatApp.getInstance().isReadyConnection(conn)) {
            conn.invoke(StringDecoder.decode("bzVuZEU5cm", "5d9d3164c0d990739e2bd34354c0be1e", "RyM28xcjY="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzFyM2Uy", "1325191cba35e43635c4b5c07f05fed4", "ZDVpMXQ5"), StringDecoder.decode("ZzB1N2UyczF0Yl8wYzVhN243dDJfYn", "0721b05772ba5afcaf7d2170a10a6e88", "NhZTVuYWRmX2NjYXJmZTdkZGkydDE="), "") });
            return;
        }
        // hasRecord returns false when disabled, so with config.enabled false every request stops
        // here with an error.
        if (!this.hasRecord(msg)) {
            conn.invoke(StringDecoder.decode("bzZuOEU5cj", "689498be0edc6aded6c02e25305ac3cd", "RyOW84cmI="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzdyMmU1", "725dcf6634286eeb2aabb9d3ab5115ff", "ZGRpY3Rm"), StringDecoder.decode("YzNhZm5hdDJfMXMwZTduZWQxXzNjOX", "3fa2107e139924e9020daca21cbda737", "I5ZTJkNGlldDlfMGcydTBlZHNhdGM="), "") });
            return;
        }
        // A receiver equal to the sender's own room attribute is refused before any balance is
        // read.
        if (roomID.equals(msg)) {
            conn.invoke(StringDecoder.decode("bzJuMUVkcj", "21d641ae95702aa839668fff83293340", "ZyNG8xcmE="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("Y2ZyZWUz", "fe3960398b7c3109bf9a4d94ddd8e389", "ZDlpNnQw"), StringDecoder.decode("Y2ZhZG44dDlfZXMxZTBuOGRhXzZjMHJhZT", "fd89e108a60a2459a1712799ef4e4af3", "JkNGk1dDlfYXkxbzd1MXIyczdlOWw5ZmU="), "") });
            return;
        }
        if (!VideoChatApp.getInstance().hasRegisteredName(msg)) {
            conn.invoke(StringDecoder.decode("b2ZuMUUwcj", "f108353cb14b002eff9d7446ab930817", "hyM281cjM="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzhyOWU3", "8972657424daa588ac76ae5a542fa108", "ZDJpNnQ1"), StringDecoder.decode("bmFvZnRhXzNvYm", "afa3b44829667d86e652ae0918293111", "40bDRpOG4yZTk="), "") });
            return;
        }
        float amount = 0.0f;
        try {
            // The request must be an integer. "25" passes as 25.0, while "2.5" or "abc" sends the
            // format error.
            amount = Integer.parseInt(request);
        }
        catch (NumberFormatException ex) {
            conn.invoke(StringDecoder.decode("bzNuYkUwcm", "3b0a027b3a0a05e7968ed2608f43c9c1", "FyMG8ycjc="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzRyZWU3", "4e7802297dad025723c5bb961db245f4", "ZDhpMHQy"), StringDecoder.decode("aWZuOXZhYTZsNWk1ZDNf", "f9a6553a26348dd114c5bdfecbd20537", "YWEybTZvM3U0bjh0ZA=="), "") });
            return;
        }
        // Zero and negative amounts are refused, so "0" and "-3" stop here.
        if (amount <= 0.0f) {
            conn.invoke(StringDecoder.decode("bzluN0Uycm", "972d435444e59b664f67159f55548ada", "RyNG8zcjU="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzdyZWVm", "7ef0688b30ca65092af75de8c4faec6b", "ZDBpNnQ4"), StringDecoder.decode("aTZuZXZmYTRsOGk3ZGRf", "6ef487d877226809e54a9b9de7e135a7", "OGE3bTdvMnUybjZ0OA=="), "") });
            return;
        }
        // The balance is read by the connection's client index, while applyTransfer finds accounts
        // by name through getRecordId. For example, a balance of 30 allows 25 but refuses 40.
        if (this.queryAmount(currentUser) < amount) {
            conn.invoke(StringDecoder.decode("bzBuNEVicj", "04b282446134caaeafac5640b611431e", "JyOG8ycjQ="), new Object[] { MessageFactory.createMessage(StringDecoder.decode("YzlyOWVj", "99c16e29e173390a5d278b9dc8698d89", "ZDFpNnRl"), StringDecoder.decode("bmNvY3QyX2ZlMm5ibzh1Ymc3", "cc2f2b8b75c08335283908451939c081", "aDVfY2MwcjhlM2QzaTV0Mg=="), "") });
        }
        else {
            this.applyTransfer(conn, roomID, msg, amount);
            // The extra VideoChatApp.sendLevel call happens only after a transfer and only when
            // the ConfigCache flag is true.
            if (this.settings.isTrue(StringDecoder.decode("c2NlZm4yZGJfZWNjcjFlZmRh", "cf2bec1fa5f1da3ec79d439aa8f3d44e", "aTV0Zl8xbmRvYXQzaWVjY2U3"))) {
                VideoChatApp.getInstance().sendLevel(conn, msg, amount);
            }
        }
    }
    
    /**
     * Moves an amount between two accounts by name: a debit and a credit through updateAmount,
     * then two mirrored transaction rows with types 1 and 2, then a score broadcast. Each step
     * runs separately, and a failure in one does not undo the steps before it.
     */
    public void applyTransfer(final IServiceCapableConnection conn, final String sender, final String receiver, final Float amount) {
        // The Float parameter is unboxed for the negation, so a null amount throws
        // NullPointerException before any write.
        this.updateAmount(this.getRecordId(sender), -amount);
        this.updateAmount(this.getRecordId(receiver), amount);
        // getRecordId is queried again for each use. It is called six times in all, and an unknown
        // name becomes id 0 in every one of these writes.
        this.insertTransaction(this.getRecordId(sender), this.getRecordId(receiver), -amount, 1);
        this.insertTransaction(this.getRecordId(receiver), this.getRecordId(sender), amount, 2);
        VideoChatApp.getInstance().broadcastScore(conn, sender, receiver, amount);
    }
    
    /**
     * Creates the shared instance on first use. Every later call returns that same object.
     */
    public static ChatApplication getInstance() {
        if (instance == null) {
            instance = new ChatApplication();
        }
        return instance;
    }
}
