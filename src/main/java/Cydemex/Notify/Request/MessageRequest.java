/*
 * Abstract message request that adds IMessageComposer and ISchedule to ComposeRequest. Each method
 * asserts that a composer exists, casts _composer to MessageComposer and forwards the call with
 * its arguments unchanged. Subclasses supply loadTemplates and must store a MessageComposer in
 * _composer; any other Composer type makes these methods throw ClassCastException.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Compose.IMessageComposer;
import Cydemex.Notify.Compose.ISchedule;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Store.AuthProfile;

import java.util.Date;
import java.util.List;

public abstract class MessageRequest extends ComposeRequest
	implements IMessageComposer, ISchedule
{
	public MessageRequest()
	{
	}
	
	
	public MessageRequest(AuthProfile ap) throws Exception
	{
		super(ap);
	}
	
	
	public abstract List<String> loadTemplates() throws Exception;
	
	
//	IMessageComposer Members
	
	@Override
	public String getBatchId() throws Exception
	{
		// assertComposer must come before the cast so that a null composer fails with its own
		// message instead of a NullPointerException; every method below keeps the same order.
		assertComposer();
		return ((MessageComposer) _composer).getBatchId();
	}


	@Override
	public void setSender(String sender) throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setSender(sender);
	}


	@Override
	public String getSender() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).getSender();
	}


	@Override
	public void setMessage(String message) throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setMessage(message);
	}


	@Override
	public String getMessage() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).getMessage();
	}


	/**
	 * No null or format check is made on phoneNumber here; the composer alone decides the result.
	 */
	@Override
	public String getMessageId(String phoneNumber) throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).getMessageId(phoneNumber);
	}


	@Override
	public boolean messageIdExists(String messageId) throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).messageIdExists(messageId);
	}
	
	
//	ISchedule Members
	
	@Override
	public boolean schedule() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).schedule();
	}


	@Override
	public boolean isScheduled() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).isScheduled();
	}


	/**
	 * The returned arrays come straight from the composer untyped, so callers must know their
	 * element order and types.
	 */
	@Override
	public Object[] getScheduleInfo() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).getScheduleInfo();
	}


	@Override
	public Object[] getDeliveryCallback() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).getDeliveryCallback();
	}


	/**
	 * Neither url nor contentType is checked here; both go to the composer unchanged.
	 */
	@Override
	public void setDeliveryCallback(String url, ContentType contentType)
		throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setDeliveryCallback(url, contentType);
	}


	@Override
	public boolean notifyDeliveries() throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).notifyDeliveries();
	}


	/**
	 * The three overloads differ only in what comes with the Date: nothing, a UTC offset string,
	 * or a region and city.
	 */
	@Override
	public void setScheduleDateTime(Date dateTime) throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setScheduleDateTime(dateTime);
	}


	@Override
	public void setScheduleDateTime(Date dateTime, String utcOffset)
		throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setScheduleDateTime(dateTime, utcOffset);
	}


	@Override
	public void setScheduleDateTime(Date dateTime, String region, String city)
		throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).setScheduleDateTime(
				dateTime, region, city
			);
	}


	/**
	 * Returns nothing, so any problem can only surface as an exception from the composer.
	 */
	@Override
	public void validateDestinationSenderName(String phoneNumber)
		throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).validateDestinationSenderName(phoneNumber);
	}


	@Override
	public void refreshScheduledDestinationsUpdate(
			MessageDestinationsList destsList)
		throws Exception
	{
		assertComposer();
		((MessageComposer) _composer).refreshScheduledDestinationsUpdate(destsList);
	}


	/**
	 * Overrides the ComposeRequest forwarder of the same name. This one casts, so a composer that
	 * is not a MessageComposer throws ClassCastException here.
	 */
	@Override
	public boolean removeDestinationById(String messageId) throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer).removeDestinationById(messageId);
	}


	/**
	 * Same pattern as removeDestinationById: the cast is the only difference from the inherited
	 * forwarder.
	 */
	@Override
	public boolean updateDestinationById(String messageId, String phoneNumber)
		throws Exception
	{
		assertComposer();
		return ((MessageComposer) _composer)
				.updateDestinationById(messageId, phoneNumber);
	}
}
