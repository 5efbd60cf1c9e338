/*
 * Wraps a non-empty list of composer destinations given at construction and offers bounds-checked
 * indexed access, a count and iteration over it. There is no add, so the constructor is the only
 * way to fill it.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.ComposerDestination;

import java.util.Iterator;
import java.util.List;

public class ComposerDestinationsList implements Iterable<ComposerDestination>
{
	/**
	 * Holds the caller's list reference itself, so later changes the caller makes to that list
	 * show through here.
	 */
	private List<ComposerDestination> _destsList;
	
	private ComposerDestinationsList()
	{
		_destsList = null;
	}
	
	public ComposerDestinationsList(List<ComposerDestination> destinations) throws Exception
	{
		if (destinations == null)
			throw new Exception("Invalid object referene for composer destinations list.");
		
		if (destinations.isEmpty())
			throw new Exception("There are no items for creating composer destinations list.");
		
		_destsList = destinations;
	}
	
	public ComposerDestination get(int idx) throws Exception
	{
		// Equivalent to idx >= size; with 3 items, index 3 throws here instead of reaching
		// List.get.
		if (idx < 0 || idx > _destsList.size() - 1)
			throw new Exception("Index out of range for getting list item.");
		return _destsList.get(idx);
	}
	
	public int getCount()
	{
		return _destsList.size();
	}
	
	public boolean isEmpty()
	{
		return (getCount() == 0);
	}

	@Override
	public Iterator<ComposerDestination> iterator()
	{
		return _destsList.listIterator();
	}
}
