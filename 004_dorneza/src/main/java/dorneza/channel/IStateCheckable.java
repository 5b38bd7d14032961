package dorneza.channel;

/**
 * Something whose working state can be checked.
 */
public interface IStateCheckable {

    StateCheckResult checkState();
}
