/*
 * Writes fields as a form-urlencoded string. A voice request body is built and written once, with
 * no file part.
 */
package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * The data writer implements capabilities for writing data prepared for the url-encoded content model.
 */
public class UrlEncodedDataWriter extends KeyValueDataWriter
{
    @Override
    public void writeVoiceRequest(VoiceComposer vc, OutputStream requestStream) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        writeVoiceMessageData(vc, sb);
        writeRequestData(sb.toString(), requestStream);
    }
    
    @Override
    protected void appendKeyValueData(StringBuilder strBuilder, String key, String value) throws Exception
    {
        // An empty builder marks the first pair, so no leading & is written. Only the value is
        // URL-encoded: text "Hi there" then type 1 gives text=Hi+there&type=1.
        strBuilder.append(String.format("%s%s=%s", (strBuilder.length() == 0) ? "" : "&", key, URLEncoder.encode(value, RequestUtil.DEFAULT_TEXT_ENCODING)));
    }
}
