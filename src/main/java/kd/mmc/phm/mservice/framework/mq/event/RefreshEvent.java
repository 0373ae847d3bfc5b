package kd.mmc.phm.mservice.framework.mq.event;

/**
 * Asks an environment to calculate again.
 */
public class RefreshEvent extends MQEvent {
}
