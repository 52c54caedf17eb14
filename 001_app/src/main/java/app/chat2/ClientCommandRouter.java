/*
 * Routes a client command array to UserManager or ChatService. params[0] is the command name, and
 * up to four further entries become strings, with missing or null entries turned into empty
 * strings. Each command has its own independent if rather than an else-if chain, and each handler
 * checks that its required arguments are non-empty. The router is a lazily created singleton that
 * takes the UserManager singleton at construction.
 */
package app.chat2;

import org.red5.server.api.service.IServiceCapableConnection;

public class ClientCommandRouter {
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static ClientCommandRouter instance = null;
  /**
   * Read once when the router is constructed, so every later dispatch goes to this same
   * UserManager object.
   */
  private UserManager userManager = UserManager.getInstance();
  public void handleCommand(IServiceCapableConnection client, Object[] params){
    // params must hold at least the command name. An empty array or a null first entry throws
    // before any dispatch happens.
    String command = params[0].toString();
    String param1 = "";
    String param2 = "";
    String param3 = "";
    String param4 = "";
    if (params.length > 1) {
      // A null entry becomes "". For example, {"viewcam", null} leaves param1 empty, so the
      // viewcam branch below is skipped.
      param1 = params[1] == null ? "" : params[1].toString();
    }
    if ((params.length > 2) && (params[2] != null)) {
      param2 = params[2].toString();
    }
    if ((params.length > 3) && (params[3] != null)) {
      param3 = params[3].toString();
    }
    if ((params.length > 4) && (params[4] != null)) {
      param4 = params[4].toString();
    }
    // join needs a username and a password. The room and alert values may still be empty here.
    if ((command.equals("join")) && (!param1.isEmpty()) && (!param2.isEmpty())) {
      join(client, param1, param2, param3, param4);
    }
    if ((command.equals("setProperty")) && (!param1.equals("")) && (param2 != "")) {
      this.userManager.setProperty(client, param1, param2, param3);
    }
    if ((command.equals("viewcam")) && (!param1.equals("")))
      this.userManager.viewCam(client, param1);
    if ((command.equals("allowcam")) && (!param1.equals("")) && (!param2.equals("")))
    {
      this.userManager.respondCamRequest(client, param1, param2);
    }
    
    if ((command.equals("private_msg")) && (!param1.equals("")) && (!param2.equals("")))
    {
      this.userManager.sendPrivateMessage(client, param1, param2, param3);
    }
    if ((command.equals("askbuddy")) && (!param1.equals("")))
      this.userManager.sendBuddyRequest(client, param1);
    if ((command.equals("removebuddy")) && (!param1.equals("")))
      this.userManager.removeBuddy(client, param1);
    if ((command.equals("acceptbuddy")) && (!param1.equals("")))
      this.userManager.sendBuddyResult(client, param1, Boolean.valueOf(true));
    if ((command.equals("rejectbuddy")) && (!param1.equals("")))
      this.userManager.sendBuddyResult(client, param1, Boolean.valueOf(false));
    if ((command.equals("showRoom")) && (!param1.equals("")))
      this.userManager.createRoom(client, param1);
    if ((command.equals("deleteRoom")) && (!param1.equals("")))
      this.userManager.deleteRoom(client, param1);
    if ((command.equals("sendcredit")) && (!param1.equals("")) && (!param2.equals("")))
      ChatService.getInstance().sendCredit(client, param1, param2);
    // checkcredit takes no arguments, so it runs whatever else was sent. renewPremium below works
    // the same way.
    if (command.equals("checkcredit"))
      ChatService.getInstance().checkCredit(client);
    // updateVote is the only command here that does not pass the sender's connection, and it needs
    // three non-empty arguments.
    if ((command.equals("updateVote")) && (!param1.equals("")) && (!param2.equals("")) && (!param3.equals("")))
      this.userManager.broadcastVote(param1, param2, param3);
    // raiseHand and enablePubMic pass the IClient instead of the connection. enablePubMic is
    // routed to lowerHand.
    if ((command.equals("raiseHand")) && (!param1.equals("")))
      this.userManager.raiseHand(client.getClient(), param1);
    if ((command.equals("enablePubMic")) && (param1 != ""))
      this.userManager.lowerHand(client.getClient(), param1);
    if (command.equals("renewPremium"))
      ChatService.getInstance().renewPremium(client);
    if ((command.equals("kickRoom")) && (!param1.equals("")))
      this.userManager.kickUser(client, param1);
    if ((command.equals("block")) && (!param1.equals("")) && (!param2.equals("")))
      this.userManager.blockUser(client, param1, param2);
  }
  
  private void join(IServiceCapableConnection client, String username, String password, String room, String alert){
    this.userManager.joinRoom(client, username, password, room, alert);
  }
  
  /**
   * Returns the shared router and creates it on first use.
   */
  public static ClientCommandRouter getInstance()
  {
    if (instance == null) {
      instance = new ClientCommandRouter();
    }
    return instance;
  }
}
