// Stands in for the host platform: a log handed on to reload4j, with {} placeholders.
package kd.bos.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, msg, args);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARN, msg, args);
	}

	public void error(String msg, Object... args) {
		log(Level.ERROR, msg, args);
	}

	public void error(String msg, Throwable e) {
		logger.error(msg, e);
	}

	private void log(Level level, String msg, Object[] args) {
		if (!logger.isEnabledFor(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = msg.indexOf("{}", from);
			if (at < 0) {
				break;
			}
			sb.append(msg, from, at).append(arg);
			from = at + 2;
		}
		logger.log(level, sb.append(msg.substring(from)).toString());
	}
}
