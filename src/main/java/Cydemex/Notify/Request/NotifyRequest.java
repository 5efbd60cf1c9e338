package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.HTTPCode;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Events.SubmitCompletedEvent;
import Cydemex.Notify.Events.SubmitProgressChangedEvent;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.Base64Util;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base abstract class for all request objects.
 * 
 */
public abstract class NotifyRequest
{
	AuthProfile _authProfile;
	AuthModel _authModel;
	String _authLogin;
	String _authPsswd;
	String _authApiKey;
	
	private static String _urlScheme;
	private static final String TARGET_API_VERSION;
	private static final String AUTH_FACTOR_SEPARATOR;	
	private static final int PROGRESS_PERC_SHARE;
	
	private List _listeners;
	private List _progressListeners;
	
	protected boolean _loadaps;
	protected boolean _isFileUpload;
	protected int _progressPercentage;
	protected static final String DEF_ENCODING;
	
	private boolean _secureConn;
	private int _httpPort;
	private int _httpsPort;
	
	private String _host;
	protected ContentType _contentType;	
	private ContentType _acceptType;
	
	protected HttpURLConnection _httpConn;
	protected String _requestResource;
	
	/**
	 * Class static constructor
	 */
	static
	{		
		// Share of the progress bar set aside for the handshake; submit-side progress is scaled
		// into the other 100 - 50 = 50 percent.
		PROGRESS_PERC_SHARE = 50;
		AUTH_FACTOR_SEPARATOR = "__::";	
		TARGET_API_VERSION = "5";
		DEF_ENCODING = "UTF-8";
		// An "s" is appended for secure connections, so this holds only the plain scheme.
		_urlScheme = "http";
	}
	
	/**
	 * Basic constructor
	 */
	public NotifyRequest()
	{
		_isFileUpload = false;
		_secureConn = true;
		// The default host comes from the notify.host system property; setHost replaces it.
		_host = System.getProperty("notify.host");
		// Leaves _authProfile, _secureConn and _host untouched, so calling it again after the
		// profile is stored keeps the profile.
		this.initDefaults();
	}
	
	/**
	 * Constructor with user's authentication profile
	 * @param ap user's authentication profile
	 * @throws Exception
	 */
	public NotifyRequest(AuthProfile ap) throws Exception
	{
		this();
		
		this.validateAuthProfile(ap);
		_authProfile = ap;
		
		this.initDefaults();
	}
	
	/**
	 * Sets other object attributes to default values
	 */
	private void initDefaults()
	{
		_loadaps = false;
		_contentType = ContentType.XML;
		_acceptType = ContentType.XML;
		_authModel = AuthModel.API_KEY;
		
		_listeners = new ArrayList();
		_progressListeners = new ArrayList();
		_progressPercentage = 0;
		_httpPort = 80;
		_httpsPort = 443;
	}
	
	/**
	 * Validates a given user's authentication profile
	 * @param ap user's authentication profile
	 * @throws Exception
	 */
	protected final void validateAuthProfile(AuthProfile ap) throws Exception
	{
		// A null profile passes, so setAuthProfile(null) detaches the profile and the request
		// falls back to values set through the setters.
		if (ap != null && !ap.authenticated())
			throw new Exception("User profile has not been authenticated.");
	}
	
	/**
	 * Sets the authentication profile of a user (must be authenticated!)
	 * @param ap user's authentication profile
	 * @throws Exception
	 */
	public void setAuthProfile(AuthProfile ap) throws Exception
	{
		this.validateAuthProfile(ap);
		_authProfile = ap;
	}
	
	/**
	 * Sets the host URL
	 * @param host host URL
	 * @throws Exception
	 */
	public void setHost(String host) throws Exception
	{
		if (host == null || host.isEmpty())
			throw new Exception("Invalid request host URL.");
		
		_host = host;
	}
	
	/**
	 * Sets a custom http port for the web server
	 * @param port http port number
	 * @throws Exception
	 */
	public void setHttpPort(int port) throws Exception
	{
		if (port <= 0)
			throw new Exception("Invalid http port number.");
		
		_httpPort = port;
	}
	
