/*
 * Maps content types to and from their MIME labels, holds the text encoding and date pattern
 * shared by request and response code, and inflates gzip bodies into text. The label table is
 * filled once at class load. Label lookups ignore case and throw on an unknown label.
 */
package Cydemex.Notify.Utils;

import Cydemex.Notify.Enums.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Content type labels, the text encoding and the date format shared by request writers and
 * response readers.
 */
public final class RequestUtil
{
    /**
     * Also the charset that decompressData uses to read the inflated bytes.
     */
    public static final String DEFAULT_TEXT_ENCODING = "UTF-8";
    
    /**
     * The one pattern every date is written and read with, e.g. 2026-12-17 14:30:00.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    private static final EnumMap<ContentType, String> _contentTypeLabels;
    
    static
    {
        _contentTypeLabels = new EnumMap<ContentType, String>(ContentType.class);
        _contentTypeLabels.put(ContentType.XML, "application/xml");
        _contentTypeLabels.put(ContentType.JSON, "application/json");
        _contentTypeLabels.put(ContentType.WWW_URL_ENCODED, "application/x-www-form-urlencoded");
        _contentTypeLabels.put(ContentType.MULTIPART_FORM_DATA, "multipart/form-data");
        _contentTypeLabels.put(ContentType.GZBIN_XML, "gzbin/xml");
        _contentTypeLabels.put(ContentType.GZBIN_JSON, "gzbin/json");
        _contentTypeLabels.put(ContentType.GZBIN_WWW_URL_ENCODED, "gzbin/x-www-form-urlencoded");
    }
    
    private RequestUtil()
    {
    }
    
    public static String getDataContentTypeLabel(ContentType contentType) throws Exception
    {
        if(contentType == null)
            throw new Exception("Invalid content type for getting its label.");
        
        // Returns null for a constant absent from the table.
        return _contentTypeLabels.get(contentType);
    }
    
    /**
     * Labels match ignoring case. An unknown label throws.
     */
    public static ContentType getDataContentTypeFromLabel(String label) throws Exception
    {
        for(final Map.Entry<ContentType, String> kvp : _contentTypeLabels.entrySet())
        {
            // Case-insensitive, so "Application/XML" gives XML; a null label matches nothing and
            // throws.
            if(kvp.getValue().equalsIgnoreCase(label))
                return kvp.getKey();
        }
        
        throw new Exception(String.format("Unknown content type label '%s'.", label));
    }
    
    public static boolean isValidContentTypeLabel(String label)
    {
        // Uses the same match as getDataContentTypeFromLabel but returns false instead of
        // throwing, so a label can be tested before conversion.
        for(final String ctLabel : _contentTypeLabels.values())
        {
            if(ctLabel.equalsIgnoreCase(label))
                return true;
        }
        
        return false;
    }
    
    /**
     * Inflates gzip bytes and returns them as text in DEFAULT_TEXT_ENCODING.
     */
    public static String decompressData(byte[] data) throws Exception
    {
        if(data == null)
            throw new Exception("Invalid data for decompressing.");
        
        // try-with-resources closes the gzip stream on success and on failure; bytes without a
        // gzip header throw from the constructor.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data)))
        {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gis.transferTo(bos);
            // The whole inflated body is held in memory, then decoded in one step, so a multi-byte
            // character is never split.
            return bos.toString(DEFAULT_TEXT_ENCODING);
        }
    }
}
