package dorneza.http_server.handlers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import dorneza.event.Event;
import dorneza.event_handlers.SendingEventsQueueController;
import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;
import dorneza.prototypes.SendEventResult;
import branora.util.DateTimeFormatUtil;

import j2html.TagCreator;
import j2html.tags.ContainerTag;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static j2html.TagCreator.*;

/**
 * данный обработчик предоставляет информацию по событиям
 */
public class ProcessedEventsHandler extends BaseHttpHandler {
    private static final String LIMIT_KEY = "limit";
    private static final int MAX_EVENT_COUNT = 100;
    private static final int DEFAULT_EVENT_COUNT = 20;
    private static final String CLEAR_KEY = "clear";
    private static final List<Event> lastEventList = Collections.synchronizedList(new ArrayList<>(MAX_EVENT_COUNT)); //список последних событий
    private static int sendQueueSize = 0; //размер очереди на отправку

    public static void addEvent(Event event) { //добавить новое событие в список
        while (lastEventList.size() >= MAX_EVENT_COUNT) { //если количество больше или равно максимальному - удаляем самое старое до тех пор пока не освободим место
            lastEventList.remove(0);
        }
        lastEventList.add(event);
    }

    public static void clearEventsList() {
        lastEventList.clear();
    }

    public static void setSendQueueSize(int sendQueueSize) {
        ProcessedEventsHandler.sendQueueSize = sendQueueSize;
    }

    public static int getSendQueueSize() {
        return sendQueueSize;
    }

    /**
     * получить отформатированное значение даты и времени создания события и саму команду
     *
     * @param event событие
     * @return отформатированная дата создания события + команда
     */
    private static String getEventInfo(Event event) {
        String time = DateTimeFormatUtil.timeFirstFormat(new Timestamp(event.getCreateTime())); //получка отформатированного значения времени
        return time + "\t" + event.getInfo();
    }

    /**
     * получить строковое представление созданного сообщения об ошибке
     *
     * @param sendEventResult данные об ошибке
     * @return строковое значение ошибки
     */
    private static String getSendEventResult(SendEventResult sendEventResult) {
        return sendEventResult.asString();
    }

    /**
     * возвращает список последних событий с заданным лимитом. Сперва отсоритрованы по убыванию времени создания
     *
     * @param eventLimit лимит моследних событий
     * @return список событий
     */
    public static List<Event> getLastEvents(int eventLimit) {
        synchronized (lastEventList) {
            return lastEventList.stream().sorted((o1, o2) -> Long.compare(o2.getCreateTime(), o1.getCreateTime())).limit(eventLimit).collect(Collectors.toList());
        }
    }

    private static List<SendEventResult> getLastFailEventsInfo() {
        return SendingEventsQueueController.getInstance().getLastFailEventSendResult();
    }

    /**
     * создает html div c последними ошибками при отправки данных на внешний сервис
     *
     * @return массив html тэгов с данными по ошибкам
     */
    private static ContainerTag[] createLastFailEventsList() {
        List<SendEventResult> lastFailEventsInfo = getLastFailEventsInfo();
        if (lastFailEventsInfo.isEmpty())
            return new ContainerTag[]{p("Ошибок по передаче данных нет")};
        else
            return lastFailEventsInfo.stream().map(ProcessedEventsHandler::getSendEventResult).
                    map(TagCreator::i).
                    map(it -> TagCreator.div(it, br())).
                    toArray(ContainerTag[]::new);
    }

    private static ContainerTag[] createLastEventsList(int eventLimit) {
        if (lastEventList.isEmpty())
            return new ContainerTag[]{p("Переданных сообщений нет")};
        else
            return getLastEvents(eventLimit).stream().map(ProcessedEventsHandler::getEventInfo).
                    map(TagCreator::i).
                    map(it -> TagCreator.div(it, br())).
                    toArray(ContainerTag[]::new);
    }

    /**
     * создать отчет о последних событиях - сообщение, ошибка. Общим количеством eventLimit
     *
     * @param eventLimit лимит отображения событий
     */
    public static String createStatisticPage(int eventLimit) {
        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(
                        p(a("На главную").withHref("/")),
                        h3("Статистика по передаваемым событиям:"),
                        p("Размер очереди на отправку: " + sendQueueSize),
                        br(),
                        p("Последние " + eventLimit + " отправленных команд:"),
                        div(createLastEventsList(eventLimit)),
                        p("Ощибки передачи данных"),
                        div(createLastFailEventsList())
                )
        ));
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Headers headers = httpExchange.getResponseHeaders();
        headers.set("Content-Type", "text/html; utf-8");
        Map<String, String> queryParam = queryToMap(httpExchange.getRequestURI().getQuery());
        String limitParamText = queryParam.getOrDefault(LIMIT_KEY, String.valueOf(DEFAULT_EVENT_COUNT)); //лимит вывода статистики
        if (queryParam.containsKey(CLEAR_KEY))
            clearEventsList();
        int limitParam = DEFAULT_EVENT_COUNT;
        try {
            int parsedLimit = Integer.parseInt(limitParamText);
            if (parsedLimit >= 0)
                limitParam = parsedLimit;
        } catch (Exception ignored) {
        }
        writeAnswer(httpExchange, createStatisticPage(limitParam));
    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        return new HandlerMetaInfo[]{new HandlerMetaInfo(CLEAR_KEY), new HandlerMetaInfo(LIMIT_KEY)};
    }
}
