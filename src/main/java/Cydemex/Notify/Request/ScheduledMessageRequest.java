/*
 * Loads and manages scheduled messages through resources under "message/scheduled": listing them,
 * loading one, loading a message's destinations, cancelling, dispatching and updating. Filter
 * fields (category, batch id, date range, UTC offset) are set by loadMessages or loadMessage
 * before both call the shared loadScheduled. When no batch id is set, loadScheduled writes those
 * fields as the request body. Each operation sets the resource, calls initHttpRequest, optionally
 * writes a body with a DataWriter, then calls the parent submit; load results are parsed from the
 * response data fragment into composer objects.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Reader.MessagePropertiesReader;
import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.MessageUtil;

import java.util.Date;
import java.util.HashMap;

public class ScheduledMessageRequest extends NotifyRequest {
	private static final String _baseResource = "message/scheduled";
	/**
	 * Defaults to SMS through init and is replaced on each loadMessages call.
	 */
	private MessageCategory _category;
	/**
	 * Null selects a filtered list load; a value selects a single message by its id in the
	 * resource path.
	 */
	private String _batchId;
	private Date _fromDateTime = null;
	private Date _toDateTime = null;
	private String _utcOffset = null;
	
	public ScheduledMessageRequest() { init(); }
	
	public ScheduledMessageRequest(AuthProfile p) throws Exception {
		super(p);
		init();
	}
	
	private void init() {
		_category = MessageCategory.SMS;
	}
	
	/**
	 * The two dates must be given together or both left out; for example, a from date with no to
	 * date throws.
	 */
	private void validateDates() throws Exception {		
		if (_fromDateTime != null && _toDateTime == null)
			throw new Exception("\'To Date\' has not been set for scheduled messages request.");	
		else if (_fromDateTime == null && _toDateTime != null)
			throw new Exception("\'From Date\' has not been set for scheduled messages request.");
	}
	
	private MessageComposerList createMessages(String dataFragment) throws Exception {
		// An empty or null fragment gives null rather than an empty list, so callers must check
		// for null.
		if (dataFragment == null || dataFragment.isEmpty()) return null;
		if (!MessageResponse.isValidDataFragment(dataFragment)) 
			throw new Exception("Invalid response data fragment.");
		
		MessagePropertiesReader reader = new MessagePropertiesReader();
		reader.setDataFragment(dataFragment);
		// Marks the parsed messages as scheduled and passes on the auth profile when the request
		// has one.
		reader.isScheduled(true);
		
		if (_authProfile != null) reader.setAuthProfile(_authProfile);
		
		return reader.getMessages();
	}
	
	private HashMap<String, Object> prepareData() {
		// Null fields are still put into the map under their keys.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("category", _category);
		hm.put("dateFrom", _fromDateTime);
		hm.put("dateTo", _toDateTime);
		hm.put("offset", _utcOffset);
		hm.put("batch", _batchId);
		
		return hm;
	}
	
	private MessageComposerList loadScheduled() throws Exception {
		// With batch id "B1" the resource becomes "message/scheduled/load/B1"; with no batch id it
		// is "message/scheduled/load".
		String resource = String.format("%s/load%s", _baseResource,
				(_batchId == null) ? "" : "/" + _batchId);
		
		setRequestResource(resource);
		setResponseContentType(ContentType.GZBIN_XML);
		
		initHttpRequest();
		
		// Only a list load has a body; a single load is identified by the path alone.
		if (_batchId == null) {
			DataWriter dw = createDataWriter();
			dw.writeScheduledMessagesLoadRequest(prepareData(), _httpConn.getOutputStream());
		}
		
		APIResponse apiResp = super.submit();
		MessageComposerList messages = createMessages(apiResp.getDataFragment());
		
		return messages;
	}
	
	public MessageComposerList loadMessages(MessageCategory category) throws Exception {
		return loadMessages(category, null, null);
	}
	
	public MessageComposerList loadMessages(MessageCategory category, Date fromDateTime, Date toDateTime) 
			throws Exception
	{
		return loadMessages(category, fromDateTime, toDateTime, null);
	}
	
	public MessageComposerList loadMessages(MessageCategory category, Date fromDate, Date toDate, String utcOffset) 
			throws Exception
	{
		_category = category;
    	// Clears the batch id and offset left by earlier calls, so a previous loadMessage cannot
    	// turn this call into a single-message load.
    	_batchId = null;
		_utcOffset = null;
    	_fromDateTime = fromDate;
    	_toDateTime = toDate;
    	
    	// An empty offset is treated as none; a non-empty offset must pass MessageUtil's
    	// UTC-offset check.
    	if (utcOffset != null && !utcOffset.isEmpty()) {
    		if (!MessageUtil.isValidTimeZoneUTCOffset(utcOffset)) 
				throw new Exception("Invalid UTC offset for loading scheduled messages.");
    		
    		_utcOffset = utcOffset;
    	}
    	
    	validateDates();
    	
		return loadScheduled();
	}
	
	public MessageComposer loadMessage(String batchId) throws Exception {
		if (batchId == null || batchId.isEmpty()) 
			throw new Exception("Invalid identifier for loading scheduled message.");
		
		// The dates are cleared, while category and offset stay as they were; prepareData is not
		// written when a batch id is set.
		_toDateTime = null;
    	_fromDateTime = null;
    	_batchId = batchId;

    	MessageComposerList messages = loadScheduled();
		
    	// Returns the first parsed message, or null when nothing came back.
    	if (messages == null || messages.getCount() == 0) return null;
    	return messages.get(0);
	}
	
	public int loadDestinations(MessageComposer message) throws Exception {
		if (message == null) 
			throw new Exception("Invalid reference to message object for loading destinations.");
		
		// SMS composers must already have their text loaded before their destinations can be
		// fetched.
		if (message instanceof SMSComposer) {
			String messageText = ((SMSComposer)message).getMessage();
			
			if (messageText == null || messageText.isEmpty()) 
				throw new Exception("Message text must be loaded before loading destinations for text messages.");
		}
		
		String batchId = message.getBatchId();
		
		if (batchId == null || batchId.isEmpty()) 
			throw new Exception("Invalid template identifier for loading scheduled message destinations.");
		
		// Progress jumps from 0 straight to 100 before the request is actually sent.
		_progressPercentage = 0;
		setRequestResource(String.format("%s/destinations/load/%s", _baseResource, batchId));
		setResponseContentType(ContentType.GZBIN_XML);
		_progressPercentage = 100;
		updateRequestSubmitProgress();
		initHttpRequest();
		
		APIResponse apiResp = super.submit();
		return MessageComposer.populateScheduledDestinations(message, apiResp.getDataFragment());
	}
	
	public APIResponse cancelSchedule(MessageComposer mc) throws Exception {		
		if (mc == null)
			throw new Exception("Invalid message object reference for cancelling message scheduling.");
		else if (!mc.isScheduled())
			throw new Exception("The message has not been scheduled for cancelling.");
		
		// Only messages that report isScheduled can be cancelled; no request body is written.
		setRequestResource(String.format("%s/cancel/%s", _baseResource, mc.getBatchId()));
		initHttpRequest();
		
		return super.submit();
	}
	
	public APIResponse dispatchMessage(MessageComposer mc) throws Exception {
		if (mc == null) 
			throw new Exception("Invalid object reference for dispatching scheduled message.");
		else if (!mc.isScheduled()) 
			throw new Exception("Message has not been scheduled for dispatch.");
		
		// Same flow as cancelSchedule but on the dispatch resource.
		setRequestResource(String.format("%s/dispatch/%s", _baseResource, mc.getBatchId()));
		initHttpRequest();
		
		return super.submit();
	}
	
	public MessageResponse updateMessage(MessageComposer mc) throws Exception {
		if (mc == null)
			throw new Exception("Invalid reference to message object for updating scheduled message.");
			
		// No isScheduled check is made here; the batch id goes into the path as it is.
		setRequestResource(String.format("%s/update/%s", _baseResource, mc.getBatchId()));
		setResponseContentType(ContentType.GZBIN_XML);
		
		initHttpRequest();
		
		DataWriter dw = createDataWriter();
		dw.writeScheduledMessageUpdateRequest(mc, _httpConn.getOutputStream());
		
		// Progress is set to 60 once the body is written and to 100 after the response arrives.
		_progressPercentage = 60;
		updateRequestSubmitProgress();
		APIResponse apiResp = super.submit();
		_progressPercentage = 100;
		updateRequestSubmitProgress();
		
		MessageResponse mr = MessageResponse.create(apiResp);
		MessageReport mRpt = mr.getReport();
		MessageDestinationsList msgDestsList = mRpt.getDestinations();
		
		// The composer's destinations are refreshed only when the report returned at least one
		// destination.
		if (msgDestsList != null && msgDestsList.getCount() > 0) {
			mc.refreshScheduledDestinationsUpdate(msgDestsList);
		}
		
		return mr;
	}
}
