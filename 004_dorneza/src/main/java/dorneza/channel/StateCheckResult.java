package dorneza.channel;

/**
 *Класс результата проверки состояния
 *
 */
public class StateCheckResult {

    private final boolean result;
    private final String resultText;

    /**
     *Результат проверки состоения
     * @param result - результат
     * @param resultText - текстовое описание результата
     */
    protected StateCheckResult(boolean result, String resultText) {
        // Protected, so outside this package instances normally come from the two factory methods.
        this.result = result;
        this.resultText = resultText;
    }

    /**
     *Создание результат успешной проверки состояния
     * @return - успешный результат с текстом "OK"
     */
    public static StateCheckResult createSuccessResult(){

        // Success always carries the text "OK".
        return new StateCheckResult(true, "OK");
    }

    /**
     * Создание результат не успешной проверки состояния
     * @param errorText - текст ошибки
     * @return - неуспешный результат с текстом ошибки
     */
    public static StateCheckResult createFailResult(String errorText){

        // The error text is stored as given, null included.
        return new StateCheckResult(false, errorText);
    }

    /**
     * Признак успешной проверки
     * @return true успешная проверка
     */
    public boolean isResult() {
        // true only for results built by createSuccessResult.
        return result;
    }

    /**
     * Получение текстовой информации о результат проверки
     * @return Текстовая информация о результат проверки
     */
    public String getResultText() {
        return resultText;
    }
}
