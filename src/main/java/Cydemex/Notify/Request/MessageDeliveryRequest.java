/*
 * Delivery status request for a whole batch. setBatchId rejects null or empty ids, and submit
 * builds report/message/delivery/<id>. It asks for a GZBIN_XML response and wraps the result in a
 * MessageResponse.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;

public class MessageDeliveryRequest extends NotifyRequest {
	public MessageDeliveryRequest() {
	}

	public MessageDeliveryRequest(AuthProfile p) throws Exception {
		super(p);
	}

	public void setBatchId(String templateId) throws Exception {
		if (templateId == null || templateId.isEmpty()) {
			throw new Exception(
					"Invalid message identifier for delivery request.");
		}

		_batchId = templateId;
	}

	@Override
	public APIResponse submit() throws Exception {
		// Needed because both constructors leave _batchId null until setBatchId is called.
		if (_batchId == null || _batchId.isEmpty()) {
			throw new Exception(
					"Message identifier has not been set for delivery status request.");
		}

		setRequestResource(String.format("report/message/delivery/%s", _batchId));
		setResponseContentType(ContentType.GZBIN_XML);
		initHttpRequest();
		APIResponse apiResp = super.submit();
		return MessageResponse.create(apiResp);
	}

	private String _batchId;
}
