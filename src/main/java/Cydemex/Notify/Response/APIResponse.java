/*
 * Parses a raw server reply into a status code, a handshake code and a data fragment, and rejects
 * any reply whose handshake is not OK. create takes the status code, content type label and body
 * from an object array, and for the GZBIN content types it Base64-decodes and decompresses the
 * body. initResponse then checks the body against the response pattern, extracts the handshake id
 * and the outer XML of the data element with a streaming reader, and throws a RequestException
 * naming the handshake error. Subclasses reuse the protected fields and copy them from a parsed
 * instance, as the other response types here do.
 */
package Cydemex.Notify.Response;

import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Request.RequestException;
import Cydemex.Notify.Utils.Base64Util;
import Cydemex.Notify.Utils.RequestUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class APIResponse
{
	/**
	 * Zero until initResponse sets it; subclasses copy it from an APIResponse through
	 * getHttpStatusCode.
	 */
	protected int _httpStatusCode = 0;
	/**
	 * Empty rather than null by default, so a reply without a data element leaves an empty string
	 * that callers test with isEmpty.
	 */
	protected String _dataFragment = "";
	protected RequestHandshake _requestHandShake;

	/**
	 * Matches a response element holding a handshake element and an optional data element; it is
	 * used with DOTALL so both may span lines, and with find so text around the response element
	 * is allowed, for example an XML declaration ahead of it.
	 */
	private static final String _responsePattern = "<response>" + "<handshake>.+<\\/handshake>" + "(<data>(.*)<\\/data>)?" + "<\\/response>";

	protected APIResponse()
	{
		// Do nothing
	}

	public static APIResponse create(Object[] params) throws Exception
	{
		// The array layout is positional: index 0 is the status code, 1 the content type label, 2
		// the response body; a non-numeric status throws NumberFormatException.
		int statusCode = Integer.parseInt(params[0].toString());
		String contentTypeLabel = params[1].toString();
		String responseData = params[2].toString();

		if (RequestUtil.isValidContentTypeLabel(contentTypeLabel) == false) {
			throw new Exception("Unknown response content type label.");
		}

		// The label was checked above, so the conversion here works on a known label.
		ContentType contentType = RequestUtil.getDataContentTypeFromLabel(contentTypeLabel);

		// Check for response data compression
		if (contentType == ContentType.GZBIN_XML || contentType == ContentType.GZBIN_JSON || contentType == ContentType.GZBIN_WWW_URL_ENCODED) {

			byte[] respBytes = responseData.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING);
			byte[] gzipBytes = Base64Util.decode(respBytes, 0, respBytes.length);

			// A null result from Base64Util.decode is treated as an undecodable body.
			if (gzipBytes == null) {
				throw new Exception("Invalid response data for submitted request.");
			}

			// Decompress data after decoding
			responseData = RequestUtil.decompressData(gzipBytes);
		}

		APIResponse ar = new APIResponse();
		ar.initResponse(statusCode, responseData);

		return ar;
	}

	private void initResponse(int httpCode, String responseStr) throws Exception
	{
		// Order matters: the pattern check rejects unrecognised bodies first, extraction fills the
		// handshake field, and only then can assertRequestHandShake read it.
		if (!isValidAPIResponse(responseStr)) {
			throw new Exception("Uknown response data was received from the server.");
		}

		this._httpStatusCode = httpCode;
		extractData(responseStr);
		assertRequestHandShake();
	}

	private boolean isValidAPIResponse(String responseStr)
	{

		Pattern p = Pattern.compile(_responsePattern, Pattern.DOTALL);
		Matcher m = p.matcher(responseStr);

		if (m.find()) {
			return true;
		}

		return false;
	}

	private void extractData(String responseStr) throws Exception
	{

		Pattern p = Pattern.compile(_responsePattern, Pattern.DOTALL);
		Matcher m = p.matcher(responseStr);
		String responseXml = null;
		
		if (m.find()) {
			// Only the matched response element is parsed, so anything before or after it never
			// reaches the XML reader.
			responseXml = m.group();
		}
		
		if(responseXml == null) {
			throw new Exception("No response data pattern was matched.");
		}

		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// Disallow DTDs and external entities in server responses
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// The matched text is re-encoded as UTF-8 bytes for the stream reader.
		InputStream is = new ByteArrayInputStream(responseXml.getBytes("UTF-8"));
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(is);
			
		while (xmlReader.hasNext()) {

			int eventType = xmlReader.next();

			switch (eventType) {
			case XMLStreamConstants.START_ELEMENT:
				
				// Inside handshake the reader scans forward to the first id element, converts its
				// text to a RequestHandshake and leaves the inner loop; later events, including
				// data, are handled by the outer loop.
				if (xmlReader.getLocalName().equalsIgnoreCase("handshake")) {
					
					boolean handShakeFound = false;
					
					while (xmlReader.hasNext()) {
						
						eventType = xmlReader.next();
						
						switch (eventType) {
							case XMLStreamConstants.START_ELEMENT:
							if (xmlReader.getLocalName().equalsIgnoreCase("id")) {
								// Integer.parseInt on the element text throws
								// NumberFormatException for non-numeric text; the mapping to a
								// constant is left to RequestHandshake.fromInt.
								_requestHandShake = RequestHandshake.fromInt(Integer.parseInt(xmlReader.getElementText()));
								handShakeFound = true;
							}
							break;
						}
						
						if (handShakeFound) {
							break;
						}
					}					
				}
				
				// The stored fragment is the outer XML with its tags included, which is why the
				// response types here match or query it starting from the data element.
				if (xmlReader.getLocalName().equalsIgnoreCase("data")) {					
					_dataFragment = XMLUtil.readNodeOuterXML(xmlReader, "data");
				}

			}
		}
	}

	private void assertRequestHandShake() throws Exception
	{
		// Any handshake other than HSHK_OK ends in a RequestException carrying the code, so create
		// only returns responses with an OK handshake.
		if (this._requestHandShake != RequestHandshake.HSHK_OK) {

			String errStr = "Request handshake failure!";

			switch (this._requestHandShake) {

			case HSHK_ERR_RH_CONTENT_TYPE:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid request content type."), this._requestHandShake);

			case HSHK_ERR_RH_HTTP_ACCEPT:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid response content type."), this._requestHandShake);

			case HSHK_ERR_UA_AUTH:
				throw new RequestException(String.format("%s %s", errStr, "User authentication failed."), this._requestHandShake);

			case HSHK_ERR_UA_MODEL:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid authentication model."), this._requestHandShake);

			case HSHK_ERR_UA_PID:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid authentication PID."), this._requestHandShake);

			case HSHK_ERR_UA_API_NO_ACCESS:
				throw new RequestException(String.format("%s %s", errStr, "API access is disabled in your account."), this._requestHandShake);

			case HSHK_ERR_UA_API_NO_PPASS:
				throw new RequestException(String.format("%s %s", errStr, "Portal authentication factor is disabled over API calls."), this._requestHandShake);

			case HSHK_ERR_DATA:
				throw new RequestException(String.format("%s %s", errStr, "Missing request data."), this._requestHandShake);

			case HSHK_ERR_BAD_REQUEST:
				throw new RequestException(String.format("%s %s", errStr, "Bad request."), this._requestHandShake);

			case HSHK_ERR_INTERNAL:
				throw new RequestException(String.format("%s %s", errStr, "Internal server error."), this._requestHandShake);

			case HSHK_ERR_ACCESS_DENIED:
				throw new RequestException(String.format("%s %s", errStr, "Access denied for request."), this._requestHandShake);

			case HSHK_ERR_API_RETIRED:
				throw new RequestException(String.format("%s %s", errStr, "The API version for the request has been retired."), this._requestHandShake);

			case HSHK_ERR_SERVICE:
				throw new RequestException(String.format("%s %s", errStr, "Service request not granted."), this._requestHandShake);

			case HSHK_ERR_ACCT_INACTIVE:
				throw new RequestException(String.format("%s %s", errStr, "Account is currently inactive."), this._requestHandShake);

			case HSHK_ERR_ACCT_SUSPENDED:
				throw new RequestException(String.format("%s %s", errStr, "Account is currently suspended."), this._requestHandShake);

			case HSHK_ERR_IDEMPOTENCY_KEY:
				throw new RequestException(String.format("%s %s", errStr, "Invalid request idempotency key."), this._requestHandShake);

			case HSHK_ERR_API_VERSION:
				throw new RequestException(String.format("%s %s", errStr, "Invalid request API version."), this._requestHandShake);

			case HSHK_ERR_SM_PROCESSED:
				throw new RequestException(String.format("%s %s", errStr, "The scheduled message is already processed."), this._requestHandShake);

			case HSHK_ERR_SM_CANCELLED:
				throw new RequestException(String.format("%s %s", errStr, "The scheduled message was cancelled."), this._requestHandShake);

			case HSHK_ERR_SM_NOT_SCHEDULED:
				throw new RequestException(String.format("%s %s", errStr, "The specified message was not scheduled."), this._requestHandShake);

			case HSHK_ERR_SM_REFERENCE_ID:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid message reference identifier."), this._requestHandShake);

			case HSHK_ERR_SM_MESSAGE_ID:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid destination message identifier."), this._requestHandShake);

			case HSHK_ERR_SM_CATEGORY:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid scheduled messages category."), this._requestHandShake);

			case HSHK_ERR_SM_DATETIME:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid date and time filters for loading scheduled messages."), this._requestHandShake);

			case HSHK_ERR_SM_UTC_OFFSET:
				throw new RequestException(String.format("%s %s", errStr, "Invalid UTC offset for message schedule time."), this._requestHandShake);

			case HSHK_ERR_MR_BATCH_ID:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid message batch identifier for request."), this._requestHandShake);

			case HSHK_ERR_MR_DESTINATIONS:
				throw new RequestException(String.format("%s %s", errStr, "Invalid message destinations parameter."), this._requestHandShake);

			case HSHK_ERR_MR_PARAMETER:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid request parameter."), this._requestHandShake);

			case HSHK_ERR_MR_QUERY_TIME:
				throw new RequestException(String.format("%s %s", errStr, "Message request time."), this._requestHandShake);

			case HSHK_ERR_MR_VOICE_FILE:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid voice message file."), this._requestHandShake);

			case HSHK_ERR_MR_VOICE_SIZE:
				throw new RequestException(String.format("%s %s", errStr, "Voice message file size limit exceeded."), this._requestHandShake);

			case HSHK_ERR_MR_STATUS_FILTER:
				throw new RequestException(String.format("%s %s", errStr, "Missing or invalid message status filter."), this._requestHandShake);

			// Codes without their own case still throw, with a generic message.
			default:
				throw new RequestException(String.format("%s %s", errStr, "Unknown request handshake error."), this._requestHandShake);
			}

		}
	}

	/**
	 * Holds the outer XML of the data element, or an empty string when the reply had none.
	 */
	public String getDataFragment()
	{
		return _dataFragment;
	}

	public int getHttpStatusCode()
	{
		return _httpStatusCode;
	}

	/**
	 * HSHK_OK on every instance that create returns, since other codes throw during construction.
	 */
	public RequestHandshake getRequestHandShake()
	{
		return _requestHandShake;
	}

}
