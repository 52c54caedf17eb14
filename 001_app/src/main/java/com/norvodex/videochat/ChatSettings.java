/*
 * Keeps the site's settings as an in-memory map of property to string value, filled from the
 * prefixed setting table when constructed or when load runs again. Typed getters read the map with
 * fallback values, and saveSetting writes one value back to the database. toJson exports the map
 * without its signing entries. checkLicense posts encrypted installation details to a configured
 * URL and returns the reply.
 */
package com.norvodex.videochat;

import app.chat2.CryptoUtil;
import errors.SettingsException;
import org.json.JSONObject;
import app.device.DateUtils;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@java.lang.SuppressWarnings({"unchecked","rawtypes"})
public class ChatSettings
{
	// load adds and overwrites entries but never removes keys already present.
	private HashMap settings = new HashMap();

	// constructor
	public ChatSettings() throws SettingsException
	{
		this.load();
	}

	// Rows with a null set_value are skipped. Database or connection errors become a
	// SettingsException carrying the cause's message. The result set and statement are closed
	// either way, and errors on close are ignored.
	public void load() throws SettingsException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		String selectQuery = "select * from " + AppContext.getConfig().getTablePrefix() + "setting";

		try {
			ps = AppContext.getDatabase().getConnection().prepareStatement(selectQuery);
			rs = ps.executeQuery();
			while (rs.next()) {
				String value = rs.getString("set_value");
				if (value != null)
					this.putSetting(rs.getString("set_property").toString(), value);
			}
		} catch (SQLException | ChatException e) {
			throw new SettingsException("There was an error loading the chat settings: " + e.getMessage());
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {

				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {

				}
			}
		}// finally
	}

	public void putSetting(String property, String value)
	{
		this.settings.put(property, value);
	}

	// A missing property reads as the empty string.
	public String getSetting(String property)
	{
		if (this.settings.containsKey(property))
			return this.settings.get(property).toString();
		else
			return "";
	}

	// A missing or non-numeric value gives 0, so "12" gives 12 while "12.5" or "" gives 0.
	public int getSettingInt(String property)
	{
		try {
			return Integer.parseInt(this.getSetting(property));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Only the exact lowercase strings yes and true count as true; Yes, 1 or a missing value give
	// false.
	public Boolean getSettingBoolean(String property)
	{
		if (this.getSetting(property).equals("yes") || this.getSetting(property).equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	// Updates an existing row only, so a property with no row is not created. The in-memory map is
	// left unchanged.
	public void saveSetting(String property, String value) throws SettingsException
	{// save setting to the database

		PreparedStatement ps = null;
		String selectQuery = "update " + AppContext.getConfig().getTablePrefix() + "setting"
				+ " set set_value=? where set_property=?";

		try {
			ps = AppContext.getDatabase().getConnection().prepareStatement(selectQuery);
			ps.setString(1, value);
			ps.setString(2, property);
			ps.executeUpdate();
		} catch (SQLException | ChatException e) {

			throw new SettingsException("There was an error loading the chat settings: " + e.getMessage());
		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {

				}
			}
		}// finally
	}

	public String toJson()
	{
		// serialise the settings into json, without the key and signature entries
		List<String> removekeys = Arrays.asList(new String[]{"key","signature","signature_timestamp"});
		// The keys are removed from a copy, so the stored settings keep them.
		Map settings = new HashMap(this.settings);
		for (int i=0;i<removekeys.size(); i++){
			settings.remove(removekeys.get(i));
		}
		
		

		return new JSONObject(settings).toString();
	}
	
	// Sends the license key, app name, version, domain and red5.root path, each passed through
	// CryptoUtil.encryptToHex with the current Unix timestamp, plus the timestamp in clear, and
	// returns the response body. The timestamp is stored in memory as signature_request_timestamp
	// before sending. Any failure gives an empty string.
	public String checkLicense()
	{
		
		URL url;
		HttpURLConnection con;
		try {
			// The licence server is named by the setting license.url (server.Launcher points it at a stand-in).
			url = new URL(System.getProperty("license.url"));
			con = (HttpURLConnection) url.openConnection();

			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestProperty("User-Agent", "");
			con.setDoOutput(true);
			
			
			CryptoUtil encUtil = new CryptoUtil();
	        String timestamp = String.valueOf(DateUtils.unixTimestamp());
			AppContext.getSettings().putSetting("signature_request_timestamp",timestamp);
			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			
			wr.write("&k=" + encUtil.encryptToHex(AppContext.getConfig().getLicenseKey(),timestamp));
			wr.write("&a=" + encUtil.encryptToHex(AppContext.getAppName(),timestamp));
			wr.write("&v=" + encUtil.encryptToHex(AppContext.VERSION,timestamp));
			wr.write("&d=" + encUtil.encryptToHex(AppContext.getConfig().getDomain(),timestamp));
			wr.write("&p=" + encUtil.encryptToHex(System.getProperty("red5.root"),timestamp));
			wr.write("&t=" + timestamp);
			wr.close();
			
			BufferedReader in = new BufferedReader(
			    new InputStreamReader(con.getInputStream()));
			String inputLine;
			String response = "";

			// Lines are joined without separators, so a multi-line reply comes back as one string.
			while ((inputLine = in.readLine()) != null) 
			    response += inputLine;
			in.close();
			
			// reset the signature timestamp
			PreparedStatement ps = null;
			// Once a reply has been read, the stored signature_timestamp row is set to 0. A
			// failure here is ignored and does not change the return value.
			String selectQuery = "update " + " "  + AppContext.getConfig().getTablePrefix() + "setting"
					+ " set set_value='0' where set_property='signature_timestamp'";

			try {
				ps = AppContext.getDatabase().getConnection().prepareStatement(selectQuery);
				ps.executeUpdate();
			} catch (SQLException e) {

			} finally {

				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {

					}
				}
			}// finally
			
			
			return response;
		}catch (Exception ex){

		}
		return "";
		
	
	}
}
