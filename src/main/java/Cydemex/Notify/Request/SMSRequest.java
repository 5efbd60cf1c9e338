/*
 * Sends an SMS built by an SMSComposer to the "message/sms/send" resource, and exposes that
 * composer's editing and query operations through the request object. Almost every instance method
 * calls assertComposer and then forwards to the composer held in the inherited _composer field,
 * cast to SMSComposer. submit validates the request, opens the HTTP connection, streams the
 * composer through a DataWriter while reporting progress, then hands off to the parent submit and
 * wraps its result as a MessageResponse. The static submitComposer overloads build a one-off
 * request around a caller's composer, choose API-key or login/password authentication, and attach
 * any given listeners only for that call.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Compose.ISMSComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.MessageUtil;

import java.util.HashMap;
import java.util.List;

public class SMSRequest extends MessageRequest implements ISMSComposer {
	protected static List<HashMap<String, Object>> _messageTypes = null;
	/**
	 * Resource path set by submit before the connection is opened, and also returned by
	 * getBaseResource.
	 */
	private static String BASE_RESOURCE = "message/sms/send";
	
	/**
	 * No authentication profile is given, so the composer is built without one; the static
	 * submitComposer overloads set credentials on the request directly afterwards.
	 */
	public SMSRequest() throws Exception {
		_composer = new SMSComposer();
	}
	
	/**
	 * The same profile goes to both the parent request and the new composer.
	 */
	public SMSRequest(AuthProfile ap) throws Exception {
		super(ap);
		_composer = new SMSComposer(ap);
	}
	
	@Override
	public List<String> loadTemplates() throws Exception {
		return null;
	}
	
	@Override
	protected void validate() throws Exception {
		super.validate();
		
		String sender = ((SMSComposer)_composer).getSender();
		
		if (sender == null || sender.isEmpty()) {
			throw new Exception("Message sender has not been set.");
		}
	}
	
	@Override
	public APIResponse submit() throws Exception {	
		// Progress restarts at 0 on each submit, then goes 0 → 30 once the resource is set, → 80
		// once the body is written, then straight to 100 before the parent submit runs.
		_progressPercentage = 0;
		validate();

		// The resource is set before initHttpRequest, and the body is written to _httpConn only
		// after that call.
		setRequestResource(BASE_RESOURCE);
		_progressPercentage += 30;
		updateRequestSubmitProgress();

		initHttpRequest();

		DataWriter dw = createDataWriter();
		// The cast fails with ClassCastException if _composer holds a composer that is not an
		// SMSComposer.
		dw.writeSMSRequest((SMSComposer)_composer, _httpConn.getOutputStream());
		
		_progressPercentage += 50;
		updateRequestSubmitProgress();
		_progressPercentage = 100;
		updateRequestSubmitProgress();
		
		// The parent submit produces the raw APIResponse, which is then wrapped as a
		// message-specific response for the caller.
		APIResponse apiResp = super.submit();
		return MessageResponse.create(apiResp);
	}
	
	static String getBaseResource() throws Exception {
		return BASE_RESOURCE;
	}
	
	public static APIResponse submitComposer(SMSComposer tmc, AuthProfile ap) throws Exception {
		return submitComposer(tmc, ap, null, null);
	}
	
	/**
	 * The profile is checked in a fixed order: a null profile throws, then an unauthenticated one
	 * throws. AuthModel.API_KEY uses the key overload, and every other model falls through to the
	 * login/password overload. A null composer is rejected inside the overload that is called.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, AuthProfile ap, ISubmitProgressListener spl, 
			ISubmitCompletedListener scl) throws Exception {
		if (ap == null) {
			throw new Exception("Invalid reference to authentication profile for request.");
		} else if (!ap.authenticated()) {
			throw new Exception("Authentication profile has not been validated for request.");
		} else if (ap.getAuthModel() == AuthModel.API_KEY) {
			return submitComposer(tmc, ap.getAuthApiKey(), spl, scl);
		} else {
			return submitComposer(tmc, ap.getAuthLogin(), ap.getAuthPassword(), spl, scl);
		}
	}
	
	public static APIResponse submitComposer(SMSComposer tmc, String apiKey) throws Exception {
		return submitComposer(tmc, apiKey, null, null);
	}
	
	/**
	 * The composer is checked before the key, so a null composer is reported even when the key is
	 * also missing.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String apiKey, ISubmitProgressListener spl, 
			ISubmitCompletedListener scl) throws Exception {
		if (tmc == null) 
			throw new Exception("Invalid reference to message object for request.");			
		else if (apiKey == null || apiKey.isEmpty()) 
			throw new Exception("Invalid API key for request.");
		
		// The no-argument constructor is used, so the request carries no profile; the auth model
		// and key are set directly instead.
		SMSRequest tmr = new SMSRequest();
		tmr.setAuthModel(AuthModel.API_KEY);
		tmr.setAuthApiKey(apiKey);
		// Replaces the composer built by the constructor, so the caller's own composer object is
		// the one that is sent.
		tmr._composer = tmc;
		
		// Each listener that is given is attached.
		if (spl != null)
			tmr.addSubmitProgressListener(spl);
		if (scl != null)
			tmr.addSubmitCompletedListener(scl);
		
		APIResponse apiResp = tmr.submit();
		
		// Both remove calls run when either listener was given, so one of them may receive null.
		// They run only when submit returns normally.
		if (spl != null || scl != null) {
			tmr.removeSubmitProgressListener(spl);
			tmr.removeSubmitCompletedListener(scl);
		}
		
		return apiResp;
	}
	
	public static APIResponse submitComposer(SMSComposer tmc, String plogin, String ppass) throws Exception {
		return submitComposer(tmc, plogin, ppass, null, null);
	}
	
	/**
	 * Mirrors the API-key overload but uses AuthModel.PORTAL_PASS. It checks the composer first,
	 * then the login, then the password, and the first empty or null value throws.
	 */
	public static APIResponse submitComposer(SMSComposer tmc, String plogin, String ppass, ISubmitProgressListener spl, 
			ISubmitCompletedListener scl) throws Exception {
		if (tmc == null) 
			throw new Exception("Invalid reference to message object for request.");			
		else if (plogin == null || plogin.isEmpty()) 
			throw new Exception("Invalid account login for request.");
		else if (ppass == null || ppass.isEmpty()) 
			throw new Exception("Invalid account password for request.");
		
		SMSRequest tmr = new SMSRequest();
		tmr.setAuthModel(AuthModel.PORTAL_PASS);
		tmr.setAuthLogin(plogin);
		tmr.setAuthPassword(ppass);
		tmr._composer = tmc;
		
		if (spl != null)
			tmr.addSubmitProgressListener(spl);
		if (scl != null)
			tmr.addSubmitCompletedListener(scl);
		
		APIResponse apiResp = tmr.submit();
		
		if (spl != null || scl != null) {
			tmr.removeSubmitProgressListener(spl);
			tmr.removeSubmitCompletedListener(scl);
		}
		
		return apiResp;
	}
	
	@Override
	public SMSType getDefaultSMSType() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getDefaultSMSType();
	}
	
	/**
	 * Static conversions delegate to MessageUtil and need no request instance or composer.
	 */
	public static SMSType messageTypeToEnum(String type) throws Exception {
		return MessageUtil.messageTypeToEnum(type);
	}
	
	public static String messageTypeToStr(SMSType type) throws Exception {
		return MessageUtil.messageTypeToStr(type);
	}
	
	public static List<SMSType> getSMSTypes() throws Exception {
		return SMSComposer.getSMSTypes();
	}
	
	@Override
	public SMSType getSMSType() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getSMSType();
	}
	
	@Override
	public void setSMSType(String type) throws Exception {
		assertComposer();
		((SMSComposer)_composer).setSMSType(type);
	}
	
	@Override
	public void setSMSType(SMSType type) throws Exception {
		assertComposer();
		((SMSComposer)_composer).setSMSType(type);
	}
	
	@Override
	public String[] getRegisteredSenderIds() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getRegisteredSenderIds();
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception {
		assertComposer();
		// These two overloads call addDestination through _composer's declared type without a
		// cast, unlike the rest.
		return _composer.addDestination(phoneNumber);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception {
		assertComposer();
		return _composer.addDestination(phoneNumber, throwEx);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		// Routes through this class's own overload with throwEx fixed to true, so assertComposer
		// runs twice on this path.
		return addDestination(phoneNumber, true, values);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		assertComposer();
		return  ((SMSComposer)_composer).addDestination(phoneNumber, values, messageId);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addDestination(phoneNumber, throwEx, values);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addDestination(phoneNumber, throwEx, values, messageId);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, values);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, values, messageId);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, throwEx, values);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).addPersonalisedDestination(phoneNumber, throwEx, values, messageId);
	}
		
	@Override
	public void setMessage(String message) throws Exception {
		assertComposer();
		((SMSComposer)_composer).setMessage(message);
	}
	
	@Override
	public void setMessage(String message, boolean isPsnd) throws Exception {
		assertComposer();
		((SMSComposer)_composer).setMessage(message, isPsnd);
	}

	@Override
	public boolean personalise() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).personalise();
	}
	
	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getDestinationWriteMode(phoneNumber, values);
	}
	
	@Override
	public DestinationMode getPersonalisedDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedDestinationWriteMode(phoneNumber, values);
	}
	
	@Override
	public int getMessageCount() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getMessageCount();
	}
	
	/**
	 * Static form that counts messages for given text and type without a composer.
	 */
	public static int getMessageCount(String message, SMSType type) throws Exception {
		return SMSComposer.getMessageCount(message, type);
	}
	
	@Override
	public String[] getMessageVariables() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getMessageVariables();
	}
	
	@Override
	public String[] getMessageVariables(boolean trim) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getMessageVariables(trim);
	}
	
	public static String[] getMessageVariables(String message) throws Exception {
		return SMSComposer.getMessageVariables(message);
	}
	
	public static String[] getMessageVariables(String message, boolean trim) throws Exception {
		return SMSComposer.getMessageVariables(message, trim);
	}
	
	/**
	 * A null variable array counts as 0; for example, text with three variables gives an array of
	 * length 3, so the result is 3.
	 */
	public static int getMessageVariablesCount(String text) throws Exception {
		String[] variables = getMessageVariables(text);
		return variables == null ? 0 : variables.length;
	}
	
	@Override
	public int getMessageVariablesCount() throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getMessageVariablesCount();
	}
	
	@Override
	public String getMessageId(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getMessageId(phoneNumber, values);
	}
	
	@Override
	public String[] getPersonalisedMessagePreview(String phoneNumber) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber);
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, PersonalisedValues pv) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber, pv);
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedMessagePreview(phoneNumber, values);
	}
	
	@Override
	public String getPersonalisedDestinationMessageId(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedDestinationMessageId(phoneNumber, values);
	}
	
	@Override
	public PersonalisedValuesList getPersonalisedValues(String phoneNumber) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedValues(phoneNumber);
	}
	
	@Override
	public String[] getPersonalisedValuesById(String messageId) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).getPersonalisedValuesById(messageId);
	}
	
	@Override
	public boolean updatePersonalisedValuesById(String messageId, String[] newValues) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).updatePersonalisedValuesById(messageId, newValues);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String[] prevValues) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues, prevValues);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String messageId) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).updatePersonalisedValues(phoneNumber, newValues, messageId);
	}
		
	@Override
	public boolean removePersonalisedValues(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).removePersonalisedValues(phoneNumber, values);
	}
	
	@Override
	public boolean removePersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).removePersonalisedDestination(phoneNumber, values);
	}
	
	@Override
	public boolean removeDestination(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).removeDestination(phoneNumber, values);
	}
	
	@Override
	public boolean personalisedValuesExists(String phoneNumber, String[] values) throws Exception {
		assertComposer();
		return ((SMSComposer)_composer).personalisedValuesExists(phoneNumber, values);
	}
}
