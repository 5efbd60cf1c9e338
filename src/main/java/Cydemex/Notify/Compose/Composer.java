/*
 * Keeps a composer's message destinations (phone numbers) in three collections that move together:
 * an ordered list of every destination, a map from custom message identifier to destination, and a
 * map from formatted phone number to a record holding that number's country code and its
 * destinations. Adds check the raw input, format the number through the user data's routes, reject
 * duplicates, then register the destination in all three. Removals and updates go through
 * removeDestination(ComposerDestination), which unlinks it from every collection. When a number is
 * removed, its scheduled destinations are put back as delete-mode copies. Most lookups format the
 * number first because the number map is keyed by the formatted form.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.UserData;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every method here that adds or removes a destination touches all three collections, so each
 * id-map entry and each per-number list entry is also in _destinations.
 */
public abstract class Composer implements IComposer
{
    /**
     * Null after the no-arg constructor until setUserData is called; while null, formatting falls
     * back to UserData.createDestinationCountryMap and the country lookups return null.
     */
    protected UserData _userData;
    /**
     * Holds destinations in insertion order; removal by object relies on List.contains and
     * List.remove, so it depends on how ComposerDestination defines equality.
     */
    protected List<ComposerDestination> _destinations;
    /**
     * Holds only destinations with a non-empty message identifier, keyed by that identifier;
     * addDestination(ComposerDestination) refuses a second destination with the same identifier.
     */
    protected HashMap<String, ComposerDestination> _destIdsMap;
    /**
     * Keyed by formatted phone number; each value map holds the country code under "countryCode"
     * and a List<ComposerDestination> under "destInfo", and the entry is dropped once that list
     * becomes empty.
     */
    protected HashMap<String, HashMap<String, Object>> _destNumbersMap;
    /**
     * Nothing in this class assigns it, so getCategory returns whatever a subclass has set, or
     * null.
     */
    MessageCategory _category;
    
    public static final String CUSTOM_DATA_LABEL = "data";
    /**
     * Key of the per-number destination list inside each _destNumbersMap value.
     */
    protected static final String __DEST_INFO_LABEL__ = "destInfo";
    /**
     * Key of the country code both in _destNumbersMap values and in the maps returned by
     * formatPhoneNumber.
     */
    protected static final String __DEST_COUNTRYCODE_LABEL__ = "countryCode";

    /**
     * Leaves _userData null; no route data is available until setUserData supplies it.
     */
    public Composer()
    {
        initCommonData();
    }

    /**
     * Rejects a null or unauthenticated profile before taking its user data.
     */
    public Composer(AuthProfile ap) throws Exception
    {
        if (ap == null)
            throw new Exception("Invalid client data for initialising message object.");

        if (!ap.authenticated())
            throw new Exception("User profile has not been authenticated.");

        _userData = ap.getUserData();
        initCommonData();
    }

    /**
     * Both constructors call this, so the collections are never null afterwards.
     */
    private void initCommonData()
    {
        _destIdsMap = new HashMap<String, ComposerDestination>();
        _destNumbersMap = new HashMap<String, HashMap<String, Object>>();
        _destinations = new ArrayList<ComposerDestination>();
    }

    /**
     * Numbers already added keep the formatting and country codes they were stored with.
     */
    public void setUserData(UserData ud) throws Exception
    {
        if (ud == null)
            throw new Exception("Invalid user data object.");

        _userData = ud;
    }

    @Override
    public int getDestinationsCount()
    {
        return _destinations.size();
    }

    @Override
    public MessageCategory getCategory() throws Exception
    {
        return _category;
    }

    /**
     * Returns null when there is no user data, the number is not a destination, no country code is
     * known, or the code has no route filter; otherwise it returns that filter's "countryName".
     */
    @Override
    public String getDestinationCountry(String phoneNumber) throws Exception
    {
        if (_userData == null)
            return null;
        
        if (!destinationExists(phoneNumber))
            return null;
        
        // destinationExists already formatted this number successfully, so numberInfo is not null
        // here.
        HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber, false);
        String fmtdNumber = numberInfo.get("number");
        String countryCode = getDestinationCountryCode(fmtdNumber);
        if (countryCode == null || countryCode.isEmpty())
            return null;

