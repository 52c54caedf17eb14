/*
 * Admits or refuses Red5 chat connections and routes calls made by connected clients to helper
 * singletons. On start it loads the XML settings, wires up the ClientSessions, dispatcher and
 * cache singletons, deletes old files and schedules an hourly cleanup plus an optional expiry job.
 * appConnect runs a chain of checks: saved state, access, referring URL, client limit, argument
 * count, name rules and authorization. It then seeds client attributes and builds a StreamSession
 * before accepting. appLeave undoes the registration, and the relay methods forward a call only
 * when ClientSessions grants the matching right, otherwise replying with an error callback.
 */
package app.chat4;

import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import com.norvodex.videochat.StringDecoder;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.exception.ClientRejectedException;

public class ChatApplication extends ApplicationAdapter {
    /**
     * These six singletons are fetched in appStart and stay null until then, so every connect and
     * relay method assumes appStart has completed.
     */
    private ClientSessions userManager;
    private XmlConfig appInfo;
    private SettingsCache config;
    private CommandHandler dispatcher;
    private ChatCommandDispatcher handler;
    private ChatHistoryHandler streamHandler;
    /**
     * Stored by appStart and used by appStop in place of the scope Red5 passes in.
     */
    private IScope scope = null; 
    
    @Override
    public boolean appStart(IScope appScope) {
        // If the base adapter refuses to start, return before any singleton is touched, which
        // leaves the fields null.
        boolean result = super.appStart(appScope);
        if (!result) return false;

        
        // Red5 pings clients with a 20 second TTL and sweeps ghost connections every 30 seconds.
        setClientTTL(20);
        setGhostConnsCleanupPeriod(30);
        // Seeds the shared static timestamp with the current time in whole seconds, not
        // milliseconds.
        SettingsCache.lastCleanupTime = System.currentTimeMillis() / 1000;
        
        
        appInfo = XmlConfig.getInstance();
        // pathSuffix is assigned before load() is called, so load sees this application's name.
        appInfo.pathSuffix = this.getName();
        appInfo.load();

        
        config = SettingsCache.getInstance();

        
        userManager = ClientSessions.getInstance();
        userManager.init();
                
        
        dispatcher = CommandHandler.getInstance();
        handler = ChatCommandDispatcher.getInstance();
        streamHandler = ChatHistoryHandler.getInstance();
        scope = appScope;
        // ClientSessions gets the same scope that this adapter keeps.
        userManager.scope = appScope;
        
        
        // initOnce runs before clearExpired, so the adapter is set up before expired entries are
        // removed.
        VideoChatAdapter.getInstance().initOnce();
        VideoChatAdapter.getInstance().clearExpired();
        
        
        config.cleanOldFiles(appScope);

        
        // 3,600,000 ms is one hour between CleanupJob runs.
        addScheduledJob(3600000, new CleanupJob());
        
        
        // parseInt throws NumberFormatException when the setting is not numeric, and that ends
        // appStart. The value is in minutes: 30 gives 30 × 60000 = 1,800,000 ms, while zero or a
        // negative value schedules no ExpiryJob.
        int expiryMinutes = Integer.parseInt(SettingsCache.getInstance().getValue(StringDecoder.decode("bDNvOWdiX2FzY2F" +
                "mdm", "39bacff83551899982d2abe5928ac425", "ZlOF8zdDVpNW0xZTg=")));
        if (expiryMinutes > 0)
            addScheduledJob(expiryMinutes * 60000, new ExpiryJob());

        return true;
    }
            
    @Override
    public void appStop(IScope scope) {
    	// Passes the scope saved in appStart, not the method argument.
    	super.appStop(this.scope);
   	}
    
