package net.melvira.main;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;

/**
 * Added to the root logger by MelviRa.injectLogger. Every log event goes to ServerHandler.
 */
@Plugin(name = "Log4JAppender", category = "Core", elementType = "appender", printObject = true)
public class LoggerAppender extends AbstractAppender {

    private final ServerHandler sh;

    public LoggerAppender(ServerHandler sh) {
        super("Log4JAppender", null, null);
        this.sh = sh;
    }

    @Override
    public boolean isStarted() {
        // Always reports started, so events are delivered even though start() is never called
        // here.
        return true;
    }

    @Override
    public void append(LogEvent e) {
        this.sh.consoleMessage(e.getMessage().getFormattedMessage());
    }
}
