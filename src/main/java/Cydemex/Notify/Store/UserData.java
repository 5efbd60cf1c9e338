/*
 * Parses a user's settings XML into route data and uses it to turn raw phone numbers into routable
 * ones. create reads the time zone, message type, default destination, per-country route filters
 * and message senders with XPath under data/settings/user. formatPhoneNumber strips prefixes and
 * adds the default dial code when the length falls within the default route's national range. It
 * then tries each route filter's network pattern, area-code pattern and country-wide length
 * pattern, and returns the number and country code of the first match. The default dial code is
 * copied lazily from the default route unless setDefaultDialCode, which requires a matching route
 * filter, has set it first.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UserData 
{
    /**
     * Stays GSM_DEFAULT only until create overwrites it from the settings.
     */
    private SMSType _textMsgType;
    /**
     * Keyed by country code. Each inner map holds networksFilter and areaCodesFilter as a String
     * or null, countryName, dialCode and the cnum length limits as Strings, and usesAreaCodes,
     * registerSender and numericSenderAllowed as Booleans.
     */
    private HashMap<String, HashMap<String, Object>> _routeFilters;
    /**
     * Holds an entry per message category label found in the settings, each mapping sender names
     * to sender details, plus a "countries" entry mapping country code to country name.
     */
    private HashMap<String, Object> _messageSenders;
    /**
     * Holds countryName, countryCode, dialCode, minNumLen and maxNumLen, all kept as text and
     * parsed when used.
     */
    private HashMap<String, Object> _defaultRoute;
    private String _timeZone;
    /**
     * Empty until setDefaultDialCode runs or a getter or formatPhoneNumber copies it from the
     * default route.
     */
    private String _defDialCode; // Default dial code in use.

    ///////////////////////////////////////////////////////////////////////////
    
    private UserData()
    {
        _textMsgType = SMSType.GSM_DEFAULT;
    }
    
    /**
     * The paths are evaluated against the document node, so the root element must be named data. A
     * missing timeZone or messageType node makes getTextContent throw a NullPointerException, and
     * a non-numeric message type throws a NumberFormatException. The default route must be read
     * before any phone number formatting, which depends on it.
     */
    public static UserData create(Document xmlDoc) throws Exception
    {
        UserData ud = new UserData();
        
        final XPath xpath = XPathFactory.newInstance().newXPath();
        Node node = (Node)xpath.compile("data/settings/user/timeZone").evaluate(xmlDoc, XPathConstants.NODE);
        ud._timeZone = node.getTextContent();
        
        node = (Node)xpath.compile("data/settings/user/messageType").evaluate(xmlDoc, XPathConstants.NODE);
        ud._textMsgType = SMSType.fromInt(Integer.parseInt(node.getTextContent()));
        
        ud._defaultRoute = extractDefaultRouteInfo(xmlDoc);
        ud._routeFilters = extractRouteFilters(xmlDoc);
        ud._messageSenders = extractMessageSenders(xmlDoc);
        
        return ud;
    }
    
    /**
     * Returns null when the messageSenders element is absent, so getMessageSenders can return
     * null. Category entries are added only when an element named by that label exists, while the
     * countries entry is always added.
     */
    private static HashMap<String, Object> extractMessageSenders(Document xmlDoc) throws Exception
    {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final Node baseNode = (Node)xpath.compile("data/settings/user/messageSenders").evaluate(xmlDoc, XPathConstants.NODE);
        if(baseNode == null) return null;
        
        final HashMap<String, Object> messageSenders = new HashMap<String, Object>();
        final String smsLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.SMS);
        final String voiceLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.VOICE);
        
        // The category label itself is used as the child element name in the XPath expression.
        if(((Node)xpath.compile(smsLabel).evaluate(baseNode, XPathConstants.NODE)) != null)
            messageSenders.put(smsLabel, pullSenders(baseNode, smsLabel));
        
        if(((Node)xpath.compile(voiceLabel).evaluate(baseNode, XPathConstants.NODE)) != null)
            messageSenders.put(voiceLabel, pullSenders(baseNode, voiceLabel));
        
        // Retrieve the sender countries.
         messageSenders.put("countries", pullSenderCountries(baseNode, xpath));
        
        return messageSenders;
    }
    
    /**
     * Countries are keyed by code, so a repeated code keeps the last name read. Every country
     * element must have both name and code children, or getTextContent throws on the null node.
     */
    private static HashMap<String, String> pullSenderCountries(Node baseNode, XPath xpath) throws Exception
    {
        final NodeList ctrysNodes = (NodeList)xpath.compile("countries/country").evaluate(baseNode, XPathConstants.NODESET);
        if(ctrysNodes == null) return null;
        
        final HashMap<String, String> countries = new HashMap<String, String>();
        for(int i = 0; i < ctrysNodes.getLength(); ++i)
        {
            Node n = (Node)xpath.compile("name").evaluate(ctrysNodes.item(i), XPathConstants.NODE);
            final String countryName = n.getTextContent();
            
            n = (Node)xpath.compile("code").evaluate(ctrysNodes.item(i), XPathConstants.NODE);
            final String countryCode = n.getTextContent();
            
            // Add the country to the list.
            countries.put(countryCode, countryName);
        }
        
        return countries;
    }
    
    /**
     * Returns sender names mapped to maps holding "sensitive" as a Boolean and "countryCodes" as a
     * String array. A sender with no country codes is left out, and a repeated name keeps the last
     * sender read.
     */
    private static Object pullSenders(Node node, String catLabel) throws Exception
    {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final NodeList selNodes = (NodeList)xpath.compile(String.format("%s/sender", catLabel)).evaluate(node, XPathConstants.NODESET);
        
        final HashMap<String, HashMap<String, Object>> sendersList 
                = new HashMap<String, HashMap<String, Object>>();
        
        if(selNodes == null) return sendersList;
        
        for(int i = 0; i < selNodes.getLength(); ++i)
        {
            Node n = (Node)xpath.compile("name").evaluate(selNodes.item(i), XPathConstants.NODE);
            final String senderName = n.getTextContent();
            
            n = (Node)xpath.compile("caseSensitive").evaluate(selNodes.item(i), XPathConstants.NODE);
            // Only the text "true", in any case, gives true; any other text gives false.
            final boolean sensitive = n.getTextContent().equalsIgnoreCase("true");
            
            final NodeList ctryCodesNodes 
                    = (NodeList)xpath.compile("countryCodes/code").evaluate(selNodes.item(i), XPathConstants.NODESET);
            
            if(ctryCodesNodes == null || ctryCodesNodes.getLength() == 0) continue;
            
            final String[] senderCtryCodes = new String[ctryCodesNodes.getLength()];
            for(int j = 0; j < ctryCodesNodes.getLength(); ++j)
                senderCtryCodes[j] = ctryCodesNodes.item(j).getTextContent();
                    
            final HashMap<String, Object> sender = new HashMap<String, Object>();
            sender.put("sensitive", sensitive);
            sender.put("countryCodes", senderCtryCodes);
            
            sendersList.put(senderName, sender);
        }
        
        return sendersList;
    }
    
    /**
     * The defDestination element and all five of its children must exist, since every node is read
     * without a null check. Values stay as text and are parsed later by isNationalPhoneNumber.
     */
    private static HashMap<String, Object> extractDefaultRouteInfo(Document xmlDoc) throws Exception
    {
        final HashMap<String, Object> hm = new HashMap<String, Object>();
        final XPath xpath = XPathFactory.newInstance().newXPath();
        
        // Default route values.
        final Node baseNode = (Node)xpath.compile("data/settings/user/defDestination").evaluate(xmlDoc, XPathConstants.NODE);
        Node node = (Node)xpath.compile("countryName").evaluate(baseNode, XPathConstants.NODE);
        hm.put("countryName", node.getTextContent());
        
        node = (Node)xpath.compile("countryCode").evaluate(baseNode, XPathConstants.NODE);
        hm.put("countryCode", node.getTextContent());
        
        node = (Node)xpath.compile("dialCode").evaluate(baseNode, XPathConstants.NODE);
        hm.put("dialCode", node.getTextContent());
        
        node = (Node)xpath.compile("minNumLen").evaluate(baseNode, XPathConstants.NODE);
        hm.put("minNumLen", node.getTextContent());
        
        node = (Node)xpath.compile("maxNumLen").evaluate(baseNode, XPathConstants.NODE);
        hm.put("maxNumLen", node.getTextContent());
                
        return hm;
    }
    
    /**
     * Builds one entry per filter element, keyed by its countryCode, so a repeated code keeps the
     * last filter. countryName, usesAreaCodes, dialCode, the two length limits and both flags must
     * be present, while the two pattern elements may be missing.
     */
    private static HashMap<String, HashMap<String, Object>> extractRouteFilters(Document xmlDoc) throws Exception
    {
        final HashMap<String, HashMap<String, Object>> hm = new HashMap<String, HashMap<String, Object>>();
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final String baseNodeName = "data/settings/user/routeFilters";
        
        final NodeList nodes = (NodeList)xpath.compile(String.format("%s/%s",baseNodeName, "filter")).evaluate(xmlDoc, XPathConstants.NODESET);
        for(int i = 0; i < nodes.getLength(); ++i)
        {
            Node n = (Node)xpath.compile("countryCode").evaluate(nodes.item(i), XPathConstants.NODE);
            final String countryCode = n.getTextContent();
            final HashMap<String, Object> h = new HashMap<String, Object>();

            n =  (Node)xpath.compile("networksFilter").evaluate(nodes.item(i), XPathConstants.NODE);
            // A missing element and the literal text "null", in any case, both store null, which
            // formatPhoneNumber treats as no network pattern.
            h.put("networksFilter", n != null && !n.getTextContent().equalsIgnoreCase("null")
                    ? n.getTextContent() : null);

            n =  (Node)xpath.compile("areaCodesFilter").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("areaCodesFilter", n != null && !n.getTextContent().equalsIgnoreCase("null")
                    ? n.getTextContent() : null);

            n =  (Node)xpath.compile("countryName").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("countryName", n.getTextContent());

            n = (Node)xpath.compile("usesAreaCodes").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("usesAreaCodes", n.getTextContent().equalsIgnoreCase("true"));

            n =  (Node)xpath.compile("dialCode").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("dialCode", n.getTextContent());

            n =  (Node)xpath.compile("cnum_minlen").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("cnum_minlen", n.getTextContent());

            n =  (Node)xpath.compile("cnum_maxlen").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("cnum_maxlen", n.getTextContent());

            n =  (Node)xpath.compile("registerSender").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("registerSender", n.getTextContent().equalsIgnoreCase("true"));

            n =  (Node)xpath.compile("numericSenderAllowed").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("numericSenderAllowed", n.getTextContent().equalsIgnoreCase("true"));
            
            hm.put(countryCode, h);
        }
        
        return hm;
    }
    
    /**
     * Builds the result map that formatPhoneNumber returns, with "number" and "countryCode" keys.
     */
    public static HashMap<String, String> createDestinationCountryMap(String phoneNumber, String countryCode)
    {
        final HashMap<String, String> numberInfo = new HashMap<String, String>();
        numberInfo.put("number", phoneNumber);
        numberInfo.put("countryCode", countryCode);
        
        return numberInfo;
    }
    
    /**
     * Compares the stored dial code text exactly, so "233" matches only a filter whose dialCode
     * text is "233".
     */
    private boolean hasCountryDialCode(String dialCode)
    {
        for(final Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            if(kvp.getValue().get("dialCode").toString().equals(dialCode))
                return true;
        }
        
        return false;
    }
    
    public void setDefaultDialCode(String dialCode) throws Exception
    {
        if(dialCode == null || dialCode.isEmpty())
            throw new Exception("Invalid value for setting default dial code.");
        
        // A leading + or 00 is removed: +233 and 00233 both become 233.
        final String cleanedCode = dialCode.replaceAll("^(\\+|00)", "");
        if(cleanedCode == null || cleanedCode.isEmpty())
            throw new Exception(String.format("Invalid value '%s' for setting default dial code.", dialCode));
        
        // Parsing rejects any non-digit text and values beyond the int range, and the error is
        // rethrown with the parser's message; for example "+1-800" fails here.
        int code = 0;
        try
        {
            code = Integer.parseInt(cleanedCode);
        }
        catch (final NumberFormatException ex)
        {
            throw new Exception("Invalid value for default dial code: " + ex.getMessage());
        }
        
        // Check that the dial code is applicable to user routes.
        if(!this.hasCountryDialCode(Integer.toString(code)))
            throw new Exception(String.format("Country dial code '%s' is not applicable to user routes.", dialCode));
        
        // The route check above and the stored code take the parsed digits, which drops leading
        // zeros, e.g. 0233 is stored as 233.
        _defDialCode = Integer.toString(code);
    }
    
    /**
     * On first use, this fills the field from the default route, so this getter changes state. A
     * code set earlier by setDefaultDialCode takes precedence.
     */
    public String getDefaultDialCode()
    {
        if(_defDialCode == null || _defDialCode.isEmpty())
        {
            setDefaultDialCodeCopy(_defaultRoute);
        }
        
        return _defDialCode;
    }
    
    /**
     * The default route's dial code is stored as written in the settings, without the prefix
     * stripping or parsing that setDefaultDialCode applies.
     */
    private void setDefaultDialCodeCopy(HashMap<String, Object> defRoute)
    {
        _defDialCode = defRoute.get("dialCode").toString();
    }
    
    /**
     * True when some route accepts the number. Errors raised while reading route settings still
     * propagate, because only the not-found case returns null.
     */
    public boolean isRoutesPhoneNumber(String phonenum) throws Exception
    {
        final HashMap<String, String> numberInfo 
                = formatPhoneNumber(phonenum);

        return numberInfo != null;
    }
    
    public HashMap<String, String> formatPhoneNumber(String phoneNumber) throws Exception
    {
        return formatPhoneNumber(phoneNumber, false);
    }
    
    /**
     * throwEx chooses between returning null and throwing, both for empty input and for a number
     * that no route accepts.
     */
    public HashMap<String, String> formatPhoneNumber(String phoneNumber, boolean throwEx) throws Exception
    {
        if(phoneNumber == null || phoneNumber.isEmpty())
        {
            if(!throwEx) return null;
            throw new Exception("Invalid phone number for formatting.");
        }
        
        // Strip phone number prefixes.
        String fmtdNumber = PhoneUtil.stripPhoneNumberPrefixes(phoneNumber);
        
        // Check whether phone number is a national phone number.
        final HashMap<String, Object> defRoute = _defaultRoute;
        // The check uses only the length after prefix stripping. For example, with a national
        // range of 9 to 10 and dial code 233, the number 241234567 has 9 digits and becomes
        // 233241234567.
        if(isNationalPhoneNumber(fmtdNumber, defRoute))
        {
            if(_defDialCode == null || _defDialCode.isEmpty())
                this.setDefaultDialCodeCopy(defRoute);
            
            fmtdNumber = String.format("%s%s", _defDialCode, fmtdNumber);
        }
        
        // Filters are visited in HashMap order, which is unspecified, so a number that several
        // filters accept may resolve to any of them.
        // Check that the phone number is permitted on routes.
        for(final Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            final String countryCode = kvp.getKey();
            final int cNumMinLen = Integer.parseInt(kvp.getValue().get("cnum_minlen").toString());
            final int cNumMaxLen = Integer.parseInt(kvp.getValue().get("cnum_maxlen").toString());
            String pattern = (String)kvp.getValue().get("networksFilter");
            final String dialCode = kvp.getValue().get("dialCode").toString();
            // For example, dial code 233 with limits 9 and 9 gives ^233[0-9]{9,9}$, which matches
            // 233241234567 because exactly nine digits follow the dial code.
            final String countryWidePattern 
                    = String.format("^%s[0-9]{%d,%d}$", dialCode, cNumMinLen, cNumMaxLen);
            
            // Check the number matches the network filter.
            if(pattern != null)
            {
                // The dial code and stored pattern are put into the regex as raw text. find is not
                // anchored, so the returned number is only the matched part of fmtdNumber, not
                // necessarily all of it.
                final String filterStr = String.format("(?:%s%s)", dialCode, pattern);
                final Matcher m = Pattern.compile(filterStr).matcher(fmtdNumber);
                
                if(m.find())
                {                
                    // Return the formatted destination number along with its country code.
                    return createDestinationCountryMap(m.group(), countryCode);
                }
            }
            
            // Check the number is covered by one of the area code definitions.
            if((Boolean)kvp.getValue().get("usesAreaCodes"))
            {
                pattern = (String)kvp.getValue().get("areaCodesFilter");
                final String filterStr = String.format("(?:%s%s)", dialCode, pattern);
                final Matcher m = Pattern.compile(filterStr).matcher(fmtdNumber);
                
                if(m.find())
                {                
                    // Return the formatted destination number along with its country code.
                    return createDestinationCountryMap(m.group(), countryCode);
                }
            }
            
            // Check the number is matched against the generic country pattern.
            if(MessageUtil.isRegexMatch(countryWidePattern, fmtdNumber))
            {
                // Return the formatted destination number along with its country code.
                return createDestinationCountryMap(fmtdNumber, countryCode);
            }
        }
        
        if(!throwEx)
            return null;
        
        throw new Exception(String.format("Phone number '%s' is not permitted on routes.", phoneNumber));
    }
    
    /**
     * Both bounds are inclusive, and they are parsed from the default route's text on every call.
     */
    private boolean isNationalPhoneNumber(String phonenum, HashMap<String, Object> defRoute)
    {
        final int len = phonenum.length();
        final int minLen = Integer.parseInt((String)defRoute.get("minNumLen"));
        final int maxLen = Integer.parseInt((String)defRoute.get("maxNumLen"));
        
        return (len >= minLen && len <= maxLen);
    }
    
    /**
     * Each entry is an array of name, code and dial code, in that order. The list follows HashMap
     * iteration order, not the document order.
     */
    public List<String[]> getRouteCountries() throws Exception
    {
        if(_routeFilters == null)
            throw new Exception("Route countries have not been loaded.");
        
        final List<String[]> countriesList = new ArrayList<String[]>();
        for(final Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            final String countryCode = kvp.getKey();
            final String countryName = kvp.getValue().get("countryName").toString();
            final String dialCode = kvp.getValue().get("dialCode").toString();
            
            // Add country info to the list.
            countriesList.add(new String[] {countryName, countryCode, dialCode});
            
        }
        
        return countriesList;
    }
    
    /**
     * These getters return the stored maps themselves, so changes made by callers change what
     * formatPhoneNumber and getRouteCountries see.
     */
    public HashMap<String, Object> getDefaultRouteInfo()
    {
        return _defaultRoute;
    }
    
    public HashMap<String, HashMap<String, Object>> getRouteFilters()
    {
        return _routeFilters;
    }
    
    public HashMap<String, Object> getMessageSenders()
    {
        return _messageSenders;
    }
    
    public SMSType getDefaultTextMessageType()
    {
        return _textMsgType;
    }
    
    /**
     * Splits the stored zone on "/", so a value such as Africa/Accra gives two parts. Returns null
     * only while no time zone is stored.
     */
    public String[] getDefaultTimeZone()
    {
        if(_timeZone != null)
            return _timeZone.split("/");
        
        return null;
    }
}
