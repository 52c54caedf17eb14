/*
 * Runs a Red5 chat application whose shared state lives in AppContext, so appStart must finish
 * before any other method here is useful. appStart sets the context and starts a StopJob every 60
 * seconds. appConnect admits or rejects each connection through a fixed chain: connection type,
 * session capacity, a connect-parameter prefix match, exactly one argument, authentication through
 * the JobRunner, guest or member checks, registration in the session handler, then a broadcast.
 * appLeave and appDisconnect remove the session keyed by client id. The three command handlers
 * find the caller's ChatUser by client id, copy the arguments to strings and run whichever
 * commands match.
 */
package com.norvodex.videochat;

import java.util.HashMap;

import app.chat.ChatMember;
import app.chat.ChatUser;
import app.chat.ModeratorUser;
import app.chat3.ChatUtils;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCapableConnection;
import room.ChatRoom;

/**
 * Red5 calls the app* hooks of this MultiThreadedApplicationAdapter on scope and connection
 * events, and clients can call its public Object[] methods as remote services.
 */
public class Application extends MultiThreadedApplicationAdapter {
  
  @Override
  public boolean appStart(IScope scope) {
    // If the parent adapter fails to start, this returns before AppContext is touched, so no
    // context is started and no job is scheduled.
    if (!super.appStart(scope)) {
      return false;
    }
    
    // Initialize Context
    AppContext.setAppKey( getName() );
    // The key and scope are stored before AppContext.start(), so both are already in place when
    // start runs.
    AppContext.setScope( scope );
    
    ChatLogger.log( StringDecoder.lookup("U2R0NmE1cmV0MWlkbmRnMCA4RzZjZmgyYWR0MSA3VjVpN2Q3ZTVvZSA4QzdoMmFi", "d65e1dd086f2d175775e872b858e4b20", "dDgsNSA4UGVvNHdiZTJyMGVkZDYgNWJleTEgZEdkQzBoOGE2dGYuMmNkbzFtNw==" ), 0 );
    
    // Start Application-Context
    AppContext.start();
    
    // Schedule periodic job
    addScheduledJob( 60000, new StopJob() );
    
    // Returning true reports a successful start; from now on the StopJob fires every 60,000 ms.
    return true;
  }
  