    @Override
    public boolean appConnect(IConnection connection, Object[] params) {    	
    	// Only service-capable connections can receive the callbacks used below; any other kind
    	// falls through to the final return false.
    	if (connection instanceof IServiceCapableConnection) {
    		
            
            // Saved state is restored before the access check, so that check sees it. A true
            // result from hasAccess refuses the client.
            VideoChatAdapter.restoreClientState((IServiceCapableConnection)connection);
            if (VideoChatAdapter.hasAccess((IServiceCapableConnection)connection)) {
                rejectClient(StringDecoder.decode("aTRwM2Iw", "4301615185c0c72e0a8e3cc9c6c3effb", "YTFuNg=="));
                return false;
            }
            
            
            // Stays empty when the connect parameters lack the key or map it to null. An empty URL
            // then fails both prefix tests below whenever a referrer rule is configured.
            String clientUrl = "";
            if ((connection.getConnectParams().containsKey(StringDecoder.decode("czR3MmY2", "426d9e06f7ba542f1c45a943ab62796b", "VWRyOWxl"))) && (connection.getConnectParams().get(StringDecoder.decode("czh3NGY1", "8458cc4e8dce67c32fd7ba716b0e4615", "VThyY2xj")) != null))
                clientUrl = connection.getConnectParams().get(StringDecoder.decode("czN3Y2Zj", "3cce15a40bd78d4b4e7f9eb5633215a2", "VWVyMWw1")).toString();
            
            
            // The referrer rule applies only when the configured value is non-blank after
            // trimming.
            if (config.getValue(StringDecoder.decode("djhpM3NhaWNjZWgzYTV0MV84", "83ace351862a2c71c9efc09e05077b31", "czZ3MmZhXzJwY2E3dDFoYw==")).trim().length() > 0) {
                String pUrl = config.getValue(StringDecoder.decode("djdpYXNhaTJjYWg3YTB0ZF83", "7aa2a70d7d25d4cf3a5fb9cacb3b8c0c", "c2R3MmY1X2RwNGFjdGZoMw==")).trim();
                // Removes an 11-character or a 7-character leading prefix from the configured
                // value when present, so the test below can prepend its own prefixes.
                if (pUrl.indexOf(StringDecoder.decode("aDd0OHQ4cDA6MS8z", "788013b9ef7069cdbf513c53e56f4f06", "L2J3OXdld2YuNw==")) == 0)
                    pUrl = pUrl.substring(11);
                if (pUrl.indexOf(StringDecoder.decode("aDF0N3RjcD", "17c11b35dba3d2991b6eec461ab0c2eb", "E6MS9iLzM=")) == 0)
                    pUrl = pUrl.substring(7);
            
                // indexOf(...) != 0 means "does not start with". The client is refused only when
                // its URL starts with neither decoded prefix followed by the trimmed value.
                if (clientUrl.indexOf(StringDecoder.decode("aDV0NnRhcD", "56a45ff144f03f0264121934287919c9", "Q6NS9mL2Y=") + pUrl) != 0)
                    if (clientUrl.indexOf(StringDecoder.decode("aDB0ZXQ2cDk6MS81", "0e6915ad37938ef62a52299fcb478091", "L2F3ZHczdzcuOQ==") + pUrl) != 0) {
                        rejectClient(StringDecoder.decode("YzNoYWFldGNfY2FmYzhjYWUy", "3aeccf8a2cb7cb06c5a946148644bde9", "c2NzYl83ZGNlYm4waTZlY2Q1"));
                        return false;
                    }
            }
            
            
            // Counts the scope's clients that carry a marker attribute, as the current user count.
            int totalClients = 0;
            for (IClient c : connection.getScope().getClients())
            if (c.hasAttribute(StringDecoder.decode("dTFzY2VjcjFu", "1cc18eab953c8f50d1b2429e946ba494", "OGFlbWFlYg=="))) 
            	totalClients++;
            // The limit applies only when it is positive. With a limit of 50 and 50 marked
            // clients, the 51st is refused, and a limit of 0 turns the check off.
            if ((totalClients >= config.getInt(StringDecoder.decode("dTFzY2VlcjBfOG", "1ce0848eae5c0e52cdf9203456f86552", "w0aThtZWlhdGU="))) &&
                (config.getInt(StringDecoder.decode("dTRzM2UxcjFfZW", "4311ea802add0fed274e0fc3aa0d3aa8", "xhaThtMGkydGE=")) > 0)) {
                rejectClient(StringDecoder.decode("Y2ZoMWEwdDhf", "f1081fd6f92037688bbd0f0dc7482681", "MWZmdWRsNmxm"));
                return false;
            }
            
            
            // Five arguments are required, so indexes 0 to 4 are safe to read below, while index 5
            // (fps) is optional.
            if (params.length < 5) {
                rejectClient(StringDecoder.decode("aThuYnY3YTFsZWllZDdfMn", "8b71ee72a4cc2c86894e051bce867e83", "VhczRlY3JjcDJhY3M4czY="));
                return false;
            }
                       
            
            String userName = "";
            String email = "";
            
            int userID = 0;
            int height = 0;
            float fps = 0;
            // Country default used when params[3] is null.
            String country = StringDecoder.decode("bjVv", "58f0a103d31b8d1d0f5d53c6ccdbb8b0", "OA==");
            
            if (params[0] != null) {
                userName = params[0].toString();
                // Truncation to 40 characters happens before trimming, so surrounding spaces count
                // toward the 40.
                if (userName.length() > 40)
                    userName = userName.substring(0, 40);
                // A name is refused if it starts with one reserved prefix or equals one of three
                // reserved names.
                if ((userName.indexOf(StringDecoder.decode("X2RsOGVh", "d8abb95523dd4253de898d946b3d6315", "dmJlYmw5")) == 0) ||
                    (userName.equals(StringDecoder.decode("XzJwM2Fjcj", "23c6cbb756b64b5cadc3d661e1c295dc", "ZlY25idGI=")))
                    || (userName.equals(StringDecoder.decode("XzhyYm9k", "8bd2202c7b4da960bf52129b91728072", "bzJ0Mg=="))) ||
                    (userName.equals(StringDecoder.decode("dWNuZWQzZWJm", "ce3b8c38a11d835938452a78b592edeb", "OGljbjNlOGRh")))) {
                    rejectClient(StringDecoder.decode("dWRzM2VkcmNuNmFlbTJlZF81bjNv", "d3dc6e2d5335926688e5b8f11391f519", "M3Q1XzlhMmw2bDZvOHc4ZWVkNQ=="));
                    return false;
                }
            }
            // The name is trimmed before the block-list and name-in-use checks.
            userName = userName.trim();
            if (MessageFilter.isBlocked(userName)) {
                rejectClient(StringDecoder.decode("dTZzZmUycjNuNmFkbWNlMF80bmZv", "6f236dc04fde5147ba768e384216e320", "ZHRlXzVhMWw0bDdvYndhZTdkNg=="));
                return false;
            }
            if (params[1] != null)
                email = params[1].toString();
            if (params[2] != null) {
	            // A non-numeric ID is ignored and userID stays 0; height and fps below behave the
	            // same way.
	            try {
	                userID = Integer.valueOf(params[2].toString());
	            } catch (NumberFormatException nfe) {}
            }
            if (params[3] != null)
                country = params[3].toString();
            
            if (params.length > 4)
                if (params[4] != null) {
	                try {
	                    height = Integer.valueOf(params[4].toString());
	                } catch (NumberFormatException nfe) {}
                }
            
            if (params.length > 5)
                if (params[5] != null) {
	                try {
	                    fps = Float.valueOf(params[5].toString());
	                } catch (NumberFormatException nfe) {}
                }

            
            
            // A client with no email must pass isAuthorized when the decoded setting equals the
            // decoded constant.
            if ((email.length() == 0) && (config.getValue(StringDecoder.decode("YTJsNWw2b2F3NV81ZzB1MmUxc2R0ZV82", "256a55021de67257567936871db49755", "bjdvMl81bTdvNWQ2ZTdyOWEzdDZvOHI3")).equals(StringDecoder.decode("bjJv", "2f726661f30c01e1758e5b6913fbc794", "Zg==")))) {
                if (!userManager.isAuthorized((IServiceCapableConnection)connection)) {
                    rejectClient(StringDecoder.decode("bjlvYV9mbWRvMGRhX2Fs", "9afd0aab8d642ae134b70f19c2b5a423", "Ym84Z2RnNmU0ZDJpYW5l"));
                    return false;
                }
            }

            
            // Clients with an empty email also need the boolean setting to be on and a name not
            // already in use. Clients with an email skip the name-in-use check.
            if (email.length() == 0) {
                if (!config.getBoolean(StringDecoder.decode("YTlsMmxlbzF3Y19j", "92e1cc3d8f196ae88c936c8560bc8daf", "ZzN1ZGU4c2Z0MQ=="))) {
                    rejectClient(StringDecoder.decode("YTVsNmxjbzB3Nl81", "56c065c687ca7c86adc04b6de6448be3", "Z2N1NmU4czd0Yw=="));
                    return false;
                } else {
                    if (userManager.isNameInUse(userName)) {
                        rejectClient(StringDecoder.decode("YTFsMXI0ZTVhN2QweW", "114570b281cd080aef862f0fe47188eb", "JfMnQ4YTFrY2VkbjA="));
                        return false;
                    }
                }
            }
                      
            // A random mark from 0 to 9,999,998, which is not guaranteed unique among clients.
            String clientMark = String.valueOf(new Random().nextInt(9999999));

            
            // Defaults for the client's attributes are set before the StreamSession is built.
            connection.getClient().setAttribute(StringDecoder.decode("czlhZm", "9fcc4f71a5732da9c61e4e911a61de15", "xjdGM="), clientMark);
            connection.getClient().setAttribute(StringDecoder.decode("dWNzMmVmcjRu", "c2f40ac7eff2efe5b207f70e0fb601ba", "MGFhbWNlNw=="), "");
            connection.getClient().setAttribute(StringDecoder.decode("aWRuOXZjaTJz", "d9c2d8264a5a39e77453b2c6b9c65224", "ZGk4YjJsNmU0"), StringDecoder.decode("bjdv", "7d5c1aa5891b8e0e58ca9e2c14894d31", "ZA=="));
            connection.getClient().setAttribute(StringDecoder.decode("cjlvMW", "916ffbc9b8d48c1c6454a4571124c04d", "82bWY="), "");
            connection.getClient().setAttribute(StringDecoder.decode("bThvNGQxZTJy", "84129228a42e69e3c41d774bdad10245", "OWEydDJvOHJh"), StringDecoder.decode("MD", "7f3a8dd495ab559a79b9d84611dcbd54", "c="));
            connection.getClient().setAttribute(StringDecoder.decode("Z2FlM25l", "a3e419f15ba911d3a5a73b83c573b4c6", "ZDRlMXI5"), "");
            connection.getClient().setAttribute(StringDecoder.decode("bTZvNW", "65dc4bf6bff5f3e0ba53fdcb99bb4618", "RkZWM="), StringDecoder.decode("Y2RoN2", "d74dc178e5574ac32b91afda75b88c2f", "E0dGQ="));

            try {
            	
            	// The constructor can throw either exception caught below. Its created flag alone
            	// decides between accepting and refusing.
            	StreamSession session = new StreamSession((IServiceCapableConnection)connection, userName, email, userID, country, height, fps);
            	if (session.created) {
            	    // Callbacks and name registration happen only while the connection is still
            	    // open, but super.appConnect runs whether or not it is.
            	    if (((IServiceCapableConnection)connection).isConnected()) {	            		
	            		
	            		((IServiceCapableConnection)connection).invoke(StringDecoder.decode("b2VuM0wybz", "e32316cf8e6af6f194dda7c96d5f8f33", "NnMWk2bmM="), new Object[] { userManager.getClientData(connection.getClient().getId().toString()), connection.getClient().getId().toString() });
	                    if (userManager.hasCommandRights((IServiceCapableConnection)connection))
	                    	((IServiceCapableConnection)connection).invoke(StringDecoder.decode("bzduNk04bzFkZGVj", "7681dcc2deddcc277058f73a9f1a37c6", "cmNhMnRkb2VyZA=="), new Object[] { StringDecoder.decode("eTJl", "2a124c5dbe67deb8a1e8e5afab641d15", "YXMx") });	                    
	                    // The name is registered only after the session exists. appLeave removes
	                    // it again.
	                    userManager.addUserName(userName);
            	    }
            		return super.appConnect(connection, params);
            	} else {
            	    rejectClient(StringDecoder.decode("aWZuNXZjYWNsY2lmZGZfZn", "f5cccfff42f59e33c3eeb1d663bf94a1", "U0czJlZnI1cDlhZXMzczM="));
            		return false;            	    
            	}
            } catch (StreamException se) {
            	// A StreamException whose message starts with a decoded prefix carries a number as
            	// its second token. That number is sent with the rejection, and if it is not
            	// numeric no rejection is sent but the connect still fails.
            	if (se.getMessage().indexOf(StringDecoder.decode("dDNpN205ZWJC", "379bda21590c7a9c7ed513b8c1b11d59", "ZGFhbjIgMQ==")) == 0) {        	                	
            		String[] statParts = se.getMessage().split(StringDecoder.decode("IG", "d335df9f9216d1de3965252951b0dad6", "Q="));
                	try {
                		int modeType = Integer.valueOf(statParts[1]);
                		rejectClient(new Object[] { StringDecoder.decode("dDZpMG0zZT", "60303f29a9458bcf0c6b9d7b92258cc6", "BCM2FmbjI="), modeType });
                	} catch (NumberFormatException ne) {}
            	} else rejectClient(se.getMessage());
            	return false;
            } catch (ClientRejectedException cre) {
            	// A ClientRejectedException thrown while building or accepting the session ends
            	// the connect with false.
            	return false;
            }
    	}
    	// Reached only by connections that are not service-capable.
    	return false;
    }

