/*
 * Collects personalised value sets and returns each one by index as a string array built from its
 * export. Iteration instead yields the stored objects themselves.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.PersonalisedValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonalisedValuesList implements IDataList, Iterable<PersonalisedValues> 
{
	private List<PersonalisedValues> _valuesContainer = null;
	
	public PersonalisedValuesList()
	{
		_valuesContainer = new ArrayList<PersonalisedValues>();
	}

	@Override
	public void add(Object item) throws Exception
	{
		if (item == null || !(item instanceof PersonalisedValues))
			throw new Exception("Invalid reference to object for adding personalised values list item.");
		_valuesContainer.add((PersonalisedValues) item);
	}

	@Override
	public int getCount()
	{
		return _valuesContainer.size();
	}

	@Override
	public Iterator<PersonalisedValues> iterator()
	{
		return _valuesContainer.listIterator();
	}
	
	/**
	 * Returns a new array copied from export, so writes to the result never reach the array export
	 * gave back. The strings inside are shared, not copied.
	 */
	public String [] get(int idx) throws Exception
	{
		if (idx < 0 || idx > _valuesContainer.size() - 1)
			throw new Exception("Index out of range for getting personalised values.");
		
		String [] values = _valuesContainer.get(idx).export();
		String [] duplicate = new String[values.length];
		System.arraycopy(values, 0, duplicate, 0, values.length);
		
		return duplicate;
	}
}