  /** Handle client connections */
  @Override
  public boolean appConnect(IConnection conn, Object[] args) {
    // Later calls reach the client through IServiceCapableConnection, and both the cast in
    // setConnection and the casts in the command handlers rely on this check.
    if( !(conn instanceof IServiceCapableConnection) ) {
      rejectClient( StringDecoder.lookup("ZjNhZWk1", "3e5253c833c16bd1726f24f206dcded2", "bDJlNWQz" ) );
      return false;
    }
    
    // The count is read once and used for both the log line and the capacity test, so a connection
    // arriving at the same moment may see the same number.
    int sessionCount = AppContext.getSessionHandler().getRegularCount();    
    
    ChatLogger.log( StringDecoder.lookup("TmJlOHdkIDRjNW9kbjBuZmU4YzB0NGljbzhuYSw5IGRDZXU0cjBy", "b8d45d0f804c8a9de40fb3876eb4a135", "ZmVibjN0OCA3bzZuZWxiaTRuYWUxIDN1NXNiZThyZHM0OjUgZA==" ) + sessionCount, -1 );
    
    // Session
    try{
    		// A ChatException from reading either integer setting rejects the client with its own
    		// reason instead of letting it through.
    		int maximumSessions = AppContext.getSettings().getSettingInt( StringDecoder.lookup("dWJzYmVlcjhfMG", "bbe80da726572f63e5958bad45feb2a3", "xkaWFtN2kydDY=" ) );
    		// Capacity applies only when a second integer setting is above zero. For example, with
    		// count 10, maximum 10 and that setting 0, the client is still admitted. With the
    		// setting at 1, the client is rejected.
    		if( (sessionCount >= maximumSessions) && (AppContext.getSettings().getSettingInt( StringDecoder.lookup("dTdzOWVjcmFfNm", "79ca6f2384b8e447ba7f741764430a1a", "xmaTJtM2k4dDQ=" ) ) > 0) ) {
    			rejectClient( StringDecoder.lookup("YzBoZWFhdDdf", "0ea70711d665ff03bbb7537af7612f5c", "MGY3dTFsMWxk" ) );
    			return false;
    		}
    } catch( ChatException ce ) {
      rejectClient( StringDecoder.lookup("ZjNhYWlh", "3aa8b18188ababd3e21dfabc5bac4ae6", "bDhlYmQx" ) );
      return false;
    }
    
    // Compare the connect parameter with the configured value
    String connectParam = "";
    // The parameter is read only when the key exists and maps to a non-null value; otherwise
    // connectParam stays "" for the comparison below.
    if( conn.getConnectParams().containsKey( StringDecoder.lookup("c2F3NWY2", "a56dd2aa47dc3a7e99196e49a516e881", "VWRyZGwy" ) ) && (conn.getConnectParams().get( StringDecoder.lookup("czF3MGZi", "10bf9da763a39da0d9092b06ddc69ccc", "VWZyOWxk" ) ) != null) ) {
       connectParam = conn.getConnectParams().get( StringDecoder.lookup("czJ3YWZm", "2af62bb8b5c3965d8ba8e8df0d822c11", "VTZyMmxi" ) ).toString();
    }
    try {
      // The prefix comparison runs only when the configured value is non-blank after trimming. An
      // empty or whitespace-only setting skips it entirely.
      if( AppContext.getSettings().getSetting( StringDecoder.lookup("dmVpOXM1aTFjZmgxYTV0MV8w", "e951f1510588c22309ac236a55633002", "czV3OGY4X2NwMmEydDNoMA==" ) ).trim().length() > 0 ) {
        String configValue = AppContext.getSettings().getSetting( StringDecoder.lookup("dmZpMHMxaWJjZmgzYTJ0Y19m", "f01bf32cf1d9e4ee76923041bc2ecf2d", "czF3ZGY5X2VwNGFldGVoNw==" ) ).trim();
        // A prefix is stripped only when it sits at index 0. A match later in the value leaves
        // configValue unchanged.
        if( configValue.indexOf( StringDecoder.lookup("aDR0NnQxcDY6OC9i", "46168bed2f7179198d3aa4f651d8b86e", "L2V3ZHcyd2YuNw==" ) ) == 0 ) {
        	configValue = configValue.substring( 11 );
        }
        if( configValue.indexOf( StringDecoder.lookup("aGJ0NnRjcG", "b6ce064e97325312229611656f6f79a1", "U6MC82LzQ=" ) ) == 0 ) {
        	configValue = configValue.substring( 7 );
        }
        // The client passes only if connectParam starts with one of the two looked-up prefixes
        // followed directly by configValue. Anything after that is allowed, because indexOf only
        // has to return 0.
        if( (connectParam.indexOf( StringDecoder.lookup("aGR0OHQ4cD", "d887830249291f6c6ba92a1518361b65", "c6OC8zLzA=" ) + configValue ) != 0) && (connectParam.indexOf( StringDecoder.lookup("aDV0Y3Q3cDc6Yy8x", "5c77c11d35dec53dfde32b237ec39343", "LzF3ZHczdzUuZA==" ) + configValue ) != 0) ) {
          rejectClient( StringDecoder.lookup("Y2NoNWEydDBfNWE4Y2JjMmUz", "c52058b238cbf8d04342d86187f7dd4a", "czhzY19iZGZlOG5kaTBlNGQz" ) );
          return false;
        }
      }
    } catch( ChatException ce ) {
      // A settings failure here also rejects the client, using a reason separate from the mismatch
      // case above.
      rejectClient( StringDecoder.lookup("YzhoY2FjdDlfYmE3YzJjZGU4", "8cc9b72d8c9d4f15d08d5d4a738ee65a", "c2NzOV9kZDRlZm4xaTVlZGQw" ) );
      return false;
    }
    
    // Params
    if( args.length != 1 ) {
      // Exactly one argument is accepted. Zero or two arguments both reject the client before
      // anything is logged or authenticated.
      rejectClient( StringDecoder.lookup("aTNuOXZjYTJsZGlhZGZfYn", "39c2dafb68db10d81070d425d8ef91be", "U2czhlZHJicDFhMHNkczg=" ) );
      return false;
    }
    
    // The remote address and raw argument are written to the report before authentication, so
    // failed attempts are recorded too.
    ReportWriter.writeLog( StringDecoder.lookup("W2", "cde2159867d7c363844c25d38397c417", "M=" ) + conn.getRemoteAddress() + StringDecoder.lookup("XTQgZWE0cDdwYUM0bzVuY25iZWZjNX", "4e47a45cbf56d582c9f7b4fb08dfcd7a", "Q2IGQtNSA4VDJvY2s5ZWZuNzpiIDQ=" ) + args[0].toString() );
    String userName = args[0].toString();
    
    // create user-session
    try {        	
    	// authenticate either returns a user or throws a ChatException. The throw lands in the
    	// catch below, which removes the token for userName.
    	ChatUser user = AppContext.getJobRunner().authenticate( userName );
    	user.setConnection( (IServiceCapableConnection)conn );
    	user.setMedia( conn.getRemoteAddress() );
    	// The user's name is set to the client id, the same key later used by addUser, getUser and
    	// removeUser.
    	user.setName( conn.getClient().getId() );
			
			// Guests must clear three checks in order: a required setting, no
			// existing session for their key, and free capacity.
			if( user.isGuest() ) {							
				// reject unless the setting is present
				if( !AppContext.getSettings().getSettingBoolean( StringDecoder.lookup("YTRsMWxibzJ3MV8y", "41b21216637d88130e8e7bccb21d4946", "ZzF1NmU2czN0Nw==" ) ) ) {
					// Each guest rejection follows the same order: remove the token, disconnect
					// the user with a reason, then reject the client.
					AppContext.getJobRunner().removeToken( userName );
					user.disconnectWithReason( StringDecoder.lookup("YWNsMGwzb2V3YV85", "c03ea994a68c861228b4ddd499dacfb7", "Zzl1NGVhczZ0OA==" ) );
					rejectClient( StringDecoder.lookup("YTdsZGwwb2V3Y19h", "7d0eca440b23af22b7dee0f78f227db9", "ZzR1NGUwc2J0Mg==" ) );
					return false;
				}
			
				//check if user exists
				if( AppContext.getSessionHandler().hasUser( user.getOwnerId() ) ) {
					// A guest whose owner id already has a session is refused, and the existing
					// session is left as it was. The member branch below behaves differently.
					AppContext.getJobRunner().removeToken(userName);
					user.disconnectWithReason( StringDecoder.lookup("YTdsOXJkZTBhMmQ2eT", "79d0260a1dec7e01006dc6edf8e34b33", "BfYXQxYWRrZWVjbjc=" ) );
					rejectClient( StringDecoder.lookup("YWZsZnJkZTFhZGQ1eT", "ffd1d52ba922f2a87e2ca1d307a0d614", "JfYnRhYTlrMmUybmY=" ) );
					return false;
				}
			
				//check capacity
				if( !AppContext.getSettings().getSettingBoolean( StringDecoder.lookup("YThsNWwyb2N3N183Zzh1YWVhc2F0MV9k", "852c778aaa1d851346bf48c6e5d72d29", "bjhvNV8xbTNvNGQ2ZWJyZmE0dDhvY3I2" ) ) ) {
					// When the boolean setting is false, a guest is admitted only while
					// hasActiveUser is true. When the setting is true, this test is skipped.
					if( !AppContext.getSessionHandler().hasActiveUser() ) {
						AppContext.getJobRunner().removeToken( userName );
						user.disconnectWithReason( StringDecoder.lookup("bjdvMV85bWRvOWQ3Xzhs", "719d978d0873365506e8507d755b921c", "ZG8wZzhnN2UzZDNpNm41" ) );
						rejectClient( StringDecoder.lookup("bjBvMV80bWNvYmQyXzNs", "014cb230623766decde3dec3498acd9d", "MG82ZzJnM2U3ZDZpNm5k" ) );
						return false;
					}
				}
			} else {					
				// check if session exists
				if( AppContext.getSessionHandler().hasUser(user.getOwnerId()) ) {						
					// A member whose owner id is already in use loses both connections: the old
					// session is removed and disconnected, and the new one is rejected. The member
					// must therefore connect again.
					AppContext.getJobRunner().removeToken( userName );
					ChatUser taken = AppContext.getSessionHandler().findUserIgnoreCase(user.getOwnerId());
					AppContext.getSessionHandler().removeUser( taken.getName(), StringDecoder.lookup("bDFvMmcxZ2VlMWQyX2FhZm5kbzl0", "121e12afd9ca45c60328f0075ece93c1", "Y2hhZTRyNV9jcDZsMGEzYzJlOA==" ) );
					taken.disconnectWithReason( StringDecoder.lookup("bDlvN2czZ2ZlYWRlX2FhM243bzh0", "973faea378d2d5488f61190518acf259", "ZGgyZWRyNV80cDhsOGFmYzZlMQ==" ) );
					user.disconnectWithReason( StringDecoder.lookup("bDFvM2dmZzVlY2Q1X2VhOG45bzl0", "13f5c5e899eb9912c7108b8d376ba9cb", "ZWhiZTlyOV8xcDJsY2E3YzFlMA==" ) );
					rejectClient( StringDecoder.lookup("bDNvNmdjZzhlMmRkXzVhMG43bzR0", "36c82d507418b108ce90ed00e6839740", "MWg4ZWJyMV8wcDhsY2FlYzllMA==" ) );
					return false;
				} else {						
					((ChatMember)user).onReset();
				}
			}
    	
    	// add user to session handler
    	AppContext.getSessionHandler().addUser( conn.getClient().getId(), user );
    	
    	// The user is registered before this check. If the connection dropped in the meantime, the
    	// token is removed and the client is rejected.
    	if( !conn.isConnected() ) {
    		AppContext.getJobRunner().removeToken( userName );
    		rejectClient( StringDecoder.lookup("aThuNXY3YWJsNmlkZGNfMH", "857b6dc04799d8fe16442a2b84110d28", "U0czdlOXI5cGRhOHNmc2U=" ) );
    		return false;
    	} else {				
    		// The new client's id, its location and the current per-room user counts are sent
    		// through broadcastInvoke once admission succeeds.
    		user.broadcastInvoke( StringDecoder.lookup("b2VuYUw5bz", "ea942660ad8aebb03ab8bd9f1074d6cb", "RnMmk2bjY=" ), new Object[] {
    			conn.getClient().getId().toString(), user.getLocation(), AppContext.getRoomManager().getRoomUserCounts()
    		} );
    	}
    	
    } catch( ChatException ce ) {
    	// ChatException and any other Exception are handled the same way: the token is removed and
    	// the client is rejected with the same reason.
    	AppContext.getJobRunner().removeToken(userName);
      rejectClient( StringDecoder.lookup("aTFuZHY2YWZsMGkyZDFfNn", "1d6f0216f534f5ddbd8decafa60f2263", "VmczVlM3I0cGZhNXNkc2Q=" ) );
      return false;
    } catch (Exception e) {
    	AppContext.getJobRunner().removeToken(userName);
      rejectClient( StringDecoder.lookup("aTFuZHY2YWZsMGkyZDFfNn", "1d6f0216f534f5ddbd8decafa60f2263", "VmczVlM3I0cGZhNXNkc2Q=" ) );
    	return false;
    }
    
    // The parent's appConnect is reached only after every check above has passed.
    return super.appConnect(conn, args);
  }
  