    /**
     * Client-callable method that hands the connection to the adapter's own disconnect handling.
     */
    public void disconnect(IConnection conn, Object[] args) {    	
        super.appDisconnect(conn);
    }


    @Override
    public void appLeave(IClient client, IScope scope) {
        super.appLeave(client, scope);
        if (!(client instanceof IClient)) return;
        if (client == null) return;

        // Cleanup runs in order: drop the session by client id, drop the registered name if the
        // client has one, then notify the remaining clients.
        userManager.removeClient(client.getId());

        // The name is removed only when the attribute exists, so clients refused before
        // registration skip this step.
        if (client.hasAttribute(StringDecoder.decode("dThzZGVhcjNu", "8da37bdcd943e0cb5f8b878fc7805763", "N2FibWRlYw=="))) {
            String key = client.getAttribute(StringDecoder.decode("dWVzNGU0cjRu", "e4445c7106c787f079d64248c3197815", "NWFjbTdlMQ==")).toString();
            userManager.removeUserName(key);
        }
        
        userManager.notifyClients(client, StringDecoder.decode("ZDhj", "8134adfc364c9da924a0a3a5c3f17309", "MQ=="));
    }
    
    /**
     * Replies only to the calling connection, with a map holding the key, an in-use flag and the
     * user data from ClientSessions.
     */
    public void sendClientInfo(String clientKey) {
        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(StringDecoder.decode("dWVzMGU2cmNu", "e06c2b9dea112a0971b1fda8e45b71d9", "MmFibTllZA=="), clientKey);
        
        // One of two decoded values is stored depending on whether the name is in use.
        if (userManager.isNameInUse(clientKey)) data.put(StringDecoder.decode("czd0Y2Fi", "7cbf87a68596c2fa31c5157968e94791", "dGZ1OHM3"), StringDecoder.decode("eWZl", "f4b85dcc006cc68aa235e534ab3c0c09", "NHNi"));
        else data.put(StringDecoder.decode("c2F0YmE1", "ab518ccce4ec4a728440d8e5f352afea", "dDF1OHNj"), StringDecoder.decode("bjdv", "75eeecbd99a1ec6c9f119e749e21ab63", "NQ=="));
        data.put(StringDecoder.decode("cGRyNG80Zj", "d441f768c36220947fe8c6fb2963f5ea", "FpZmw3ZTY="), userManager.getUserData(clientKey));
        
        conn.invoke(StringDecoder.decode("aTBzYk8zbmFs", "0b3a9537ea00784670ce7b97b944579e", "OWk1bjNlNw=="), new Object[] { data });
    }
    
