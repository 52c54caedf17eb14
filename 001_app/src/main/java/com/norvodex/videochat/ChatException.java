/*
 * Checked exception for chat errors that keeps its message in its own field and returns it from
 * getMessage.
 */
package com.norvodex.videochat;

@java.lang.SuppressWarnings({"unchecked","rawtypes"})
public class ChatException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private String message;

	public ChatException(String message) {
      super(message);
      this.message = message;
   }
   public String getMessage() {
      return message;
   }
}
