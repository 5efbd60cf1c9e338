/*
 * Submits SMS requests through StandIn and checks what each destination reports: the filled-in
 * text, the message id from the caller or from the reply, the country, the status and the part
 * count. It also measures the change in credit balance. Personalised messages are filled in for
 * each number, and scheduled messages report progress and one completion event. An XML writer is
 * reused across requests. Composers can be submitted in one static call with an API key, with a
 * login and password, or with an authenticated profile. Sender rules apply per destination
 * country, and a personalised destination without values is rejected on its own while the others
 * are sent.
 */
package Cydemex.Notify.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.StandIn;
import Cydemex.Notify.Build.Writer.DataWriter;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Report.SMSReport;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SMSRequestTest
{
    private static AuthProfile profile;

    @BeforeClass
    public static void authenticate() throws Exception
    {
        profile = StandIn.authenticate();
    }

    /**
     * Reads the current credit with a new balance request; it is called before and after a send to
     * measure the charge.
     */
    private static float balance() throws Exception
    {
        return ((CreditBalanceResponse) new CreditBalanceRequest(profile).submit()).getBalance();
    }

    /**
     * Every request here shares the profile and sender; only the text and the destinations differ.
     */
    private static SMSRequest request(String text) throws Exception
    {
        SMSRequest sms = new SMSRequest(profile);
        sms.setSender("Cydemex");
        sms.setMessage(text);
        return sms;
    }

    @Test
    public void plainMessageToTwoNumbersIsChargedPerPart() throws Exception
    {
        float before = balance();
        // 200 characters are more than one 160-character GSM part but within the 306 that two
        // parts carry, so each destination uses two parts.
        String text = "x".repeat(200);
        SMSRequest sms = request(text);
        sms.addDestination("0241234567", "caller-msg-0001");
        // This number gets no caller id, yet its reply still carries one, as the non-null check
        // shows.
        sms.addDestination("+254712345678");

        APIResponse response = sms.submit();
        SMSReport report = (SMSReport) ((MessageResponse) response).getReport();
        assertEquals(text, report.getMessage());
        assertEquals("Cydemex", report.getSender());
        assertEquals(2, report.getDestinationsCount());

        Map<String, MessageDestination> dests = StandIn.destinations(response);
        MessageDestination ghana = dests.get("233241234567");
        assertEquals("caller-msg-0001", ghana.getMessageId());
        assertEquals("GH", ghana.getCountry());
        assertEquals(DestinationStatus.DS_SUBMITTED, ghana.getStatus());
        assertEquals(2, ghana.getMessageCount());
        assertEquals("KE", dests.get("254712345678").getCountry());
        assertNotNull(dests.get("254712345678").getMessageId());

        // Two destinations of two parts at 0.05 each
        assertEquals(before - 0.2f, balance(), 0.001f);
    }

    @Test
    public void personalisedMessageIsFilledInPerDestination() throws Exception
    {
        SMSRequest sms = request("Hello {$name}, you owe {$amount}");
        // Sent as URL-encoded form data, the & inside the second value set must arrive unchanged,
        // as the filled-in text below checks.
        sms.setRequestContentType(ContentType.WWW_URL_ENCODED);
        sms.addPersonalisedDestination("0241234567", new String[]{ "Ama", "GHS 10" });
        sms.addPersonalisedDestination("254712345678", new String[]{ "Wanjiru", "KES 5 & more" }, "caller-msg-0002");

        APIResponse response = sms.submit();
        assertTrue(((SMSReport) ((MessageResponse) response).getReport()).isPersonalised());

        Map<String, MessageDestination> dests = StandIn.destinations(response);
        assertEquals("Hello Ama, you owe GHS 10", dests.get("233241234567").getMessage());
        assertEquals("Hello Wanjiru, you owe KES 5 & more", dests.get("254712345678").getMessage());
        assertEquals("caller-msg-0002", dests.get("254712345678").getMessageId());
        assertEquals(DestinationStatus.DS_SUBMITTED, dests.get("254712345678").getStatus());
    }

    @Test
    public void scheduledMessageReportsProgressAndCompletion() throws Exception
    {
        SMSRequest sms = request("Meeting moved to noon");
        sms.addDestination("0241234567");
        // One day ahead (86400000 ms), with the zone given as region and city, Africa/Accra.
        sms.setScheduleDateTime(new Date(System.currentTimeMillis() + 86400000L), "Africa", "Accra");

        List<Integer> progress = new ArrayList<>();
        List<Object> completed = new ArrayList<>();
        // Both listeners are registered before submit; the progress list records each reported
        // percentage, and its last entry must be 100.
        sms.addSubmitProgressListener(e -> progress.add(e.getPercentage()));
        sms.addSubmitCompletedListener(e -> completed.add(e.getSource()));

        MessageDestination dest = StandIn.destinations(sms.submit()).get("233241234567");
        assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, dest.getStatus());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // There is exactly one completion event, and its source is the request itself.
        assertEquals(1, completed.size());
        assertEquals(sms, completed.get(0));
    }

    @Test
    public void xmlWriterWritesEachRequestItIsGiven() throws Exception
    {
        // One XML writer is created and used for both requests, and each written body must contain
        // that request's text.
        DataWriter writer = DataWriter.create(ContentType.XML);
        for (String text : new String[]{ "First", "Second" })
        {
            SMSRequest sms = request(text);
            sms.addDestination("0241234567");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The writer takes the request's composer, cast to SMSComposer, and the stream to
            // write into.
            writer.writeSMSRequest((SMSComposer) sms.getComposer(), body);
            assertTrue(body.toString("UTF-8").contains("<text>" + text + "</text>"));
        }
    }

    @Test
    public void submitComposerWithKeyLoginAndProfile() throws Exception
    {
        SMSComposer sc = new SMSComposer(profile);
        sc.setSender("Cydemex");
        sc.setMessage("Sent in one call");
        sc.addDestination("0241234567");

        // The same composer is submitted three times, once with each credential form, and every
        // reply must show the destination submitted.
        APIResponse[] responses = {
            SMSRequest.submitComposer(sc, StandIn.API_KEY),
            SMSRequest.submitComposer(sc, StandIn.LOGIN, StandIn.PASSWORD),
            SMSRequest.submitComposer(sc, StandIn.authenticateWithLogin())
        };

        for (APIResponse response : responses)
            assertEquals(DestinationStatus.DS_SUBMITTED, StandIn.destinations(response).get("233241234567").getStatus());
    }

    @Test
    public void senderIsCheckedAgainstTheDestinationsRoute() throws Exception
    {
        // Kenya's route takes any sender; Ghana's wants a registered one.
        SMSRequest sms = request("Hi");
        // The Kenyan send with an unregistered sender succeeds; the same sender to Ghana must
        // throw with the message checked below.
        sms.setSender("Acme");
        sms.addDestination("254712345678");
        assertEquals(DestinationStatus.DS_SUBMITTED, StandIn.destinations(sms.submit()).get("254712345678").getStatus());

        sms = request("Hi");
        sms.setSender("Acme");
        sms.addDestination("0241234567");
        try
        {
            sms.submit();
            fail("An unregistered sender was sent to Ghana.");
        }
        catch (Exception ex)
        {
            assertEquals("Message sender 'Acme' is not permitted for sending messages to Ghana.", ex.getMessage());
        }
    }

    @Test
    public void personalisedDestinationWithoutValuesIsRejected() throws Exception
    {
        SMSRequest sms = request("Hello {$name}");
        sms.addPersonalisedDestination("0241234567", new String[]{ "Ama" });
        // This number has no value set although the message is personalised; the submit still
        // succeeds, and only this destination comes back DS_REJECTED_VALUES_EMPTY.
        sms.addDestination("0241234568");

        Map<String, MessageDestination> dests = StandIn.destinations(sms.submit());
        assertEquals("Hello Ama", dests.get("233241234567").getMessage());
        assertEquals(DestinationStatus.DS_REJECTED_VALUES_EMPTY, dests.get("233241234568").getStatus());
    }
}
