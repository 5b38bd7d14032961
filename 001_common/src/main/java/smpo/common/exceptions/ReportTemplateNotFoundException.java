/*
 * toString returns a fixed prefix, or for a given detail such as 12 the prefix followed by ": 12".
 */
package smpo.common.exceptions;

public class ReportTemplateNotFoundException extends Exception {
    String exceptionMessage = "Шаблон отчета не найден";
    public ReportTemplateNotFoundException() {
    }

    public ReportTemplateNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
