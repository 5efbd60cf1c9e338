/*
 * Exercises the scheduled-message lifecycle through StandIn. Each test schedules its own message,
 * then loads, edits, cancels or dispatches it with a ScheduledMessageRequest. Messages are listed
 * by category, optionally within a date range read in the account's offset or in a given one. A
 * single message is loaded by batch id, and its destinations are then loaded into the same
 * composer. An update sends the new text together with added, changed and deleted destinations,
 * after which the composer keeps only the remaining destinations with their write modes reset.
 * Cancelled and dispatched messages leave the scheduled list, and a cancelled message refuses any
 * further cancel or dispatch.
 */
package Cydemex.Notify.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.StandIn;
import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.PersonalisedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduledMessageRequestTest
{
    /**
     * One hour in milliseconds; schedule times and date ranges are built as multiples of it from
     * the current time.
     */
    private static final long HOUR = 3600000L;

    /**
     * Set once before the tests and shared by every request in the class.
     */
    private static AuthProfile profile;

    @BeforeClass
    public static void authenticate() throws Exception
    {
        profile = StandIn.authenticate();
    }

    /**
     * Schedules a personalised SMS to 0241234567 (Ama) and 0241234568 (Kofi); gives its batch.
     */
    private static String scheduleSMS(Date when) throws Exception
    {
        SMSRequest sms = new SMSRequest(profile);
        sms.setSender("Cydemex");
        sms.setMessage("Hello {$name}, meeting at noon");
        sms.addPersonalisedDestination("0241234567", new String[]{ "Ama" });
        sms.addPersonalisedDestination("0241234568", new String[]{ "Kofi" });
        // The +00:00 offset is the clock that a range query given in another offset is converted
        // from.
        sms.setScheduleDateTime(when, "+00:00");
        return ((MessageResponse) sms.submit()).getReport().getBatchId();
    }

    private static String scheduleSMS() throws Exception
    {
        // A day ahead, so the message is still pending when the test loads it.
        return scheduleSMS(new Date(System.currentTimeMillis() + 24 * HOUR));
    }

    /**
     * Collects each loaded message's batch id, so tests check only whether their own batch is
     * listed, whatever other messages earlier tests left scheduled.
     */
    private static List<String> batches(MessageComposerList messages) throws Exception
    {
        List<String> batches = new ArrayList<>();
        for (int i = 0; i < messages.getCount(); i++)
            batches.add(messages.get(i).getBatchId());
        return batches;
    }

    /**
     * Keys a composer's destinations by their stored international number; if a number appeared
     * twice, the map would keep only the last one.
     */
    private static Map<String, ComposerDestination> destinations(MessageComposer mc) throws Exception
    {
        Map<String, ComposerDestination> dests = new HashMap<>();
        for (ComposerDestination cd : mc.getDestinations())
            dests.put(cd.getPhoneNumber(), cd);
        return dests;
    }

    @Test
    public void loadsScheduledMessagesOfACategory() throws Exception
    {
        String batch = scheduleSMS();
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);

        assertTrue(batches(smr.loadMessages(MessageCategory.SMS)).contains(batch));
        // The same batch must not appear under the voice category.
        assertFalse(batches(smr.loadMessages(MessageCategory.VOICE)).contains(batch));
    }

    @Test
    public void loadsByDateRangeInTheAccountsOffset() throws Exception
    {
        Date when = new Date(System.currentTimeMillis() + 48 * HOUR);
        String batch = scheduleSMS(when);
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);

        // The range from when − 1h to when + 1h contains the schedule time, while when + 1h to
        // when + 2h lies after it, so only the first list holds the batch.
        List<String> around = batches(smr.loadMessages(MessageCategory.SMS, new Date(when.getTime() - HOUR), new Date(when.getTime() + HOUR)));
        List<String> later = batches(smr.loadMessages(MessageCategory.SMS, new Date(when.getTime() + HOUR), new Date(when.getTime() + 2 * HOUR)));
        assertTrue(around.contains(batch));
        assertFalse(later.contains(batch));
    }

    @Test
    public void loadsByDateRangeInAGivenOffset() throws Exception
    {
        // Scheduled at +00:00, the message is three hours later on a +03:00 clock.
        Date when = new Date(System.currentTimeMillis() + 72 * HOUR);
        String batch = scheduleSMS(when);
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);

        // On the +03:00 clock the message falls at when + 3h, which is inside the range from when
        // + 2h to when + 4h.
        Date from = new Date(when.getTime() + 2 * HOUR), to = new Date(when.getTime() + 4 * HOUR);
        assertTrue(batches(smr.loadMessages(MessageCategory.SMS, from, to, "+03:00")).contains(batch));
    }

    @Test
    public void loadsOneMessageByBatch() throws Exception
    {
        String batch = scheduleSMS();

        // The composer type follows the message category, here SMSComposer.
        SMSComposer sc = (SMSComposer) new ScheduledMessageRequest(profile).loadMessage(batch);
        assertEquals(batch, sc.getBatchId());
        assertTrue(sc.isScheduled());
        assertEquals("Hello {$name}, meeting at noon", sc.getMessage());
        assertTrue(sc.personalise());
        assertEquals("Cydemex", sc.getSender());
        // The second element of the schedule info is the offset given when the message was
        // scheduled.
        assertEquals("+00:00", sc.getScheduleInfo()[1]);
    }

    @Test
    public void loadsTheDestinationsOfAMessage() throws Exception
    {
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
        MessageComposer mc = smr.loadMessage(scheduleSMS());

        // loadMessage brings no destinations; loadDestinations fills the composer and returns how
        // many it added.
        assertEquals(2, smr.loadDestinations(mc));
        ComposerDestination kofi = destinations(mc).get("233241234568");
        // A destination's data is its PersonalisedValues, and export gives the values in variable
        // order.
        assertEquals("Kofi", ((PersonalisedValues) kofi.getData()).export()[0]);
        // Freshly loaded destinations are at DM_NONE, and their ids are known to the composer.
        assertEquals(DestinationMode.DM_NONE, kofi.getWriteMode());
        assertTrue(mc.messageIdExists(kofi.getMessageId()));
    }

    @Test
    public void updateChangesTheTextAndAddsUpdatesAndDeletesDestinations() throws Exception
    {
        // The key-value writer groups the changes in its own fields.
        for (ContentType contentType : new ContentType[]{ ContentType.XML, ContentType.WWW_URL_ENCODED })
        {
            ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
            // The content type is set on the same request that later sends the update.
            smr.setRequestContentType(contentType);
            String batch = scheduleSMS();
            SMSComposer sc = (SMSComposer) smr.loadMessage(batch);
            smr.loadDestinations(sc);

            // true keeps the message personalised while its text changes.
            sc.setMessage("Hi {$name}, meeting moved to 2pm", true);
            // One add, one number change by id and one removal give one destination in each write
            // mode.
            sc.addPersonalisedDestination("254712345678", new String[]{ "Wanjiru" });
            sc.updateDestinationById(destinations(sc).get("233241234567").getMessageId(), "0241234569");
            String kofiId = destinations(sc).get("233241234568").getMessageId();
            sc.removeDestinationById(kofiId);

            Map<String, MessageDestination> reply = StandIn.destinations(smr.updateMessage(sc));
            // The reply lists all three changed destinations, the deleted one included.
            assertEquals(3, reply.size());
            assertEquals("Hi Wanjiru, meeting moved to 2pm", reply.get("254712345678").getMessage());
            assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, reply.get("233241234569").getStatus());
            // The moved destination stays scheduled under its new number, while the removed one
            // comes back DS_SCHEDULE_DELETED.
            assertEquals(DestinationStatus.DS_SCHEDULE_DELETED, reply.get("233241234568").getStatus());

            Map<String, ComposerDestination> dests = destinations(sc);
            // After the update the composer has dropped the deleted destination and reset the
            // other two to DM_NONE.
            assertEquals(2, sc.getDestinationsCount());
            assertEquals(DestinationMode.DM_NONE, dests.get("254712345678").getWriteMode());
            assertEquals(DestinationMode.DM_NONE, dests.get("233241234569").getWriteMode());
            assertFalse(sc.messageIdExists(kofiId));

            // Reloading from the service shows that the new text and the two destinations were
            // stored.
            SMSComposer reloaded = (SMSComposer) smr.loadMessage(batch);
            assertEquals("Hi {$name}, meeting moved to 2pm", reloaded.getMessage());
            assertEquals(2, smr.loadDestinations(reloaded));
        }
    }

    @Test
    public void cancelledMessageLeavesTheScheduledList() throws Exception
    {
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
        MessageComposer mc = smr.loadMessage(scheduleSMS());

        // The result of cancelSchedule is wrapped by MessageResponse.create so that
        // per-destination statuses can be read.
        MessageResponse reply = MessageResponse.create(smr.cancelSchedule(mc));
        assertEquals(DestinationStatus.DS_SCHEDULE_CANCELLED, StandIn.destinations(reply).get("233241234567").getStatus());
        // The cancelled batch no longer appears in the scheduled SMS list.
        assertFalse(batches(smr.loadMessages(MessageCategory.SMS)).contains(mc.getBatchId()));
    }

    @Test
    public void dispatchedMessageIsSubmittedNow() throws Exception
    {
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
        MessageComposer mc = smr.loadMessage(scheduleSMS());

        // Dispatching sends the message at once: destinations come back DS_SUBMITTED, and the
        // batch leaves the scheduled list.
        MessageResponse reply = MessageResponse.create(smr.dispatchMessage(mc));
        assertEquals(DestinationStatus.DS_SUBMITTED, StandIn.destinations(reply).get("233241234568").getStatus());
        assertFalse(batches(smr.loadMessages(MessageCategory.SMS)).contains(mc.getBatchId()));
    }

    @Test
    public void scheduledVoiceMessageIsLoadedAndUpdated() throws Exception
    {
        VoiceRequest vr = new VoiceRequest(profile);
        vr.setSender("Cydemex");
        vr.setTemplateReference("welcome-call");
        vr.addDestination("0241234567");
        // The voice message is scheduled with a date only, with no offset or zone given.
        vr.setScheduleDateTime(new Date(System.currentTimeMillis() + 24 * HOUR));
        String batch = ((MessageResponse) vr.submit()).getReport().getBatchId();

        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
        assertTrue(batches(smr.loadMessages(MessageCategory.VOICE)).contains(batch));
        VoiceComposer vc = (VoiceComposer) smr.loadMessage(batch);
        assertEquals("welcome-call", vc.getTemplateReference());
        assertEquals(1, smr.loadDestinations(vc));

        // The voice update changes the template reference and adds a destination, which comes back
        // scheduled; a reload then shows the new reference.
        vc.setTemplateReference("reminder-call");
        vc.addDestination("0241234570");
        assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, StandIn.destinations(smr.updateMessage(vc)).get("233241234570").getStatus());
        assertEquals("reminder-call", ((VoiceComposer) smr.loadMessage(batch)).getTemplateReference());
    }

    @Test
    public void cancelledMessageCanNeitherBeCancelledNorDispatched() throws Exception
    {
        ScheduledMessageRequest smr = new ScheduledMessageRequest(profile);
        MessageComposer mc = smr.loadMessage(scheduleSMS());
        // The first cancel succeeds, and both the repeated cancel and a dispatch must then fail
        // with HSHK_ERR_SM_CANCELLED.
        smr.cancelSchedule(mc);

        try
        {
            smr.cancelSchedule(mc);
            fail("A cancelled message was cancelled again.");
        }
        catch (RequestException ex)
        {
            assertEquals(RequestHandshake.HSHK_ERR_SM_CANCELLED, ex.getRequestHandshake());
        }

        try
        {
            smr.dispatchMessage(mc);
            fail("A cancelled message was dispatched.");
        }
        catch (RequestException ex)
        {
            assertEquals(RequestHandshake.HSHK_ERR_SM_CANCELLED, ex.getRequestHandshake());
        }
    }
}
