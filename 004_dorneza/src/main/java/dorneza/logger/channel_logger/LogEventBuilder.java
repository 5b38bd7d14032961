/*
 * Fluent builder that collects optional context about a logged event and renders the fields that
 * are set as one comma-separated line.
 */
package dorneza.logger.channel_logger;

public class LogEventBuilder {
	private String className = null;
	private String functionName = null;
	private Exception exception = null;
	private String blockName = null;
	private String channelName = null;
	private String comment = null;

	public LogEventBuilder setClassName(String className) {
		this.className = className;
		return this;
	}

	public LogEventBuilder setFunctionName(String functionName) {
		this.functionName = functionName;
		return this;
	}

	public LogEventBuilder setException(Exception exception) {
		this.exception = exception;
		return this;
	}

	public LogEventBuilder setBlockName(String blockName) {
		this.blockName = blockName;
		return this;
	}

	public LogEventBuilder setChannelName(String channelName) {
		this.channelName = channelName;
		return this;
	}

	//-------геттеры----------------------------------------

	public String getLogEvent() {
		// Fields are appended in a fixed order (channel, class, function, block, exception,
		// comment), each followed by a comma, and null fields are skipped. With class "A" and
		// function "run" the result is "class:A,function:run,", and with nothing set it is empty.
		StringBuilder logEvent = new StringBuilder();
		if (channelName != null)
			logEvent.append("channel").append(channelName).append(",");
		if (className != null)
			logEvent.append("class:").append(className).append(",");
		if (functionName != null)
			logEvent.append("function:").append(functionName).append(",");
		if (blockName != null)
			logEvent.append("block:").append(blockName).append(",");
		if (exception != null)
			logEvent.append("exception:").append(exception.getMessage()).append(",");
		if (comment != null)
			logEvent.append("comment").append(comment).append(",");
		return logEvent.toString();
	}
}
