package torlaria.exceptions;

/**
 * Неожидаемый статус пина (например, ожидали ПИН, а пришел статус ТМ)
 */
public class WrongPinStateException extends Exception {
    private final boolean whatShouldGet;
    private final Long whatIGot;
    
    /**
    * 
    * @param whatShouldGet - что должен был получить
    * @param whatIGot - что получил
    */
    public WrongPinStateException(boolean whatShouldGet, Long whatIGot) {
        // Neither value is passed to super, so only toString shows them. whatShouldGet prints as
        // true or false, and a null whatIGot prints as null.
        this.whatShouldGet = whatShouldGet;
        this.whatIGot = whatIGot;
    }

    
    @Override
    public String toString() {
        return "Ожидали " + whatShouldGet + ", получили: " + whatIGot;
    }
}
