/*
 * Holds fixed label tables for message categories and text message types and converts in both
 * directions between constants and labels. Also provides Base64 string helpers, regular-expression
 * checks and the time zones read from a settings document. The label maps are filled once in the
 * static block; lookups by label scan them ignoring case and throw when nothing matches.
 * extractGeneralSettings builds a new time zone map and swaps it in whole, so getTimeZones returns
 * null until the first successful call, and a document that fails validation leaves the earlier
 * map in place.
 */
package Cydemex.Notify.Utils;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Report.SMSReport;
import Cydemex.Notify.Report.VoiceReport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Message labels, text checks and the general settings read from the authentication reply.
 */
public final class MessageUtil
{
    /**
     * Length bounds of a custom destination message identifier.
     */
    public static final int CUSTOM_MSGID_MIN_LEN = 8;
    public static final int CUSTOM_MSGID_MAX_LEN = 40;
    
    /**
     * Filled once at class load. The reverse lookups scan these maps and rely on each label being
     * distinct.
     */
    private static final EnumMap<MessageCategory, String> _categoryLabels;
    private static final EnumMap<SMSType, String> _typeLabels;
    
    /**
     * Region name to a list of {city, UTC offset}, replaced on each authentication.
     */
    private static volatile HashMap<String, List<String[]>> _timeZones = null;
    
    static
    {
        _categoryLabels = new EnumMap<MessageCategory, String>(MessageCategory.class);
        _categoryLabels.put(MessageCategory.SMS, "sms");
        _categoryLabels.put(MessageCategory.VOICE, "voice");
        _categoryLabels.put(MessageCategory.USSD, "ussd");
        
        _typeLabels = new EnumMap<SMSType, String>(SMSType.class);
        _typeLabels.put(SMSType.GSM_DEFAULT, "gsm");
        _typeLabels.put(SMSType.UNICODE, "unicode");
        _typeLabels.put(SMSType.FLASH_GSM_DEFAULT, "flash-gsm");
        _typeLabels.put(SMSType.FLASH_UNICODE, "flash-unicode");
    }
    
    private MessageUtil()
    {
    }
    
    public static String encodeString(String text)
    {
        // The text is encoded as UTF-8 bytes before Base64, and decodeString reverses both steps.
        return Base64Util.encodeBytes(text.getBytes(StandardCharsets.UTF_8));
    }
    
    public static String decodeString(String encoded)
    {
        final byte[] data = encoded.getBytes(StandardCharsets.UTF_8);
        // Decodes the Base64 text to bytes and reads them as UTF-8.
        return new String(Base64Util.decode(data, 0, data.length), StandardCharsets.UTF_8);
    }
    
    /**
     * The whole text must match the pattern.
     */
    public static boolean isRegexMatch(String pattern, String text)
    {
        return isRegexMatch(pattern, text, false);
    }
    
    /**
     * With dotAll set, "." also matches line ends, so a match may span lines.
     */
    public static boolean isRegexMatch(String pattern, String text, boolean dotAll)
    {
        // The pattern is compiled on every call, and matches() requires the whole text to match,
        // so "12a" fails "[0-9]+".
        return Pattern.compile(pattern, dotAll ? Pattern.DOTALL : 0).matcher(text).matches();
    }
    
    /**
     * Offsets are written +hh:mm or -hh:mm, from -14:00 to +14:00.
     */
    public static boolean isValidTimeZoneUTCOffset(String utcOffset)
    {
        // For example, +05:30 and -14:00 pass, while +14:30 and +5:30 fail.
        return utcOffset != null && isRegexMatch("[+-]((0[0-9]|1[0-3]):[0-5][0-9]|14:00)", utcOffset);
    }
    
    public static boolean isNumericSender(String sender)
    {
        // An optional plus followed by digits only: "+233" passes and "Cyd1" fails.
        return sender != null && isRegexMatch("\\+?[0-9]+", sender);
    }
    
    /**
     * The label is also the element name under which the user settings list the senders.
     */
    public static String getMessageCategoryLabel(MessageCategory category) throws Exception
    {
        if(category == null)
            throw new Exception("Invalid message category for getting its label.");
        
        // Returns null for a constant absent from the table.
        return _categoryLabels.get(category);
    }
    
    public static MessageCategory messageCategoryToEnum(String label) throws Exception
    {
        for(final Map.Entry<MessageCategory, String> kvp : _categoryLabels.entrySet())
        {
            // A null label matches nothing, so it ends in the exception below.
            if(kvp.getValue().equalsIgnoreCase(label))
                return kvp.getKey();
        }
        
        throw new Exception(String.format("Unknown message category label '%s'.", label));
    }
    
    public static String messageTypeToStr(SMSType type) throws Exception
    {
        if(type == null)
            throw new Exception("Invalid message type for getting its label.");
        
        return _typeLabels.get(type);
    }
    
    public static SMSType messageTypeToEnum(String label) throws Exception
    {
        for(final Map.Entry<SMSType, String> kvp : _typeLabels.entrySet())
        {
            if(kvp.getValue().equalsIgnoreCase(label))
                return kvp.getKey();
        }
        
        throw new Exception(String.format("Unknown message type label '%s'.", label));
    }
    
    /**
     * The report type follows the category under the "category" key.
     */
    public static MessageReport createReport(HashMap<String, Object> properties) throws Exception
    {
        final Object category = properties.get("category");
        
        // Compares enum constants by identity, so a category given as its label string matches
        // neither branch and throws.
        if(category == MessageCategory.SMS)
            return SMSReport.create(properties);
        
        if(category == MessageCategory.VOICE)
            return VoiceReport.create(properties);
        
        throw new Exception("Missing or unsupported message category for creating message report.");
    }
    
    /**
     * Reads data/settings/general/timeZones/zone items, each with region, city and offset. Without
     * them the time zones are cleared.
     */
    public static void extractGeneralSettings(Document xmlDoc) throws Exception
    {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        // The path is relative to the document node, so the root element must be "data".
        final NodeList zones = (NodeList)xpath.compile("data/settings/general/timeZones/zone").evaluate(xmlDoc, XPathConstants.NODESET);
        final HashMap<String, List<String[]>> timeZones = new HashMap<String, List<String[]>>();
        
        for(int i = 0; i < zones.getLength(); ++i)
        {
            final Node zone = zones.item(i);
            // A missing child evaluates to the empty string; that fails the offset check but is
            // accepted for region and city.
            final String region = xpath.evaluate("region", zone);
            final String city = xpath.evaluate("city", zone);
            final String offset = xpath.evaluate("offset", zone);
            
            // One bad offset throws before the field is assigned, so none of this document's zones
            // are kept.
            if(!isValidTimeZoneUTCOffset(offset))
                throw new Exception(String.format("Invalid UTC offset '%s' for time zone '%s/%s'.", offset, region, city));
            
            // Zones with the same region collect in one list in document order: two zones under
            // "Africa" give a list of two {city, offset} pairs.
            timeZones.computeIfAbsent(region, r -> new ArrayList<String[]>()).add(new String[]{ city, offset });
        }
        
        // The volatile field is replaced in a single write, so readers see either the old map or
        // the fully built new one.
        _timeZones = timeZones;
    }
    
    public static HashMap<String, List<String[]>> getTimeZones()
    {
        return _timeZones;
    }
}
