/*
 * Exercises personalised SMS destinations on a composer whose text holds the variables {$name} and
 * {$amount}. One phone number can carry several value sets, and each set can have its own message
 * id. Sets are found, updated and removed by number plus values, by id, or by number alone once
 * only one set remains. National, + and 00 forms of a number all resolve to one stored
 * international form. The tests also match each refused add to its NumberAddInfo code and check
 * that a composer loaded from scheduled-message data tracks a write mode for each destination.
 */
package Cydemex.Notify.Compose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Cydemex.Notify.TestAccount;
import Cydemex.Notify.Build.Reader.MessagePropertiesReader;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.NumberAddInfo;

import org.junit.Before;
import org.junit.Test;

public class PersonaliseTest
{
    /**
     * {$name} appears twice but counts as one variable, so every value set here has two entries
     * and each preview fills both occurrences.
     */
    private static final String TEXT = "Hello {$name}, your balance is {$amount}. Bye {$name}";
    private static final String[] AMA = { "Ama", "GHS 10" };
    private static final String[] KOFI = { "Kofi", "GHS 5" };

    private SMSComposer sc;

    /**
     * Each test gets a new composer with TEXT already set, so no destinations carry over between
     * tests.
     */
    @Before
    public void setUp() throws Exception
    {
        sc = new SMSComposer(TestAccount.authenticate());
        sc.setMessage(TEXT);
    }

    @Test
    public void oneNumberCarriesSeveralValueSets() throws Exception
    {
        assertEquals(NumberAddInfo.NAI_OK, sc.addDestination("0241234567", AMA));
        // Both calls name the same number in different forms, so this adds a second value set to
        // that number rather than a new destination; the id belongs to this set only.
        assertEquals(NumberAddInfo.NAI_OK, sc.addPersonalisedDestination("+233241234567", KOFI, "psnd-id-0001"));

        assertEquals(2, sc.getDestinationsCount());
        // The destination count counts value sets, and the international form reports both sets
        // held under the one number.
        assertEquals(2, sc.getPersonalisedValues("233241234567").getCount());
        // A preview by number gives one filled text per value set, in the order the sets were
        // added.
        assertArrayEquals(new String[]{
            "Hello Ama, your balance is GHS 10. Bye Ama",
            "Hello Kofi, your balance is GHS 5. Bye Kofi" }, sc.getPersonalisedMessagePreview("0241234567"));
        // The national form finds the id that was given through the + form, because it is matched
        // together with the value set.
        assertEquals("psnd-id-0001", sc.getMessageId("0241234567", KOFI));
        assertArrayEquals(KOFI, sc.getPersonalisedValuesById("psnd-id-0001"));
        // The 00 form resolves to the same stored number, 233241234567.
        assertTrue(sc.personalisedValuesExists("00233241234567", AMA));

        // Removing one value set leaves the other one, so the count drops from 2 to 1.
        assertTrue(sc.removeDestination("0241234567", AMA));
        assertFalse(sc.personalisedValuesExists("0241234567", AMA));
        assertEquals(1, sc.getDestinationsCount());
    }

    @Test
    public void updatesValuesAndNumbers() throws Exception
    {
        sc.addDestination("0241234567", AMA);
        sc.addDestination("0241234567", KOFI, "psnd-id-0001");

        String[] ama12 = { "Ama", "GHS 12" };
        assertTrue(sc.updatePersonalisedValues("0241234567", AMA, ama12));
        assertEquals("Hello Ama, your balance is GHS 12. Bye Ama", sc.getPersonalisedMessagePreview("0241234567", ama12));

        String[] kofi7 = { "Kofi", "GHS 7" };
        assertTrue(sc.updatePersonalisedValuesById("psnd-id-0001", kofi7));
        // This overload moves the set matching kofi7 to another number, and its id moves with it,
        // as the lookup under 233501234567 shows: 0501234567 loses its 0 and gains the 233 prefix.
        assertTrue(sc.updatePersonalisedValues("0241234567", kofi7, "0501234567"));
        assertEquals("psnd-id-0001", sc.getPersonalisedDestinationMessageId("233501234567", kofi7));

        // The number now has one value set, so it can be updated by number alone.
        String[] kwesi = { "Kwesi", "GHS 1" };
        assertTrue(sc.updatePersonalisedValues("0501234567", kwesi));
        assertArrayEquals(kwesi, sc.getPersonalisedValuesById("psnd-id-0001"));
        // After the move each number holds one set, so the total stays at two.
        assertEquals(2, sc.getDestinationsCount());

        try
        {
            // One value cannot fill two variables, so the update throws, and the catch checks that
            // the stored set is unchanged.
            sc.updatePersonalisedValuesById("psnd-id-0001", new String[]{ "Kwesi" });
            fail("Values that do not fill every variable were taken.");
        }
        catch (Exception ex)
        {
            assertArrayEquals(kwesi, sc.getPersonalisedValuesById("psnd-id-0001"));
        }
    }

