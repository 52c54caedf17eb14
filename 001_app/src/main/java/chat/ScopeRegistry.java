/*
 * Stores and reads the chat server's state in a relational database through JDBC prepared
 * statements. It covers members going online and offline, room details, IP and country bans,
 * credit transfers, premium renewals, moderation reports and buffered chat logs. Table and column
 * names come from SiteSettings values and the ChatConfig table prefix, and many operations are
 * skipped unless config.dbEnabled is set. A SQLException is printed and swallowed, so callers get
 * the starting value (null, false, 0 or an empty Vector) rather than an exception. Several inserts
 * switch the shared DbConnection to latin1 and then back to utf8 around the write.
 */
package chat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import util.Clock;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.service.IServiceCapableConnection;

/**
 * Red5 application adapter used as a shared service object; the constructor takes the database,
 * config and settings singletons, and each method then works on them directly.
 */
public class ScopeRegistry extends ApplicationAdapter {
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static ScopeRegistry instance=null;
	/**
	 * Set once in the constructor to the DbConnection singleton; every query in this class goes
	 * through its getConnection().
	 */
	private DbConnection db=null;
	private ChatConfig config=null;
	private SiteSettings settings=null;
        /**
         * Lets resetOnlineStatus do its work only on its first call for this instance.
         */
        private Boolean initialized=false;
        /**
         * Pending chat log rows, each a HashMap holding only String values; addChatLog appends to
         * it and flushLogs writes every entry in order and then empties it.
         */
        private Vector logBuffer = new Vector();

