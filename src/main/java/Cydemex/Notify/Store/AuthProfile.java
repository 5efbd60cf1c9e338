/*
 * Keeps a user's login, password, API key and auth model, each passed through
 * MessageUtil.encodeString on the way in and decodeString on the way out. It also records whether
 * authentication has completed and holds the UserData parsed from that login's response.
 * extractUserData is the only method that sets the authenticated flag, and it sets it together
 * with the user data.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Utils.MessageUtil;

import org.w3c.dom.Document;

public class AuthProfile 
{
    private String _authLogin;
    private String _authPassword;
    private String _authApiKey;
    private String _authModel;
    private boolean _authed;
    
    // Populated upon successful authentication.
    private UserData _userData = null;
    
    ///////////////////////////////////////////////////////////////////////////
    
    public boolean authenticated() { return _authed; }
    
    /**
     * UserData.create runs before the flag is set, so if parsing the document throws, the profile
     * stays unauthenticated and keeps any earlier user data.
     */
    public void extractUserData(Document xmlDoc) throws Exception
    {
        _userData = UserData.create(xmlDoc);
        _authed = true;
    }
    
    public UserData getUserData()
    {
        return _userData;
    }
    
    public void setAuthModel(AuthModel model)
    {
        final int modelVal = model.getId();
        // The numeric id is turned into text and then encoded, so getAuthModel has to decode,
        // parse the integer and map it back, in that order.
        _authModel = MessageUtil.encodeString(Integer.toString(modelVal));
    }
    
    public AuthModel getAuthModel() throws Exception
    {
        // Throws if the decoded text is not an integer or if AuthModel.fromInt rejects the id.
        return AuthModel.fromInt(Integer.parseInt(MessageUtil.decodeString(_authModel)));
    }
    
    public void setAuthLogin(String login)
    {
        // Null and empty values skip encoding and are stored as given, and the matching getter
        // returns them untouched by the same test; the password and API key setters follow the
        // same rule.
        _authLogin = login != null && !login.isEmpty() ? MessageUtil.encodeString(login) : login;
    }
    
    public String getAuthLogin()
    {
        return _authLogin != null && !_authLogin.isEmpty() ? MessageUtil.decodeString(_authLogin) : _authLogin;
    }
    
    public void setAuthPassword(String psswd)
    {
        _authPassword = psswd != null && !psswd.isEmpty() ? MessageUtil.encodeString(psswd) : psswd;
    }
    
    public String getAuthPassword()
    {
        return _authPassword != null && !_authPassword.isEmpty() ? MessageUtil.decodeString(_authPassword) : _authPassword;
    }
    
    public void setAuthApiKey(String key)
    {
        _authApiKey = key != null && !key.isEmpty() ? MessageUtil.encodeString(key) : key;
    }
    
    public String getAuthApiKey()
    {
        return _authApiKey != null && !_authApiKey.isEmpty() ? MessageUtil.decodeString(_authApiKey) : _authApiKey;
    }
}
