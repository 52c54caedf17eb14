/*
 * Describes one user group and checks its permissions against the AppContext settings, under keys
 * of the form perm_<groupName>_<permission>.
 */
package app.chat;

import com.norvodex.videochat.AppContext;
import errors.SettingsException;

public class UserGroup {
	private int id;
	private String groupName;
	private String title;
	private Boolean admin;
	private int priority;
	public UserGroup(int id, String groupName, String title, int priority, Boolean admin)
	{
		this.id = id;
		this.groupName = groupName;
		this.title = title;
		this.priority = priority;
		this.admin  = admin;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public String getGroupName()
	{
		return this.groupName;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public int getPriority()
	{
		return this.priority;
	}
	
	/**
	 * Always false for every group; isModeratorGroup and isAdmin both report the admin flag
	 * instead.
	 */
	public boolean isModerator()
	{
		return false;
	}
	
	public boolean isModeratorGroup()
	{
		return this.admin;
	}
	
	public boolean isAdmin()
	{
		return this.admin;
	}
	
	public Boolean hasPermission(String permission)
	{
		try {
			String value = AppContext.getSettings().getSetting("perm_" + this.groupName + "_" + permission);
			// An empty setting allows the permission; otherwise its boolean value decides, and a
			// SettingsException denies.
			if(value.length() == 0)
			{
				return true;
			} else {
				return AppContext.getSettings().getSettingBoolean("perm_" + this.groupName + "_" + permission);
			}
		} catch (SettingsException e) {
			return false;
		}
	}

}
