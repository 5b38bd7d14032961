/*
 * Checked exception holding the rejected PIN; toString prints "null" when pin is null.
 */
package torlaria.exceptions;

/**
 * Неверный пин код
 */
public class WrongPinException extends Exception {
    private final Long pin;
    
    public WrongPinException(Long pin) {
        this.pin = pin;
    }
    
    @Override
    public String toString() {
        return "Введён неверный ПИН " + pin;
    }
}