        /**
         * Marks a member online and records them in online_users in three separate statements,
         * each with its own error handling, so a failure in one still lets the next run.
         */
        public void userLogin(IServiceCapableConnection conn,String salt,String username,int visichatUserId){

                if(config.dbEnabled){
                       String query="update "+settings.getValue("members_info_table")+" set visi_chat_salt=?, visi_chat_user_ip='"+conn.getRemoteAddress()+"',visi_chat_is_online=1,visi_chat_login_time="+Clock.now()/1000+" where visi_chat_user_id=?";
                       try{
                          PreparedStatement st=db.getConnection().prepareStatement(query);
                          st.setString(1, salt);
                          st.setInt(2, visichatUserId);
                          st.executeUpdate();
                          st.close();
                       } catch(SQLException ex) {
                          ex.printStackTrace();
                       }

                       // Deletes any earlier online_users row with this username before the insert
                       // below, so a repeated login by the same name leaves one row from this path
                       // rather than two.
                       String query2="delete from "+config.tablePrefix+"online_users where visi_online_username=?";
                       try{
                          PreparedStatement st=db.getConnection().prepareStatement(query2);
                          st.setString(1, username);
                          st.executeUpdate();
                          st.close();
                       } catch(SQLException ex) {
                          ex.printStackTrace();
                       }

                       // The online_users insert runs with the connection in latin1, and utf8 is
                       // restored right after it.
                       db.useLatin1Charset();
                       String query3="insert into "+config.tablePrefix+"online_users(visi_online_userid,visi_online_username,visi_online_login_time,visi_online_salt,visi_client_id) values(?,?,?,?,?)";
                       try{
                          PreparedStatement st=db.getConnection().prepareStatement(query3);
                          st.setInt(1,visichatUserId);
                          st.setString(2,username);
                          st.setDouble(3,Math.floor(Clock.now()/1000));
                          st.setString(4,salt);
                          // Stores the Red5 client id so userLogout can later delete exactly this
                          // row by visi_client_id.
                          st.setString(5,conn.getClient().getId());
                          st.executeUpdate();
                          st.close();
                       } catch(SQLException ex) {
                          ex.printStackTrace();
                       }
                       db.useUtf8Charset();
			
		}

	}
	/**
	 * Builds a map describing one room, or returns null when the database is off, no row matches,
	 * or a SQLException occurs. A roomId that is not numeric is queried as room 0, because the
	 * parse error is ignored and rId keeps its 0.
	 */
	public HashMap getRoomInfo(String roomId){
            HashMap res=null;
            int rId=0;
            if(config.dbEnabled){
                try{
                    rId=Integer.valueOf(roomId);
                } catch(NumberFormatException ex){

                }
               String query="select * from "+config.tablePrefix+"rooms where room_id=?";
               try{
                  PreparedStatement st=db.getConnection().prepareStatement(query);
                  st.setInt(1, rId);
                  ResultSet rs=st.executeQuery();
                  if(rs.next()){
                      res=new HashMap();
                      String key="";
                      String keyRaw="";

                      // getInt gives 0 for a SQL NULL, and the next line forces 0 explicitly in
                      // that case, so cap is never taken from a missing value.
                      int cap=rs.getInt("room_capacity");
                      if (rs.getString("room_capacity")==null)cap=0;
                      
                      String cam="no";
                      // Only the exact string "1" turns a flag on; NULL, "0" or any other text
                      // gives "no". The same rule is repeated for voice, draw, premium and adult.
                      if (rs.getString("room_cam")!=null)if(rs.getString("room_cam").equals("1"))cam="yes";else cam="no";else cam="no";

                      String voice="no";
                      if (rs.getString("room_voice")!=null)if(rs.getString("room_voice").equals("1"))voice="yes";else voice="no";else voice="no";

                      String draw="no";
                      if (rs.getString("room_draw")!=null)if(rs.getString("room_draw").equals("1"))draw="yes";else draw="no";else draw="no";

                      String premium="no";
                      if (rs.getString("room_premium")!=null)if(rs.getString("room_premium").equals("1"))premium="yes";else premium="no";else premium="no";

                      // key and pass stay "" when room_key is NULL. When room_key is an empty
                      // string, pass becomes "" and key stays "". Only a non-empty room_key is
                      // passed to PasswordHasher2.hash, while pass keeps the raw value.
                      if (rs.getString("room_key")!=null){
                          keyRaw=rs.getString("room_key");
                          if(!rs.getString("room_key").equals(""))key=PasswordHasher2.hash(rs.getString("room_key"));
                      }

                      String adult="no";
                      if (rs.getString("room_adult")!=null)if(rs.getString("room_adult").equals("1"))adult="yes";

                      // users, talker, hands and textBlocked are not read from the row; they start
                      // at fixed defaults for state that callers keep while the room is in use.
                      res.put("users",0);
                      res.put("talker","");
                      res.put("hands",new Vector());
                      res.put("id",rs.getString("room_id"));
                      res.put("name",rs.getString("room_name"));
                      res.put("premium",premium);
                      res.put("textBlocked","no");
                      res.put("name",rs.getString("room_name"));
                      res.put("cap",cap);
                      res.put("key",key);
                      res.put("pass",keyRaw);
                      res.put("creator",rs.getString("room_creator"));
                      res.put("type",rs.getString("room_type"));
                      // public is stored as the raw int from the column, unlike the yes/no strings
                      // used for the other flags.
                      res.put("public",rs.getInt("room_public"));
                      res.put("cam",cam);
                      res.put("voice",voice);
                      res.put("draw",draw);
                      res.put("adult",adult);
                      
                  }
                  rs.close();
                  st.close();
               } catch(SQLException ex) {
                  ex.printStackTrace();
               }
            }
            return res;
         }
            /**
             * Looks up the client's country from its IPv4 address and stores it as the
             * country_code and country_name client attributes. Both attributes are reset to ""
             * first, so an address that is not four dot-separated parts, an address with no
             * matching range, or a SQL error leaves them empty. isBanned reads country_code, so
             * this should run on a connection before it.
             */
            public static void setCountryFromIp(IServiceCapableConnection conn){
                conn.getClient().setAttribute("country_code", "");
                conn.getClient().setAttribute("country_name", "");
                String remoteAddress=conn.getRemoteAddress().toString();
                String[] ipArr=remoteAddress.split("\\.");
                if(ipArr.length==4){
                    Long numericIP=(Long.valueOf(ipArr[0])*256*256*256)+(Long.valueOf(ipArr[1])*256*256)+(Long.valueOf(ipArr[2])*256)+Long.valueOf(ipArr[3]);
                    // Both bounds are strict, so an address exactly equal to a range's i_from or
                    // i_to does not match that range.
                    String query="select * from "+ChatConfig.getInstance().tablePrefix+"ip2country where i_from<"+numericIP+" and i_to>"+numericIP;
                    try{
                        PreparedStatement st=DbConnection.getInstance().getConnection().prepareStatement(query) ;
                        st.executeQuery();
                        ResultSet rs=st.executeQuery() ;
                        if(rs.next()){
                            conn.getClient().setAttribute("country_code", rs.getString("i_code"));
                            conn.getClient().setAttribute("country_name", rs.getString("i_name"));
                        }
                        rs.close();
                        st.close();
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            /**
             * Returns every movie name from the gallery with ".flv" appended, so a stored "intro"
             * becomes "intro.flv". The Vector is empty when the database is off or the query
             * fails.
             */
            public Vector getMovieList(){
                Vector res=new Vector();
                if(config.dbEnabled){
                            String query="select * from "+config.tablePrefix+"gallery_movies";
                            try{
                                PreparedStatement st=db.getConnection().prepareStatement(query) ;
                                ResultSet rs=st.executeQuery() ;
                                while(rs.next()){
                                   res.add(rs.getString("movie")+".flv");
                                }
                                rs.close();
                               st.close();
                            } catch(SQLException ex) {
                               ex.printStackTrace();
                            }
                }
                return res;
            }
            /**
             * Returns true when any member row's username column, cast to binary and converted to
             * utf8, equals the given name. Returns false when the database is off, nothing
             * matches, or the query fails. sendCredit relies on this to reject unknown recipients.
             */
            public Boolean usernameExists(String username){
                    Boolean result=false;
                    if(config.dbEnabled){
                        String query="select * from "+settings.getValue("members_table")+" where CONVERT(CAST("+settings.getValue("username_field")+" as binary) using utf8) = ?";
                        try{
                            PreparedStatement st=db.getConnection().prepareStatement(query);
                            st.setString(1, username);
                            ResultSet rs=st.executeQuery();
                            if(rs.next()){
                            result=true;
                            }

                            rs.close();
                            st.close();
                        } catch(SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                    return result;
            }
            /**
             * Runs two independent lookups, and either one can set banned to true: first the
             * address against the banip table, then the client's country code against bancountry.
             * The result is false when the database is off.
             */
            public static Boolean isBanned(IServiceCapableConnection conn){
                Boolean banned=false;
                if(ChatConfig.getInstance().dbEnabled){
                    String remoteAddress=conn.getRemoteAddress().toString();
                    // the exact ip as well as xxx.*.*.*, xxx.xxx.*.* and xxx.xxx.xxx.* patterns are checked
                    String[] ipArr=remoteAddress.split("\\.");
                    String query="select * from "+ChatConfig.getInstance().tablePrefix+"banip where ip=? or ip =? or ip = ? or ip=?";
                    try{
                        PreparedStatement st=DbConnection.getInstance().getConnection().prepareStatement(query) ;
                            // For an address that does not split into four parts, all three
                            // pattern parameters repeat the full address, so only an exact banip
                            // entry can match.
                            boolean fourParts=ipArr.length==4;
                            st.setString(1, conn.getRemoteAddress()) ;
                            st.setString(2, fourParts?ipArr[0]+"."+ipArr[1]+"."+ipArr[2]+".*":remoteAddress) ;
                            st.setString(3, fourParts?ipArr[0]+"."+ipArr[1]+".*.*":remoteAddress) ;
                            st.setString(4, fourParts?ipArr[0]+".*.*.*":remoteAddress) ;
                        ResultSet rs=st.executeQuery() ;
                        if(rs.next()){
                            banned=true;
                        }
                        rs.close();
                        st.close();
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                    }
                    // The country check depends on setCountryFromIp having already stored
                    // country_code on the client, because its value is read through toString().
                    String query2="select * from "+ChatConfig.getInstance().tablePrefix+"bancountry where b_code=?";
                    try{
                        PreparedStatement st=DbConnection.getInstance().getConnection().prepareStatement(query2) ;
                        st.setString(1,conn.getClient().getAttribute("country_code").toString());
                        ResultSet rs=st.executeQuery() ;
                        if(rs.next()){
                            banned=true;
                        }
                        rs.close();
                        st.close();
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                    }

                }
                return banned;
                
            }
            /**
             * Moves credit from the calling member to another online member. The checks run in
             * this order, and each sends onError with its own message key and returns: guest
             * sender, unknown recipient, recipient is the sender, recipient offline, amount not an
             * integer, amount not positive, balance too low.
             */
            public void sendCredit(IServiceCapableConnection conn,String toUsername,String amount){
                String senderUsername=conn.getClient().getAttribute("username").toString();
                int senderUserId=ChatApplication.getInstance().getUserIdOf(conn);
                if(ChatApplication.getInstance().isGuest(conn)){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_cant_send_credit", "")});
                    return;
                }
                if(usernameExists(toUsername)==false){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "cant_send_credit_guest", "")});
                    return;
                }
                if(senderUsername.equals(toUsername)){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "cant_send_credit_yourself", "")});
                    return;
                }
                if(ChatApplication.getInstance().isOnline(toUsername)==false){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "not_online", "")});
                    return;
                }
                float amountFloat=0;
                try {
                    // The amount must parse as an int before it is widened to float, so "5"
                    // becomes 5.0 while "2.5" or "abc" is reported as invalid_amount. A negative
                    // value such as "-3" parses and is then rejected by the check that follows.
                    amountFloat=Integer.parseInt(amount);
                } catch (NumberFormatException e) {
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
                    return;
                }
                if(amountFloat<=0){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "invalid_amount", "")});
                    return;
                }
                // The balance check and the transfer share one lock on the class object, so two
                // sends in this JVM cannot both pass the check before either debit is written.
                synchronized(ScopeRegistry.class){
                if(getCredit(senderUserId)<amountFloat){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
                    return;
                }

                transferCredit(conn,senderUsername, toUsername, amountFloat);
                }
                // The room notice is sent outside the lock and only when the send_credit_notice
                // setting is on.
                if(settings.getBoolean("send_credit_notice")){
                    ChatApplication.getInstance().notifyRoomCredit(conn,toUsername, amountFloat);
                }
            }
            /**
             * Debits the sender, credits the receiver, then records the move from both sides:
             * reason 1 with the negative amount under the sender's id, and reason 2 with the
             * positive amount under the receiver's id. Each getUserId call is its own query. Each
             * write handles its own SQLException, so the later steps still run if an earlier one
             * fails. ChatApplication.sendCredit is called last.
             */
            public void transferCredit(IServiceCapableConnection conn,String senderUsername,String receiverUsername,Float amount){
                addCredit(getUserId(senderUsername),-amount);
                addCredit(getUserId(receiverUsername),+amount);
                insertTransaction (getUserId(senderUsername),getUserId(receiverUsername) , -amount,1);
                insertTransaction (getUserId(receiverUsername),getUserId(senderUsername) , amount,2);
                ChatApplication.getInstance().sendCredit(conn,senderUsername, receiverUsername, amount);
            }
            /**
             * Sends the caller's current credit, and for premium users the state of their
             * subscription, through onCredit("check", username, credit, expiry). Nothing is sent
             * when no member row joins to the caller's id.
             */
            public void checkCredit(IServiceCapableConnection conn){
                String client_type=conn.getClient().getAttribute("user_type").toString();
                String username=conn.getClient().getAttribute("username").toString();
                String premiumExpiry="";

                if(config.dbEnabled){
                    String query="select * from "+settings.getValue("members_table")+" as A inner join "+settings.getValue("members_info_table")+" as B on A."+settings.getValue("id_field")+"=B.visi_chat_user_id where "+settings.getValue("id_field")+"=?";
                    Connection myConnection=db.getConnection();
                    try{
                        PreparedStatement st=myConnection.prepareStatement(query);
                        st.setInt(1, ChatApplication.getInstance().getUserIdOf(conn));
                        ResultSet rs=st.executeQuery();
                        if(rs.next()){
                            if(client_type.equals("premium")){
                                if(rs.getString("visi_chat_expire")!=null){
                                    // visi_chat_expire is kept in seconds and scaled to
                                    // milliseconds here to compare with
                                    // System.currentTimeMillis(). A stored 0 is reported as "NA".
                                    // A past time is reported as "EXPIRED". Otherwise the
                                    // remaining milliseconds are sent; an expiry 60 seconds ahead
                                    // gives roughly "60000". Users who are not premium, or whose
                                    // expiry column is NULL, get "".
                                    long premium_expire=rs.getLong("visi_chat_expire")*1000;
                                    if(premium_expire==0){
                                        premiumExpiry="NA";
                                    }else if(premium_expire>0&premium_expire<System.currentTimeMillis()){
                                        premiumExpiry="EXPIRED";
                                        // Downgrading here only changes the connection's user_type
                                        // attribute; the database row is left as it is.
                                        conn.getClient().setAttribute("user_type","user");
                                    }else{
                                        premiumExpiry=String.valueOf(premium_expire-System.currentTimeMillis());
                                    }
                                }
                            }
                            
                            conn.invoke("onCredit", new Object[]{"check",username,rs.getString(settings.getValue("credit_field").toString()),premiumExpiry});
                        }
                        rs.close();
                        st.close();
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            /**
             * Charges premium_cost credits to extend the caller's premium period. Guests are
             * refused, and so are user types other than "user" or "premium". A cost of zero or
             * less is reported as error_sending_credit, and a balance below the cost as
             * not_enough_credit. A member row that cannot be found is answered with
             * guest_no_access.
             */
            public void renewPremium(IServiceCapableConnection conn){
                String client_type=conn.getClient().getAttribute("user_type").toString();
                int userId=ChatApplication.getInstance().getUserIdOf(conn);
                if(ChatApplication.getInstance().isGuest(conn)){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
                    return;
                } else if(!client_type.equals("user")&&!client_type.equals("premium")){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "no_access", "")});
                    return;
                }
                float cost=settings.getInt("premium_cost");
                if(cost<=0){
                    conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "error_sending_credit", "")});
                    return;
                }

                if(config.dbEnabled){
                    String query="select * from "+settings.getValue("members_table")+" as A inner join "+settings.getValue("members_info_table")+" as B on A."+settings.getValue("id_field")+"=B.visi_chat_user_id where "+settings.getValue("id_field")+"=?";
                    try{
                        PreparedStatement st=db.getConnection().prepareStatement(query);
                        st.setInt(1, userId);
                        ResultSet rs=st.executeQuery();
                        if(rs.next()){
                            if(rs.getFloat(settings.getValue("credit_field").toString())<cost){
                                conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "not_enough_credit", "")});
                            } else{

                                // extend from the current expiry if it lies in the future, otherwise from now
                                long premium_expire=System.currentTimeMillis();
                                if(rs.getString("visi_chat_expire")!=null){
                                    long storedExpire=rs.getLong("visi_chat_expire")*1000;
                                    
                                    if(storedExpire>System.currentTimeMillis()){
                                        premium_expire=storedExpire;
                                    }
                                    // A premium member whose stored expiry is 0 has no end date,
                                    // so they get unlimited_subscription and are not charged; the
                                    // statement is closed before the early return.
                                    if(storedExpire==0&&client_type.equals("premium")){
                                        conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "unlimited_subscription", "")});
                                        rs.close();
                                        st.close();
                                        return;
                                    }
                                }
                                // The transaction is recorded with reason 4 and receiver 0, the
                                // debit follows, and then the new expiry is written before the
                                // connection is marked premium.
                                insertTransaction(userId,0,-cost,4);
                                addCredit(userId,-cost);
                                setPremiumExpiry (conn,userId,premium_expire);
                                conn.getClient().setAttribute("user_type", "premium");
                                // The balance is read again after the debit, so the client sees
                                // what is now stored, not a value worked out locally.
                                conn.invoke("onCredit", new Object[]{"renew","",String.valueOf(getCredit(userId)),""});
                            }
                        }else {
                            conn.invoke("onError",new Object[]{ErrorMessages.get("credit", "guest_no_access", "")});
                        }
                        rs.close();
                        st.close();
                    }catch(SQLException ex) {
                        ex.printStackTrace();
                    }
                }

            }
            /**
             * Adds the configured days, hours and minutes to fromDate with a Calendar in the
             * default time zone, so DATE steps whole calendar days. The result is stored in
             * seconds, and visi_chat_is_mod is set to 2 in the same update. For example, 1 day and
             * 2 hours added to fromDate stores (fromDate + 93600000) / 1000.
             */
            private void setPremiumExpiry(IServiceCapableConnection conn,int userId,long fromDate){
                Calendar myCal=Calendar.getInstance();
                myCal.setTimeInMillis(fromDate);
                myCal.add(Calendar.DATE, settings.getInt("premium_add_days"));
                myCal.add(Calendar.HOUR, settings.getInt("premium_add_hours"));
                myCal.add(Calendar.MINUTE, settings.getInt("premium_add_minutes"));
                String query="update "+settings.getValue("members_info_table")+" set visi_chat_expire=? , visi_chat_is_mod = 2 where visi_chat_user_id=?";
                try{
                    Connection connection=db.getConnection();
                    PreparedStatement st2=connection.prepareStatement(query);
                    st2.setLong(1, myCal.getTimeInMillis()/1000);
                    st2.setInt(2,userId);
                    st2.executeUpdate();
                    st2.close();
                } catch(SQLException ex) {
                ex.printStackTrace();
                }
            }
            /**
             * Returns the member's value in the configured credit column, or 0 when no row joins
             * or the query fails. Callers such as sendCredit therefore treat a failed read as a
             * zero balance. This method does not check dbEnabled.
             */
            private float getCredit(int userId){
                String query="select * from "+settings.getValue("members_table")+" as A inner join "+settings.getValue("members_info_table")+" as B on A."+settings.getValue("id_field")+"=B.visi_chat_user_id where "+settings.getValue("id_field")+"=?";
                float credit=0;
                try{
                   PreparedStatement st=db.getConnection().prepareStatement(query);
                   st.setInt(1, userId);
                   ResultSet rs=st.executeQuery();
                   if(rs.next()){
                       credit=rs.getFloat(settings.getValue("credit_field").toString());
                   }
                   rs.close();
                  st.close();
               } catch(SQLException ex) {
                  ex.printStackTrace();
               }
                return credit;
            }
            /**
             * Adds a signed amount to a member's credit; a negative amount is a debit.
             */
            private void addCredit(int userId,float amount){
                String query="";
                // The credit column is taken to be in the members info table, keyed by
                // visi_chat_user_id, only when credit_field is exactly "visi_chat_credits". Any
                // other name is updated in the members table, keyed by id_field.
                if(settings.getValue("credit_field").toString().equals("visi_chat_credits")){
                    // The update is written as column = column + ?, so the database applies the
                    // change to its current value instead of writing back a balance read earlier.
                    query="update "+settings.getValue("members_info_table")+" set "+settings.getValue("credit_field").toString()+"="+settings.getValue("credit_field").toString()+"+? where visi_chat_user_id=?";
                }else {
                    query="update "+settings.getValue("members_table")+" set "+settings.getValue("credit_field").toString()+"="+settings.getValue("credit_field").toString()+"+? where "+settings.getValue("id_field")+"=?";
                }              
                try{
                    Connection connection=db.getConnection();
                    PreparedStatement st2=connection.prepareStatement(query);
                    st2.setFloat(1, amount);
                    st2.setInt(2,userId);
                    st2.executeUpdate();
                    st2.close();
                } catch(SQLException ex) {
                    ex.printStackTrace();
                }
            }
            /**
             * Writes one transactions row stamped with Clock.now()/1000. This class uses reason 1
             * and 2 for the two sides of a transfer and 4 for a premium renewal. The insert runs
             * in latin1, and utf8 is restored afterwards.
             */
            private void insertTransaction(int senderId,int reciverId,float amount,int reason){
                db.useLatin1Charset();
                String query="insert into "+config.tablePrefix+"transactions (tra_sender_id,tra_receiver_id,tra_amount,tra_reason,tra_date) values(?,?,?,?,"+Clock.now()/1000+")";
                try{
                    Connection connection=db.getConnection();
                    PreparedStatement st2=connection.prepareStatement(query);
                    st2.setInt(1, senderId);
                    st2.setInt(2, reciverId);
                    st2.setFloat(3, amount);
                    st2.setInt(4, reason);
                    st2.executeUpdate();
                    st2.close();
                } catch(SQLException ex) {
                    ex.printStackTrace();
                }
                db.useUtf8Charset();
            }
            /**
             * Deletes one room, but only when its room_type is 'u'; other room types are never
             * removed here. A roomId that is not numeric becomes 0. Returns true whenever the
             * statement runs, even if no row matched, and false only on a SQLException.
             */
            public Boolean deleteRoom(String roomId){
                int rId=0;
                try{
                    rId=Integer.valueOf(roomId);
                } catch(NumberFormatException ex){
                    
                }
               String query="delete from "+config.tablePrefix+"rooms where room_id=? and room_type='u'";
               try{
                   PreparedStatement st=db.getConnection().prepareStatement(query);
                   st.setInt(1, rId);
                   st.executeUpdate();
                   st.close();
                   return true;
               } catch(SQLException ex) {
                  ex.printStackTrace();
                  return false;
               }        
            }
            /**
             * Removes every room of type 'u' at once, the same rows deleteRoom can remove one at a
             * time. This method does not check dbEnabled.
             */
            public void clearTempRooms(){
               String query="delete from "+config.tablePrefix+"rooms where room_type='u'";
               try{
                   PreparedStatement st=db.getConnection().prepareStatement(query);
                   st.executeUpdate();
                   st.close();
               } catch(SQLException ex) {
                  ex.printStackTrace();
               }
            }
            /**
             * Queues one chat line for log_history and ignores empty messages. The client must
             * carry an "ip" attribute, because it is read through toString().
             */
            public void addChatLog(IClient client, String room,String message,String to){
                if(message.equals("")){
                    return;
                }
                String username=ChatApplication.getUsernameOf(client);
                HashMap args=new HashMap();
                args.put("room", room);

               	// Leave events, and join events whose message is exactly "JoinLeave", are logged
               	// as console lines. For user "user1" with to="Left this room", the entry becomes
               	// message "user1 Left this room", username "|chat console|" and to "".
               	if (to.equals("Left the chatroom")||to.equals("Left this room")||(to.equals("Joined this room")&&message.equals("JoinLeave")))
                {
                    message=username+" "+to;
                    username="|chat console|";
                    to="";
                }

                args.put("message",message);
                args.put("username",username);
                args.put("ip", client.getAttribute("ip").toString());
                args.put("to", to);
                // time and access are stored as Strings because flushLogs casts every value to
                // String and parses these two back into numbers.
                args.put("time", String.valueOf(System.currentTimeMillis()));
                args.put("access", String.valueOf(ChatApplication.getUserTypeLevel(client)));
                logBuffer.add(args);

                // A log_save_time of "0" writes each line at once; with any other value the entry
                // stays buffered until flushLogs is called.
                if (settings.getValue("log_save_time").equals("0")) {
                    flushLogs();
                }
            }
            /**
             * Inserts one moderation report stamped with the current time in seconds. The insert
             * runs in latin1, and utf8 is restored afterwards.
             */
            public void insertReport(int type,String username,String ip,String var,String userIp){
                db.useLatin1Charset();
                String query="insert into "+config.tablePrefix+"reports(r_type,username,r_ip,r_date,r_var,u_ip) values (?,?,?,?,?,?)";
                try{
                    PreparedStatement st=db.getConnection().prepareStatement(query);
                    st.setInt(1, type);
                    st.setString(2, username);
                    st.setString(3, ip);
                    st.setDouble(4,Math.floor(Clock.now()/1000));
                    st.setString(5,var);
                    st.setString(6, userIp);
                    st.executeUpdate();
                    st.close();
               } catch(SQLException ex) {
                  ex.printStackTrace();
               }
                db.useUtf8Charset();
            }
            /**
             * Inserts the buffered log entries one row at a time, in the order they were added.
             */
            public void flushLogs(){
                db.useLatin1Charset();
                for (int i=0;i<logBuffer.size();i++)
                {
                    HashMap args=(HashMap)logBuffer.get(i);
                    String query="insert into "+config.tablePrefix+"log_history(username,room,l_message,l_date,l_ip,l_to,l_access) values(?,?,?,?,?,?,?)";
                    try{
                       PreparedStatement st=db.getConnection().prepareStatement(query);
                       st.setString(1, (String)args.get("username"));
                       st.setString(2, (String)args.get("room"));
                       st.setString(3, (String)args.get("message"));
                       // Converts the stored millisecond time to seconds by integer division; for
                       // example, "12345678" is stored as 12345.
                       st.setDouble(4,Math.floor(Long.parseLong((String)args.get("time"))/1000));
                       st.setString(5, (String)args.get("ip"));
                       st.setString(6, (String)args.get("to"));
                       st.setInt(7, Integer.parseInt((String)args.get("access")));
                       st.executeUpdate();
                       st.close();
                    } catch(SQLException ex) {
                      ex.printStackTrace();
                    }
                }
                db.useUtf8Charset();
                // The buffer is emptied after the loop whether or not every insert worked, so
                // entries that failed are not retried.
                logBuffer.removeAllElements();
            }
        /**
         * Records the room the client is now in on its online_users row, matched by username. A
         * roomId that is not numeric is printed and stored as 0. This method does not check
         * dbEnabled.
         */
        public void setRoomId(IClient client,String roomId){
            String username=client.getAttribute("username").toString();
            String query="update "+config.tablePrefix+"online_users set visi_room_id=? where visi_online_username=?";
            int rId=0;
            try{
                rId=Integer.parseInt(roomId);
            } catch(NumberFormatException ex){
                ex.printStackTrace();
            }
            try{
                PreparedStatement st=db.getConnection().prepareStatement(query);
                st.setInt(1, rId);
                st.setString(2, username);
                st.executeUpdate();
                st.close();
            } catch(SQLException ex) {
                ex.printStackTrace();
            }
        }
   	/**
   	 * Sets a member's invisible flag. Any requested value other than 1 is normalised to 0.
   	 */
   	public void setInvisible(int userId,int invisible){
                String query="";

                if (invisible!=1){
                    invisible=0;
                }
                
                query="select * from "+settings.getValue("members_info_table")+" where visi_chat_user_id=?";
                try{
                    PreparedStatement st=db.getConnection().prepareStatement(query);
                    st.setInt(1, userId);
                    ResultSet rs=st.executeQuery();
                    if(rs.next()){
                        // The request is forced to 0 only when visi_chat_allow_invisible is
                        // present and is not "1". A NULL column or a missing row leaves the
                        // requested value unchanged.
                        if(rs.getString("visi_chat_allow_invisible")!=null){
                        	if(!rs.getString("visi_chat_allow_invisible").equals("1")){
                                invisible=0;
                            }
                        }
                    }
                    rs.close();
                    st.close();
                } catch(SQLException ex) {
                    ex.printStackTrace();
                }


                // The permission lookup above runs even when the database is off; only this update
                // is skipped in that case.
                if(config.dbEnabled){
                    query="update "+settings.getValue("members_info_table")+" set visi_chat_invisible=? where visi_chat_user_id=?";
                    try{
                        PreparedStatement st=db.getConnection().prepareStatement(query);
                        st.setInt(1, invisible);
                        st.setInt(2, userId);
                        st.executeUpdate();
                        st.close();
                    } catch(SQLException ex) {
                        ex.printStackTrace();
                    }
                }
	}	
 	/**
 	 * Returns the shared instance and creates it on the first call.
 	 */
 	public static ScopeRegistry getInstance(){
		if(instance==null){
			instance=new ScopeRegistry();
		}		
		return instance;
 	}
 	/**
 	 * Sets a member's timed ban to end at the current time in seconds plus minutes*60; 15 minutes
 	 * adds 900. An unknown username resolves to id 0 through getUserId, so the update then targets
 	 * visi_chat_user_id 0.
 	 */
 	public void setTimelyBan(String username,int minutes){
            if (config.dbEnabled){
                String banTime=String.valueOf(Clock.now()/1000+(minutes*60));
                String query="update "+settings.getValue("members_info_table")+" set visi_chat_timely_ban="+banTime+" where visi_chat_user_id=?";
                try{
                    PreparedStatement st=db.getConnection().prepareStatement(query);
                    st.setInt(1, getUserId(username));
                    st.executeUpdate();
                    st.close();
                } catch(SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
	/**
	 * Adds an IP string to banip unless the exact same string is already there, so calling it
	 * twice leaves one row. The value is stored as given, so a value like "10.1.*.*" acts as one
	 * of the wildcard patterns that isBanned looks up.
	 */
	public void banIp(String ip){

            if(config.dbEnabled){
                        String query="select * from "+config.tablePrefix+"banip where ip=?";
                        try{
                            Connection myConnection=db.getConnection();
                            PreparedStatement st=myConnection.prepareStatement(query) ;
                            st.setString(1, ip);
                            ResultSet rs=st.executeQuery();
                            if(!rs.next()){
                                PreparedStatement st2=myConnection.prepareStatement("insert into "+config.tablePrefix+"banip (ip) values(?)");
                                st2.setString(1, ip);
                                st2.executeUpdate();
                                st2.close();
                            }
                            rs.close();
                            st.close();
                        } catch(SQLException ex) {
                          ex.printStackTrace();
                        }
            }
	}
   /**
    * Returns the member id for a username, using the same binary-to-utf8 comparison as
    * usernameExists. It returns 0 when the database is off, the name is unknown, or the query
    * fails. Callers pass that 0 on as if it were an id.
    */
   public int getUserId(String username){
        int res=0;
        if(config.dbEnabled){
            String query="select "+settings.getValue("id_field")+" from "+settings.getValue("members_table")+" where CONVERT(CAST("+settings.getValue("username_field")+" as binary) using utf8) = ?";
            try{
               PreparedStatement st=db.getConnection().prepareStatement(query) ;
               st.setString(1, username);
               ResultSet rs=st.executeQuery() ;
               if(rs.next()){
                  res=rs.getInt(settings.getValue("id_field"));
               }
               st.close();
            } catch(SQLException ex) {
               ex.printStackTrace();
            }
         }
        return res;
   }
   /**
    * Marks a member offline, saves their online seconds and last-online value, and deletes the
    * online_users row that userLogin stored under this client id.
    */
   public void userLogout(String clientId,int userId,long loginTime){
                db.useUtf8Charset();
                // The session length is (Clock.now() - loginTime) / 1000, computed before the
                // stored row is read.
                long onlineSeconds=(Clock.now()-loginTime)/1000;
                //check if last_online equals to now
                String query="select * from "+settings.getValue("members_info_table")+" where visi_chat_user_id=?";
                try{
                    PreparedStatement st=db.getConnection().prepareStatement(query);
                    st.setInt(1, userId);
                    ResultSet rs=st.executeQuery();
                    if(rs.next()){
                        if(rs.getString("visi_chat_last_online")!=null){
                            // The stored visi_chat_online_sec is added only when
                            // visi_chat_last_online equals the current Clock.now() value as a
                            // string and the seconds column is non-null. A stored value that
                            // cannot be parsed counts as 0.
                            if(rs.getString("visi_chat_last_online").equals(String.valueOf(Clock.now()))&&rs.getString("visi_chat_online_sec")!=null){
                                // need to add to visi_chat_online_sec
                                long currentValue=0;
                                try{
                                    currentValue=Long.valueOf(rs.getString("visi_chat_online_sec"));
                                } catch(NumberFormatException ex){

                                }
                                onlineSeconds=onlineSeconds+currentValue;
                                // A loginTime of -1 discards the computed session and keeps only
                                // the stored count; for example, a stored "300" is written back as
                                // 300.
                                if(loginTime==-1){
                                    onlineSeconds=currentValue;
                                }
                            }
                        }
                    }
                    rs.close();
                    st.close();
                } catch(SQLException ex) {
                    ex.printStackTrace();
                }
              // The profile update and the online_users delete run with the connection in latin1;
              // the earlier select ran in utf8.
              db.useLatin1Charset();

              if(config.dbEnabled){
                  query="update "+settings.getValue("members_info_table")+" set visi_chat_salt='',visi_chat_is_online=0,visi_chat_last_online=?,visi_chat_online_sec=? where visi_chat_user_id=?";
                  try{
                      PreparedStatement st=db.getConnection().prepareStatement(query);
                      st.setInt(1, Clock.now());
                      st.setLong(2, onlineSeconds);
                      st.setInt(3, userId);
                      st.executeUpdate();
                      st.close();
                  } catch(SQLException ex) {
                      ex.printStackTrace();
                  }

              }
              if(config.dbEnabled){
                  query="delete from "+config.tablePrefix+"online_users where visi_client_id=?";
                  try{
                      PreparedStatement st=db.getConnection().prepareStatement(query);
                      st.setString(1, clientId);
                      st.executeUpdate();
                      st.close();
                  } catch(SQLException ex) {
                      ex.printStackTrace();
                  }
              }
   }
   /**
    * Fills the db, config and settings fields from their singletons; every other method in this
    * class uses these fields.
    */
   public ScopeRegistry(){
		db=DbConnection.getInstance();
		config=ChatConfig.getInstance();
		settings=SiteSettings.getInstance();
   }
	/**
	 * Only on its first call for this instance, sets every member offline and empties
	 * online_users. The flag is set before dbEnabled is checked, so if the database is off at that
	 * first call, later calls still do nothing.
	 */
	public void resetOnlineStatus(){
        if(initialized==false){
            initialized=true;
            if(config.dbEnabled){
                                String query="update "+settings.getValue("members_info_table")+" set visi_chat_is_online = 0";
                                try{
                                   PreparedStatement st=db.getConnection().prepareStatement(query);
                                   st.executeUpdate();
                                   st.close();
                                } catch(SQLException ex) {
                                   ex.printStackTrace();
                                }

                           String query3="delete from "+config.tablePrefix+"online_users";
                           try{
                              PreparedStatement st=db.getConnection().prepareStatement(query3);
                              st.executeUpdate();
                              st.close();
                           } catch(SQLException ex) {
                              ex.printStackTrace();
                           }
		}
        }
	}
   
}
