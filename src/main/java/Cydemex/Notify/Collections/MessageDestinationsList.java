/*
 * Growable list of message destinations, filled one item at a time through the IDataList add and
 * read back by index or by iteration.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.MessageDestination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageDestinationsList implements IDataList, Iterable<MessageDestination>
{
	private List<MessageDestination> _destinations = null;
	
	public MessageDestinationsList()
	{
		_destinations = new ArrayList<MessageDestination>();
	}

	@Override
	public void add(Object item) throws Exception
	{
		if (item == null || !(item instanceof MessageDestination))
			throw new Exception("Invalid object reference for adding to message destinations list.");
		_destinations.add((MessageDestination) item);
	}

	@Override
	public Object get(int idx) throws Exception
	{
		if (idx < 0 || idx > _destinations.size() - 1)
			throw new Exception("Index is out of range for message destination item.");
		return _destinations.get(idx);
	}

	@Override
	public int getCount()
	{
		return _destinations.size();
	}

	@Override
	public Iterator<MessageDestination> iterator()
	{
		return _destinations.listIterator();
	}
}
