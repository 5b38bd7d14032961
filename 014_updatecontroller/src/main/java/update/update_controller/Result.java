/*
 * Holds the outcome of an update step: a success flag plus text, either "OK" or the failure
 * reason, which toString returns for display.
 */
package update.update_controller;

public class Result {

    public String result_text;
    public boolean result;

    private Result(String result_text, boolean result) {
        this.result_text = result_text;
        this.result = result;
    }

    public static Result SuccessResult() {
        return new Result("OK", true);
    }

    public static Result FailResult(String reason) {
        return new Result(reason, false);
    }

    @Override
    public String toString() {
        return result_text;
    }
}
