/*
 * Prints ERROR and FATAL messages to standard output with the app name and a tag, ignores lower
 * levels, and exits with status 1 on FATAL.
 */
package com.norvodex.videochat;

public class ChatLogger
{
	static public final int	NONE = -1,
							INFO = 0,
							WARNING = 1,
							ERROR = 2,
							FATAL = 3,
							SEVERE = 2;
	
	static public void log(String message, int severity)
	{
		String prefix = AppContext.getAppName();
		
		if (severity == ERROR || severity == FATAL){
			prefix += "[ Error ]";
		}
		
		if (severity == WARNING){
			prefix += "[ Warning ]";
		}
		
		if (severity >= ERROR){
			System.out.println(prefix + ": " + message);

		}
		
		
		if (severity == FATAL){
			System.exit(1);
		}
	}
}
