package app.chat3;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;

/**
 * Scheduled by appStart every log_save_time minutes: writes the buffered chat log entries.
 */
public class LogCleanupJob implements IScheduledJob {

    @Override
    public void execute(ISchedulingService service) {
        ChatApplication2.getInstance().flushLogs();
    }
}