        HashMap<String, HashMap<String, Object>> filters = _userData.getRouteFilters();
        if (!filters.containsKey(countryCode))
            return null;

        return filters.get(countryCode).get("countryName").toString();
    }

    @Override
    public String[] getDefaultTimeZone() throws Exception
    {
        if (_userData == null)
            return null;

        return _userData.getDefaultTimeZone();
    }

    /**
     * Throws if the number is empty, absent, or shared by more than one destination; otherwise
     * returns the single destination's mode.
     */
    @Override
    public DestinationMode getDestinationWriteMode(String phoneNumber) throws Exception
    {
        if (!(phoneNumber != null && !phoneNumber.isEmpty()))
            throw new Exception("Invalid phone number for destination mode.");

        if (!destinationExists(phoneNumber))
            throw new Exception(String.format("Phone number '%s' does not exist in destinations list.", phoneNumber));

        HashMap<String, String> numInfo = formatPhoneNumber(phoneNumber);
        String fmtdNumber = numInfo.get("number");

        // The list is never empty here, because a number's record is removed as soon as its last
        // destination goes.
        List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
        if (destInfoList.size() > 1)
            throw new Exception("There are multiple destination data information.");

        return destInfoList.get(0).getWriteMode();
    }

    @Override
    public DestinationMode getDestinationWriteModeById(String messageId) throws Exception
    {
        if (!(messageId != null && !messageId.isEmpty()))
            throw new Exception("Invalid message identifier for getting destination mode.");

        if (!_destIdsMap.containsKey(messageId))
            throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));

        return _destIdsMap.get(messageId).getWriteMode();
    }

    /**
     * Throws when no user data is loaded, and returns country name, country code and dial code in
     * that order from the default route's map.
     */
    @Override
    public String[] getDefaultDestinationCountry() throws Exception
    {
        if (_userData == null)
            throw new Exception("Default destination country has not been loaded.");

        HashMap<String, Object> defRouteInfo = _userData.getDefaultRouteInfo();
        String countryName = defRouteInfo.get("countryName").toString();
        String countryCode = defRouteInfo.get("countryCode").toString();
        String dialCode = defRouteInfo.get("dialCode").toString();

        return new String[]{ countryName, countryCode, dialCode };
    }

    /**
     * Expects an already formatted number: a stored number yields its saved code, any other is
     * formatted afresh, and null comes back when formatting fails.
     */
    protected String getDestinationCountryCode(String phoneNumber) throws Exception
    {
        String countryCode = null;

        if (formattedDestinationExists(phoneNumber))
            countryCode = (String)_destNumbersMap.get(phoneNumber).get(__DEST_COUNTRYCODE_LABEL__);
        else
        {
            HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber, false);
            if (numberInfo == null)
                return null;

            countryCode = numberInfo.get(__DEST_COUNTRYCODE_LABEL__);
        }

        return countryCode;
    }

    /**
     * Extracted numbers are added without exceptions, so the count covers only numbers that were
     * accepted.
     */
    @Override
    public int addDestinationsFromTextStream(String str) throws Exception
    {
        if (!(str != null && !str.isEmpty()))
            throw new Exception("Invalid text stream for adding message destinations.");

        int addedCount = 0;
        List<String> validList = PhoneUtil.extractPhoneNumbers(str);
        if (validList != null)
            addedCount = addDestinationsFromCollection(validList, false);

        return addedCount;
    }

    @Override
    public int addDestinationsFromCollection(String[] phoneNumbers) throws Exception
    {
        return addDestinationsFromCollection(phoneNumbers, false);
    }

    /**
     * Counts only NAI_OK results; with throwEx false, {"A", "A", "bad"} yields 1, since the second
     * "A" is rejected as existing and "bad" as invalid.
     */
    @Override
    public int addDestinationsFromCollection(String[] phoneNumbers, boolean throwEx) throws Exception
    {
        if (phoneNumbers == null)
        {
            if (!throwEx)
                return 0;

            throw new Exception("Invalid collection for adding destinations.");
        }

        int count = 0;
        for (String phoneNum : phoneNumbers)
        {
            if (addDestination(phoneNum, throwEx) == NumberAddInfo.NAI_OK)
                count += 1;
        }

        return count;
    }

    @Override
    public int addDestinationsFromCollection(List<String> phoneNumbers) throws Exception
    {
        return addDestinationsFromCollection(phoneNumbers, false);
    }

    /**
     * Same as the array form: a null list gives 0 unless throwEx asks for an exception.
     */
    @Override
    public int addDestinationsFromCollection(List<String> phoneNumbers, boolean throwEx) throws Exception
    {
        if (phoneNumbers == null)
        {
            if (!throwEx)
                return 0;

            throw new Exception("Invalid collection for adding destinations.");
        }

        int count = 0;
        for (String phoneNum : phoneNumbers)
        {
            if (addDestination(phoneNum, throwEx) == NumberAddInfo.NAI_OK)
                count += 1;
        }

        return count;
    }

    @Override
    public List<String[]> getRouteCountries() throws Exception
    {
        if (_userData == null)
            return null;

        return _userData.getRouteCountries();
    }

    /**
     * The key must already be formatted; a raw number in another notation would not match.
     */
    protected boolean formattedDestinationExists(String phoneNumber)
    {
        if (_destNumbersMap == null || _destNumbersMap.isEmpty())
            return false;

        return _destNumbersMap.containsKey(phoneNumber);
    }

    /**
     * Throws on null or empty input and returns false when the number cannot be formatted for the
     * permitted routes.
     */
    @Override
    public boolean destinationExists(String phoneNumber) throws Exception
    {
        if (!(phoneNumber != null && !phoneNumber.isEmpty()))
            throw new Exception("Invalid reference to phone number for verifying destination existence.");

        HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
        if (numberInfo == null)
            return false;

        return formattedDestinationExists(numberInfo.get("number"));
    }

    /**
     * Throws on any rejection rather than returning a status.
     */
    @Override
    public NumberAddInfo addDestination(String phoneNumber) throws Exception
    {
        return addDestination(phoneNumber, true);
    }

    /**
     * Validates the identifier with exceptions first; the inner call checks it again, which still
     * passes because nothing was added in between.
     */
    @Override
    public NumberAddInfo addDestination(String phoneNumber, String messageId) throws Exception
    {
        if (!(messageId != null && !messageId.isEmpty()))
            throw new Exception("Invalid custom message identifier for destination.");

        validateCustomMessageId(messageId, true);

        return addDestination(phoneNumber, true, messageId);
    }

    @Override
    public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception
    {
        return addDestination(phoneNumber, throwEx, null);
    }

    /**
     * Checks run in this order: empty input, phone validity, message identifier, route formatting,
     * duplicate number; each failure returns its own NumberAddInfo, or throws when throwEx is
     * true.
     */
    @Override
    public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String messageId) throws Exception
    {
        if (!(phoneNumber != null && !phoneNumber.isEmpty()))
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_INVALID;

            throw new Exception("Invalid value for adding message destination.");
        }

        if (!PhoneUtil.isValidPhoneNumber(phoneNumber))
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_INVALID;

            throw new Exception(String.format("'%s' is not a valid phone number.", phoneNumber));
        }

        NumberAddInfo NAI;
        // A null or empty identifier passes as NAI_OK, so destinations without an identifier skip
        // the id map.
        if ((NAI = validateCustomMessageId(messageId, throwEx)) != NumberAddInfo.NAI_OK)
            return NAI;

        HashMap<String, String> fmtdNumberInfo = formatPhoneNumber(phoneNumber);
        if (fmtdNumberInfo == null)
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_ROUTE;

            throw new Exception(String.format("'%s' is not a valid destination on permitted routes.", phoneNumber));
        }

        String fmtdPhoneNumber = fmtdNumberInfo.get("number");
        
        if (formattedDestinationExists(fmtdPhoneNumber))
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_EXISTS;

            throw new Exception(String.format("Phone number '%s' already exists.", phoneNumber));
        }

        // Stores the formatted number with the country code reported by the formatter.
        return addDestination(fmtdPhoneNumber, fmtdNumberInfo.get(__DEST_COUNTRYCODE_LABEL__), messageId, null);
    }

    /**
     * Registers in the list and id map first, so a duplicate identifier throws before the number
     * map changes; when the number already has a record, the countryCode argument is ignored and
     * the record's code is kept.
     */
    protected void addDestination(ComposerDestination cd, String countryCode) throws Exception
    {
        addDestination(cd);

        String destination = cd.getPhoneNumber();
        HashMap<String, Object> hm;
        List<ComposerDestination> diList;
        if (_destNumbersMap.containsKey(destination))
        {
            hm = _destNumbersMap.get(destination);
            // The cast is unchecked; the record always holds the list created in the else branch.
            diList = (List<ComposerDestination>)hm.get(__DEST_INFO_LABEL__);
            diList.add(cd);
        }
        else
        {
            hm = new HashMap<String, Object>();
            diList = new ArrayList<ComposerDestination>();
            diList.add(cd);
            hm.put(__DEST_COUNTRYCODE_LABEL__, countryCode);
            hm.put(__DEST_INFO_LABEL__, diList);
            _destNumbersMap.put(destination, hm);
        }
    }

    /**
     * A duplicate non-empty identifier throws before anything is added; a destination without one
     * goes only into the list.
     */
    protected void addDestination(ComposerDestination cd) throws Exception
    {
        String messageId =  cd.getMessageId();
        if (messageId != null && !messageId.isEmpty())
        {
            if (_destIdsMap.containsKey(messageId))
                throw new Exception(String.format("Message identifier '%s' already exists.", messageId));

            _destIdsMap.put(messageId, cd);
        }

        _destinations.add(cd);
    }

    /**
     * A null list throws; every destination gets the same country code, and an exception partway
     * leaves earlier ones added.
     */
    protected void addDestinationsList(List<ComposerDestination> compDestList, String countryCode) throws Exception
    {
        if (compDestList == null)
            throw new Exception("Invalid reference for adding composer destinations collection.");

        for (ComposerDestination cd : compDestList)
            addDestination(cd, countryCode);
    }

    /**
     * New destinations are always DM_ADD and unscheduled; NAI_OK is returned unless something
     * throws.
     */
    protected NumberAddInfo addDestination(String phoneNumber, String countryCode, String messageId, Object data) throws Exception
    {
        ComposerDestination di = createComposerDestination(phoneNumber, messageId, DestinationMode.DM_ADD, data);
        addDestination(di, countryCode);

        return NumberAddInfo.NAI_OK;
    }

    protected ComposerDestination createComposerDestination(String phoneNumber, String msgId, DestinationMode mode, Object data) throws Exception
    {
        return createComposerDestination(phoneNumber, msgId, mode, data, false);
    }

    /**
     * Packs the fields into a map under "phoneNumber", "messageId", "destMode", "data" and
     * "scheduled" and lets ComposerDestination.create build the object.
     */
    protected ComposerDestination createComposerDestination(String phoneNumber, String messageId, DestinationMode mode, Object data, boolean scheduled) throws Exception
    {
        HashMap<String, Object> hm = createDestinationMap(phoneNumber, messageId, mode, data, scheduled);
        ComposerDestination di = ComposerDestination.create(hm);

        return di;
    }

    protected HashMap<String, Object> createDestinationMap(String phoneNumber, String messageId, DestinationMode mode, Object data, boolean scheduled) throws Exception
    {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("phoneNumber", phoneNumber);
        hm.put("messageId", messageId);
        hm.put("destMode", mode);
        hm.put("data", data);
        hm.put("scheduled", scheduled);
        return hm;
    }

    /**
     * Returns false if cd is not in the list; otherwise it unlinks cd from the id map, its
     * number's list and the ordered list.
     */
    protected boolean removeDestination(ComposerDestination cd) throws Exception
    {
        if (_destinations.contains(cd))
        {
            String messageId = cd.getMessageId();
            String phoneNumber = cd.getPhoneNumber();

            if (messageId != null && !messageId.isEmpty())
            {
                if (_destIdsMap.containsKey(messageId))
                    _destIdsMap.remove(messageId);
            }

            List<ComposerDestination> compDestList = getMappedDestinations(phoneNumber);
            // compDestList is the live list stored in the number map, so this removal changes the
            // record itself.
            compDestList.remove(cd);
            // Dropping the empty record makes destinationExists report false for the number
            // afterwards.
            if (compDestList.isEmpty())
                _destNumbersMap.remove(phoneNumber);

            _destinations.remove(cd);
            return true;
        }
        else
            return false;
    }

    /**
     * Removes every destination of the number and throws when the number is absent; otherwise it
     * returns true.
     */
    @Override
    public boolean removeDestination(String phoneNumber) throws Exception
    {
        if (!(phoneNumber != null && !phoneNumber.isEmpty()))
            throw new Exception("Invalid phone number for removing message destination.");

        if (!destinationExists(phoneNumber))
            throw new Exception(String.format("Phone number '%s' does not exist.", phoneNumber));

        HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
        String fmtdNumber = numberInfo.get("number");
        
        List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
        
        // destInfoList is live, so removeDestinationsList shrinks it while it works.
        removeDestinationsList(fmtdNumber, destInfoList);

        return true;
    }

    /**
     * Throws for an empty or unknown identifier before removing that single destination.
     */
    @Override
    public boolean removeDestinationById(String destId) throws Exception
    {
        if (!(destId != null && !destId.isEmpty()))
            throw new Exception("Invalid message identifier for removing destination.");

        if (!destinationIdExists(destId))
            throw new Exception(String.format("Message identifier '%s' does not exist.", destId));

        ComposerDestination cd = getComposerDestinationById(destId);

        return removeDestination(cd);
    }

    protected boolean destinationIdExists(String destId) throws Exception
    {
        if (!(destId != null && !destId.isEmpty()))
            throw new Exception("Invalid reference for verifying message identifier.");

        return _destIdsMap.containsKey(destId);
    }

    /**
     * Walks the list from its last index down because removeDestination shrinks this same list.
     * With [a (scheduled), b], b is removed, then a, the record is dropped, and a DM_DELETE copy
     * of a is added back.
     */
    protected void removeDestinationsList(String phoneNumber, List<ComposerDestination> destsList) throws Exception
    {
        if (destsList.size() > 0)
        {
            List<ComposerDestination> replaceList = new ArrayList<ComposerDestination>();
            // Read before the loop because the number's record, and the country code saved in it,
            // disappear once the list empties.
            String countryCode = getDestinationCountryCode(phoneNumber);
            
            ComposerDestination compDest, newCompDest;
            String destination, messageId;
            Object data;
            DestinationMode mode;

            int count = destsList.size();
            while (count > 0)
            {
                count -= 1;
                compDest = destsList.get(count);
                // Scheduled destinations are replaced by a scheduled DM_DELETE copy with the same
                // identifier and data; unscheduled ones are simply removed.
                if (compDest.isScheduled())
                {
                    destination = compDest.getPhoneNumber();
                    messageId = compDest.getMessageId();
                    data = compDest.getData();
                    mode = DestinationMode.DM_DELETE;

                    newCompDest = createComposerDestination(destination, messageId, mode, data, true);
                    replaceList.add(newCompDest);
                }
                removeDestination(compDest);
            }

            // Replacements are added only after every original is gone, so their reused
            // identifiers no longer clash in the id map.
            if (replaceList.size() > 0)
                addDestinationsList(replaceList, countryCode);
        }
    }

    /**
     * Returns the live list of every destination that shares the phone number of the identified
     * destination.
     */
    protected List<ComposerDestination> getDestinationInfoContainerById(String messageId) throws Exception
    {
        ComposerDestination di = _destIdsMap.get(messageId);
        String phoneNumber = di.getPhoneNumber();

        return getMappedDestinations(phoneNumber);
    }

    /**
     * Throws for an empty or unknown formatted number and returns the live list, not a copy, so
     * callers' changes affect the stored record.
     */
    protected List<ComposerDestination> getMappedDestinations(String fmtdPhoneNumber) throws Exception
    {
        if (!(fmtdPhoneNumber != null && !fmtdPhoneNumber.isEmpty()))
            throw new Exception("Invalid phone number for destination data container.");

        if (!_destNumbersMap.containsKey(fmtdPhoneNumber))
            throw new Exception(String.format("'%s' does not exist in the destinations list.", fmtdPhoneNumber));

        HashMap<String, Object> destData = _destNumbersMap.get(fmtdPhoneNumber);

        return (List<ComposerDestination>)destData.get(__DEST_INFO_LABEL__);
    }

    /**
     * Throws for an empty or unknown identifier; otherwise returns the mapped destination.
     */
    protected ComposerDestination getMappedDestinationById(String destId) throws Exception
    {
        if (!(destId != null && !destId.isEmpty()))
            throw new Exception("Invalid message identifier for composer destination.");

        if (!destinationIdExists(destId))
            throw new Exception(String.format("Message identifier '%s' does not exist.", destId));

        return _destIdsMap.get(destId);
    }

    protected ComposerDestination getComposerDestinationById(String messageId) throws Exception
    {
        return getMappedDestinationById(messageId);
    }

    protected List<ComposerDestination> getComposerDestinations(String phoneNumber) throws Exception
    {
        return getMappedDestinations(phoneNumber);
    }

    /**
     * A null or empty identifier is valid. Others are checked for uniqueness, then length within
     * MessageUtil's bounds, then the pattern, each with its own rejection code.
     */
    protected NumberAddInfo validateCustomMessageId(String messageId, boolean throwEx) throws Exception
    {
        if (messageId == null || messageId.isEmpty())
            return NumberAddInfo.NAI_OK;

        if (_destIdsMap.containsKey(messageId))
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_MSGID_EXISTS;

            throw new Exception(String.format("Message identifier '%s' already exists.", messageId));
        }

        if (messageId.length() < MessageUtil.CUSTOM_MSGID_MIN_LEN || messageId.length() > MessageUtil.CUSTOM_MSGID_MAX_LEN)
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_MSGID_LENGTH;

            throw new Exception("Invalid length of message identifier.");
        }

        // Builds the pattern "[A-Za-z0-9-]{N,}", where N is MessageUtil.CUSTOM_MSGID_MIN_LEN,
        // allowing letters, digits and hyphens.
        if (!MessageUtil.isRegexMatch(String.format("[%s]{%s,}", "A-Za-z0-9-", MessageUtil.CUSTOM_MSGID_MIN_LEN), messageId))
        {
            if (!throwEx)
                return NumberAddInfo.NAI_REJTD_MSGID_INVALID;

            throw new Exception(String.format("Message identifier '%s' is not in the correct format.", messageId));
        }

        return NumberAddInfo.NAI_OK;
    }

    /**
     * Wraps the current list in a ComposerDestinationsList.
     */
    @Override
    public ComposerDestinationsList getDestinations() throws Exception
    {
        return new ComposerDestinationsList(_destinations);
    }

    /**
     * The returned map supplies "number" and "countryCode"; without user data, the static fallback
     * is used with a null second argument.
     */
    protected HashMap<String, String> formatPhoneNumber(String phoneNumber, boolean throwEx) throws Exception
    {
        if (_userData == null)
            return UserData.createDestinationCountryMap(phoneNumber, null);

        return _userData.formatPhoneNumber(phoneNumber, throwEx);
    }

    /**
     * Throws where formatPhoneNumber would return null.
     */
    protected String getFormattedPhoneNumber(String phoneNumber) throws Exception
    {
        if (!(phoneNumber != null && !phoneNumber.isEmpty()))
            throw new Exception("Invalid reference to phone number for destination message identifier.");

        HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
        if (numberInfo == null)
            throw new Exception("Invalid or unsupported phone number.");

        return numberInfo.get("number");
    }

    /**
     * Non-throwing shorthand used by most lookups.
     */
    protected HashMap<String, String> formatPhoneNumber(String phoneNumber) throws Exception
    {
        return formatPhoneNumber(phoneNumber, false);
    }

    /**
     * Clears all three collections together so none keeps entries the others lack.
     */
    @Override
    public void clearDestinations()
    {
        _destIdsMap.clear();
        _destinations.clear();
        _destNumbersMap.clear();
    }

    /**
     * Requires user data, since the dial code is stored there.
     */
    @Override
    public void setDefaultNumberPrefix(String dialCode) throws Exception
    {
        if (_userData == null)
            throw new Exception("Authentication request has not been performed.");

        _userData.setDefaultDialCode(dialCode);
    }

    @Override
    public String getDefaultNumberPrefix()
    {
        return _userData == null ? null : _userData.getDefaultDialCode();
    }

    /**
     * Throws unless both numbers are non-empty and formattable; returns their formatting results
     * under "pre" and "new".
     */
    protected HashMap<String, Object> validateDestinationUpdate(String prePhoneNumber, String newPhoneNumber) throws Exception
    {
        if (!(prePhoneNumber != null && !prePhoneNumber.isEmpty()))
            throw new Exception("Invalid reference to previous phone number for updating destination.");

        if (!(newPhoneNumber != null && !newPhoneNumber.isEmpty()))
            throw new Exception("Invalid reference to new phone number for updating destination.");

        HashMap<String, String> preNumInfo = formatPhoneNumber(prePhoneNumber);
        HashMap<String, String> newNumInfo = formatPhoneNumber(newPhoneNumber);

        if (preNumInfo == null)
            throw new Exception("Invalid or unsupported previous phone number for updating destination.");

        if (newNumInfo == null)
            throw new Exception("Invalid or unsupported new phone number for updating destination.");

        HashMap<String, Object> numInfoData = new HashMap<String, Object>();
        numInfoData.put("pre", preNumInfo);
        numInfoData.put("new", newNumInfo);

        return numInfoData;
    }

    /**
     * Throws for an unknown identifier or an invalid new number; returns false when the new number
     * cannot be formatted for the routes.
     */
    @Override
    public boolean updateDestinationById(String destId, String newPhoneNumber) throws Exception
    {
        if (!(destId != null && !destId.isEmpty()))
            throw new Exception("Invalid message identifier for updating destination.");

        if (!destinationIdExists(destId))
            throw new Exception(String.format("Message Id '%s' does not exist.", destId));

        if (!(newPhoneNumber != null && !newPhoneNumber.isEmpty()) || !PhoneUtil.isValidPhoneNumber(newPhoneNumber))
            throw new Exception("Invalid phone number for updating destination.");

        HashMap<String, String> numInfo = formatPhoneNumber(newPhoneNumber);
        if (numInfo != null)
        {
            ComposerDestination cd = getComposerDestinationById(destId);
            return updateDestination(cd, numInfo.get("number"));
        }

        return false;
    }

    /**
     * Moves every destination of the previous number to the new one, walking from the end because
     * each update removes from the same live list.
     */
    @Override
    public boolean updateDestination(String prePhoneNumber, String newPhoneNumber) throws Exception
    {
        HashMap<String, Object> numInfoData = validateDestinationUpdate(prePhoneNumber, newPhoneNumber);

        // The stored maps are HashMap<String, String>, read here through an unchecked cast.
        String preFmtdNumber = (String)(((HashMap<String, Object>)numInfoData.get("pre")).get("number"));
        String newFmtdNumber = (String)(((HashMap<String, Object>)numInfoData.get("new")).get("number"));

        List<ComposerDestination> destsList =  getMappedDestinations(preFmtdNumber);
        if (destsList.size() > 0)
        {
            ComposerDestination compDest;
            
            int count = destsList.size();
            while (count > 0)
            {
                count -= 1;
                compDest = destsList.get(count);
                
                // If the new number already has destinations, these are appended to its existing
                // list.
                updateDestination(compDest, newFmtdNumber);
            }

            return true;
        }

        return false;
    }

    /**
     * Builds a replacement that keeps identifier, data and scheduled flag, removes cd, then adds
     * the replacement, so the identifier is free again when it is re-registered.
     */
    protected boolean updateDestination(ComposerDestination cd, String newPhoneNumber) throws Exception
    {
        HashMap<String, String> numInfo = formatPhoneNumber(newPhoneNumber);
        String countryCode = numInfo.get("countryCode");

        Object destData = cd.getData();
        String messageId = cd.getMessageId();
        boolean scheduled = cd.isScheduled();
        DestinationMode destMode = cd.getWriteMode();

        //  A destination of a loaded scheduled message is marked for update;
        //  any other destination keeps its current write mode.
        if (scheduled)
            destMode = DestinationMode.DM_UPDATE;

        ComposerDestination newCompDest = createComposerDestination(newPhoneNumber, messageId, destMode, destData, scheduled);

        // Returns false without adding anything when cd is no longer in the list.
        if (removeDestination(cd))
        {
            addDestination(newCompDest, countryCode);
            return true;
        }

        return false;
    }

    /**
     * Throws for an empty or unknown identifier; otherwise returns the stored formatted number.
     */
    protected String getPhoneNumberFromMessageId(String messageId) throws Exception
    {
        if (!(messageId != null && !messageId.isEmpty()))
            throw new Exception("Invalid message identifier for getting destination phone number.");

        if (!_destIdsMap.containsKey(messageId))
            throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));

        return _destIdsMap.get(messageId).getPhoneNumber();
    }
}