  /** Handle client leaving scope */
  @Override
  public void appLeave(IClient client, IScope scope) {
    ChatLogger.log( StringDecoder.lookup("bzVuNEFhcGZwNUxlZTFhNHYxZWUsMCBj", "54af5e141e0c0cec999f1d962743cd4d", "YzIdY8uoOWYwGUH6BDiqOvLyYcBsEU==" ) + client.getId() + StringDecoder.lookup("LDggYXNjYzdv", "8ac7ea28ff756ced1bc83a68d86eeef3", "ZXBhZTI6OCBm" ) + scope.getPath(), 0 );
    // Removal uses the client id, which is the key addUser used in appConnect.
    AppContext.getSessionHandler().removeUser( client.getId(), StringDecoder.lookup("ZDRj", "4b327ae248f3cd7120922eaff12a6d8c", "Yg==" ) );
    // The client is disconnected explicitly after its session is removed, before the parent's
    // leave handling runs.
    client.disconnect();
    super.appLeave(client, scope);
  }

  @Override
  public void appDisconnect(IConnection conn) {
    String id = conn.getClient().getId();
    // Only the client id is logged here; appLeave also logs the scope path.
    ChatLogger.log( StringDecoder.lookup("bzluNERjaThzOGNkbzJuN25mZTJjN3QwLD", "94c88d27f2701b2ba4cd947876784ab4", "EgYmMybGJpYWU0bmN0ZCA5aTRkNzo4IDc=" ) + id, 0 );    
    // This removes the same client-id key as appLeave, but passes a different reason string.
    AppContext.getSessionHandler().removeUser( id, StringDecoder.lookup("ZDVj", "5a17de0802e3d4820b41682e3cb05f9d", "YQ==" ) );
    super.appDisconnect(conn);
  }
  