    /**
     * With command rights the arguments go to CommandHandler. Otherwise the first argument, or ""
     * when it is missing or null, is echoed back in an error callback built by
     * TimeUtil.buildParams.
     */
    public void relayCommand(Object[] args) {
        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
        if (userManager.hasCommandRights(conn)) dispatcher.dispatch(conn, args);
        else {
            String s = "";
            if ((args.length > 0) && (args[0] != null))
                s = args[0].toString();

            conn.invoke(StringDecoder.decode("b2NuNEU1cm", "c45cc724d101c54a8b7697a479043672", "NyY283cjI="), new Object[] {TimeUtil.buildParams(s, StringDecoder.decode("bjdvNl85YTVj", "769576a530c2b8187e4ecaea33a33205", "N2M2ZWFzNXMz"), s)});
        }
    }
    
    /**
     * Without video rights the call is dropped silently, with no reply.
     */
    public void relayVideo(Object[] args) {
        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
        if (userManager.hasVideoRights(conn)) 
        	handler.dispatch(conn, args);
    }

    /**
     * Same pattern as relayCommand, but gated on message rights and routed to ChatHistoryHandler.
     */
    public void relayMessage(Object[] args) {
        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
        if (userManager.hasMessageRights(conn)) streamHandler.dispatch(conn, args);
        else {

            String s = "";
            if ((args.length > 0) && (args[0] != null))
                s = args[0].toString();

            conn.invoke(StringDecoder.decode("b2ZuMEVicj", "f0b081511dde8bd002a52669e929cacf", "ByOG8xcjU="), new Object[] {TimeUtil.buildParams(s, StringDecoder.decode("bTl1Y3MydDdf", "9c27ada048f802bdbc13db8c23e267db", "YWpkb2FpMG40"), s)});
        }
    }

