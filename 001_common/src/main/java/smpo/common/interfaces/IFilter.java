package smpo.common.interfaces;

import smpo.common.exceptions.BlockedByFilterException;

/**
 * Интерфейс фильтра
 */
public interface IFilter<T>
{
	/**
	 * Применяет фильтры
	 * @param object
	 * @return
	 */
	public T applyFilters(T object) throws BlockedByFilterException;
}