  /**
   * Handle user-messages
   */
  public void user_cmd( Object[] args ) {
    // getConnectionLocal returns the connection behind the current remote call. The cast holds
    // because appConnect admits only service-capable connections.
    IServiceCapableConnection client = (IServiceCapableConnection)Red5.getConnectionLocal();
    ChatUser user = null;
    
    // A ChatException leaves user null, and the client then gets the same error reply as an
    // unknown client.
    try {
      user = AppContext.getSessionHandler().getUser( client.getClient().getId() );
    } catch( ChatException ce ) {}
    
    if( user == null ) {
      // The error reply goes only to the calling connection, since no session exists to broadcast
      // through.
      client.invoke( StringDecoder.lookup("b2RuZUUzcm", "de3ead24c471bfccb1179f22b2e18ca8", "VyYW9kcjI=" ), new Object[] { StringDecoder.lookup("bmFvNV85YThj", "a5980488a00d22946f9daf07dc17eae4", "MGM0ZThzOHNh" ), StringDecoder.lookup("bjdvN185YTdj", "7797775b980df87d0d9503977fb620b1", "N2M3ZTVzYnM5" ), "" });
      return;
    }
    
    // Arguments that are missing or null keep the shared "" literal. The tests below treat an
    // empty argument as not given; only a profile value and a lowered hand's reason may be empty.
    String cmd = "";
    String arg1 = "";
    String arg2 = "";
    String arg3 = "";
    String arg4 = "";
    
    if( args.length > 0 ) {
      cmd = args[0].toString();
    }
    if( args.length > 1 ) {
    	// A null second argument is mapped explicitly to "", matching what the later arguments get
    	// through their null checks.
    	if( args[1] == null ) {
    		arg1 = "";
    	} else {
    		arg1 = args[1].toString();
    	}
    }
    if( args.length > 2 && args[2] != null) {
      arg2 = args[2].toString();
    }
    if( args.length > 3 && args[3] != null) {
      arg3 = args[3].toString();
    }
    if( args.length > 4 && args[4] != null) {
      arg4 = args[4].toString();
    }
    
    // The check requires arg2 to be non-empty, although only arg1 and arg4 are passed on.
    if( cmd.equals( StringDecoder.lookup("amFvNG", "a4a1f16da95a34f8f3634fd3c0cfb61c", "lhbjE=" ) ) && !arg1.equals("") && !arg2.equals("") && !arg4.equals("") )
      user.routeMessage( arg1, arg4 );
    
    // arg3 may be empty here; enterRoom receives it as given.
    if( cmd.equals( StringDecoder.lookup("cGNyZGk1dmRhMHRh", "cd5d0a0d012840dcd070d43f1bc4154d", "ZTBfZG0wczFnMg==" ) ) && !arg1.equals("") && !arg2.equals("") )
      user.enterRoom( arg1, arg2, arg3 );
      
    if( cmd.equals( StringDecoder.lookup("czJlM3Q3UGFyNW81", "237a55c242861453bdac84e2c9351e40", "cGNlMnI0dDJ5OA==" ) ) && !arg1.equals("") && arg2 != "" ) {
      // Only an exact match with the looked-up string gives true; any other value, including "",
      // gives false.
      if( arg3.equals( StringDecoder.lookup("eTBl", "0cffdc97696e76d6cd574525a22bbe9b", "Y3Nm" ) ) ) {
        user.applyUpdate( arg1, arg2, true );
      } else {
        user.applyUpdate( arg1, arg2, false );
      }
    }
        
    // The view request needs only a non-empty target in arg1.
    if( cmd.equals( StringDecoder.lookup("dmRpZGU3dz", "dd738a6f92de2383c748995b38ef6528", "NjOGFhbTY=" ) ) && !arg1.equals("") )
      user.requestView( arg1 );
    
    if( cmd.equals( StringDecoder.lookup("YTZsN2w1b2V3", "6701b8277e9f31c201e0804e52848746", "MGMwYWJtYQ==" ) ) && !arg1.equals("") ) {
      // The presence flag is true only when arg2 equals the looked-up value; a missing arg2 yields
      // false.
      if( arg2.equals( StringDecoder.lookup("eThl", "852e4907a29c2655f536adc0c7726059", "NXMy" ) ) ) {
        user.notifyPresence( arg1, true );
      } else {
        user.notifyPresence( arg1, false );
      }
    }
    
    if( cmd.equals( StringDecoder.lookup("cmJhN2liczJl", "b7b2eaa628a3e1bf3ccc3abd32b03909", "ZUhhYWFuNmQy" ) ) && !arg1.equals("")  ) {
      // This command reads its flag from arg1 itself, unlike the others, which use arg2 or arg3.
      if( arg1.equals( StringDecoder.lookup("eWJl", "b527f8e2b5e5a543dfb6d79c79e22f01", "NXMy" ) ) ) {
        user.raiseHand( true );
      } else {
        user.raiseHand( false );
      }
    }
    
    // This always lowers the hand, whatever arg1 contains.
    if( cmd.equals( StringDecoder.lookup("ZTduMWE2YjJsY2Vm", "7162cfcf7dd48c41dc7bf7d28b4e5816", "UGN1ZmI3TWRpZGM0" ) ) && arg1 != "" ) {
      user.raiseHand( false );
    }
    
    if( cmd.equals( StringDecoder.lookup("aTdzNk9jbmVs", "76ce1e155af72726a516ecccbc65415e", "MWllbjFlNQ==" ) ) && !arg1.equals("") ) {
    	// The reply says whether the target is invisible. Moderators always get the second status
    	// value. A ChatException sends no reply.
    	try {
    		// The target is found by a case-insensitive lookup, so the caller need not match its
    		// exact case.
    		ChatUser to = AppContext.getSessionHandler().findUserIgnoreCase( arg1 );
    		// An unknown target returns quietly with no reply to the caller.
    		if( to == null ) return;
    		HashMap properties = new HashMap();
    		properties.put( StringDecoder.lookup("dWRzNmVlcmZu", "d6efef404ae0fb0de1c7dd74f917c25b", "ZWFmbTRlMA==" ), to.getOwnerId() );
    		if( to.isInvisible() && !user.isModerator() ) {
    			properties.put( StringDecoder.lookup("czh0MWFh", "81ae4f118f49e828c4d9f7f74c450f40", "dGV1NHNm" ), StringDecoder.lookup("bjFv", "158ab4fe36916831d71a02a17e128f4b", "NQ==" ) );
    		} else {    			
    			properties.put( StringDecoder.lookup("czl0ZmE4", "9f883714ca8454eb049201d45661d7a4", "dDh1M3M3" ), StringDecoder.lookup("eWFl", "a7969a17f3427ff2716b5d9bf0ee2a6b", "N3M5" ) );
    		}
    		// The reply carries the target's owner id, a status value and the target's own
    		// property map.
    		properties.put( StringDecoder.lookup("cGRyN29iZj", "d7b0ea7807bcc3311ef6d05d2a8c0bdb", "BpZWxhZTc=" ), to.toProperties() );
    		// The status reply is sent only to the calling connection, not broadcast.
    		client.invoke( StringDecoder.lookup("aWZzN09ibmFs", "f7ba2b29bbb40c63c20c824849f5f2da", "MmlibjJlOQ==" ), new Object[] { properties } );
    	} catch( ChatException ce ) {}
  	}
    
    // These commands are accepted only while isGuest is false. That is the case in which the user
    // is handled as a ChatMember.
    if( !user.isGuest() ) {      
      if( cmd.equals( StringDecoder.lookup("czN5NG", "341d9e8a3474e622c8ba66bea99a7fc1", "4xY2Q=" ) ) ) {
        // Any exception from sendJoinEvent is swallowed here, so the client gets no error.
        try {
          ((ChatMember)user).sendJoinEvent();
        } catch( Exception e ) {}
      }
      
      // Room creation, deletion and adding a user each need a non-empty arg1 and act through the
      // ChatMember cast.
      if( cmd.equals( StringDecoder.lookup("czNoYm80dzlS", "3b497adbf5b724dabdc2e864ec2573bf", "N29hb2RtYg==" ) ) && !arg1.equals("") )
        ((ChatMember)user).createRoom( arg1 );
      if( cmd.equals( StringDecoder.lookup("ZDBlZGxhZWJ0OW", "0dab9f6af8cdb654bb9ceb111f5461f4", "VmUjZvYW9mbTg=" ) ) && !arg1.equals("") ) 
        ((ChatMember)user).deleteRoom( arg1 );
      if( cmd.equals( StringDecoder.lookup("a2RpZWM2azBS", "de609be40701dbeb9a717f54bc89ea35", "OW9ib2VtNA==" ) ) && !arg1.equals("") )
        ((ChatMember)user).addUserToRoom( arg1 );
      
      // This command also calls sendJoinEvent, but without a try, so an exception from it
      // propagates out of user_cmd.
      if( cmd.equals( StringDecoder.lookup("bDRvZWE4ZDRQMXIz", "4e841380278da9c78adbb1ef307efd9c", "bzhmMGkybDdlOA==" ) ) )
        ((ChatMember)user).sendJoinEvent();
      
      if( cmd.equals( StringDecoder.lookup("c2FlYm4xZGZjM3", "ab1f34afd61cd6f3b9171870eae0abeb", "I0ZWFkZmlkdDY=" ) ) && !arg1.equals("") && !arg2.equals("") ) {
      	// This command only sends an error reply and returns early, ending user_cmd.
      	client.invoke( StringDecoder.lookup("bzFuMkU4cj", "1289bb96bd02a00ee40e5bc8e0d1ff52", "lyYm9icjk=" ), new Object[] { StringDecoder.lookup("bmFvN181YTVj", "a755603e6cebc4937b234bfb99eac34f", "NmMwZTNzZXM2" ), StringDecoder.lookup("bmNvOV81YTJj", "c9529c20f373e8a86a11757cd1a671dd", "OWNjZTJzMHNm" ), "" });
        return;
			}
      
    }
  }
  
