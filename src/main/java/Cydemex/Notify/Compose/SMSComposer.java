/*
 * Composes text messages on top of MessageComposer, adding a message type and personalisation.
 * Variables written {$name} in the text are filled for each destination from a value set stored as
 * that destination's data. Adding a personalised destination checks the number, the message
 * identifier and the route, then checks the values against the current message, so setMessage with
 * personalisation on must come before any values are added. Lookups, previews, updates and
 * removals find a destination by its formatted number plus an exact match of its values. Updates
 * swap the stored destination for a newly built one rather than editing it in place.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text message composer. A message variable is written {$name} in the text. A personalised
 * destination is a number whose data is a PersonalisedValues, one value per variable in the order
 * the variables first appear, and one number may carry several different value sets. The methods
 * named without "Personalised" fall back to the plain destination forms when the values are null.
 */
public class SMSComposer extends MessageComposer implements ISMSComposer {
	
	/**
	 * Group 1 captures the bare name, so "{$first_name}" yields "first_name". Names allow only
	 * letters, digits and underscores, so "{$first-name}" is not a variable and stays as literal
	 * text.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{\\$([A-Za-z0-9_]+)\\}");
	
	/**
	 * Starts as the user's default type; setSMSType refuses null.
	 */
	private SMSType _smsType;
	/**
	 * While false, validatePersonalisedValues rejects every personalised destination with
	 * NAI_REJTD_NON_PSND. init resets it to false, and only setMessage changes it afterwards.
	 */
	private boolean _personalise;
	
	public SMSComposer() {
		super();
		init();
	}
	
	public SMSComposer(AuthProfile ap) throws Exception {
		super(ap);
		init();
	}
	
	/**
	 * Must run after the super call, because the default type is read from _userData and falls
	 * back to GSM_DEFAULT while that is null.
	 */
	private void init() {
		_category = MessageCategory.SMS;
		_smsType = getDefaultSMSType();
		_personalise = false;
	}
	
	/**
	 * Builds a composer from the keys batch, scheduled, authProfile and category, as the message
	 * properties reader passes them. A category other than SMS is refused.
	 */
	public static SMSComposer create(HashMap<String, Object> props) throws Exception {
		if (props == null) {
			throw new Exception("Invalid properties for creating text message.");
		}
		
		// Compared by identity, which holds for enum constants. A missing category key is
		// accepted, and the composer keeps SMS from init.
		if (props.get("category") != null && props.get("category") != MessageCategory.SMS) {
			throw new Exception("Invalid message category for creating text message.");
		}
		
		AuthProfile ap = (AuthProfile)props.get("authProfile");
		SMSComposer sc = (ap == null) ? new SMSComposer() : new SMSComposer(ap);
		
		if (props.get("batch") != null) {
			sc._batchId = props.get("batch").toString();
		}
		
		if (props.get("scheduled") != null) {
			// The value must be a Boolean, or the cast fails.
			sc._isScheduled = (Boolean)props.get("scheduled");
		}
		
		return sc;
	}
	
	public static List<SMSType> getSMSTypes() {
		return Arrays.asList(SMSType.values());
	}
	
	/**
	 * A flash type counts as its plain form: 160 characters in one message or 153 a part once
	 * split for GSM_DEFAULT, 70 or 67 a part for UNICODE.
	 */
	public static int getMessageCount(String message, SMSType type) throws Exception {
		// A null type throws before the empty-message check, so it fails even for an empty
		// message.
		if (type == null) {
			throw new Exception("Invalid message type for counting messages.");
		}
		
		if (message == null || message.isEmpty()) {
			return 0;
		}
		
		boolean unicode = (type == SMSType.UNICODE || type == SMSType.FLASH_UNICODE);
		int singleLength = unicode ? 70 : 160;
		int partLength = unicode ? 67 : 153;
		
		int length = message.length();
		// Ceiling division over the part length. 161 GSM characters give (161+152)/153 = 2 parts,
		// 306 still give 2, and 307 give 3. A 71-character Unicode text gives (71+66)/67 = 2. The
		// length is counted in Java chars.
		return (length <= singleLength) ? 1 : (length + partLength - 1) / partLength;
	}
	
