// Stands in for the host platform: a channel of a region; queueDelete removes the queue region + "." + name from the in-process broker.
package kd.bos.mq.rabbit;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import com.rabbitmq.client.Channel;

import kd.bos.mq.Broker;

public class ChannelFactory {
	public static Channel getChannel(String region) {
		AtomicBoolean open = new AtomicBoolean(true);
		return (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[] { Channel.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "queueDelete":
						Broker.remove(region + "." + args[0]);
						return null;
					case "isOpen":
						return open.get();
					case "close":
						open.set(false);
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
