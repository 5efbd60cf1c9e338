/*
 * Authentication request on the auth resource. submit reports 60 and then 100 percent progress
 * around initHttpRequest and runs the base submit. It then pairs that response with a new
 * AuthProfile in an AuthResponse, and authenticate returns only that profile.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.AuthResponse;
import Cydemex.Notify.Store.AuthProfile;

public class AuthRequest extends NotifyRequest
{
	public AuthRequest()
	{
		_loadaps = true;
	}


	public AuthProfile authenticate() throws Exception
	{
		AuthResponse response = (AuthResponse) submit();
		return response.getAuthProfile();
	}
	
	
	@Override
	public APIResponse submit() throws Exception
	{
		_progressPercentage = 0;
		setRequestResource("auth");
		_progressPercentage = 60;
		updateRequestSubmitProgress();
		initHttpRequest();
		
		_progressPercentage = 100;
		updateRequestSubmitProgress();
		APIResponse resp = super.submit();
		AuthProfile ap = initAuthProfile();
		return AuthResponse.create(new Object[]{resp, ap});
	}
	
	
	/**
	 * Copies the credentials that match _authModel into a new profile: login and password for
	 * PORTAL_PASS, the API key for API_KEY, and none for other models. It returns null when
	 * _loadaps is false.
	 */
	private AuthProfile initAuthProfile()
	{
		AuthProfile ap = null;

		if (_loadaps)
		{
			ap = new AuthProfile();
			ap.setAuthModel(_authModel);

			if (_authModel == AuthModel.PORTAL_PASS)
			{
				ap.setAuthLogin(_authLogin);
				ap.setAuthPassword(_authPsswd);
			}
			else if (_authModel == AuthModel.API_KEY)
			{
				ap.setAuthApiKey(_authApiKey);
			}
		}

		return ap;
	}
}
