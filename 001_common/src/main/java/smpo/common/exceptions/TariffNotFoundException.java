/*
 * Checked exception whose toString reads "tariff not found" in Russian, with ": " and a detail
 * appended by the string constructor.
 */
package smpo.common.exceptions;

public class TariffNotFoundException extends Exception {
    String exceptionMessage = "Тариф не найден";
    public TariffNotFoundException() {
    }

    public TariffNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
