package Cydemex.Notify;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.AuthResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An account authenticated offline from the settings in stubs/account.xml, the account the
 * stand-in messaging server serves, read the way AuthRequest reads the server's reply.
 */
public final class TestAccount
{
    public static AuthProfile authenticate() throws Exception
    {
        // The server sends no white space between tags.
        String account = Files.readString(Path.of("stubs/account.xml")).replaceAll(">\\s+<", "><");
        String data = "<data>" + account.substring(account.indexOf("<settings>"), account.indexOf("</account>")) + "</data>";
        
        AuthProfile ap = new AuthProfile();
        ap.setAuthModel(AuthModel.API_KEY);
        ap.setAuthApiKey("test-api-key");
        
        String envelope = "<response><handshake><id>0</id></handshake>" + data + "</response>";
        APIResponse resp = APIResponse.create(new Object[]{ 200, "application/xml", envelope });
        return AuthResponse.create(new Object[]{ resp, ap }).getAuthProfile();
    }
}