	/**
	 * Sets a custom https port for the web server
	 * @param port https port number
	 * @throws Exception
	 */
	public void setHttpsPort(int port) throws Exception
	{
		if (port <= 0)
			throw new Exception("Invalid https port number.");
		
		_httpsPort = port;
	}
	
	/**
	 * Sets a custom request resource
	 * @param res request resource
	 * @throws Exception
	 */
	protected void setRequestResource(String res) throws Exception
	{
		if (res == null || res.isEmpty())
			throw new Exception("Invalid reference to request resource.");
		
		_requestResource = res;
	}
	
	/**
	 * Sets the request content type: XML (default), GZBIN/XML,
	 * WWW URL ENCODED, GZBIN WWW URL ENCODED or MULTIPART/FORM DATA.
	 * All supported types can be accessed as members of the
	 * ContentType enum.
	 * @param type the content type
	 * @throws Exception
	 */
	public void setRequestContentType(ContentType type) throws Exception
	{
		if (!NotifyRequest.requestContentTypeSupported(type))
			throw new Exception("Unsupported request content type.");
		
		_contentType = type;
	}
	
	/**
	 * Sets the response content type: XML or GZBIN/XML.All
	 * supported types can be accessed as members of the ContentType enum.
	 * @param accept the accept response
	 * @throws Exception
	 */
	protected void setResponseContentType(ContentType accept) throws Exception
	{
		if (!NotifyRequest.responseContentTypeSupported(accept))
			throw new Exception("Unsupported response content type.");
		
		_acceptType = accept;
	}
	
	/**
	 * Verifies if the content type is supported for requests
	 * @param contentType the request content type
	 * @return true if supported, false otherwise
	 */
	public static boolean requestContentTypeSupported(ContentType contentType)
	{
		boolean supported = false;
		
		// A null type throws NullPointerException from the switch instead of returning false.
		switch (contentType)
		{
			case XML:
			case GZBIN_XML:
			case WWW_URL_ENCODED:
			case GZBIN_WWW_URL_ENCODED:
			case MULTIPART_FORM_DATA:
				{
					supported = true;
					break;
				}
			default: 
				{
					supported = false;
				}
		}
		
		return supported;
	}
	
	/**
	 * Verifies if the content type is supported for responses
	 * @param contentType the response content type
	 * @return true if supported, false otherwise
	 */
	public static boolean responseContentTypeSupported(ContentType contentType)
	{
		boolean supported = false;
		
		switch (contentType)
		{
			case XML:
			case GZBIN_XML:
				{
					supported = true;
					break;
				}
			default: 
				{
					supported = false;
				}
		}
		
		return supported;
	}
	
	/**
	 * This method configures the secure property of the 
	 * connection. Secure connections are used by default.
	 * @param secure true for secure channel, false otherwise
	 */
	public void useSecureConnection(boolean secure)
	{
		_secureConn = secure;
	}
	
	/**
	 * This method configures the secure property of the 
	 * connection and the port to use for it. A negative or
	 * zero port number is rejected with an exception.
	 * @param secure true for secure channel, false otherwise
	 * @param port custom port number
	 * @throws Exception
	 */
	public void useSecureConnection(boolean secure, int port) throws Exception
	{
		this.useSecureConnection(secure);
		
		// use custom ports
		if (secure)
			this.setHttpsPort(port);
		else
			this.setHttpPort(port);
	}
	
	/**
	 * Validates the HTTP request status code
	 * @param code the HTTP status code
	 * @throws Exception
	 */ 
	private void assertRequestHTTPStatusCode(int code) throws Exception
	{
		HTTPCode hc = HTTPCode.fromInt(code);
		
		// Only OK passes; every other code, including other 2xx codes, ends in an exception.
		switch (hc)
		{
			case OK: break;
			case ERROR_BAD_REQUEST: throw new Exception("Bad request.");
			case ERROR_UNAUTHORIZED: throw new Exception("Unauthorised request.");
			case ERROR_FORBIDDEN: throw new Exception("Forbidden request.");
			case ERROR_NOT_FOUND: throw new Exception("Request resource not found.");
			case ERROR_METHOD_NOT_ALLOWED: throw new Exception("Request method not allowed.");
			case ERROR_NOT_ACCEPTABLE: throw new Exception("Response content type is not acceptable.");
			case ERROR_UNPROCESSABLE: throw new Exception("Request could not be processed.");
			case ERROR_INTERNAL: throw new Exception("Internal server error.");
			default: throw new Exception(String.format("Unknown request error <%d>.", hc.getId()));
		}
	}
	
