/*
 * Checked exception whose message reports a reply type that arrived with too few parameters.
 */
package garnolor.controllers;

public class WrongCommandParamsCountException extends Exception{

    public WrongCommandParamsCountException(String answerType,int expectedCount,int realCount){
        super(getMessage(answerType, expectedCount, realCount));
    }

    private static String getMessage(String answerType,int expectedCount,int realCount){
        // A null type prints as empty brackets; null, 3 and 1 give "[  ] must be at least 3 param,
        // but was 1".
        answerType = answerType != null ? answerType : "";
        return "[ "+answerType+" ] must be at least "+expectedCount+" param, but was "+realCount;
    }

}
