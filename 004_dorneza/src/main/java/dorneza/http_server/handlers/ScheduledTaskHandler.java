/*
 * Serves an HTML page for viewing and switching scheduled tasks per channel, driven only by GET
 * parameters. Without a channel parameter it lists one link per key of the channel state map. With
 * a channel it fetches that channel's tasks from the schedule task controller, optionally enables
 * or disables one task picked by its class simple name, and then renders every task with its
 * state, a toggle link and timing info.
 */
package dorneza.http_server.handlers;

import com.sun.net.httpserver.HttpExchange;

import dorneza.channel.channel_controller.ChannelController;
import dorneza.http_server.handlers.meta_info.HandlerMetaInfo;
import dorneza.tasks.ScheduleTask;
import dorneza.tasks.ScheduleTaskController;

import j2html.TagCreator;
import j2html.tags.Tag;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static j2html.TagCreator.*;

public class ScheduledTaskHandler extends BaseHttpHandler {
    private static final String CHANNEL_KEY = "channel";
    private static final String TASK_NAME_KEY = "taskName";
    private static final String CONTROL_KEY = "control";

    /**
     * Shows the period in seconds after "p:" and the raw last-send time value after "lp:", with no
     * date formatting.
     */
    private Tag createTaskLastActionInfo(ScheduleTask task) {
        return div("p:" + task.getTaskPeriodSec() + ", lp:" + task.getLastSendTime());
    }

    /**
     * The toggle link targets the opposite state: for an enabled task of class TS009 on channel
     * ch1 it shows "[0]" with href "/task?channel=ch1&taskName=TS009&control=off", and a disabled
     * one shows "[1]" with control=on.
     */
    private Tag createTaskControl(ScheduleTask task, String channel) {
        boolean enable = task.isEnable();
        String simpleName = task.getClass().getSimpleName();
        String status = enable ? "enable now" : "disable now";
        Tag control; //ссылка-действие над задачей с помощью GET параметров
        if (enable)
            control = a("[0]").withHref("/task?" + CHANNEL_KEY + "=" + channel + "&" + TASK_NAME_KEY + "=" + simpleName + "&" + CONTROL_KEY + "=off");
        else
            control = a("[1]").withHref("/task?" + CHANNEL_KEY + "=" + channel + "&" + TASK_NAME_KEY + "=" + simpleName + "&" + CONTROL_KEY + "=on");
        Tag createTaskLastActionInfo = createTaskLastActionInfo(task);
        return
                p(
                        div(simpleName + " " + status),
                        control,
                        createTaskLastActionInfo
                );
    }

    /**
     * Each task block is wrapped in its own div followed by a line break, keeping the order of the
     * task list.
     */
    private Tag[] createTaskTagList(ScheduleTask[] tasks, String channel) {
        return Stream.of(tasks).
                map(task -> createTaskControl(task, channel)).
                map(tag -> div(tag, br())).
                toArray(Tag[]::new);
    }

    /**
     * The channel name is used only to build the control links inside each task block.
     */
    private String getTaskList(List<ScheduleTask> taskList, String channel) {
        Tag[] taskTag = createTaskTagList(taskList.toArray(new ScheduleTask[0]), channel);
        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(div(div(taskTag)))));
    }

    /**
     * Turns each channel name into a link that opens that channel's task list.
     */
    private String getChannelList(Set<String> channelList) {
        Tag[] channelTags = channelList.stream().map(it -> getChannelTaskRef(it)).toArray(Tag[]::new);
        return document(html(
                head(meta().attr("charset=\"utf-8\"")),
                body(div(div(channelTags)))));
    }

    /**
     * The link carries only the channel parameter, so following it makes myHandle render the task
     * list without applying any control action.
     */
    public static Tag getChannelTaskRef(String channelName) {
        return TagCreator.a(channelName).withHref("/task?" + CHANNEL_KEY + "=" + channelName);
    }

    private ScheduleTaskController getScheduleTaskController() {
        return ChannelController.getInstance().getScheduleTaskController();
    }

    @Override
    public void myHandle(HttpExchange httpExchange) throws IOException {
        Map<String, String> params = queryToMap(httpExchange);
        if (params.containsKey(CHANNEL_KEY)) { //при заданом канале - показать список задач с управлением
            //контролировать задачами через http-параметры arg=newValue например taskName=TS009, control=on
            String channelName = params.get(CHANNEL_KEY);
            ScheduleTaskController taskController = getScheduleTaskController();
            // A null controller ends the request with a plain-text reply before any task lookup.
            if (taskController == null) {
                writeAnswer(httpExchange, "channel not found");
                return;
            }
            // The list is read before the control step, and foundTask is taken from it, so the
            // page rendered below shows the same task objects with any change already applied.
            List<ScheduleTask> taskList = taskController.getTasksOfChannel(channelName);
            if (params.containsKey(TASK_NAME_KEY)) { //при наличии заданной задачи - применить к ней управляющее действие
                String taskName = params.get(TASK_NAME_KEY);
                // Tasks are matched by class simple name, so if two tasks share a class, the first
                // one in list order is chosen.
                ScheduleTask foundTask = taskList.stream().filter(it -> it.getClass().getSimpleName().equals(taskName)).findFirst().orElse(null);
                if (foundTask == null) {
                    writeAnswer(httpExchange, "task not found");
                    return;
                }
                // "on" or "enable" sets the task enabled, and "off" or "disable" disables it; any
                // other value, or a missing control key, leaves the task unchanged and the list is
                // still rendered.
                if (params.containsKey(CONTROL_KEY)) {
                    String control = params.get(CONTROL_KEY);
                    if (control.equals("on") || control.equals("enable"))
                        foundTask.setEnable(true);
                    if (control.equals("off") || control.equals("disable"))
                        foundTask.setEnable(false);
                }
            }
            writeAnswer(httpExchange, getTaskList(taskList, channelName));
        } else {
            // Without a channel parameter, the keys of the channel state map are taken as the
            // channel list.
            Set<String> keySet = ChannelController.getInstance().getChannelStateMap().keySet();
            writeAnswer(httpExchange, getChannelList(keySet));
        }
    }

    @Override
    public HandlerMetaInfo[] getHandlersParams() {
        // Declares the three query keys this handler reads.
        return new HandlerMetaInfo[]{new HandlerMetaInfo(CHANNEL_KEY), new HandlerMetaInfo(TASK_NAME_KEY), new HandlerMetaInfo(CONTROL_KEY)};
    }
}