	public static String[] getMessageVariables(String message) {
		return getMessageVariables(message, true);
	}
	
	/**
	 * Variable names in order of appearance; with unique set each name is listed once.
	 */
	public static String[] getMessageVariables(String message, boolean unique) {
		List<String> variables = new ArrayList<String>();
		
		if (message != null) {
			Matcher m = VARIABLE_PATTERN.matcher(message);
			while (m.find()) {
				// With unique off, a repeated name appears once per occurrence: "{$a} {$b} {$a}"
				// gives a, b, a instead of a, b.
				if (!unique || !variables.contains(m.group(1))) {
					variables.add(m.group(1));
				}
			}
		}
		
		return variables.toArray(new String[0]);
	}
	
	public static int getMessageVariablesCount(String message) {
		return getMessageVariables(message).length;
	}
	
	@Override
	public void setSMSType(String smsType) throws Exception {
		// The label is matched ignoring case against gsm, unicode, flash-gsm and flash-unicode;
		// any other label throws.
		setSMSType(MessageUtil.messageTypeToEnum(smsType));
	}
	
	@Override
	public void setSMSType(SMSType smsType) throws Exception {
		if (smsType == null) {
			throw new Exception("Invalid message type for text message.");
		}
		_smsType = smsType;
	}
	
	@Override
	public SMSType getSMSType() {
		return _smsType;
	}
	
	@Override
	public SMSType getDefaultSMSType() {
		return (_userData == null) ? SMSType.GSM_DEFAULT : _userData.getDefaultTextMessageType();
	}
	
	@Override
	public String[] getRegisteredSenderIds() throws Exception {
		// Returns null when there is no user data, but an empty array when user data exists yet
		// lists no senders under the "sms" label, so callers must tell the two apart.
		if (_userData == null) {
			return null;
		}
		
		HashMap<String, Object> senders = _userData.getMessageSenders();
		String categoryLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.SMS);
		if (senders == null || !senders.containsKey(categoryLabel)) {
			return new String[0];
		}
		