    @Test
    public void rejectsEachFaultWithItsCode() throws Exception
    {
        sc.addDestination("0241234567", AMA, "psnd-id-0001");

        // With false as the second argument, each fault comes back as a code; the form without it
        // throws instead, as the non-personalised case at the end shows.
        assertEquals(NumberAddInfo.NAI_REJTD_INVALID, sc.addDestination("12ab", false, KOFI));
        // The id 'short' fails the length check. An id shaped like psnd-id-0002 but written with
        // underscores fails the character check.
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_LENGTH, sc.addDestination("0241234568", false, KOFI, "short"));
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_EXISTS, sc.addDestination("0241234568", false, KOFI, "psnd-id-0001"));
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_INVALID, sc.addDestination("0241234568", false, KOFI, "psnd_id_0002"));
        // A UK number lies outside the account's routes.
        assertEquals(NumberAddInfo.NAI_REJTD_ROUTE, sc.addDestination("+447911123456", false, KOFI));
        // An empty array, an empty string among the values, and too few values each get their own
        // code.
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_EMPTY, sc.addDestination("0241234568", false, new String[0]));
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_MISVAL, sc.addDestination("0241234568", false, new String[]{ "Kofi", "" }));
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_COUNT, sc.addDestination("0241234568", false, new String[]{ "Kofi" }));
        // The + form of a stored number with an identical value set is a duplicate set, not a new
        // destination.
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_EXIST, sc.addDestination("+233241234567", false, AMA));
        // Null values make the plain add, which refuses a number already listed.
        assertEquals(NumberAddInfo.NAI_REJTD_EXISTS, sc.addDestination("0241234567", false, (String[])null));

        // Setting the same text with false turns personalisation off, after which value sets are
        // refused.
        sc.setMessage(TEXT, false);
        assertEquals(NumberAddInfo.NAI_REJTD_NON_PSND, sc.addDestination("0241234568", false, KOFI));
        try
        {
            sc.addDestination("0241234568", KOFI);
            fail("A value set was added to a message that is not personalised.");
        }
        catch (Exception ex)
        {
            assertEquals("The message has not been set for personalisation.", ex.getMessage());
        }
        // Only the first add in this test succeeded, and no refusal changed the list.
        assertEquals(1, sc.getDestinationsCount());
    }

    @Test
    public void loadedScheduledMessageKeepsWriteModes() throws Exception
    {
        MessagePropertiesReader reader = new MessagePropertiesReader();
        // The reader builds composers from message XML; isScheduled(true) marks what it loads as
        // scheduled, and the auth profile is given before getMessages is called.
        reader.setDataFragment("<data><message><batch>B-1</batch><category>1</category><text>Hi {$name}</text>"
            + "<type>0</type><personalise>true</personalise><sender>Cydemex</sender>"
            + "<schedule><dateTime>2027-01-10 09:00:00</dateTime><offset>+00:00</offset></schedule></message></data>");
        reader.isScheduled(true);
        reader.setAuthProfile(TestAccount.authenticate());
        SMSComposer loaded = (SMSComposer)reader.getMessages().get(0);
        assertTrue(loaded.isScheduled());
        assertEquals("B-1", loaded.getBatchId());

        // The call returns the number of destination items read, two here; each item carries an id
        // and one value for the single {$name} variable.
        assertEquals(2, MessageComposer.populateScheduledDestinations(loaded, "<data><destinations>"
            + "<item><to>233241234567</to><id>dest-0000001</id><values><value>Ama</value></values></item>"
            + "<item><to>233241234568</to><id>dest-0000002</id><values><value>Kofi</value></values></item>"
            + "</destinations></data>"));
        // Destinations loaded this way start at DM_NONE, so only later edits mark them for
        // writing.
        assertEquals(DestinationMode.DM_NONE, loaded.getDestinationWriteModeById("dest-0000001"));

        // A removed loaded destination is still reported by the composer, now marked DM_DELETE.
        assertTrue(loaded.removePersonalisedDestination("0241234567", new String[]{ "Ama" }));
        assertEquals(DestinationMode.DM_DELETE, loaded.getDestinationWriteMode("0241234567", new String[]{ "Ama" }));
        assertTrue(loaded.updatePersonalisedValuesById("dest-0000002", new String[]{ "Kwame" }));
        assertEquals(DestinationMode.DM_UPDATE, loaded.getDestinationWriteModeById("dest-0000002"));
        // The preview already uses the updated value, with the mode changed to DM_UPDATE.
        assertEquals("Hi Kwame", loaded.getPersonalisedMessagePreview("0241234568")[0]);
    }
}
