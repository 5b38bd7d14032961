/*
 * Renders a page listing the commands held by TranslationCommandController, each shown as its
 * asString text in italics, below a link back to the start page.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.translation_command.TranslationCommand;
import dorneza.translation_command.TranslationCommandController;

import j2html.tags.Tag;

import java.io.IOException;
import java.util.List;

import static j2html.TagCreator.*;

/**
 * Commands the server handed back to the driver and whether they were sent.
 */
public class TranslatedCommandsHandler extends BaseHttpHandler {

    /**
     * An empty list yields a single paragraph saying there are no commands, so the page never
     * shows a blank section. Otherwise each command becomes one div holding its italic text and a
     * line break.
     */
    private static Tag[] createCommandsList() {
        List<TranslationCommand> translations = TranslationCommandController.getInstance().getTranslations();
        if (translations.isEmpty()) {
            return new Tag[]{p("Команд от сервера нет")};
        }
        return translations.stream().map(TranslationCommand::asString).map(text -> div(i(text), br())).toArray(Tag[]::new);
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        writeAnswer(httpExchange, document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(
                        p(a("На главную").withHref("/")),
                        h3("Команды от сервера"),
                        div(createCommandsList())
                )
        )));
    }
}
