/*
 * Sends a voice message request: submit validates, points the request at the voice send resource,
 * switches to multipart form data when the composer holds an offline voice file, opens the HTTP
 * connection, writes the composer's data with a writer picked by content type, then lets the
 * parent submit finish and wraps its result as a MessageResponse. The static submitComposer
 * overloads check their inputs and build a fresh request with either API key or login and password
 * authentication. They then swap in the given composer and submit with optional progress and
 * completion listeners. The IVoiceComposer methods forward to the VoiceComposer held in the
 * inherited _composer field.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Build.Writer.MultiPartDataWriter;
import Cydemex.Notify.Compose.IVoiceComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Events.ISubmitCompletedListener;
import Cydemex.Notify.Events.ISubmitProgressListener;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.RequestUtil;

import java.util.List;

public class VoiceRequest extends MessageRequest implements IVoiceComposer
{

	private static final String _baseResource = "message/voice/send";

	public VoiceRequest()
	{
		super();
		// Both constructors store a VoiceComposer in _composer, and the casts in submit and in the
		// interface methods depend on that.
		_composer = new VoiceComposer();
	}

	public VoiceRequest(AuthProfile ap) throws Exception
	{
		super(ap);
		_composer = new VoiceComposer(ap);
	}

	@Override
	public APIResponse submit() throws Exception
	{

		validate();

		// The content type must be settled here, before initHttpRequest and before
		// DataWriter.create reads _contentType to choose the writer.
		setRequestResource(_baseResource);

		// Check if offline voice is being sent. This means data
		// will be written using multipart/form-data scheme.
		if (((VoiceComposer) this._composer).isOfflineVoice()) {
			setRequestContentType(ContentType.MULTIPART_FORM_DATA);
		}

		// Init http connection first
		initHttpRequest();

		DataWriter dw = DataWriter.create(_contentType);		

		// For multipart data writing we need to add the boundary
		// to the content type of the request ( header ):
		if (_contentType.equals(ContentType.MULTIPART_FORM_DATA)) {
			// The cast relies on DataWriter.create returning a MultiPartDataWriter for
			// MULTIPART_FORM_DATA. The boundary is only known from that writer, and the header has
			// to be set before the body is written.
			String boundary = ((MultiPartDataWriter) dw).getDataBoundary();
			_httpConn.setRequestProperty("Content-Type", String.format("%s; boundary=%s", RequestUtil.getDataContentTypeLabel(ContentType.MULTIPART_FORM_DATA), boundary));
		}

		// Write data
		dw.writeVoiceRequest((VoiceComposer) _composer, _httpConn.getOutputStream());

		// super.submit yields the generic APIResponse; MessageResponse.create copies its status
		// and handshake and turns a non-empty data fragment into a MessageReport.
		APIResponse apiResp = super.submit();

		return MessageResponse.create(apiResp);
	}

	@Override
	protected void validate() throws Exception
	{
		super.validate();
	}

	/** Static utility methods **/
	public static APIResponse submitComposer(VoiceComposer vm, AuthProfile ap) throws Exception
	{
		return submitComposer(vm, ap, null, null);
	}

	public static APIResponse submitComposer(VoiceComposer vm, AuthProfile ap, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception
	{
		// The default message is for an unauthenticated profile; a null profile replaces it with
		// its own message before throwing.
		String errStr = "Authentication profile has not been validated for request.";

		if (ap == null) {
			errStr = "Invalid reference to authentication profile for request.";
			throw new Exception(errStr);
		}

		if (ap.authenticated() == false) {
			throw new Exception(errStr);
		}

		// The profile's auth model picks the overload: API_KEY goes to the key variant, every
		// other model to the login and password variant, which sets PORTAL_PASS.
		if (ap.getAuthModel() == AuthModel.API_KEY) {
			return submitComposer(vm, ap.getAuthApiKey(), spl, scl);
		}	

		return submitComposer(vm, ap.getAuthLogin(), ap.getAuthPassword(), spl, scl);
	}

	public static APIResponse submitComposer(VoiceComposer vm, String apiKey) throws Exception
	{
		return submitComposer(vm, apiKey, null, null);
	}

	public static APIResponse submitComposer(VoiceComposer vc, String apiKey, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception
	{

		if (vc == null) {
			throw new Exception("Invalid reference to message object for request.");
		}

		if (apiKey == null || apiKey.isEmpty()) {
			throw new Exception("Invalid API key for request.");
		}

		// A fresh request built with the no-argument constructor; its default composer is replaced
		// by the caller's, so the caller's composer is what gets written.
		VoiceRequest vr = new VoiceRequest();
		vr.setAuthModel(AuthModel.API_KEY);
		vr.setAuthApiKey(apiKey);
		vr._composer = vc;

		// Listeners may be null, as the shorter overloads pass.
		return vr.submit(spl, scl);
	}

	public static APIResponse submitComposer(VoiceComposer vm, String plogin, String ppass) throws Exception
	{
		return submitComposer(vm, plogin, ppass, null, null);
	}

	public static APIResponse submitComposer(VoiceComposer vm, String plogin, String ppass, ISubmitProgressListener spl, ISubmitCompletedListener scl) throws Exception
	{

		// The checks run in order, message object first, so a null composer is reported before any
		// login or password problem.
		if (vm == null) {
			throw new Exception("Invalid reference to message object for request.");
		}

		if (plogin == null || plogin.isEmpty()) {
			throw new Exception("Invalid account login for request.");
		}

		if (ppass == null || ppass.isEmpty()) {
			throw new Exception("Invalid account password for request.");
		}

		VoiceRequest vr = new VoiceRequest();
		vr.setAuthModel(AuthModel.PORTAL_PASS);
		vr.setAuthLogin(plogin);
		vr.setAuthPassword(ppass);
		vr._composer = vm;

		return vr.submit(spl, scl);
	}
	
	// ----------------------------------------------------------//
	// ------------ INTERFACE: IVoiceComposer Methods ---------- //
	// ----------------------------------------------------------//
	
	// These methods delegate to the VoiceComposer, which handles the
	// actual implementations.
	
	
	// Template loading is not performed by this request; always returns null.
	@Override
	public List<String> loadTemplates() throws Exception {
		return null; 
	}

	@Override
	public void setTemplateReference(String ref) throws Exception {
		assertComposer();
		((VoiceComposer)_composer).setTemplateReference(ref);
	}

	@Override
	public void setOfflineVoice(String fileName) throws Exception {
		assertComposer();
		((VoiceComposer)_composer).setOfflineVoice(fileName);
	}
	
	@Override
	public void setOfflineVoice(String fileName, String tplRef) throws Exception {
		assertComposer();
		((VoiceComposer)_composer).setOfflineVoice(fileName, tplRef);
	}

	@Override
	public String getTemplateReference() throws Exception {
		assertComposer();
		return ((VoiceComposer)_composer).getTemplateReference();
	}

	@Override
	public String getOfflineVoice() throws Exception {
		assertComposer();
		return ((VoiceComposer)_composer).getOfflineVoice();
	}

	@Override
	public boolean isOfflineVoice() throws Exception {
		assertComposer();
		// This is the same check submit uses to decide on multipart form data.
		return ((VoiceComposer)_composer).isOfflineVoice();
	}
	
	/** END INTERFACE **/

}
