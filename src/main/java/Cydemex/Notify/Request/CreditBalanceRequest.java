/*
 * Credit balance query. submit targets the account/balance resource and reports 60 and then 100
 * percent progress around initHttpRequest. It writes no request body and wraps the base submit's
 * response in a CreditBalanceResponse.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Store.AuthProfile;

public class CreditBalanceRequest extends NotifyRequest {
	public CreditBalanceRequest() {
	}

	public CreditBalanceRequest(AuthProfile ap) throws Exception {
		super(ap);
	}

	@Override
	public APIResponse submit() throws Exception {
		_progressPercentage = 0;
		setRequestResource("account/balance");
		_progressPercentage = 60;
		updateRequestSubmitProgress();
		initHttpRequest();

		_progressPercentage = 100;
		updateRequestSubmitProgress();
		APIResponse response = super.submit();
		return CreditBalanceResponse.create(response);
	}
}
