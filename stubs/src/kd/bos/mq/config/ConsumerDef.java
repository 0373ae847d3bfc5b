// Stands in for the host platform: a queue's consumer definition.
package kd.bos.mq.config;

public class ConsumerDef {
	private String className;
	private int concurrency = -1;
	private boolean autoAck;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getConcurrency() {
		return concurrency;
	}

	public boolean isAutoAck() {
		return autoAck;
	}
}
