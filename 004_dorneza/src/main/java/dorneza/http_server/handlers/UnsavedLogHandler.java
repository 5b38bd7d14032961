/*
 * Answers with the recorded log-write errors as plain text, one per line, or "no unsaved logs"
 * when none are kept.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.logger.UnsavesExceptionLogs;

import java.io.IOException;
import java.util.List;

/**
 * Errors met while writing log files.
 */
public class UnsavedLogHandler extends BaseHttpHandler {

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        // getExceptions returns a copy, so joining it needs no lock against concurrent
        // addException calls.
        List<String> exceptions = UnsavesExceptionLogs.getInstance().getExceptions();
        writeAnswer(httpExchange, exceptions.isEmpty() ? "no unsaved logs" : String.join("\n", exceptions));
    }
}
