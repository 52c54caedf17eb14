/*
 * Adds moderator actions to a chat member: kicking, banning by address, gagging, showing a user's
 * address, and giving or taking the room microphone. Each action checks a named permission on the
 * moderator's status object, and refusals go back to this moderator alone as an onError call
 * carrying an error map. Kick and ban receive the target object directly. The other actions look
 * the target up by name, case-insensitively, through the session handler, and they report
 * not_online when that lookup throws.
 */
package app.chat;

import java.util.Vector;

import app.chat3.ChatUtils;
import com.norvodex.videochat.AppContext;
import com.norvodex.videochat.ChatException;
import room.ChatRoom;
import app.device.DateUtils;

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
		return true;
	}
	
	/**
	* @return hidden flag
	*/	
	@Override
	public boolean isHidden()
	{
		// Reads the inherited hidden flag, unlike isModerator, which is fixed to true.
		return hidden;
	}
	
	/**
	* kick user
	* 
	* @param ChatUser client
	* @param int minutes 
	*/	
	public void kickUser(ChatUser client, int minutes)
	{
		// Checks run in order (permission, then rank, then premium protection), and the first
		// failure ends the call.
		if (!getStatusObject().hasPermission("allow_kick_users"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
			return;
		}
		// Applies only when the target is the caller or a moderator, and refuses only when the
		// caller's priority is lower, so equal priority passes; caller 2 against target 5 is
		// refused, while 5 against 2 goes ahead.
		if (getName().equals(client.getName()) || client.isModerator())
		{
			if (getStatusObject().getPriority() < client.getStatusObject().getPriority())
			{
				broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("kick", "kick_moderator", client.getName())});
				return;
			}
		}
		if (client.isPremium() && !getStatusObject().hasPermission("allow_kick_premium"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("kick", "kick_premium", client.getName())});
			return;
		}
		// The room is told about the kick before the target is disconnected.
		ChatRoom room = client.getRoom();
		if (room != null)
			room.broadcast("onUserKick", new Object[]{getName(), client.getName() });
		// The ban release is DateUtils.unixTimestamp() plus minutes*60; for 15 minutes that adds 900. Guests get
		// no release time and are only disconnected. A zero or negative value is a plain kick.
		if (minutes > 0)
		{
			// Non-guests are cast to ChatMember so the release time can be stored, and onReset
			// follows it.
			if (!client.isGuest())
			{
				((ChatMember)client).setBanRelease((DateUtils.unixTimestamp()+(minutes*60)));
				((ChatMember)client).onReset();
			}
		}
		// Disconnects for every minutes value, zero and negative included.
		client.disconnectWithReason("dc_kick");
		// Report type 4 records the moderator's remote address, and it includes the duration only
		// for a timed kick.
		if (minutes > 0)
			AppContext.getReportSaver().saveReport(4, client, "Kicked by " + getName() + "["+getConnection().getRemoteAddress()+"] for "+minutes+" minutes.");
				else
					AppContext.getReportSaver().saveReport(4, client, "Kicked by " + getName() + "["+getConnection().getRemoteAddress()+"]");
	}

	/**
	* ban user
	* 
	* @param ChatUser client
	*/	
	public void banUser(ChatUser client)
	{
		if (!getStatusObject().hasPermission("allow_ban_ip_users"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
			return;
		}
		if (getName().equals(client.getName()) || client.isModerator())
		{
			if (getStatusObject().getPriority() < client.getStatusObject().getPriority())
			{
				broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("kick", "kick_moderator", client.getName())});
				return;
			}
		}
		// Refuses with kick_self_ip when the string forms of both users' media objects match;
		// showIp sends this same string form as the address.
		if (getMedia().toString().equals((client.getMedia().toString())))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("ban", "kick_self_ip", client.getName())});
			return;
		}
		if (client.isPremium() && !getStatusObject().hasPermission("allow_kick_premium"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("kick", "kick_premium", client.getName())});
			return;
		}
		// Members also get a stored banned flag, while guests only get the address ban below.
		if (!client.isGuest())
		{
			((ChatMember)client).setBanned(true);
			((ChatMember)client).onReset();
		}
		client.disconnectWithReason("dc_kick_ban");
		// The ban list entry is keyed by the target's remote address and names the banning
		// moderator with their own address.
		AppContext.getBanList().addBan(client.getConnection().getRemoteAddress(),"Banned by "+getName()+"["+getConnection().getRemoteAddress()+"]");
	}

	/**
	* gag user
	* 
	* @param String uname
	* @param int minutes
	*/	
	public void gagUser(String uname, int minutes)
	{
		if (!getStatusObject().hasPermission("allow_gag_users"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
			return;
		}
		// Unlike kick and ban, gagging has no premium check and needs no room.
		ChatUser client = null;
		try{client = AppContext.getSessionHandler().findUserIgnoreCase(uname);}catch(ChatException exp)
		{
			broadcastInvoke("onError",new Object[]{ChatUtils.buildErrorMap("kick", "not_online", uname)});
			return;
		}
		if (getName().equals(client.getName()) || client.isModerator())
		{
			if (getStatusObject().getPriority() < client.getStatusObject().getPriority())
			{
				broadcastInvoke("onError",new Object[]{ChatUtils.buildErrorMap("kick", "kick_moderator", uname)});
				return;
			}
		}
		// The minutes value is passed to setCooldown unchanged.
		client.setCooldown(minutes);
	}

	/**
	* show user ip
	* 
	* @param String uname
	*/	
	public void showIp(String uname)
	{
		ChatUser client = null;
		// The lookup runs before the permission check, so a missing user yields not_online even
		// for a moderator without show_ip, and a found user with no permission gets nothing sent
		// back.
		try{client = AppContext.getSessionHandler().findUserIgnoreCase(uname);}catch(ChatException exp)
		{
			broadcastInvoke("onError",new Object[]{ChatUtils.buildErrorMap("kick", "not_online", uname)});
			return;
		}
		if (getStatusObject().hasPermission("show_ip"))
			broadcastInvoke("onIP", new Object[]{client.getName(), client.getMedia().toString(), client.getMedia().getCountryName()});
	}

	/**
	* let user to camera
	* 
	* @param String uname
	*/	
	public void grantMic(String uname)
	{
		if (!getStatusObject().hasPermission("allow_take_mic_users"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
			return;
		}
		ChatUser client = null;
		try{client = AppContext.getSessionHandler().findUserIgnoreCase(uname);}catch(ChatException exp)
		{
			broadcastInvoke("onError",new Object[]{ChatUtils.buildErrorMap("kick", "not_online", uname)});
			return;
		}
		// With no room, nothing happens and no error is sent; otherwise every user in the
		// moderator's room with mode yes is cleared first, then the target gets yes and the room
		// is told the new holder.
		if (getRoom() != null)
		{
			Vector c = getRoom().getUsers();
			for (int i = 0; i < c.size(); i++)
			{
				if (((ChatUser)c.get(i)).getMode().equals("yes"))
					((ChatUser)c.get(i)).setMode("");
			}
			client.setMode("yes");
			getRoom().broadcast("onRoomMicChange", new Object[]{client.getName()});
		}
	}

	/**
	* close user camera
	* @param String target_name
	*/	
	public void closeCamera(String target_name)
	{
		if (!getStatusObject().hasPermission("allow_take_mic_users"))
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("access", "no_access", "")});
			return;
		}
		ChatUser client = null;
		try{client = AppContext.getSessionHandler().findUserIgnoreCase(target_name);}catch(ChatException exp)
		{
			broadcastInvoke("onError",new Object[]{ChatUtils.buildErrorMap("kick", "not_online", target_name)});
			return;
		}
		// Moderators cannot have their camera closed at all, whatever their priority.
		if (client.isModerator())
		{
			broadcastInvoke("onError", new Object[]{ChatUtils.buildErrorMap("kick", "closecam_moderator", target_name)});
			return;
		}
		if (getRoom() != null)
		{
			// The target is told first through onTakeMic with take, and then the room updates its
			// mic state for that user.
			client.setMode("");
			client.broadcastInvoke("onTakeMic", new Object[]{client.getName(), "take"});
			getRoom().updateMicState(client);
		}
	}

}
