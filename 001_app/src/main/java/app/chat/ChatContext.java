/*
 * Declares what chat code may ask of one connected user: identity, owning session and group, role
 * checks, current room and Red5 connection, profile and location fields, status flags, and
 * permission checks by name. It also offers toProperties, which returns the user's data as a map.
 */
package app.chat;

import java.util.HashMap;

import chat.IpCountryLookup;
import org.red5.server.api.service.IServiceCapableConnection;
import room.ChatRoom;

/**
 * What a chat user offers to the rest of the chat; ChatUser implements it.
 */
public interface ChatContext {
	public String getName();
	public SessionToken getOwner();
	public boolean isGuest();
	public boolean isBlocked();
	public float getRating();
    public UserGroup getStatusObject();
    public String getOwnerId();
    public int getMaxAge();
    public boolean isPremium();
    public boolean isModerator();
    public boolean isPrivileged();
    public boolean isReady();
    public String getRoomKey();
    public ChatRoom getRoom();
    public IServiceCapableConnection getConnection();
	public String getCountry();
	public double getBirthYear();
	public int getAge();
	public String getTitle();
	public String getCity();
	public String getSubject();
	public String getNote();
	public String getMode();
	public int getWeight();
	public int getCount();
	public double getDistance();
	public int getMinAge();
	public boolean isInvisible();
	public String getLocation();
	public boolean isActive();
	public boolean isNotified();
	public boolean isMuted();
	public String getTag();
	public String getEmail();
	public int getLevel();
	public double getDuration();
	public IpCountryLookup getMedia();
	/**
	 * The three permission checks take the permission name as a string; what counts as granted is
	 * left to the implementing class.
	 */
	public boolean hasRecord(String permission);
	public boolean hasReadAccess(String permission);
	public boolean hasWriteAccess(String permission);

	public HashMap toProperties();
}
