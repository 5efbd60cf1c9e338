/*
 * Builds an authentication result from a parsed APIResponse and the AuthProfile being
 * authenticated. It copies the status and handshake, and when both the profile and a data fragment
 * are present it parses the fragment once and feeds the same document to the profile and to
 * MessageUtil's general settings extraction.
 */
package Cydemex.Notify.Response;

import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.XMLUtil;

import org.w3c.dom.Document;

public class AuthResponse extends APIResponse
{
	private AuthProfile _authProfile;

	private AuthResponse()
	{
		// Private constructor to prevent direct instance creation
	}

	public static AuthResponse create(Object[] data) throws Exception
	{
		AuthResponse ar = new AuthResponse();
		// data[0] must be the APIResponse and data[1] the AuthProfile, which may be null.
		ar._authProfile = (AuthProfile) data[1];
		ar._httpStatusCode = ((APIResponse) data[0]).getHttpStatusCode();
		ar._requestHandShake = ((APIResponse) data[0]).getRequestHandShake();

		if (ar._authProfile != null) {

			String dataFragment = ((APIResponse) data[0]).getDataFragment();
			if (dataFragment != null && dataFragment.isEmpty() == false) {
				Document xmlDoc = XMLUtil.createXMLDocument(dataFragment);
				ar._authProfile.extractUserData(xmlDoc);
				MessageUtil.extractGeneralSettings(xmlDoc);
			}
		}

		return ar;
	}

	public AuthProfile getAuthProfile()
	{
		return this._authProfile;
	}
}
