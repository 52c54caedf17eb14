package errors;

import com.norvodex.videochat.ChatException;

/**
 * Thrown when the chat settings cannot be loaded or saved. It is a ChatException, so callers that
 * catch ChatException around a settings read catch it too.
 */
public class SettingsException extends ChatException
{
	private static final long serialVersionUID = 1L;

	public SettingsException(String message) {
		super(message);
	}
}