	/**
	 * Initialise a HTTP request
	 * @throws Exception
	 */
	protected void initHttpRequest() throws Exception
	{
		// Throws when no request resource has been set, so subclasses set it before calling this.
		String requestURL = this.getRequestURL();
		URL u = new URL(requestURL);
		
		_httpConn = (HttpURLConnection)u.openConnection();
		_httpConn.setUseCaches(false);
		_httpConn.setDoInput(true);       
		_httpConn.setDoOutput(true);
		_httpConn.setRequestMethod("POST");
		// Content-Type and Accept are fixed into the headers here; changing the content types
		// after this call does not alter the request.
		_httpConn.setRequestProperty("Content-Type", RequestUtil.getDataContentTypeLabel(_contentType));
		_httpConn.setRequestProperty("Accept", RequestUtil.getDataContentTypeLabel(_acceptType));
		// Credentials are read now, so the auth model, keys or profile have to be in place before
		// initialising the request.
		_httpConn.setRequestProperty("Authorization", this.getAuthData());
	}
	
	/**
	 * Generates the authentication factor key using the account login and password
	 * @return authentication factor
	 * @throws Exception
	 */
	private String generateAuthFactor() throws Exception
	{
		if (_authLogin == null || _authLogin.isEmpty())
			throw new Exception("Invalid login for generating auth factor.");
		
		if (_authPsswd == null || _authPsswd.isEmpty())
			throw new Exception("Invalid password for generating auth factor.");
		
		// For example login "a" and password "b" give "a__::b", whose UTF-8 bytes are then Base64
		// encoded.
		String factor = String.format("%s%s%s", _authLogin, AUTH_FACTOR_SEPARATOR, _authPsswd);
		return Base64Util.encodeBytes(factor.getBytes("UTF-8"));	
	}
	
	/**
	 * Gets the request authentication key
	 * @return request authentication key
	 * @throws Exception
	 */
	private String getAuthData() throws Exception
	{
		// Profile values are pulled before validation and overwrite anything set through
		// setAuthModel, setAuthLogin, setAuthPassword or setAuthApiKey.
		if (_authProfile != null)
			this.pullAuthInfoFromProfile();
			
		String 
			authData,
			format;
		
		this.validateAuth();
		
		switch (_authModel)
		{
			case API_KEY: 
			{				
				format = "%s %s";
				authData = String.format(format, "key", _authApiKey);
				break;
			}
			case PORTAL_PASS: 
			{
				format = "%s %s";
				authData = String.format(format, "factor", this.generateAuthFactor());
				break;
			}
			default: throw new Exception("Unknown request authentication model.");
		}
		
		// Yields "key <apiKey>" or "factor <base64>", with " ls" appended when _loadaps is set.
		authData = String.format("%s%s", authData, (_loadaps ? " ls" : ""));
		return authData;
	}
	
	/**************************************** START SUBMIT PROGRESS EVENT MANAGEMENT ********************************************/	
	
	/**
	 * Notifies request progress submit changes
	 * @param perc current progress percentage
	 */
	private void notifyRequestSubmitProgress(int perc)
	{
		this.fireRequestSubmitProgressEvent(perc);
	}
	
	/**
	 * Notifies when submit requests reaches
     * its completion state
	 */
	private void notifyRequestSubmitComplete()
	{		
		this.fireRequestSubmitCompletedEvent();
	}
		
	/**
	 * Fires submit progress changed events to all listeners
	 * @param perc current percentage 
	 */
	private synchronized void fireRequestSubmitProgressEvent(int perc)
	{
		Iterator
			it;
		
		SubmitProgressChangedEvent 
			spe;
		
		spe = new SubmitProgressChangedEvent(this, perc);
		
		it = _progressListeners.iterator();
		
		// A listener that adds or removes a progress listener from inside its callback changes the
		// list during this iteration.
		while (it.hasNext())
		{
			ISubmitProgressListener spl = 
				(ISubmitProgressListener) it.next();
			
			spl.submitProgressChanged(spe);
		}
	}
	
