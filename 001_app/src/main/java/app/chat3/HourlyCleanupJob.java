package app.chat3;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;

/**
 * Scheduled by appStart every hour: reloads the settings from the database when they are due.
 */
public class HourlyCleanupJob implements IScheduledJob {

    @Override
    public void execute(ISchedulingService service) {
        SettingsCache.refreshIfDue();
    }
}
