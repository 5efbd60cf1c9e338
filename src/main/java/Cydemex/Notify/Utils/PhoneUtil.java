package Cydemex.Notify.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone number checks and clean-up before numbers are matched against the user's routes.
 */
public final class PhoneUtil
{
    /**
     * Digits only, with an optional leading +, e.g. +233241234567, 00233241234567 or 0241234567.
     */
    private static final String PHONE_NUMBER_PATTERN = "^\\+?[0-9]{5,17}$";
    
    private PhoneUtil()
    {
    }
    
    public static boolean isValidPhoneNumber(String phoneNumber)
    {
        return phoneNumber != null && MessageUtil.isRegexMatch(PHONE_NUMBER_PATTERN, phoneNumber);
    }
    
    /**
     * Drops a leading + or 00 from an international number, or the trunk 0 from a national one:
     * +233241234567 and 00233241234567 give 233241234567, and 0241234567 gives 241234567, which
     * UserData then takes as national by its length.
     */
    public static String stripPhoneNumberPrefixes(String phoneNumber)
    {
        if(phoneNumber.startsWith("+"))
            return phoneNumber.substring(1);
        
        if(phoneNumber.startsWith("00"))
            return phoneNumber.substring(2);
        
        if(phoneNumber.startsWith("0"))
            return phoneNumber.substring(1);
        
        return phoneNumber;
    }
    
    /**
     * Numbers may be separated by commas, semicolons, white space or new lines. Only valid
     * numbers are returned, in their order in the text.
     */
    public static List<String> extractPhoneNumbers(String text)
    {
        final List<String> numbers = new ArrayList<String>();
        if(text == null)
            return numbers;
        
        for(final String item : text.split("[,;\\s]+"))
        {
            if(isValidPhoneNumber(item))
                numbers.add(item);
        }
        
        return numbers;
    }
}
