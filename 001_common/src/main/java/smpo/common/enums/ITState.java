/*
 * Four states: none, started, and a successful or failed result.
 */
package smpo.common.enums;

public enum ITState
{
    IT_STATE_NONE,
    IT_STATE_STARTED,
    IT_STATE_RESULT_OK,
    IT_STATE_RESULT_FAIL
}