  /**
   * Finds the caller and parses up to two arguments the same way as user_cmd, then runs room-level
   * commands.
   */
  public void room_cmd( Object[] args ) {
    IServiceCapableConnection client = (IServiceCapableConnection)Red5.getConnectionLocal();
    ChatUser user = null;
    
    try {
      user = AppContext.getSessionHandler().getUser( client.getClient().getId() );
    } catch( ChatException ce ) {}
    
    if( user == null ) {
      client.invoke( StringDecoder.lookup("bzVuYUU1cj", "5a57ca320c926088c507203e54c76be2", "dyY29hcjM=" ), new Object[] { StringDecoder.lookup("bmNvNl9kYTNj", "c6d323aaf5761296d31a7c5a12e689e3", "MmMzZWFzYXNm" ), StringDecoder.lookup("bjNvYV84YWVj", "3a8e0ed195da768d7105092c1aabae96", "MGNlZWRzMXM5" ), "" });
      return;
    }
    
    String cmd = "";
    String arg1 = "";
    String arg2 = "";
    
    if( args.length > 0 ) {
      cmd = args[0].toString();
    }
    if( args.length > 1 ) {
    	if( args[1] == null ) {
    		arg1 = "";
    	} else {
    		arg1 = args[1].toString();
    	}
    }
    if( args.length > 2 && args[2] != null) {
      arg2 = args[2].toString();
    }
    
    // load user's room
    ChatRoom room = user.getRoom();
    // A null room sends an error broadcast, but the method goes on. Only the public-message
    // command below checks room again.
    if( room == null ) {
    	user.broadcastInvoke( StringDecoder.lookup("bzRuOUUxcj", "49141976c1b91a77cfc3f2efea47abea", "RyMW85cjc=" ), new Object[] { ChatUtils.buildErrorMap( cmd, StringDecoder.lookup("bWF1ZHMydDZf", "ad26122fc99bd5b4027b2d9b0356f485", "MWoybzJpZm5j" ), cmd ) } );
    }
    
    // handleSetting runs whether or not the user has a room.
    if( cmd.equals( StringDecoder.lookup("czRlZHQwUzZ0", "4d06696d216ee372b57f120e758f7d6f", "NmE5dDZ1ZHMy" ) ) && !arg1.equals("") )
      user.handleSetting( arg1, arg2 );
    
    if( cmd.equals( StringDecoder.lookup("cGV1YWI3bGZp", "ea7fcda3acdeca0e9a5b8154266a53c1", "Y2NkbWFzM2dh" ) ) && !arg1.equals("") && room != null ) {
    	// Messages are sent through the room object, with the caller as sender and arg2 as an
    	// extra value.
    	room.sendPublicMessage( user, arg1, arg2 );
    }
    
    if( cmd.equals( StringDecoder.lookup("aTNuZXYz", "3e3d4c05b26d41a949cdbc1c6d8492fd", "aWR0NGVj" ) ) && !arg1.equals("") ) {
    	// callRemote needs only a non-empty arg1 and, like handleSetting, does not depend on the
    	// room.
    	user.callRemote( arg1 );
    }
  }
  
