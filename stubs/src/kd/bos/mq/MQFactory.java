// Stands in for the host platform: makes publishers; a queue's real name is region + "." + name.
package kd.bos.mq;

public class MQFactory {
	private static final MQFactory FACTORY = new MQFactory();

	public static MQFactory get() {
		return FACTORY;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new MessagePublisher(region + "." + queue);
	}
}
