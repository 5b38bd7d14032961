/*
 * A named update step with a status that starts at NOT_START and is changed through setStatus.
 * toString appends a Russian status word, or the success or fail text, to the step name for
 * display.
 */
package update.update_controller;

public class UpdateAction {

    public enum Status {
        NOT_START,
        RUNNING,
        SUCCESS,
        FAIL,
        CANCELED
    }

    private String action_text;
    private Status status;

    private String success_text = "Выполнено";
    private String fail_text = "Ошибка";

    public UpdateAction(String action_text) {
        this.action_text = action_text;
        status = Status.NOT_START;
    }

    /**
     * Replaces the default success and failure texts, which are otherwise used by toString for
     * SUCCESS and FAIL.
     */
    public UpdateAction(String action_text, String success_text, String fail_text) {
        this(action_text);
        this.success_text = success_text;
        this.fail_text = fail_text;
    }

    public String getAction_text() {
        return action_text;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public String getSuccess_text() {
        return success_text;
    }

    public String getFail_text() {
        return fail_text;
    }

    @Override
    public String toString() {

        // For example, a step named "Загрузка" in FAIL state with default texts renders as
        // "Загрузка: Ошибка".
        switch (status) {
            case NOT_START:
                return action_text + ": ожидание";
            case RUNNING:
                return action_text + ": выполняется";
            case FAIL:
                return action_text + ": " + fail_text;
            case SUCCESS:
                return action_text + ": " + success_text;
            case CANCELED:
                return action_text + ": отменено";
            default:
                return "???";
        }
    }
}
