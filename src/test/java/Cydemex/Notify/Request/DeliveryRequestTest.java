/*
 * Sends one SMS batch to a Ghanaian number and a Kenyan number once for the whole class, then
 * queries its delivery in several ways. A batch delivery request returns a delivery report that
 * lists both destinations as delivered, each with a report time. A destinations request asks for
 * chosen message ids and returns one entry per id, in the order given. An unknown batch is refused
 * with a handshake code, and the report reader returns one parsed report per call until it returns
 * null.
 */
package Cydemex.Notify.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.StandIn;
import Cydemex.Notify.Build.Reader.MessageReportReader;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeliveryRequestTest
{
    /**
     * Set once in sendMessage and only read afterwards, so every test depends on that batch having
     * been submitted first.
     */
    private static AuthProfile profile;
    private static String batch;

    @BeforeClass
    public static void sendMessage() throws Exception
    {
        profile = StandIn.authenticate();
        SMSRequest sms = new SMSRequest(profile);
        sms.setSender("Cydemex");
        sms.setMessage("Your code is 1234");
        // Ids chosen by the caller let the destinations request below ask for the second number by
        // id.
        sms.addDestination("0241234567", "delivery-msg-0001");
        sms.addDestination("254712345678", "delivery-msg-0002");
        // The batch id is read from the submit response's report and names the batch in every
        // later query.
        batch = ((MessageResponse) sms.submit()).getReport().getBatchId();
    }

    @Test
    public void deliveryReportOfTheBatch() throws Exception
    {
        MessageDeliveryRequest mdr = new MessageDeliveryRequest(profile);
        mdr.setBatchId(batch);

        APIResponse response = mdr.submit();
        MessageReport report = ((MessageResponse) response).getReport();
        assertEquals(batch, report.getBatchId());
        assertTrue(report.isDeliveryReport());

        // The destinations are keyed by international phone number.
        Map<String, MessageDestination> dests = StandIn.destinations(response);
        assertEquals(2, dests.size());
        for (MessageDestination dest : dests.values())
        {
            assertEquals(DestinationStatus.DS_DELIVERED, dest.getStatus());
            assertNotNull(dest.getReportDateTime());
        }
    }

    @Test
    public void deliveryStatusOfChosenDestinations() throws Exception
    {
        DestinationsDeliveryRequest ddr = new DestinationsDeliveryRequest(profile);
        ddr.setBatchId(batch);
        ddr.addMessageId("delivery-msg-0002");
        // An id that the batch never held is still sent along with the known one.
        ddr.addMessageId("unknown-msg-0001");

        MessageReport report = ((MessageResponse) ddr.submit()).getReport();
        // Both ids come back, the unknown one included.
        assertEquals(2, report.getDestinationsCount());

        // Entries follow the order in which the ids were added.
        MessageDestination known = (MessageDestination) report.getDestinations().get(0);
        assertEquals("254712345678", known.getPhoneNumber());
        assertEquals(DestinationStatus.DS_DELIVERED, known.getStatus());

        // An id the batch does not hold comes back without a status.
        MessageDestination unknown = (MessageDestination) report.getDestinations().get(1);
        assertEquals("unknown-msg-0001", unknown.getMessageId());
        assertNull(unknown.getStatus());
    }

    @Test
    public void unknownBatchIsRefused() throws Exception
    {
        MessageDeliveryRequest mdr = new MessageDeliveryRequest(profile);
        mdr.setBatchId("no-such-batch");

        try
        {
            mdr.submit();
            fail("A report came back for an unknown batch.");
        }
        catch (RequestException ex)
        {
            // The refusal arrives as a RequestException carrying HSHK_ERR_MR_BATCH_ID, not as an
            // empty report.
            assertEquals(RequestHandshake.HSHK_ERR_MR_BATCH_ID, ex.getRequestHandshake());
        }
    }

    @Test
    public void reportReaderGivesEachMessageInTurn() throws Exception
    {
        MessageReportReader reader = new MessageReportReader();
        // The category element is read by name, so sms and voice map to MessageCategory values.
        reader.setData("<messages><message><batch>b1</batch><category>sms</category></message>"
            + "<message><batch>b2</batch><category>voice</category></message></messages>");
        assertEquals("b1", reader.getNextReport().getBatchId());
        assertEquals(MessageCategory.VOICE, reader.getNextReport().getCategory());
        // A third call finds no message left and returns null rather than throwing.
        assertNull(reader.getNextReport());
    }
}
