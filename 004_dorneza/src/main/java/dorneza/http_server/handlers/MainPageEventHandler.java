/*
 * Builds the start page as an HTML string with j2html and writes it through writeAnswer. The page
 * has a heading with the driver's current state and one link paragraph for each entry of a fixed
 * path-to-title map. It is rebuilt on every request, so the state shown is read at request time.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.GsmModemDriver;

import j2html.tags.Tag;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import static j2html.TagCreator.*;

/**
 * Start page: the driver's state and links to its pages.
 */
public class MainPageEventHandler extends BaseHttpHandler {

    /**
     * LinkedHashMap keeps insertion order, so the links appear on the page in the order they are
     * put here, where a HashMap would reorder them. Keys are the paths used as href and values are
     * the link texts.
     */
    private static Map<String, String> getAllMainReferencesMap() {
        Map<String, String> allReferencesMap = new LinkedHashMap<>();
        allReferencesMap.put("/state", "Состояние каналов");
        allReferencesMap.put("/connections", "Подключения");
        allReferencesMap.put("/terminal", "Терминал");
        allReferencesMap.put("/task", "Задачи каналов");
        allReferencesMap.put("/events", "Переданные события");
        allReferencesMap.put("/commands", "Команды от сервера");
        allReferencesMap.put("/storage", "Хранилище SMS");
        allReferencesMap.put("/supported", "Поддерживаемые команды");
        allReferencesMap.put("/selftest", "Самодиагностика");
        allReferencesMap.put("/config", "Конфигурация");
        allReferencesMap.put("/version", "Версия");
        allReferencesMap.put("/pid", "Идентификатор процесса");
        allReferencesMap.put("/memory", "Память");
        allReferencesMap.put("/threads", "Потоки");
        allReferencesMap.put("/unsaved", "Ошибки записи логов");
        allReferencesMap.put("/all", "Все адреса");
        return allReferencesMap;
    }

    private static Tag[] convertMapToTagArray(Map<String, String> referencesMap) {
        // Each entry becomes p(a(title).withHref(path)). For example, the "/state" entry becomes a
        // paragraph with one link to /state, showing its Cyrillic title as the link text.
        return referencesMap.entrySet().stream()
                .map(entry -> p(a(entry.getValue()).withHref(entry.getKey())))
                .toArray(Tag[]::new);
    }

    private String createMainPageLinksList() {
        // document() renders the html tree to a string preceded by a doctype, and that string is
        // what writeAnswer sends.
        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(
                        h3("Драйвер GSM модемов: " + GsmModemDriver.getCurrentDriverState()),
                        div(convertMapToTagArray(getAllMainReferencesMap()))
                )
        ));
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        writeAnswer(httpExchange, createMainPageLinksList());
    }
}
