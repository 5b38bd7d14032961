package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import j2html.tags.ContainerTag;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import garnolor.sms.SMSStorageInfo;

import static j2html.TagCreator.*;

public class SMSStorageHandler extends BaseHttpHandler {
    private static final Map<String, SMSStorageInfo> allChannelsSmsStorageInfoMap = new ConcurrentHashMap<>(); //данные по хранилищу sms для всех каналов

    /**
     * обновить данные по содержимому хранилища sms
     *
     * @param channelName    имя канала
     * @param smsStorageInfo данные по хранилищу sms
     */
    public static void updateSMSStorageInfo(String channelName, SMSStorageInfo smsStorageInfo) {
        allChannelsSmsStorageInfoMap.put(channelName, smsStorageInfo);
    }

    public static SMSStorageInfo getSmsStorageInfo(String channelName) {
        return allChannelsSmsStorageInfoMap.getOrDefault(channelName, new SMSStorageInfo());
    }

    public static Map<String, SMSStorageInfo> getAllChannelsSmsStorageInfoMap() {
        return allChannelsSmsStorageInfoMap;
    }

    /**
     * получить данные по хранилищу sms для заданного канала и сформировать html тэги
     * @param channelName имя канала
     * @return массив html тэгов - данные по хранилищу sms для заданного канала
     */
    private static Tag[] getChannelSMSStorageInfo(String channelName) {
        SMSStorageInfo smsStorageInfo = allChannelsSmsStorageInfoMap.get(channelName);
        if (!allChannelsSmsStorageInfoMap.containsKey(channelName) || smsStorageInfo == null)
            return new ContainerTag[]{p("Данные по каналу не найдены")};

        List<Tag> allTagsList  = new ArrayList<>();
        allTagsList.add(h2("Канал " + channelName));
        allTagsList.add(p(smsStorageInfo.getMemoryUsageTextInfo()));
        allTagsList.add(p("Разобранные SMS"));
        Arrays.stream(smsStorageInfo.getAllSMS()).forEach(sms-> allTagsList.add(p(sms)));
        allTagsList.add(br());
        allTagsList.add(createClearAllSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createClearAllReadSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createGetAllReadedSMSLink(channelName));
        allTagsList.add(br());
        allTagsList.add(createGetAllUnReadedSMSLink(channelName));
        allTagsList.add(br());
        return allTagsList.toArray(new Tag[0]);
    }

    /**
     * экранировать значения команды для отправки в качестве HTML параметра
     *
     * @param value значение для экранирования
     * @return значение, в котором каждый символ '=' удвоен
     */
    private static String escapeCommandValue(String value) {
        return value.replace("=", "==");
    }

    /**
     * создать ссылку "Удалить все сохраненные и прочитанные SMS сообщения"
     *
     * @param channelName имя канала
     * @return сгенерированная ссылка в формате html тэга
     */
    private static Tag createClearAllReadSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue("AT+CMGD=0,1");
        return p(a("Удалить все прочитанные SMS").withHref(href));
    }

    /**
     * создать ссылку "Удалить все сохраненные SMS сообщения"
     *
     * @param channelName имя канала
     * @return сгенерированная ссылка в формате html тэга
     */
    private static Tag createClearAllSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue("AT+CMGD=1,4");
        return p(a("Удалить все SMS").withHref(href));
    }

    /**
     * создать ссылку "Получить список всех прочитанных сообщений"
     *
     * @param channelName имя канала
     * @return сгенерированная ссылка в формате html тэга
     */
    private static Tag createGetAllReadedSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue("AT+CMGL=1");
        return p(a("Получить все прочитанные SMS").withHref(href));
    }

    /**
     * создать ссылку "Получить список всех непрочитанных сообщений"
     *
     * @param channelName имя канала
     * @return сгенерированная ссылка в формате html тэга
     */
    private static Tag createGetAllUnReadedSMSLink(String channelName) {
        String href = "/send?channel=" + channelName + "&command=" + escapeCommandValue("AT+CMGL=0");
        return p(a("Получить все непрочитанные SMS").withHref(href));
    }

    /**
     * получить данные по хранилищу sms для всех каналов
     * @return массив html тэгов - данные по хранилищу sms для всех каналов
     */
    private static Tag[] getAllSMSStorageInfo() {
        List<Tag> allContainerTags = new ArrayList<>();
        allChannelsSmsStorageInfoMap.keySet().forEach(channelName -> Collections.addAll(allContainerTags, getChannelSMSStorageInfo(channelName)));
        return allContainerTags.toArray(new Tag[0]);
    }

    public static String createStatisticPage() {
        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(
                        p(a("На главную").withHref("/")),
                        h3("Информация по хранилищу SMS"),
                        br(),
                        div(getAllSMSStorageInfo())
                )
        ));
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        writeAnswer(httpExchange, createStatisticPage());
    }
}
