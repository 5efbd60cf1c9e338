/*
 * Growable list of message composers. Items come in through the Object-typed IDataList add, have
 * their type checked at runtime, and are handed back typed through get and iteration.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Compose.MessageComposer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageComposerList implements IDataList, Iterable<MessageComposer>
{
	private List<MessageComposer> _messagesList = null;
	
	public MessageComposerList()
	{
		_messagesList = new ArrayList<MessageComposer>();
	}
	
	@Override
	public void add(Object item) throws Exception
	{
		// Null already fails instanceof. Any object that is not a composer is rejected here rather
		// than failing later on a cast.
		if (item == null || !(item instanceof MessageComposer))
			throw new Exception("Invalid object type for adding to message container list.");
		_messagesList.add((MessageComposer) item);
	}
	
	public MessageComposer get(int idx) throws Exception
	{
		if (idx < 0 || idx > _messagesList.size() - 1)
			throw new Exception("Index out of range for getting message item.");
		return _messagesList.get(idx);
	}

	@Override
	public int getCount()
	{
		return _messagesList.size();
	}

	@Override
	public Iterator<MessageComposer> iterator()
	{
		return _messagesList.listIterator();
	}
}
