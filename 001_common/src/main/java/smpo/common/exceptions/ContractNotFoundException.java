/*
 * Reports a missing contract; toString yields the fixed text, and with a detail, e.g. "7", yields
 * "Договор не найден: 7".
 */
package smpo.common.exceptions;

public class ContractNotFoundException extends Exception {
    String exceptionMessage = "Договор не найден";
    public ContractNotFoundException() {
    }

    public ContractNotFoundException(String msg) {
        exceptionMessage = exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
