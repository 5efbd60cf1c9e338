/*
 * Declares SMS-specific composition: the SMS type, message text with a personalise switch, message
 * variables, registered sender ids and message previews. Personalised destinations are addressed
 * by a phone number together with an array of values. getPersonalisedValues returns a list for one
 * number, while the number-plus-values overloads each pick out one entry to add, check, remove,
 * update, or read an id or write mode for. Separate overloads work from a message id instead.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Store.PersonalisedValues;

public interface ISMSComposer {

	void setSMSType(String smsType) throws Exception;
	void setSMSType(SMSType smsType) throws Exception;
	void setMessage(String message, boolean personalise) throws Exception;
	int getMessageCount() throws Exception;
	SMSType getSMSType() throws Exception;
	String getMessage() throws Exception;
	String[] getMessageVariables() throws Exception;
	String[] getMessageVariables(boolean unique) throws Exception;
	int getMessageVariablesCount() throws Exception;
	SMSType getDefaultSMSType() throws Exception;
	String[] getRegisteredSenderIds() throws Exception;
	boolean personalise() throws Exception;
	/**
	 * Of the three preview forms, the one taking only a number returns an array, while the two
	 * given values for that number return a single string.
	 */
	String[] getPersonalisedMessagePreview(String phoneNumber) throws Exception;
	String getPersonalisedMessagePreview(String phoneNumber, String[] personaliseValues) throws Exception;
	String getPersonalisedMessagePreview(String phoneNumber, PersonalisedValues personaliseValues) throws Exception;
	DestinationMode getDestinationWriteMode(String phoneNumber, String[] personaliseValues) throws Exception;
	DestinationMode getPersonalisedDestinationWriteMode(String phoneNumber, String[] personaliseValues) throws Exception;
	String getMessageId(String phoneNumber, String[] personaliseValues) throws Exception;
	String getPersonalisedDestinationMessageId(String phoneNumber, String[] personaliseValues) throws Exception;
	/**
	 * The addDestination and addPersonalisedDestination groups take the same parameter lists: a
	 * values array, an optional countryRouteCodeIncluded flag and an optional message id.
	 */
	NumberAddInfo addDestination(String phoneNumber, String[] personaliseValues) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, String[] personaliseValues, String messageId) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, boolean countryRouteCodeIncluded, String[] personaliseValues) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, boolean countryRouteCodeIncluded, String[] personaliseValues, String messageId) throws Exception;
	NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] personaliseValues) throws Exception;
	NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] personaliseValues, String messageId) throws Exception;
	NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean countryRouteCodeIncluded, String[] personaliseValues) throws Exception;
	NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean countryRouteCodeIncluded, String[] personaliseValues, String messageId) throws Exception;
	boolean personalisedValuesExists(String phoneNumber, String[] personaliseValues) throws Exception;
	boolean removePersonalisedValues(String phoneNumber, String[] personaliseValues) throws Exception;
	boolean removePersonalisedDestination(String phoneNumber, String[] personaliseValues) throws Exception;
	boolean removeDestination(String phoneNumber, String[] personaliseValues) throws Exception;
	PersonalisedValuesList getPersonalisedValues(String phoneNumber) throws Exception;
	String[] getPersonalisedValuesById(String messageId) throws Exception;
	/**
	 * The update overloads, by signature, change the values for a number, move a number-and-values
	 * pair to a new number, give a pair new values, or give an id new values.
	 */
	boolean updatePersonalisedValues(String phoneNumber, String[] personaliseValues) throws Exception;
	boolean updatePersonalisedValues(String prePhoneNumber, String[] prePersonaliseValues, String newPhoneNumber) throws Exception;
	boolean updatePersonalisedValues(String prePhoneNumber, String[] prePersonaliseValues, String[] newPersonaliseValues) throws Exception;
	boolean updatePersonalisedValuesById(String messageId, String[] newPersonaliseValues) throws Exception;
	
}
