package Cydemex.Notify;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.AuthResponse;
import Cydemex.Notify.Store.AuthProfile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An account authenticated from the auth reply in auth-reply.xml, read the way AuthRequest reads
 * the server's reply.
 */
public final class TestAccount
{
    public static AuthProfile authenticate() throws Exception
    {
        String data;
        try (InputStream is = TestAccount.class.getResourceAsStream("/auth-reply.xml"))
        {
            // The server sends no white space between tags.
            data = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll(">\\s+<", "><");
        }
        
        AuthProfile ap = new AuthProfile();
        ap.setAuthModel(AuthModel.API_KEY);
        ap.setAuthApiKey("test-api-key");
        
        String envelope = "<response><handshake><id>0</id></handshake>" + data + "</response>";
        APIResponse resp = APIResponse.create(new Object[]{ 200, "application/xml", envelope });
        return AuthResponse.create(new Object[]{ resp, ap }).getAuthProfile();
    }
}
