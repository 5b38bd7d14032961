/*
 * Single-method callback whose handle takes a T and returns a boolean to its caller.
 */
package smpo.common.interfaces;

public interface IReactor<T> {

	    public boolean handle(T obj);
}
