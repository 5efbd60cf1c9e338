/*
 * Checks that an account-activation request stores the email, phone and named verification codes
 * it is given. A code that was never set reads back as null. An empty code is refused without
 * losing the code already held.
 */
package Cydemex.Notify.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import Cydemex.Notify.Request.ActivateAccountRequest;

import org.junit.Test;

public class ActivateAccountTest
{
    @Test
    public void keepsVerificationCodes() throws Exception
    {
        ActivateAccountRequest request = new ActivateAccountRequest();
        assertNull(request.getEmailVerificationCode());

        request.setEmailVerificationCode("E-1234");
        request.setPhoneVerificationCode("P-5678");
        request.setVerificationCode("pin", "0042");

        assertEquals("E-1234", request.getEmailVerificationCode());
        assertEquals("P-5678", request.getPhoneVerificationCode());
        assertEquals("0042", request.getVerificationCode("pin"));
        assertNull(request.getVerificationCode("token"));

        try
        {
            request.setPhoneVerificationCode("");
            fail("An empty verification code was taken.");
        }
        catch (Exception ex)
        {
            // The refused empty value must leave the earlier phone code in place, so a failed set
            // never overwrites what was stored.
            assertEquals("P-5678", request.getPhoneVerificationCode());
        }
    }
}