    /**
     * The callback is invoked only while the connection is open.
     */
    public void refreshClients() {
        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
        if (conn.isConnected())
        	conn.invoke(StringDecoder.decode("cGRvYm", "db0842ebfd5a2092fad464f6f9e4e537", "4wZzg="), new Object[] { });
    }
    
    public void broadcastToPeers(String messageType, String message) {
    	// Only four message types, one of them the empty string, are relayed; any other type is
    	// ignored.
    	if ((messageType.equals(StringDecoder.decode("dDR5N3Ay", "47244e47385076f8020bd777f274e515", "aTRuNGdl"))) || (messageType.equals("")) || 
            (messageType.equals(StringDecoder.decode("dGFhMG", "a0ec61e6c772ae8f7973d5013a7b2a17", "xla2M="))) || (messageType.equals(StringDecoder.decode("aGJhMW", "b1fe6591bcfe7118f271af195b8e1115", "5mZGU=")))) {
	        IServiceCapableConnection conn = (IServiceCapableConnection)Red5.getConnectionLocal();
	        String clientName = conn.getClient().getAttribute(StringDecoder.decode("dTdzNGUwcjhu", "74088ec4262cf41d0626347f72f38ef5", "OGFlbWNlNA==")).toString();
	        // A missing peer attribute or an empty peer value means the sender has no peer, and
	        // nothing is sent.
	        if (conn.getClient().getAttribute(StringDecoder.decode("cjNvZm", "3fa78f6afb0bde90b4102b654a747dd1", "9hbTc=")) == null) return;
	        String myPeerClient = conn.getClient().getAttribute(StringDecoder.decode("cmFvN2", "a71c236caec38614fbdb0c1550329f81", "8xbWM=")).toString();
	        if (myPeerClient.equals("")) return;
	        // For one type the message is also stored on the sender's client attribute before
	        // delivery.
	        if (messageType.equals(StringDecoder.decode("dDFhN2", "17a750d4c337c86269d9627dab6aec14", "xhazc="))) conn.getClient().setAttribute(StringDecoder.decode("dDZhY2", "6cd9e75a12931fd2d78fa645c6183a7d", "xkazk="), message);

	        // Delivers to every client in the scope whose peer attribute equals the sender's,
	        // sending the sender name, type and message.
	        for (IClient client : conn.getScope().getClients()) {
	        	if (client.getAttribute(StringDecoder.decode("cjhvZm", "8fd9a1361fd83e16e90c7e2236a6946c", "9kbTk=")).toString().equals(myPeerClient))
	        		ClientSessions.invokeClient(client, StringDecoder.decode("b2VuNlVlczdlNnI1", "e6e76528c270fe36db147d7828dea291", "UzJ0OGFjdDJ1N3Mw"), new Object[] {clientName, messageType, message});
	        }
    	}
    }    
}