	/**
	 * Adds a listener for submit progress changed events
	 * @param spl progress changed event listener
	 * @throws Exception
	 */
	public synchronized void addSubmitProgressListener(ISubmitProgressListener spl) throws Exception
	{
		if (spl == null)
			throw new Exception("Invalid event listener for request submission progress.");
		
		// The same listener may be added twice and then receives each event twice; remove drops
		// one occurrence.
		_progressListeners.add(spl);
	}
	
	/**
	 * Removes a listener for submit progress changed events
	 * @param spl progress changed event listener
	 */
	public synchronized void removeSubmitProgressListener(ISubmitProgressListener spl)
	{
		_progressListeners.remove(spl);
	}
	
	/**************************************** END SUBMIT PROGRESS EVENT MANAGEMENT ********************************************/
	
	/**************************************** START SUBMIT COMPLETION EVENT MANAGEMENT ********************************************/
	
	/**
	 * Fires submit completed events to all listeners
     */
	private synchronized void fireRequestSubmitCompletedEvent()
	{
		Iterator
			it;
		
		SubmitCompletedEvent
			sce;
		
		sce = new SubmitCompletedEvent(this);		
		it = _listeners.iterator();
		
		while (it.hasNext())
		{
			ISubmitCompletedListener scl = 
				(ISubmitCompletedListener) it.next();
			
			scl.submitCompleted(sce);
		}
	}
	
	/**
	 * Adds a listener for submit completion events
	 * @param scl submit completion event listener
	 * @throws Exception
	 */
	public synchronized void addSubmitCompletedListener(ISubmitCompletedListener scl) throws Exception
	{
		if (scl == null)
			throw new Exception("Invalid event listener for request completion.");
		
		// Duplicates are kept, as for progress listeners.
		_listeners.add(scl);
	}
	
	/**
	 * Removes a listener for submit completion events
	 * @param scl submit completion event listener
	 */
	public synchronized void removeSubmitCompletedListener(ISubmitCompletedListener scl)
	{
		_listeners.remove(scl);
	}
	
	/**************************************** END SUBMIT COMPLETION EVENT MANAGEMENT ********************************************/	
	
	/**
     * This method pulls authentication information from
     * the defined client profile
     * @throws Exception
     */
	private void pullAuthInfoFromProfile() throws Exception
	{
		// The model comes from the profile too, so a profile with a different model overrides
		// setAuthModel.
		_authModel = _authProfile.getAuthModel();
		_authLogin = _authProfile.getAuthLogin();
		_authPsswd = _authProfile.getAuthPassword();
		_authApiKey = _authProfile.getAuthApiKey();
	}
	
	/**
     * This method validates the current authentication paramemetrs
     * @throws Exception
     */
	private void validateAuth() throws Exception
	{
		if (_authModel == AuthModel.PORTAL_PASS)
		{
			if (_authLogin == null || _authLogin.isEmpty()
					|| _authPsswd == null || _authPsswd.isEmpty())
				throw new Exception("Missing account login and or password for authentication.");
		}
		else if (_authModel == AuthModel.API_KEY) 
		{
			if (_authApiKey == null || _authApiKey.isEmpty())
				throw new Exception("Missing or invalid API key for authentication.");
		}
	}
	
	/**
	 * Gets the request URL
	 * @return request URL string
	 * @throws Exception
	 */
	protected String getRequestURL() throws Exception
	{
		if (_requestResource == null || _requestResource.isEmpty())
			throw new Exception("Invalid reference to request resource.");
		
		// For example a secure connection on the default port gives scheme "https", port 443 and a
		// path starting with "/v5/".
		String urlScheme = _urlScheme + (_secureConn ? "s" : "");		
		int connPort = _secureConn ? _httpsPort : _httpPort;
		return String.format("%s://%s:%d/v%s/%s", urlScheme, _host, connPort, TARGET_API_VERSION, _requestResource);
	}
	
