/*
 * One line per record for java.util.logging: time, level, logger name and the message, then the
 * stack trace when the record carries one.
 */
package anne.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CustomLogFormatter extends Formatter {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(TIME.format(Instant.ofEpochMilli(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		if (record.getLoggerName() != null) {
			sb.append(" [").append(record.getLoggerName()).append(']');
		}
		sb.append(' ').append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
