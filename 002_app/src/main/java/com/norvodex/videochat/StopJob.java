package com.norvodex.videochat;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;

/**
 * Scheduled by appStart every minute: reloads the room parameters from the database (nothing else
 * calls RoomManager.reloadRooms).
 */
public class StopJob implements IScheduledJob {

  @Override
  public void execute(ISchedulingService service) {
    AppContext.getRoomManager().reloadRooms();
  }
}
