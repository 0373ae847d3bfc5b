package kd.mmc.phm.mservice.framework.mq.event;

/**
 * Tells a waiting node that the lock of params "key" was released.
 */
public class MutexEvent extends MQEvent {
}
