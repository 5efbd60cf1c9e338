/*
 * Adds sender, message text, delivery-callback and scheduling state on top of the Composer
 * destination store, which it reaches through _destIdsMap and _destNumbersMap. While isScheduled()
 * is false, removal and update by id defer to the superclass. When it is true, the list describes
 * a loaded scheduled message: every destination gets an id, removing a scheduled entry leaves a
 * DM_DELETE marker, and an update for an unknown id becomes a DM_UPDATE entry.
 * populateScheduledDestinations refills the list from reader data, and
 * refreshScheduledDestinationsUpdate then resets or removes entries by their returned status.
 * validateDestinationSenderName checks the sender against per-country route filters and the
 * registered senders held in the user data.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Build.Reader.MessageDestinationsReader;
import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class MessageComposer extends Composer
	implements IMessageComposer, ISchedule {
	
	protected String _sender;
	protected String _batchId;
	/**
	 * Holds the requested send date-time and UTC offset; schedule() and getScheduleInfo read it,
	 * and the setScheduleDateTime overloads write to it.
	 */
	protected Schedule _scheduler;
	/**
	 * Read by isScheduled() and kept apart from the schedule time, so setting a time does not
	 * change it; when true, removal, update and id generation switch to scheduled mode.
	 */
	boolean _isScheduled;
	protected String _message;
	/**
	 * Null after init and "" once cleared; notifyDeliveries treats both as off.
	 */
	protected String _delivCallbackURL;
	/**
	 * XML by default; setDeliveryCallback stores only XML, JSON or WWW_URL_ENCODED here.
	 */
	protected ContentType _delivCallbackAccept;
	
	public MessageComposer() {
		init();
	}
	
	public MessageComposer(AuthProfile authProfile) throws Exception {
		super(authProfile);
		init();
	}
	
	/**
	 * Both constructors call this, so each instance starts unscheduled, with no sender, batch id,
	 * message or callback.
	 */
	private void init() {
		_scheduler = new Schedule();
		_isScheduled = false;
		_sender = null;
		_batchId = null;
		_delivCallbackURL = null;
		_message = null;
		_delivCallbackAccept = ContentType.XML;
	}
	
	public String getSender() {
		return _sender;
	}
	
	public void setSender(String value) throws Exception {
		if (value == null || value.isEmpty()) {
			throw new Exception("Missing or invalid message sender identifier.");
		}
		_sender = value;
	}
	
	public String getBatchId() {
		return _batchId;
	}
	
	/**
	 * Index 0 holds the scheduled Date and index 1 the UTC offset string, as the scheduler
	 * currently has them.
	 */
	public Object[] getScheduleInfo() {
		Date dateTime = _scheduler.getDateTime();
		String offset = _scheduler.getUTCOffset();
		return new Object[] { dateTime, offset };
	}
	
	public Object[] getDeliveryCallback() {
		return new Object[] { _delivCallbackURL, _delivCallbackAccept };
	}
	
	public void setDeliveryCallback(String value, ContentType format)
		throws Exception {
		// A null or empty value turns notifications off before the format is checked, so
		// setDeliveryCallback("", null) is accepted and keeps the previous format.
		if (value == null || value.isEmpty()) {
			_delivCallbackURL = "";
		} else {
			if (
				format != ContentType.XML &&
				format != ContentType.JSON &&
				format != ContentType.WWW_URL_ENCODED
			) {
				throw new Exception("Invalid data content format specifier for delivery status notifications.");
			}
			_delivCallbackURL = value;
			_delivCallbackAccept = format;
		}
	}
	
	public boolean notifyDeliveries() {
		return (_delivCallbackURL != null && !_delivCallbackURL.isEmpty());
	}
	
	/**
	 * Reports only whether the scheduler holds a date-time; it does not change _isScheduled.
	 */
	public boolean schedule() {
		return (_scheduler.getDateTime() != null);
	}
	
	public boolean isScheduled() throws Exception {
		return _isScheduled;
	}
	
	public String getMessage() {
		return _message;
	}
	
	public void setMessage(String value) throws Exception {
		if (value == null || value.isEmpty()) {
			throw new Exception("Invalid message text or label.");
		}
		_message = value;
	}
	
	/**
	 * Resolves a number to the id of its single composer destination. A number that can't be
	 * formatted gives null, while a formatted number missing from the list, or mapped to more than
	 * one destination, throws.
	 */
	public String getMessageId(String phoneNumber) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for destination message identifier.");
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		// If the number couldn't be formatted, then
		// the number could not be found in the destinations
		// collection, so just return null
		if (numberInfo == null) {
			return null;
		}
		
		String fmtdNumber = numberInfo.get("number"); 
		if (!formattedDestinationExists(fmtdNumber)) {
			throw new Exception(String.format(
				"Destination '%s' does not exist in the message destinations list.",
				phoneNumber
			));
		}
		
		// Find all composer destinations for this phone number...
		// If there is more than one / multiple then return an error
		
		List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
		if (destInfoList.size() > 1) {
			throw new Exception(String.format(
				"There are multiple composer destinations for phone number '%s'.",
				fmtdNumber
			));
		}
		
		return destInfoList.get(0).getMessageId();
	}
	
	/**
	 * A null or empty id throws here rather than returning false, and the scheduled-mode paths
	 * below inherit that behaviour.
	 */
	public boolean messageIdExists(String messageId) throws Exception {
		if (messageId == null || messageId.isEmpty()) {
			throw new Exception("Invalid reference for verifying message identifier.");
		}
		return destinationIdExists(messageId);
	}
	
	/**
	 * Requires a non-null composer that is already scheduled and a non-empty String payload, and
	 * returns how many destinations were read.
	 */
	public static int populateScheduledDestinations(
		MessageComposer mc, Object data
	) throws Exception {
		
		if (mc == null) {
			throw new Exception("Invalid message object reference for populating scheduled destinations.");
		}
		if (!mc.isScheduled()) {
			throw new Exception("Message has not been scheduled for populating destinations.");
		}
		if (data == null || !(data instanceof String) || ((String)data).isEmpty()) {
			throw new Exception("Invalid data for populating message destinations.");
		}
		
		// Clearing first leaves the list holding only the destinations found in data.
		mc.clearDestinations();
		return readScheduledDestinations(mc, data);
	}
	
	/**
	 * Each reader item becomes a DM_NONE destination flagged as scheduled. A number that can't be
	 * formatted is still added and counted, but with a null country code.
	 */
	private static int readScheduledDestinations(
		Composer mc, Object data
	) throws Exception {
		
		MessageDestinationsReader dr = new MessageDestinationsReader();
		dr.setData(data);
		int destsCount = 0;
		MessageDestination md = null;
		while ((md = dr.getNextItem()) != null) {
			
			String messageId = md.getMessageId();
			String phoneNumber = md.getPhoneNumber();
			Object destData = md.getData();
			DestinationMode destMode = DestinationMode.DM_NONE;
			ComposerDestination compDest = mc.createComposerDestination(
				phoneNumber, messageId, destMode, destData, true
			);
			
			String countryCode = null;
			HashMap<String, String> numberInfo = mc.formatPhoneNumber(phoneNumber);
			if (numberInfo != null) {
				countryCode = numberInfo.get("countryCode");
			}
			
			mc.addDestination(compDest, countryCode);
			
			destsCount++;
			
		}
		
		return destsCount;
		
	}
	
	public void refreshScheduledDestinationsUpdate(MessageDestinationsList destsList)
		throws Exception {
		
		if (destsList == null) {
			throw new Exception("Invalid object reference to message destinations collection.");
		}
		
		if (!isScheduled()) {
			throw new Exception("The message has not been scheduled for refreshing updated destinations.");
		}
		
		// Items marked DS_SCHEDULE_DELETED are removed, and every other item is rebuilt as
		// DM_NONE. An item whose id the composer lacks makes resetScheduledDestination throw,
		// leaving the earlier items already processed.
		for (MessageDestination mDest : destsList) {
			if (mDest.getStatus() == DestinationStatus.DS_SCHEDULE_DELETED) {
				removeDestination(mDest);
			} else {
				resetScheduledDestination(mDest.getMessageId());
			}
		}
		
	}
	
	/**
	 * Replaces the destination for messageId with a copy that keeps its number, id and data, but
	 * has mode DM_NONE and the scheduled flag set, whatever mode it held before.
	 */
	private void resetScheduledDestination(String messageId)
		throws Exception {
		
		if (messageId == null) {
			throw new Exception("Invalid message identifier for resetting destination mode.");
		}
		if (!_destIdsMap.containsKey(messageId)) {
			throw new Exception(String.format(
				"Message identifier '%s' does not exist.",
				messageId
			));
		}
		
		ComposerDestination preCompDest = getMappedDestinationById(messageId);
		String phoneNumber = preCompDest.getPhoneNumber();
		Object data = preCompDest.getData();
		DestinationMode destMode = DestinationMode.DM_NONE;
		ComposerDestination newCompDest = createComposerDestination(
			phoneNumber, messageId, destMode, data, true
		);
		
		// The country code is read while the old entry is still in the list, before the entry is
		// removed and the copy added.
		String countryCode = getDestinationCountryCode(phoneNumber);
		
		removeDestination(preCompDest);
		addDestination(newCompDest, countryCode);
	    
	}
	
	/**
	 * Finds the destination by its message id; an unknown id or a missing mapping returns false
	 * instead of throwing.
	 */
	private boolean removeDestination(MessageDestination md) throws Exception {
		
		if (!isScheduled()) {
			throw new Exception(
				"Message destination objects can only be removed from loaded scheduled messages."
			);
		}
		
		String messageId = md.getMessageId();
		if (_destIdsMap.containsKey(messageId)) {
			ComposerDestination cd = getMappedDestinationById(messageId);
			if (cd != null) {
				return removeDestination(cd);
			}
		}
		
		return false;
		
	}
	
	public boolean removeDestinationById(String messageId)
		throws Exception {
		
		if (!isScheduled()) {
			return super.removeDestinationById(messageId);
		}
		
		if (messageIdExists(messageId)) {
			
			ComposerDestination cd = getComposerDestinationById(messageId);
			
			// A destination that is already scheduled is replaced
			// by a destination marked for deletion.
			
			ComposerDestination tempCd = null;
			// A destination not yet scheduled is simply dropped. One already scheduled leaves a
			// DM_DELETE marker under its number, so the deletion can still be sent for that id.
			if (cd.isScheduled()) {
				DestinationMode destMode = DestinationMode.DM_DELETE;
				tempCd = createComposerDestination(
					cd.getPhoneNumber(), messageId, destMode, null, true
				);
			}
			
			removeDestination(cd);
			if (tempCd != null) {
				addDestination(tempCd, getDestinationCountryCode(tempCd.getPhoneNumber()));
			}
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * In scheduled mode the new number is validated and formatted before the id is checked, so an
	 * invalid number throws even when the id is unknown.
	 */
	public boolean updateDestinationById(String messageId, String newPhoneNumber)
		throws Exception {
		
		if (!isScheduled()) {
			return super.updateDestinationById(messageId, newPhoneNumber);
		}
		
		if (newPhoneNumber == null || newPhoneNumber.isEmpty() ||
			!PhoneUtil.isValidPhoneNumber(newPhoneNumber)) {
			throw new Exception("Invalid phone number for updating message destination.");
		}
		
		HashMap<String, String> numInfo = formatPhoneNumber(newPhoneNumber, true);
		String fmtdNumber = numInfo.get("number");
		String countryCode = numInfo.get("countryCode");
		
		// A known id is updated in place, and updateDestination's boolean result is returned.
		if (messageIdExists(messageId)) {
			ComposerDestination cd = getComposerDestinationById(messageId);
			return updateDestination(cd, fmtdNumber);
		}
		
		// An id not in the list is stored as a DM_UPDATE destination holding the new number and no
		// data; the country code formatted above is used only here.
		DestinationMode destMode = DestinationMode.DM_UPDATE;
		ComposerDestination cd = createComposerDestination(
			fmtdNumber, messageId, destMode, null, true
		);
		addDestination(cd, countryCode);
		
		return true;
		
	}
	
	/**
	 * Only scheduled messages get a generated id when none is given; an unscheduled message passes
	 * a null or empty id on to the superclass unchanged.
	 */
	@Override
	protected HashMap<String, Object> createDestinationMap(
		String phoneNumber, String messageId, DestinationMode mode,
		Object data, boolean scheduled) throws Exception {
		
		// Scheduled messages need an identifier for every destination
		if ((messageId == null || messageId.isEmpty()) && isScheduled()) {
			messageId = generateMessageId();
		}
		
		return super.createDestinationMap(
			phoneNumber, messageId, mode, data, scheduled
		);
		
	}
	
	/**
	 * Draws random UUID strings until one is not already a key of _destIdsMap, so a generated id
	 * never matches an existing one.
	 */
	private String generateMessageId() {
		String messageId;
		boolean exists;
		
		do {
			messageId = UUID.randomUUID().toString();
			exists = _destIdsMap.containsKey(messageId);
		} while (exists);
		
		return messageId;
		
	}

	/**
	 * Both numbers must be non-empty and formattable. Only unscheduled messages also require the
	 * old number to be present and the new one absent, so scheduled updates skip those list
	 * checks. The result maps "pre" and "new" to the two formatted number-info maps.
	 */
	@Override
	protected HashMap<String, Object> validateDestinationUpdate(
		String prePhoneNumber, String newPhoneNumber
	) throws Exception {
		
		if (prePhoneNumber == null || prePhoneNumber.isEmpty()) {
			throw new Exception(
				"Invalid reference to previous phone number for updating destination."
			);
		}
		
		if (newPhoneNumber == null || newPhoneNumber.isEmpty()) {
			throw new Exception(
				"Invalid reference to new phone number for updating destination."
			);
		}
		
		HashMap<String, String> preNumInfo = formatPhoneNumber(prePhoneNumber);
		HashMap<String, String> newNumInfo = formatPhoneNumber(newPhoneNumber);
		
		// Both numbers are formatted before either null check, so when both fail the error about
		// the previous number is reported.
		if (preNumInfo == null) {
			throw new Exception(
				"Invalid or unsupported previous phone number for updating destination."
			);
		}
		
		if (newNumInfo == null) {
			throw new Exception(
				"Invalid or unsupported new phone number for updating destination."
			);
		}
		
		if (!isScheduled()) {
			
			String exstNum = preNumInfo.get("number");
			if (!formattedDestinationExists(exstNum)) {
				throw new Exception(String.format(
					"Phone number '%s' does not exist in the destinations list.",
					prePhoneNumber
				));
			}
			
			String newNum = newNumInfo.get("number");
			if (formattedDestinationExists(newNum)) {
				throw new Exception(String.format(
					"Phone number '%s' alrady exists in the destinations list.",
					newPhoneNumber
				));
			}
			
		}
		
		HashMap<String, Object> numInfoData = new HashMap<String, Object>();
		numInfoData.put("pre", preNumInfo);
		numInfoData.put("new", newNumInfo);
		
		return numInfoData;
		
	}

	/**
	 * Returns without error when the number can't be formatted, no user data is loaded, the number
	 * is not a destination, or its country has no route filter.
	 */
	@Override
	public void validateDestinationSenderName(String phoneNumber)
			throws Exception {
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		
		if (numberInfo == null) {
			return;
		}
		
		String fmtdNumber = numberInfo.get("number");
		if (_userData == null || !formattedDestinationExists(fmtdNumber)) {
			return;
		}
		
		// The country code comes from the destination's stored entry, not from formatting the
		// number again.
		String countryCode = (String)_destNumbersMap.get(fmtdNumber)
			.get(__DEST_COUNTRYCODE_LABEL__);
		
		HashMap<String, HashMap<String, Object>> routeFilters = _userData
			.getRouteFilters();
		
		// Example: a code of 'US' whose filter has registerSender=true runs the registration
		// check; if MessageUtil reports a numeric sender and numericSenderAllowed is false, the
		// method throws, naming the filter's countryName.
		if (countryCode != null && !countryCode.isEmpty() &&
			routeFilters.containsKey(countryCode)) {
			
			String countryName = routeFilters.get(countryCode)
				.get("countryName").toString();
			
			boolean regSender = (Boolean)routeFilters.get(countryCode)
				.get("registerSender");
			
			if (regSender) {
				checkSenderRegistration(countryCode, countryName);
			}
			
			if (MessageUtil.isNumericSender(_sender)) {
				boolean numericSenderAllowed = (Boolean)routeFilters
					.get(countryCode).get("numericSenderAllowed");
				if (!numericSenderAllowed) {
					throw new Exception(String.format(
						"Numeric message sender are not allowed in sending messages to '%s'.",
						countryName
					));
				}
			}
			
		}
		
	}
	
	/**
	 * Looks up the senders registered under the label for _category, where each name maps to a
	 * 'sensitive' flag and a 'countryCodes' array. A sender is accepted only when both its name
	 * and the destination's country code match; a missing category or no match throws.
	 */
	@SuppressWarnings("unchecked")
	private void checkSenderRegistration(
		String countryCode, String countryName
	) throws Exception {
		
		HashMap<String, Object> senders = _userData.getMessageSenders();
		String categoryLabel = MessageUtil.getMessageCategoryLabel(_category);
		boolean senderMatched = false;
		
		if (senders == null || !senders.containsKey(categoryLabel)) {
			throw new Exception(String.format(
				"Message sender name '%s' is not permitted for sending messages to %s. Please make a request from your account.",
				_sender, countryName
			));
		}
		
		HashMap<String, Object> sendersList = (HashMap<String, Object>)
			senders.get(categoryLabel);
		
		for (String senderName : sendersList.keySet()) {
			boolean caseSensitive = (Boolean)
				((HashMap<String, Object>)sendersList
				.get(senderName)).get("sensitive");
			String[] countryCodes = (String[])
				((HashMap<String, Object>)sendersList
				.get(senderName)).get("countryCodes");
			// Example: _sender 'Alerts' against entry 'ALERTS' with sensitive=false and
			// countryCodes {'us'} matches country 'US', because codes are compared ignoring case.
			if (isMessageSenderMatch(senderName, caseSensitive) &&
				senderCountryCodeExists(countryCodes, countryCode)) {
				senderMatched = true;
				break;
			}
		}
		
		if (!senderMatched) {
			throw new Exception(String.format(
				"Message sender '%s' is not permitted for sending messages to %s.",
				_sender, countryName
			));
		}
		
	}
	
	/**
	 * Compares ignoring case, and an empty array gives false.
	 */
	private boolean senderCountryCodeExists(String[] countryCodes, String testCode) {
		for (String code : countryCodes) {
			if (code.equalsIgnoreCase(testCode)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isMessageSenderMatch(String testSender, boolean caseSensitive) {
		return caseSensitive ? _sender.equals(testSender) :
			_sender.equalsIgnoreCase(testSender);
	}
	
	/**
	 * These overloads only forward to _scheduler and leave _isScheduled unchanged.
	 */
	public void setScheduleDateTime(Date scheduleTime) throws Exception {
		_scheduler.setScheduleDateTime(scheduleTime);
	}

	public void setScheduleDateTime(Date scheduleTime, String utcOffset) throws Exception {
		_scheduler.setScheduleDateTime(scheduleTime, utcOffset);
	}
	
	public void setScheduleDateTime(Date scheduleTime, String capitalCityRegion, String capitalCity) throws Exception {
		_scheduler.setScheduleDateTime(scheduleTime, capitalCityRegion, capitalCity);
	}

}
