package Cydemex.Notify.Request;

import static org.junit.Assert.assertEquals;

import Cydemex.Notify.StandIn;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VoiceRequestTest
{
    /**
     * Set once by authenticate before the first test and read by every test.
     */
    private static AuthProfile profile;

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so the voice file never
     * outlives its test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void authenticate() throws Exception
    {
        profile = StandIn.authenticate();
    }

    @Test
    public void templateMessageToTwoNumbers() throws Exception
    {
        VoiceRequest vr = new VoiceRequest(profile);
        vr.setSender("Cydemex");
        vr.setTemplateReference("welcome-call");
        vr.addDestination("0241234567");
        vr.addDestination("254712345678");

        APIResponse response = vr.submit();
        assertEquals(MessageCategory.VOICE, ((MessageResponse) response).getReport().getCategory());
        Map<String, MessageDestination> dests = StandIn.destinations(response);
        assertEquals(2, dests.size());
        // The number added as 0241234567 is expected back as 233241234567, so lookups must use the
        // number as the reply reports it, not as it was added.
        assertEquals(DestinationStatus.DS_SUBMITTED, dests.get("233241234567").getStatus());
        assertEquals(DestinationStatus.DS_SUBMITTED, dests.get("254712345678").getStatus());
    }

    @Test
    public void offlineVoiceFileIsSentAsMultipart() throws Exception
    {
        File voice = folder.newFile("greeting.wav");
        // No template is set, so this file is the message's only voice source; only the submission
        // status is checked.
        Files.write(voice.toPath(), new byte[]{ 'R', 'I', 'F', 'F', 0, 1, (byte) 0xff, '\n' });

        VoiceRequest vr = new VoiceRequest(profile);
        vr.setSender("Cydemex");
        vr.setOfflineVoice(voice.getPath());
        vr.addDestination("0241234567");

        assertEquals(DestinationStatus.DS_SUBMITTED, StandIn.destinations(vr.submit()).get("233241234567").getStatus());
    }

    @Test
    public void submitComposerWithKeyLoginAndProfile() throws Exception
    {
        VoiceComposer vc = new VoiceComposer(profile);
        vc.setTemplateReference("welcome-call");
        vc.addDestination("254712345678");

        // The same composer goes out three times, once per way of passing credentials; each is a
        // separate submission, so each must report its own SUBMITTED status.
        APIResponse[] responses = {
            VoiceRequest.submitComposer(vc, StandIn.API_KEY),
            VoiceRequest.submitComposer(vc, StandIn.LOGIN, StandIn.PASSWORD),
            VoiceRequest.submitComposer(vc, StandIn.authenticateWithLogin())
        };

        for (APIResponse response : responses)
            assertEquals(DestinationStatus.DS_SUBMITTED, StandIn.destinations(response).get("254712345678").getStatus());
    }
}
