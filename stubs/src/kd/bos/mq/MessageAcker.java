// Stands in for the host platform: acknowledges a delivered message.
package kd.bos.mq;

public interface MessageAcker {
	void ack(String messageId);
}
