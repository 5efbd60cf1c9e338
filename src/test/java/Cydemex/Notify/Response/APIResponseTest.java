/*
 * Feeds APIResponse.create hand-built replies, given as status, content type and body, and checks
 * how it reads the handshake and data of plain and gzip-compressed bodies and how it fails on bad
 * ones.
 */
package Cydemex.Notify.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Request.RequestException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class APIResponseTest
{
    /**
     * The escaped entities are expected back unchanged in the data fragment, so the fragment is
     * the raw XML text, not decoded text.
     */
    private static final String DATA = "<data><text>Tom &amp; Ama &lt;3</text><count>2</count></data>";
    private static final String ENVELOPE = "<response><handshake><id>0</id><text>OK</text></handshake>" + DATA + "</response>";

    @Test
    public void readsPlainAndCompressedBodies() throws Exception
    {
        APIResponse plain = APIResponse.create(new Object[]{ 200, "application/xml", ENVELOPE });
        assertEquals(RequestHandshake.HSHK_OK, plain.getRequestHandShake());
        assertEquals(DATA, plain.getDataFragment());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so bos holds the complete compressed bytes
        // only after this block.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos))
        {
            gos.write(ENVELOPE.getBytes(StandardCharsets.UTF_8));
        }
        // A gzbin/xml body is the Base64 text of the gzipped envelope.
        String body = Base64.getEncoder().encodeToString(bos.toByteArray());
        assertEquals(DATA, APIResponse.create(new Object[]{ 200, "gzbin/xml", body }).getDataFragment());

        try
        {
            APIResponse.create(new Object[]{ 200, "gzbin/xml", "not base64!" });
            fail("A compressed body that is not Base64 was read.");
        }
        catch (Exception ex)
        {
            // Any exception type passes; only its message is compared.
            assertEquals("Invalid response data for submitted request.", ex.getMessage());
        }
    }

    @Test
    public void handshakeErrorGivesRequestException() throws Exception
    {
        try
        {
            // Handshake id 1203 with no data element must raise RequestException rather than
            // return a response.
            APIResponse.create(new Object[]{ 200, "application/xml", "<response><handshake><id>1203</id></handshake></response>" });
            fail("A failed handshake was taken.");
        }
        catch (RequestException ex)
        {
            assertEquals(RequestHandshake.HSHK_ERR_UA_AUTH, ex.getRequestHandshake());
            assertEquals("Request handshake failure! User authentication failed.", ex.getMessage());
        }
    }
}
