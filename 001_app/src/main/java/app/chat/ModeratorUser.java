package app.chat;

import java.util.Vector;

import chat.ErrorMessages;
import com.norvodex.videochat.AppContext;
import exceptions.ChatException;
import room.ChatRoom;
import time.Clock;

/**
 * A chat moderator user is derived from ChatMember,
 * having all member functionality as well as administrative
 * privileges - assigned by the rights of its role.
 *  
 */
public class ModeratorUser extends ChatMember
{
	public ModeratorUser(SessionToken sessionToken)
		throws ChatException
	{
		super(sessionToken);
	}
	
	/**
	* @return static value is moderator
	*/	
	@Override
	public boolean isModerator()
	{
		// Always true, whatever the role level.
		return true;
	}
	
	/**
	* @return hidden flag
	*/	
	@Override
	public boolean isHidden()
	{
		return hidden;
	}
	
	/**
	* kick user
	* 
	* @param ChatClient client
	* @param int minutes 
	*/	
	public void kickUser(ChatClient client, int minutes)
	{
		if (!getRole().hasPermission("allow_kick_users"))
		{
			send("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
			return;
		}
		// Self-targets and moderator targets are refused only when this role's level is lower than
		// the target's; an equal or higher level passes.
		if (getUserName().equals(client.getUserName()) || client.isModerator())
		{
			if (getRole().getLevel() < client.getRole().getLevel())
			{
				send("onError", new Object[]{ErrorMessages.get("kick", "kick_moderator", client.getUserName())});
				return;
			}
		}
		// Premium targets need the extra permission on top of allow_kick_users.
		if (client.isPremium() && !getRole().hasPermission("allow_kick_premium"))
		{
			send("onError", new Object[]{ErrorMessages.get("kick", "kick_premium", client.getUserName())});
			return;
		}
		// The kick is announced while the target is still in the room, before the disconnect
		// below.
		ChatRoom room = client.getRoom();
		if (room != null)
			room.broadcast("onUserKick", new Object[]{getUserName(), client.getUserName() });
		// The ban release is Clock.now() plus minutes*60; for 15 minutes that adds 900. Guests get
		// no release time and are only disconnected. A zero or negative value is a plain kick.
		if (minutes > 0)
		{
			if (!client.isGuest())
			{
				((ChatMember)client).setBanRelease((Clock.now()+(minutes*60)));
				((ChatMember)client).save();
			}
		}
		client.disconnect("dc_kick");
		if (minutes > 0)
			AppContext.getActionLog().write(4, client, "Kicked by " + getUserName() + "["+getConnection().getRemoteAddress()+"] for "+minutes+" minutes.");
				else
					AppContext.getActionLog().write(4, client, "Kicked by " + getUserName() + "["+getConnection().getRemoteAddress()+"]");
	}

	/**
	* ban user
	* 
	* @param ChatClient client
	*/	
	public void banUser(ChatClient client)
	{
		if (!getRole().hasPermission("allow_ban_ip_users"))
		{
			send("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
			return;
		}
		if (getUserName().equals(client.getUserName()) || client.isModerator())
		{
			if (getRole().getLevel() < client.getRole().getLevel())
			{
				send("onError", new Object[]{ErrorMessages.get("kick", "kick_moderator", client.getUserName())});
				return;
			}
		}
		// Refuses when the moderator and target show the same address string, since the ban below
		// is by address.
		if (getIpInfo().toString().equals((client.getIpInfo().toString())))
		{
			send("onError", new Object[]{ErrorMessages.get("ban", "kick_self_ip", client.getUserName())});
			return;
		}
		if (client.isPremium() && !getRole().hasPermission("allow_kick_premium"))
		{
			send("onError", new Object[]{ErrorMessages.get("kick", "kick_premium", client.getUserName())});
			return;
		}
		if (!client.isGuest())
		{
			((ChatMember)client).setBanned(true);
			((ChatMember)client).save();
		}
		client.disconnect("dc_kick_ban");
		// The address ban is added for guests and members alike, after the disconnect.
		AppContext.getBanList().add(client.getConnection().getRemoteAddress(),"Banned by "+getUserName()+"["+getConnection().getRemoteAddress()+"]");
	}

	/**
	* gag user
	* 
	* @param String uname
	* @param int minutes
	*/	
	public void gagUser(String uname, int minutes)
	{
		if (!getRole().hasPermission("allow_gag_users"))
		{
			send("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
			return;
		}
		ChatClient client = null;
		// find throws when the name is not online, and that is reported as "not_online".
		try{client = AppContext.getClientRegistry().find(uname);}catch(ChatException exp)
		{
			send("onError",new Object[]{ErrorMessages.get("kick", "not_online", uname)});
			return;
		}
		if (getUserName().equals(client.getUserName()) || client.isModerator())
		{
			if (getRole().getLevel() < client.getRole().getLevel())
			{
				send("onError",new Object[]{ErrorMessages.get("kick", "kick_moderator", uname)});
				return;
			}
		}
		// Unlike kick and ban, there is no premium check here.
		client.gag(minutes);
	}

	/**
	* show user ip
	* 
	* @param String uname
	*/	
	public void showIp(String uname)
	{
		ChatClient client = null;
		try{client = AppContext.getClientRegistry().find(uname);}catch(ChatException exp)
		{
			send("onError",new Object[]{ErrorMessages.get("kick", "not_online", uname)});
			return;
		}
		// Without show_ip the lookup still runs, but nothing is sent back.
		if (getRole().hasPermission("show_ip"))
			send("onIP", new Object[]{client.getUserName(), client.getIpInfo().toString(), client.getIpInfo().getHostName()});
	}

	/**
	* let user to camera
	* 
	* @param String uname
	*/	
	public void grantMic(String uname)
	{
		if (!getRole().hasPermission("allow_take_mic_users"))
		{
			send("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
			return;
		}
		ChatClient client = null;
		try{client = AppContext.getClientRegistry().find(uname);}catch(ChatException exp)
		{
			send("onError",new Object[]{ErrorMessages.get("kick", "not_online", uname)});
			return;
		}
		// Uses the moderator's own room, not the target's. With no room, nothing changes.
		if (getRoom() != null)
		{
			// Only one client per room keeps the "yes" mic state: all holders are cleared before
			// the target is given it.
			Vector c = getRoom().getClients();
			for (int i = 0; i < c.size(); i++)
			{
				if (((ChatClient)c.get(i)).getMicState().equals("yes"))
					((ChatClient)c.get(i)).setMicState("");
			}
			client.setMicState("yes");
			getRoom().broadcast("onRoomMicChange", new Object[]{client.getUserName()});
		}
	}

	/**
	* close user camera
	* @param String target_name
	*/	
	public void closeCamera(String target_name)
	{
		if (!getRole().hasPermission("allow_take_mic_users"))
		{
			send("onError", new Object[]{ErrorMessages.get("access", "no_access", "")});
			return;
		}
		ChatClient client = null;
		try{client = AppContext.getClientRegistry().find(target_name);}catch(ChatException exp)
		{
			send("onError",new Object[]{ErrorMessages.get("kick", "not_online", target_name)});
			return;
		}
		// Moderators are refused here at any level.
		if (client.isModerator())
		{
			send("onError", new Object[]{ErrorMessages.get("kick", "closecam_moderator", target_name)});
			return;
		}
		if (getRoom() != null)
		{
			client.setMicState("");
			client.send("onTakeMic", new Object[]{client.getUserName(), "take"});
			getRoom().updateMic();
		}
	}

}
