/*
 * Asks for the delivery status of chosen destinations within one batch. Callers set the batch id
 * and add message ids; submit then validates both and targets a resource path ending in the batch
 * id. It writes the id list as the request body through a DataWriter and wraps the reply in a
 * MessageResponse.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.util.ArrayList;
import java.util.List;

public class DestinationsDeliveryRequest extends NotifyRequest
{
	public DestinationsDeliveryRequest()
	{
		init();
	}
	
	
	public DestinationsDeliveryRequest(AuthProfile ap) throws Exception
	{
		super(ap);
		init();
	}
	
	
	private void init()
	{
		_messageIds = new ArrayList<String>();
	}
	
	
	private void validate() throws Exception
	{
		if (_batchId == null || _batchId.isEmpty())
		{
			throw new Exception(
				"Message template identifier " +
				"has not been set for destinations delivery request."
				);
		}

		if (_messageIds == null || _messageIds.isEmpty())
		{
			throw new Exception(
				"There are no destination identifiers for delivery status request."
				);
		}
	}
	
	
	@Override
	public APIResponse submit() throws Exception
	{
		validate();
		setRequestResource("report/message/delivery/destinations/" + _batchId);

		// Above 5000 ids the response is requested as GZBIN_XML; with exactly 5000 ids or fewer,
		// the default content type stays.
		if (_messageIds.size() > 5000)
		{
			setResponseContentType(ContentType.GZBIN_XML);
		}

		initHttpRequest();
		// The body must be written after initHttpRequest has prepared _httpConn and before
		// super.submit runs.
		DataWriter dw = createDataWriter();
		dw.writeDestinationsDeliveryRequest(
			_messageIds, _httpConn.getOutputStream()
			);
		APIResponse apiResp = super.submit();
		return MessageResponse.create(apiResp);
	}

	
	/**
	 * Each call appends without a duplicate check, so the same id can be sent twice.
	 */
	public void addMessageId(String messageId) throws Exception
	{
		if (messageId == null || messageId.isEmpty())
		{
			throw new Exception(
				"Invalid destination identifier for destination delivery request."
				);
		}

		_messageIds.add(messageId);
	}
	
	
	public void setBatchId(String batchId) throws Exception
	{
		if (batchId == null || batchId.isEmpty())
		{
			throw new Exception(
				"Invalid message template identifier " +
				"for destinations delivery request."
				);
		}

		_batchId = batchId;
	}
	
	
	private List<String> _messageIds;
	private String _batchId;
}
