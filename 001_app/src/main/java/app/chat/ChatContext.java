package app.chat;

import java.util.HashMap;

import chat.IpCountryLookup;
import org.red5.server.api.service.IServiceCapableConnection;
import room.ChatRoom;

public interface ChatContext {
	public String getName();
	public SessionToken getRoom();
	public boolean isGuest();
	public boolean isBanned();
	public float getCredits();
    public UserGroup getGroup();
    public String getUsername();
    public int getUserId();
    public boolean isPremium();
    public boolean isMod();
    public boolean isAdminFlag();
    public boolean isRegistered();
    public String getPassword();
    public ChatRoom getClientInfo();
    public IServiceCapableConnection getConnection();
	public String getCountry();
	public double getLatitude();
	public int getAge();
	public String getState();
	public String getCity();
	public String getMarital();
	public String getAbout();
	public String getGender();
	public int getPictureId();
	public int getLoginCount();
	public double getLongitude();
	public int getIdleSeconds();
	public boolean isInvisible();
	public String getIp();
	public boolean isPaidUser();
	public boolean isEmailVerified();
	public boolean isTyping();
	public String getStatus();
	public String getMessage();
	public int getLevel();
	public double getBalance();
	public IpCountryLookup getRoomConfig();
	public boolean canUse(String permission);
	public boolean canView(String permission);
	public boolean canSend(String permission);

	public HashMap getAttributes();
}
