/*
 * Tests plain destination handling and message sizing on an SMSComposer built from the test
 * account. Numbers are accepted in national, + and 00 forms and stored once in international form,
 * but only for countries on the account's routes. Ghana is the default country, and its dial code
 * completes national numbers. The default prefix can be switched to another route's dial code.
 * Static helpers count the SMS parts a text needs for each type and list its {$...} variables.
 */
package Cydemex.Notify.Compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.TestAccount;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Request.SMSRequest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SMSComposerTest
{
    private SMSComposer sc;

    @Before
    public void setUp() throws Exception
    {
        sc = new SMSComposer(TestAccount.authenticate());
    }

    @Test
    public void addsDestinationsInNationalAndInternationalForms() throws Exception
    {
        // National, + and 00 forms of Ghana numbers, a duplicate, a UK number off the routes,
        // text that is no number, and a Kenyan number.
        int added = sc.addDestinationsFromTextStream(
            "0241234567, +233241234568;00233241234569\n233241234567 +447911123456 12ab +254712345678");
        // Commas, semicolons, newlines and spaces all separate numbers. Of the seven tokens, the
        // first three and the Kenyan number are added; 233241234567 repeats the first, the UK
        // number is off the routes, and 12ab is no number.
        assertEquals(4, added);
        // +233241234568 is already held, so only 0501234567 is counted.
        assertEquals(1, sc.addDestinationsFromCollection(Arrays.asList("0501234567", "+233241234568")));
        assertEquals(5, sc.getDestinationsCount());

        assertTrue(sc.destinationExists("233241234569"));
        // The 00 form of a held number is reported as existing, not added again.
        assertEquals(NumberAddInfo.NAI_REJTD_EXISTS, sc.addDestination("00233241234567", false));
        assertEquals(NumberAddInfo.NAI_REJTD_ROUTE, sc.addDestination("+447911123456", false));
        assertEquals("Ghana", sc.getDestinationCountry("0241234567"));
        assertEquals("Kenya", sc.getDestinationCountry("+254712345678"));
    }

    @Test
    public void updatesAndRemovesByNumberAndById() throws Exception
    {
        sc.addDestination("0241234567");
        sc.addDestination("0201234567", "custom-id-01");

        assertTrue(sc.updateDestination("+233241234567", "0241234560"));
        assertFalse(sc.destinationExists("0241234567"));
        assertTrue(sc.destinationExists("0241234560"));

        assertTrue(sc.updateDestinationById("custom-id-01", "+254112345678"));
        assertEquals("custom-id-01", sc.getMessageId("254112345678"));
        assertEquals("Kenya", sc.getDestinationCountry("254112345678"));

        assertTrue(sc.removeDestination("00233241234560"));
        assertTrue(sc.removeDestinationById("custom-id-01"));
        assertFalse(sc.messageIdExists("custom-id-01"));
        assertEquals(0, sc.getDestinationsCount());
    }

    @Test
    public void defaultPrefixAndRouteCountries() throws Exception
    {
        // Each country comes back as name, two-letter code and dial code; the route list holds two
        // such entries, one of them Kenya.
        assertArrayEquals(new String[]{ "Ghana", "GH", "233" }, sc.getDefaultDestinationCountry());
        assertEquals(2, sc.getRouteCountries().size());
        assertTrue(sc.getRouteCountries().stream().anyMatch(c -> Arrays.equals(c, new String[]{ "Kenya", "KE", "254" })));
        assertEquals("233", sc.getDefaultNumberPrefix());

        // The leading + is stripped, so +254 is stored as 254.
        sc.setDefaultNumberPrefix("+254");
        assertEquals("254", sc.getDefaultNumberPrefix());

        // A national number takes the default prefix.
        sc.setDefaultNumberPrefix("254");
        // Under the Kenyan prefix, 0712345670 drops its 0 and becomes 254712345670.
        assertEquals(NumberAddInfo.NAI_OK, sc.addDestination("0712345670"));
        assertEquals("Kenya", sc.getDestinationCountry("+254712345670"));

        try
        {
            sc.setDefaultNumberPrefix("44");
            fail("A dial code off the routes was taken.");
        }
        catch (Exception ex)
        {
            assertEquals("Country dial code '44' is not applicable to user routes.", ex.getMessage());
        }
    }

    @Test
    public void countsPartsAndVariables() throws Exception
    {
        // One GSM part holds 160 characters, and split parts hold 153 each: 306 fits in two parts
        // and 307 needs three.
        String gsm = "a".repeat(160);
        assertEquals(1, SMSComposer.getMessageCount(gsm, SMSType.GSM_DEFAULT));
        assertEquals(2, SMSComposer.getMessageCount(gsm + "a", SMSType.FLASH_GSM_DEFAULT));
        assertEquals(2, SMSComposer.getMessageCount("a".repeat(306), SMSType.GSM_DEFAULT));
        assertEquals(3, SMSComposer.getMessageCount("a".repeat(307), SMSType.GSM_DEFAULT));
        // Unicode holds 70 characters in one part and 67 per split part: 71 needs two parts, and
        // 135 is more than 2 × 67 = 134, so it needs three. Flash types count the same way as
        // their base types.
        assertEquals(1, SMSComposer.getMessageCount("a".repeat(70), SMSType.UNICODE));
        assertEquals(2, SMSComposer.getMessageCount("a".repeat(71), SMSType.FLASH_UNICODE));
        assertEquals(3, SMSComposer.getMessageCount("a".repeat(135), SMSType.UNICODE));

        // Only the {$...} form is a variable; {name} without the $ is plain text.
        String text = "Dear {$name}, {$name} owes {$amount}. {name} is no variable.";
        assertArrayEquals(new String[]{ "name", "amount" }, SMSRequest.getMessageVariables(text));
        // By default repeats are dropped in the order first seen; passing false lists every
        // occurrence.
        assertArrayEquals(new String[]{ "name", "name", "amount" }, SMSRequest.getMessageVariables(text, false));
        assertEquals(2, SMSRequest.getMessageVariablesCount(text));

        // The type is set by its string name, and this 60-character text counts as one unicode
        // part.
        sc.setSMSType("unicode");
        sc.setMessage(text);
        assertEquals(SMSType.UNICODE, sc.getSMSType());
        assertEquals(1, sc.getMessageCount());
        assertEquals(2, sc.getMessageVariablesCount());
    }
}
