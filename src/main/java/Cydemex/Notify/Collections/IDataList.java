/*
 * Shared count, add and get contract over items typed only as Object.
 */
package Cydemex.Notify.Collections;

public interface IDataList
{
	int getCount();
	void add(Object item) throws Exception;
	Object get(int idx) throws Exception;
}
