/*
 * Checks authentication through StandIn, both by API key and by portal login and password. A
 * successful profile carries the account's default country and registered sender ids into a new
 * SMSComposer. A wrong password must fail with the HSHK_ERR_UA_AUTH handshake instead of returning
 * a profile. A credit balance request must also work when switched to plain HTTP.
 */
package Cydemex.Notify.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.StandIn;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Store.AuthProfile;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountRequestTest
{
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // StandIn.start() runs once before every test in the class, because each test
        // authenticates through it.
        StandIn.start();
    }

    @Test
    public void apiKeyLoadsTheAccountSettings() throws Exception
    {
        AuthProfile ap = StandIn.authenticate();

        assertTrue(ap.authenticated());
        assertEquals(StandIn.API_KEY, ap.getAuthApiKey());
        SMSComposer sc = new SMSComposer(ap);
        assertArrayEquals(new String[]{ "Ghana", "GH", "233" }, sc.getDefaultDestinationCountry());
        assertArrayEquals(new String[]{ "Cydemex" }, sc.getRegisteredSenderIds());
    }

    @Test
    public void portalLoginAndPassword() throws Exception
    {
        AuthProfile ap = StandIn.authenticateWithLogin();

        assertTrue(ap.authenticated());
        assertEquals(AuthModel.PORTAL_PASS, ap.getAuthModel());
        assertEquals(StandIn.LOGIN, ap.getAuthLogin());
        assertEquals("GH", new SMSComposer(ap).getDefaultDestinationCountry()[1]);
    }

    @Test
    public void badCredentialsAreRefused() throws Exception
    {
        AuthRequest auth = new AuthRequest();
        // The request is built field by field, and authenticate() is the call that is refused with
        // a RequestException.
        auth.setAuthModel(AuthModel.PORTAL_PASS);
        auth.setAuthLogin(StandIn.LOGIN);
        auth.setAuthPassword("wrong-password");

        try
        {
            auth.authenticate();
            fail("A wrong password was accepted.");
        }
        catch (RequestException ex)
        {
            assertEquals(RequestHandshake.HSHK_ERR_UA_AUTH, ex.getRequestHandshake());
        }
    }

    @Test
    public void creditBalanceOverPlainHttp() throws Exception
    {
        CreditBalanceRequest cbr = new CreditBalanceRequest(StandIn.authenticate());
        // false selects a non-secure connection on StandIn.HTTP_PORT for this request.
        cbr.useSecureConnection(false, StandIn.HTTP_PORT);
        CreditBalanceResponse balance = (CreditBalanceResponse) cbr.submit();

        // The account uses the currency model, so the balance is an amount in Ghana Cedi (GHS) and
        // must be positive.
        assertTrue(balance.isCurrencyModel());
        assertEquals("GHS", balance.getCurrencyCode());
        assertEquals("Ghana Cedi", balance.getCurrencyName());
        assertTrue(balance.getBalance() > 0);
    }
}