  /**
   * Moderator-only commands, looked up and parsed like room_cmd, with a block list checked before
   * any command runs.
   */
  public void admin_cmd( Object[] args ) {
    IServiceCapableConnection client = (IServiceCapableConnection)Red5.getConnectionLocal();
    ChatUser user = null;
    
    try {
      user = AppContext.getSessionHandler().getUser( client.getClient().getId() );
    } catch( ChatException ce ) {}
    
    if( user == null ) {
    	// Unlike the other handlers, the missing-user reply here is built with
    	// ChatUtils.buildErrorMap.
    	client.invoke( StringDecoder.lookup("b2VuYkU0cm", "eb4d2e3649fc402f12e7ccf75cf8d2f0", "RyMm9lcjM=" ), new Object[] { ChatUtils.buildErrorMap( StringDecoder.lookup("YTFjMWM0", "114fdf25b28c1d87f0731b13fd785b0e", "ZWZzZHNm" ), StringDecoder.lookup("bjdvM185YTJj", "7392d4c888ce7ade783366faa2683122", "ZGM0ZWNzOHM4" ), "" ) } );
      return;
    }
    
    String cmd = "";
    String arg1 = "";
    String arg2 = "";
    
    if( args.length > 0 ) {
      cmd = args[0].toString();
    }
    if( args.length > 1 ) {
    	if( args[1] == null ) {
    		arg1 = "";
    	} else {
    		arg1 = args[1].toString();
    	}
    }
    if( args.length > 2 && args[2] != null) {
      arg2 = args[2].toString();
    }
    
    // Non-moderators are turned away before the cast to ModeratorUser. The cast depends on this
    // check.
    if( !user.isModerator() ) {
    	user.broadcastInvoke( StringDecoder.lookup("bzRuN0Vkcm", "47dcbac797014ffc9a24c598e63e803b", "NyYm9hcmM=" ), new Object[] { ChatUtils.buildErrorMap( cmd, StringDecoder.lookup("bjNvY18xYTlj", "3c19a2f4640596a8638fc39baab103a8", "YWMyZWZzNHM2" ), cmd ) } );
    	return;
    }
    
    // The cast is reached only after the isModerator check above has returned for everyone else.
    ModeratorUser mod = (ModeratorUser) user;
    
    // Commands that are rejected here
    String[] blocked;
    
    blocked = new String[]{ StringDecoder.lookup("aTduM3Y1aThz", "7358a31e2ef8f75f5c69138f9cccd224", "YWkzYjFsZWUy" ), StringDecoder.lookup("Y2VsM2U1YTlyMEE2bGZs", "e35906f8515cd01767681a81cb8bee3b", "OFM1YzFyNWVjZWRuMHMx" ), StringDecoder.lookup("Z2JsZG85YmZh", "bd9f6f4d0679ed2709413fe9d27fcf37", "NmxmbTRzZGcw" ), StringDecoder.lookup("bzhuNGw0aTRuZWU1", "8444e5d5f74a2fd8ba2304ca7dcdf2e3", "X2R1NXNmZTdyNHNh" ), StringDecoder.lookup("a2VpZWM4az", "ee87be738b326b73d27d8fd08e41b6b0", "dfYmllZDc=" ), StringDecoder.lookup("Y2RsZm83c2Jl", "dfb183fab0133c1992fc6d4bc3a45b20", "ZmM2YWJtYg==" ), StringDecoder.lookup("YzdsMW9iczJl", "71b255089bb2145fd86084e9503e3c28", "NW01aTBjOA==" ), StringDecoder.lookup("dGFhMWs0ZW", "a14f15bfbbfb9b552e93ec508f08d867", "ZNMWk1Y2I=" ), StringDecoder.lookup("ZzRh", "487094b08df0e359e088a4fa63b18fb1", "OGc3" ), StringDecoder.lookup("YmVsNG8zY2Jr", "e43be2ea479b9b4cf3010182203ff9c2", "ZVQyZWV4YXQ0" ) };
    
    Boolean allow = true;
    // The loop scans the whole list without stopping early; any match sets allow to false.
    for( int i = 0; i < blocked.length; i++ ) {
      if( cmd.equals( blocked[i] ) ) allow = false; 
    }
    
    if( allow == false ) {
    	user.broadcastInvoke( StringDecoder.lookup("bzJuZEUxcj", "2d130c38c8a42e370366835548f33d97", "NyMG9jcjM=" ), new Object[] { ChatUtils.buildErrorMap( StringDecoder.lookup("YTRjN2My", "472483811c43599f49e47d15f45ce5fe", "ZTRzOHMz" ), StringDecoder.lookup("bjVvN19hYTdj", "57a7a6ee5ebddf85dc4432adbc8b4f39", "YWM2ZWVzZXM1" ), "" ) } );
      // Besides the error sent to the client, a fixed message is printed to standard output.
      System.out.println( StringDecoder.lookup("aDJlYnIwZTIgNG4wbzMg", "2b024030c71e0616253d6cb0c1ebf08d", "MGFjYzdjMWVlczBzNg==" ) );
      
      return;
    }
    
    if( cmd.equals( StringDecoder.lookup("azdpZG", "7d4bdb622fbc2ead6182983ec6b136d4", "M0a2I=" ) ) && !arg1.equals("") && !arg2.equals("") ) {
    	int length = 0;
    	// A non-numeric arg2 leaves length at 0. For example, "30" gives 30 and "abc" gives 0, and
    	// either value is passed to kickUser.
    	try{ length = Integer.valueOf( arg2 ); } catch( NumberFormatException nfe ) {}
    	ChatUser who = null;
    	// A ChatException from the lookup is treated like a missing user, and the caller gets the
    	// not-found error map with arg1.
    	try{ who = AppContext.getSessionHandler().findUserIgnoreCase( arg1 ); } catch( ChatException ce ) {}
			if( who == null ) {
				user.broadcastInvoke( StringDecoder.lookup("bzRuZUU1cm", "4e5d5fdd7beb5278a684668d11963239", "RyNW9mcmQ=" ), new Object[] { ChatUtils.buildErrorMap( StringDecoder.lookup("azhpMm", "82b152964cd258f8eaf26f322edf8670", "NiazE=" ), StringDecoder.lookup("bjBvOXRhXzJvY2", "09a2cd5c8fff35748825dc7fe60b9827", "5kbDVpY244ZWY=" ), arg1 ) } );
					return;
			}
			mod.kickUser( who, length );
    }
    // Banning uses the same case-insensitive lookup and not-found reply as kicking, but takes no
    // duration.
    if( cmd.equals( StringDecoder.lookup("YjBhZm42", "0f67a6f579b24afb601f96290bd7aa91", "aTdwYQ==" ) ) && !arg1.equals("") ) {
    	ChatUser who = null;
    	try{ who = AppContext.getSessionHandler().findUserIgnoreCase( arg1 ); } catch( ChatException ce ) {}
			if( who == null ) {
				user.broadcastInvoke( StringDecoder.lookup("b2ZuYUVlcm", "faebb840eefa1493b97a5ef60c441344", "JyYm84cjQ=" ), new Object[] { ChatUtils.buildErrorMap( StringDecoder.lookup("a2FpYW", "aadc425a19aa17ac015628f13b87dfb6", "Nka2M=" ), StringDecoder.lookup("bjZvOXQ5X2RvMm", "699d2be306238be47500e312989b9e88", "5ibGVpM24wZTY=" ), arg1 ) } );
					return;
			}
			mod.banUser( who );
		}
    
    // Gagging passes the raw arg1 name to gagUser, with no lookup and no not-found reply.
    if( cmd.equals( StringDecoder.lookup("ZzVh", "52a2ddde23b8b97cd9efc395370bb002", "Mmdh" ) ) && !arg1.equals("") && !arg2.equals("") ) {
      int level = 0;
      // A non-numeric level falls back to 0, the same way as the kick length.
      try { level = Integer.valueOf( arg2 ); } catch( NumberFormatException nfe ) {}
      mod.gagUser( arg1, level );
    }
    
    // The IP request needs only a non-empty arg1 and goes straight to showIp.
    if( cmd.equals( StringDecoder.lookup("ZzZlMnRj", "62c31abcf785f59dd8ab19357743b153", "aTNwMQ==" ) ) && !arg1.equals("") ) {
    	((ModeratorUser)user).showIp( arg1 );
		}
  }
  
  /**
   * Ignores its arguments and writes one fixed log entry.
   */
  public void logStatus( Object[] args ) {
    ChatLogger.log( StringDecoder.lookup("cDFpNW", "1519cd13f56d5371d03c4fb86ae287ea", "4xZzk=" ), -1 );
  }
  
}