		// The sender ids are the keys of the inner map stored under the category label.
		return ((HashMap<?, ?>)senders.get(categoryLabel)).keySet().toArray(new String[0]);
	}
	
	/**
	 * Sets a personalised message.
	 */
	@Override
	public void setMessage(String message) throws Exception {
		setMessage(message, true);
	}
	
	@Override
	public void setMessage(String message, boolean personalise) throws Exception {
		// The superclass call comes first, so if it throws, the personalise flag keeps its
		// previous value.
		super.setMessage(message);
		_personalise = personalise;
	}
	
	@Override
	public boolean personalise() {
		return _personalise;
	}
	
	@Override
	public int getMessageCount() throws Exception {
		return getMessageCount(_message, _smsType);
	}
	
	@Override
	public String[] getMessageVariables() {
		return getMessageVariables(_message, true);
	}
	
	@Override
	public String[] getMessageVariables(boolean unique) {
		return getMessageVariables(_message, unique);
	}
	
	@Override
	public int getMessageVariablesCount() {
		return getMessageVariablesCount(_message);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values) throws Exception {
		return addDestination(phoneNumber, true, values, null);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		return addDestination(phoneNumber, true, values, messageId);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		return addDestination(phoneNumber, throwEx, values, null);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		// Null values take the plain, non-personalised add. An empty array takes the personalised
		// path and is rejected there as NAI_REJTD_VALUES_EMPTY.
		if (values == null) {
			return addDestination(phoneNumber, throwEx, messageId);
		}
		return addPersonalisedDestination(phoneNumber, throwEx, values, messageId);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		return addPersonalisedDestination(phoneNumber, true, values, null);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		return addPersonalisedDestination(phoneNumber, true, values, messageId);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		return addPersonalisedDestination(phoneNumber, throwEx, values, null);
	}
	
	/**
	 * The number checks run as in Composer.addDestination (number, message identifier, route),
	 * then the values checks of validatePersonalisedValues.
	 */
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		// With throwEx false, each failed check returns its NumberAddInfo code instead of
		// throwing, and nothing is added.
		if (!PhoneUtil.isValidPhoneNumber(phoneNumber)) {
			return reject(NumberAddInfo.NAI_REJTD_INVALID, throwEx, String.format("'%s' is not a valid phone number.", phoneNumber));
		}
		
		NumberAddInfo nai = validateCustomMessageId(messageId, throwEx);
		if (nai != NumberAddInfo.NAI_OK) {
			return nai;
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		if (numberInfo == null) {
			return reject(NumberAddInfo.NAI_REJTD_ROUTE, throwEx, String.format("'%s' is not a valid destination on permitted routes.", phoneNumber));
		}
		
		// The values are checked against the formatted number, the same form that lookups later
		// search by.
		String fmtdNumber = numberInfo.get("number");
		if ((nai = validatePersonalisedValues(fmtdNumber, values, throwEx)) != NumberAddInfo.NAI_OK) {
			return nai;
		}
		
		return addDestination(fmtdNumber, numberInfo.get("countryCode"), messageId, new PersonalisedValues(values));
	}
	
	@Override
	public boolean personalisedValuesExists(String phoneNumber, String[] values) throws Exception {
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		// A number that cannot be formatted gives false rather than an exception.
		return numberInfo != null && findPersonalisedDestination(numberInfo.get("number"), values) != null;
	}
	
	@Override
	public PersonalisedValuesList getPersonalisedValues(String phoneNumber) throws Exception {
		PersonalisedValuesList valuesList = new PersonalisedValuesList();
		
		// Only destinations whose data is PersonalisedValues are collected, so plain destinations
		// of the same number are left out.
		for (ComposerDestination cd : getComposerDestinations(getFormattedPhoneNumber(phoneNumber))) {
			if (cd.getData() instanceof PersonalisedValues) {
				valuesList.add(cd.getData());
			}
		}
		
		return valuesList;
	}
	
	@Override
	public String[] getPersonalisedValuesById(String messageId) throws Exception {
		Object data = getComposerDestinationById(messageId).getData();
		// Returns null when the destination carries no personalised values.
		return (data instanceof PersonalisedValues) ? ((PersonalisedValues)data).export() : null;
	}
	
	/**
	 * One preview for each value set of the number.
	 */
	@Override
	public String[] getPersonalisedMessagePreview(String phoneNumber) throws Exception {
		PersonalisedValuesList valuesList = getPersonalisedValues(phoneNumber);
		String[] previews = new String[valuesList.getCount()];
		
		for (int i = 0; i < previews.length; i++) {
			// Each preview fills the current message with one value set, in the order
			// getPersonalisedValues lists them.
			previews[i] = fillMessage(valuesList.get(i));
		}
		
		return previews;
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, String[] values) throws Exception {
		// Called only so that it throws when the number has no destination with exactly these
		// values; the preview itself is built from the values passed in.
		getPersonalisedDestination(phoneNumber, values);
		return fillMessage(values);
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, PersonalisedValues values) throws Exception {
		if (values == null) {
			throw new Exception("Invalid personalised values for message preview.");
		}
		return getPersonalisedMessagePreview(phoneNumber, values.export());
	}
	
	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		if (values == null) {
			return getDestinationWriteMode(phoneNumber);
		}
		return getPersonalisedDestinationWriteMode(phoneNumber, values);
	}
	
	@Override
	public DestinationMode getPersonalisedDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		// Throws when no destination of the number has exactly these values.
		return getPersonalisedDestination(phoneNumber, values).getWriteMode();
	}
	
	@Override
	public String getMessageId(String phoneNumber, String[] values) throws Exception {
		if (values == null) {
			return getMessageId(phoneNumber);
		}
		return getPersonalisedDestinationMessageId(phoneNumber, values);
	}
	
	@Override
	public String getPersonalisedDestinationMessageId(String phoneNumber, String[] values) throws Exception {
		return getPersonalisedDestination(phoneNumber, values).getMessageId();
	}
	
	@Override
	public boolean removeDestination(String phoneNumber, String[] values) throws Exception {
		if (values == null) {
			return removeDestination(phoneNumber);
		}
		return removePersonalisedDestination(phoneNumber, values);
	}
	
	@Override
	public boolean removePersonalisedValues(String phoneNumber, String[] values) throws Exception {
		return removePersonalisedDestination(phoneNumber, values);
	}
	
	/**
	 * On a loaded scheduled message the destination stays listed as DM_DELETE.
	 */
	@Override
	public boolean removePersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		ComposerDestination cd = getPersonalisedDestination(phoneNumber, values);
		// Passes the formatted number stored on the destination, not the caller's raw text.
		removeDestinationsList(cd.getPhoneNumber(), Collections.singletonList(cd));
		return true;
	}
	
	/**
	 * Replaces the values of the number's only destination.
	 */
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] values) throws Exception {
		List<ComposerDestination> destsList = getComposerDestinations(getFormattedPhoneNumber(phoneNumber));
		// Several value sets would leave it unclear which one to replace, so only a number with a
		// single destination is accepted here.
		if (destsList.size() > 1) {
			throw new Exception(String.format("There are multiple composer destinations for phone number '%s'.", phoneNumber));
		}
		
		ComposerDestination cd = destsList.get(0);
		// The duplicate check finds the number's existing destination, so new values equal to the
		// current ones are rejected as already existing.
		validatePersonalisedValues(cd.getPhoneNumber(), values, true);
		return replaceValues(cd, values);
	}
	
	/**
	 * Moves the destination with these values to another number, keeping its values.
	 */
	@Override
	public boolean updatePersonalisedValues(String prePhoneNumber, String[] preValues, String newPhoneNumber) throws Exception {
		// The lookup comes first, so a missing source destination throws before the new number is
		// checked.
		ComposerDestination cd = getPersonalisedDestination(prePhoneNumber, preValues);
		
		if (!PhoneUtil.isValidPhoneNumber(newPhoneNumber)) {
			throw new Exception("Invalid phone number for updating destination.");
		}
		
		String newNumber = getFormattedPhoneNumber(newPhoneNumber);
		// The values move unchanged, so the target number must not already have a destination with
		// the same set.
		if (findPersonalisedDestination(newNumber, preValues) != null) {
			throw new Exception(String.format("Personalised values already exist for destination '%s'.", newPhoneNumber));
		}
		
		return updateDestination(cd, newNumber);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] preValues, String[] newValues) throws Exception {
		ComposerDestination cd = getPersonalisedDestination(phoneNumber, preValues);
		// Checked against the stored number; passing newValues equal to preValues is rejected as
		// already existing.
		validatePersonalisedValues(cd.getPhoneNumber(), newValues, true);
		return replaceValues(cd, newValues);
	}
	
	@Override
	public boolean updatePersonalisedValuesById(String messageId, String[] values) throws Exception {
		// The number is resolved from the identifier so the duplicate check runs against that
		// number's destinations.
		validatePersonalisedValues(getPhoneNumberFromMessageId(messageId), values, true);
		return replaceValues(getComposerDestinationById(messageId), values);
	}
	
	/**
	 * Values checks, in order: a personalised message, values given, no empty value, one value a
	 * variable, and no destination of the number with the same values.
	 */
	private NumberAddInfo validatePersonalisedValues(String fmtdNumber, String[] values, boolean throwEx) throws Exception {
		if (!personalise()) {
			return reject(NumberAddInfo.NAI_REJTD_NON_PSND, throwEx, "The message has not been set for personalisation.");
		}
		
		if (values == null || values.length == 0) {
			return reject(NumberAddInfo.NAI_REJTD_VALUES_EMPTY, throwEx, "Missing personalised values for destination.");
		}
		
		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return reject(NumberAddInfo.NAI_REJTD_VALUES_MISVAL, throwEx, "Missing item in personalised values for destination.");
			}
		}
		
		// Counts unique variables, so "{$a} {$b} {$a}" needs two values, not three.
		if (values.length != getMessageVariablesCount()) {
			return reject(NumberAddInfo.NAI_REJTD_VALUES_COUNT, throwEx, String.format(
				"Personalised values count must be %d, as the message variables.", getMessageVariablesCount()
			));
		}
		
		// Matching uses Arrays.equals, so order and case both count: {"Ann","5"} and {"5","Ann"}
		// are different sets.
		if (findPersonalisedDestination(fmtdNumber, values) != null) {
			return reject(NumberAddInfo.NAI_REJTD_VALUES_EXIST, throwEx, String.format(
				"Personalised values already exist for destination '%s'.", fmtdNumber
			));
		}
		
		return NumberAddInfo.NAI_OK;
	}
	
	/**
	 * With throwEx set, the caller receives only the message text, not the NumberAddInfo code.
	 */
	private static NumberAddInfo reject(NumberAddInfo nai, boolean throwEx, String message) throws Exception {
		if (throwEx) {
			throw new Exception(message);
		}
		return nai;
	}
	
	/**
	 * Returns the destination of a formatted number that carries these values, or null.
	 */
	private ComposerDestination findPersonalisedDestination(String fmtdNumber, String[] values) throws Exception {
		// The existence check comes first, so an unknown number yields null here rather than
		// reaching getComposerDestinations.
		if (formattedDestinationExists(fmtdNumber)) {
			for (ComposerDestination cd : getComposerDestinations(fmtdNumber)) {
				if (cd.getData() instanceof PersonalisedValues &&
					Arrays.equals(((PersonalisedValues)cd.getData()).export(), values)) {
					return cd;
				}
			}
		}
		return null;
	}
	
	private ComposerDestination getPersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		ComposerDestination cd = findPersonalisedDestination(getFormattedPhoneNumber(phoneNumber), values);
		if (cd == null) {
			throw new Exception(String.format("Personalised values do not exist for destination '%s'.", phoneNumber));
		}
		return cd;
	}
	
	/**
	 * As Composer.updateDestination, but the values change and the number stays.
	 */
	private boolean replaceValues(ComposerDestination cd, String[] values) throws Exception {
		String phoneNumber = cd.getPhoneNumber();
		// Read before removeDestination below, while the number still has this destination.
		String countryCode = getDestinationCountryCode(phoneNumber);
		// A scheduled destination is always marked DM_UPDATE; an unscheduled one keeps its current
		// write mode.
		DestinationMode destMode = cd.isScheduled() ? DestinationMode.DM_UPDATE : cd.getWriteMode();
		
		ComposerDestination newCompDest = createComposerDestination(
			phoneNumber, cd.getMessageId(), destMode, new PersonalisedValues(values), cd.isScheduled()
		);
		
		// The replacement keeps the old message identifier and scheduled flag, so only the data
		// differs once it is re-added.
		removeDestination(cd);
		addDestination(newCompDest, countryCode);
		return true;
	}
	
	/**
	 * Fills each variable with the value at its position among the unique variables.
	 */
	private String fillMessage(String[] values) {
		String[] variables = getMessageVariables();
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		// Values beyond the variable count are ignored, and missing values leave their variables
		// unfilled. For example, "Hi {$name}, {$name} owes {$amt}" with {"Ann","5"} maps name to
		// Ann and amt to 5, giving "Hi Ann, Ann owes 5".
		for (int i = 0; i < variables.length && i < values.length; i++) {
			valuesMap.put(variables[i], values[i]);
		}
		
		// A variable without a value keeps its own text through r.group(). quoteReplacement stops
		// a "$" or "\" inside a value from being read as replacement syntax.
		return VARIABLE_PATTERN.matcher(_message).replaceAll(
			r -> Matcher.quoteReplacement(valuesMap.getOrDefault(r.group(1), r.group()))
		);
	}
}
