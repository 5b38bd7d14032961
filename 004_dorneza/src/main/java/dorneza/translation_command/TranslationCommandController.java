package dorneza.translation_command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Commands received from the server (the last 100 are kept for /commands). SMS commands are taken
 * one at a time by the channels' TranslationCommandsTask; data-call (CSD) commands stay waiting,
 * as the driver makes no data calls.
 */
public class TranslationCommandController {

    private static final int MAX_SIZE = 100;

    private static final TranslationCommandController INSTANCE = new TranslationCommandController();

    private final LinkedList<TranslationCommand> translations = new LinkedList<>();

    public static TranslationCommandController getInstance() {
        return INSTANCE;
    }

    public synchronized void addTranslations(TranslationCommand[] translationCommands) {
        translations.addAll(Arrays.asList(translationCommands));
        while (translations.size() > MAX_SIZE) {
            translations.removeFirst();
        }
    }

    /**
     * The oldest SMS command not yet sent, marked as sent through the channel; null if none.
     */
    public synchronized TranslationCommand takeNextSms(String channelName) {
        for (TranslationCommand command : translations) {
            if (command.isSms() && !command.isSent()) {
                command.setSent(channelName);
                return command;
            }
        }
        return null;
    }

    public synchronized List<TranslationCommand> getTranslations() {
        return new ArrayList<>(translations);
    }
}
