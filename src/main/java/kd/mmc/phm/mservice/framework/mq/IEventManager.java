package kd.mmc.phm.mservice.framework.mq;

import kd.mmc.phm.mservice.framework.mq.event.ProcessAutoUpdateEvent;

/**
 * Waits for the replies of the events published under one event id.
 */
public interface IEventManager {

    String getEventId();

    void wait4Response(ProcessAutoUpdateEvent event);

    void response(ProcessAutoUpdateEvent event);
}
