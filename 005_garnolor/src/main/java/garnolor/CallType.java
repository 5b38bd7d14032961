package garnolor;

/**
 * type of active call
 *
 */
public enum CallType {
    /**
     * Only two call kinds exist; any code that switches on this must handle both VOICE and CSD.
     */
    VOICE, CSD;
}