	/**
	 * Updates the submit progress to compensate
	 * for request handshake progress. it basically 
	 * sections the progress viewer into requests 
	 * handshake progress and actual submit progress,
	 * e.g. 50% for handshake, and remaining 50% for
	 * actual submit
	 */
	protected void updateRequestSubmitProgress()
	{
		// Out-of-range values restart the bar at zero instead of being clamped.
		if (_progressPercentage < 0 || _progressPercentage > 100)
			_progressPercentage = 0;
		
		// compensate for handshake reqeust progress covering 50% of the submit progress
		int adjustedProgress = (_progressPercentage * (100 - PROGRESS_PERC_SHARE)) / 100;
		this.notifyRequestSubmitProgress(adjustedProgress);
	}
	
	/**
	 * Creates a request data writer utility
	 * @return data writer utility
	 * @throws Exception
	 */
	protected DataWriter createDataWriter() throws Exception
	{
		return DataWriter.create(_contentType);
	}
	
	/**	
     * Processes the notification submission procedure on the
     * initialised HTTP connection. It returns a data object
     * containing some basic result of the notification handshake
     * @throws Exception
     */
	public APIResponse submit() throws Exception
	{
		try
		{
			int 
				httpCode,
				remPercentage;
			
			String 
				responseContentType;		
			  			
			if (_httpConn == null)
				throw new Exception("HTTP connection has not been initialised.");
			
			// Caps the starting point at the 50 percent handshake share so the steps below stay
			// under 100.
			if (_progressPercentage > 100 - PROGRESS_PERC_SHARE)
				_progressPercentage = 100 - PROGRESS_PERC_SHARE;
				
			// Starting at 50: rem 50, first step adds 10 to give 60, second adds 30 to give 90,
			// then 100 once the response code arrives.
			remPercentage = 100 - _progressPercentage;
			_progressPercentage += (remPercentage * 20) / 100;
			this.notifyRequestSubmitProgress(_progressPercentage);
			
			_progressPercentage += (remPercentage * 60) / 100;
			this.notifyRequestSubmitProgress(_progressPercentage);
			
			// at this point the data has been posted ok
			httpCode = _httpConn.getResponseCode();
			_progressPercentage = 100;
			this.notifyRequestSubmitProgress(_progressPercentage);
			// Completion listeners are notified before the status check, so they also fire for
			// requests that end in an error status.
			this.notifyRequestSubmitComplete();
			
			this.assertRequestHTTPStatusCode(httpCode);
			responseContentType = _httpConn.getContentType();
			
			// read the response lines
			BufferedReader br = new BufferedReader(new InputStreamReader(_httpConn.getInputStream(), RequestUtil.DEFAULT_TEXT_ENCODING));
			String inputLine;
			StringBuffer response = new StringBuffer();
			
			while ((inputLine = br.readLine()) != null)
				response.append(inputLine);
			
			br.close();
			
			return APIResponse.create(new Object[] { httpCode, responseContentType, response.toString() });
		}
		catch (Exception ex)
		{
			// The exception is rethrown unchanged, with no wrapping or cleanup.
			throw ex;
		}
	}
	
	/**
	 * Sets the authentication model: PORTAL_PASS or API_KEY
	 * @param model
	 */
	public void setAuthModel(AuthModel model)
	{
		_authModel = model;
	}
	
	/**
	 * Sets the account login name for portal/password authentication
	 * @param login
	 * @throws Exception
	 */
	public void setAuthLogin(String login) throws Exception
	{
		if (login == null || login.isEmpty())
			throw new Exception("Missing or invalid account login.");
		
		// setAuthModel(AuthModel.PORTAL_PASS) has to come first, otherwise this throws.
		if (_authModel != AuthModel.PORTAL_PASS)
			throw new Exception("Invalid call for setting account login.");
		
		_authLogin = login;
	}
	
	/**
	 * Sets the account password for portal/password authentication
	 * @param psswd
	 * @throws Exception
	 */
	public void setAuthPassword(String psswd) throws Exception
	{
		if (psswd == null || psswd.isEmpty())
			throw new Exception("Missing or invalid account password.");
		
		// As with the login, the portal/password model has to be set first.
		if (_authModel != AuthModel.PORTAL_PASS)
			throw new Exception("Invalid call for setting account password.");
		
		_authPsswd = psswd;
	}
	
	/**
	 * Sets the API key 
	 * @param mKey
	 */
	public void setAuthApiKey(String mKey)
	{
		// Unlike the login and password setters, there is no check on the value or the current
		// model; an empty key only fails when the request is initialised.
		_authApiKey = mKey;
	}
}
