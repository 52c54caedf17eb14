/*
 * Resolves one dotted IPv4 address to a country name and code by turning it into a number and
 * querying a range table whose name takes the configured table prefix. The whole lookup runs once
 * in the constructor, so the getters only return what it stored. If no row matches or the query
 * throws, both values stay empty strings.
 */
package chat;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IpCountryLookup
{
	private String ipAddress = "";
	private String countryName = "";
	private String countryCode = "";
	
	public IpCountryLookup(String ipAddress) 
	{
		this.ipAddress = ipAddress;
		
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		
		try
		{
			// The same numeric address is bound to both placeholders, so a row matches when its
			// inclusive i_from to i_to range contains it; only the first row read is used.
			String query = "select * from "+com.norvodex.videochat.AppContext.getConfig().getTablePrefix()+"ip2country where ? >= i_from and ? <= i_to ";
			preparedStatement = com.norvodex.videochat.AppContext.getDatabase().getConnection().prepareStatement(query);
			preparedStatement.setLong(1, ipToLong());
			preparedStatement.setLong(2, ipToLong());
				
			rs = preparedStatement.executeQuery();
			if (rs.next())
			{
				countryName = rs.getString("i_name");
				countryCode = rs.getString("i_code");
			}
		}
		catch(Exception e)
		{
			// A failure is only printed, and the object is still built with empty country fields.
			System.out.println(e.getMessage());
		}
		finally 
		{       
		      if (rs != null)
		      {     
		         try 
		         {       
		            rs.close();  
		         } 
		         catch (SQLException e) { }
		      }  
		       
		      if (preparedStatement != null)
		      {     
		         try 
		         {       
		        	 preparedStatement.close();   
		         } 
		         catch (SQLException e) { }
		      }
		}
	}
	
	public String getCountryCode()
	{
		return countryCode;
	}
	
	public String getCountryName()
	{
		return countryName;
	}
	
	public long ipToLong()
	{
		String[] ipAddressInArray = ipAddress.split("\\.");
	 
		long result = 0;
		if (ipAddressInArray.length == 4)
		{
			for (int i = 0; i < ipAddressInArray.length; i++) {	 
		 
				long ip = Long.valueOf(ipAddressInArray[i]);
		 
				// each octet is weighted by 256^(3 - i)
				result += ip * (1L << (8 * (3 - i)));
		 
			}
		}
	 
		return result;
	}
	
	public String toString()
	{
		return ipAddress;
	}
	
}
