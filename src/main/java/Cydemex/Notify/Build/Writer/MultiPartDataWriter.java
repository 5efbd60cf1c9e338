package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.VoiceComposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
* The data writer implements objects and capabilities for writing
* message data for the multi-part/form-data content model.
**/
public final class MultiPartDataWriter extends KeyValueDataWriter 
{
    private String _boundary = null;
    
    /**
     * Each writer gets a fresh boundary: 20 dashes plus the 32 hex digits of a random UUID, which
     * makes it unlikely to occur inside field values.
     */
    public MultiPartDataWriter()
    {
        String randomText = UUID.randomUUID().toString().replace("-", "");
        _boundary = String.format("--------------------%s", randomText);
    }
    
    public String getDataBoundary() {return _boundary;}
    
    @Override
    public void writeVoiceRequest(VoiceComposer vc, OutputStream requestStream) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        writeVoiceMessageData (vc, sb);  
        writeRequestData(sb.toString(), requestStream);
        
        // Offline voice data
        if (vc.isOfflineVoice())
        {
            final String fileName = vc.getOfflineVoice();
            final String fileKeyName = "voice_file";
			
            sb = new StringBuilder();
            sb.append(String.format("--%s\n", _boundary));
            sb.append(String.format("Content-Disposition: form-data; name=%s; filename=\"%s\"\n", fileKeyName, new File(fileName).getName()));
            sb.append("Content-Type: application/octet-stream\n\n");
            writeRequestData(sb.toString(), requestStream);

            // The file is streamed in 256 KiB chunks, so memory use does not grow with file size.
            final int MAX_BUFFER_SIZE = 256 * 1024;
            
            try (FileInputStream fis = new FileInputStream(fileName))
            {
                byte[] dataBuffer = new byte[MAX_BUFFER_SIZE];
                int bytesRead;
                
                while ((bytesRead = fis.read(dataBuffer)) != -1)
                    requestStream.write(dataBuffer, 0, bytesRead);
            }
            writeRequestData("\n", requestStream);
        }

        // The closing delimiter ends the body.
        writeRequestData(String.format("--%s--\n", _boundary), requestStream);
    }
        
    @Override
    protected void appendKeyValueData(StringBuilder strBuilder, String key, String value) 
    {
        // Each field is a delimiter line ("--" and the boundary), a Content-Disposition header, a
        // blank line and the raw value with its line break. Values are not escaped.
        strBuilder.append(String.format("--%s\n", _boundary));
        strBuilder.append(String.format("Content-Disposition: form-data; name=%s\n\n", key));
        strBuilder.append(String.format("%s\n", value));
    }
}
