/*
 * Describes one destination for a message being composed: a write mode, a phone number, an
 * optional message id, attached data and a scheduled flag. Instances are usually built by create
 * from a HashMap with fixed string keys, which checks that the keys are present and some values
 * are valid before it casts them into fields. Once built, the only change allowed is reset, and
 * only for a scheduled destination.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.DestinationMode;

import java.util.HashMap;

public class ComposerDestination 
{
    private DestinationMode _destMode;
    private String _phoneNumber;
    private String _messageId;
    private Object _data;
    private boolean _scheduled;
            
    ///////////////////////////////////////////////////////////////////////////
    
    public ComposerDestination()
    {
        // A new destination starts with no write mode and is not scheduled.
        _destMode = DestinationMode.DM_NONE;
        _scheduled = false;
    }
    
    public static ComposerDestination create(Object data) throws Exception
    {
        // Only a HashMap instance is accepted; any other object type is rejected here with the
        // same message as null.
        if(data == null || !(data instanceof HashMap))
            throw new Exception("Invalid object reference for initialising composer destination.");
        
        // The cast is unchecked, so a value of the wrong type under a known key only fails with a
        // ClassCastException when the fields are assigned below.
        final HashMap<String, Object> hm = (HashMap<String, Object>)data;
        if(hm == null) throw new Exception("Invalid object reference for initialising composer destination.");
        
        // Validate data.
        validateInitData(hm);
        
        final ComposerDestination cd = new ComposerDestination();
        cd._destMode   = (DestinationMode)hm.get("destMode");
        cd._phoneNumber = (String)hm.get("phoneNumber");
        cd._messageId  = (String)hm.get("messageId");
        cd._data       = hm.get("data");
        // The scheduled entry must hold a non-null Boolean, because it is unboxed into a primitive
        // field.
        cd._scheduled  = (Boolean)hm.get("scheduled");
        
        return cd;
    }
    
    /**
     * All five keys must be present. Of the values, only these are checked: the mode must be
     * non-null, the phone number non-empty, and the message id null or non-empty. The data and
     * scheduled values are not inspected here.
     */
    private static void validateInitData(HashMap<String, Object> data) throws Exception
    {
        // Validate destination mode.
        if(!data.containsKey("destMode")) throw new Exception("Destination mode specifier not set.");
        
        // Validate phone number.
        if(!data.containsKey("phoneNumber")) throw new Exception("Phone number not specified for composer destination.");
        
        // Validate message id.
        if(!data.containsKey("messageId")) throw new Exception("Message identifier not specified for composer destination.");
        
        // Validate data.
        if(!data.containsKey("data")) throw new Exception("Data not specified for composer destination.");
        
        // Validate scheduled.
        if(!data.containsKey("scheduled")) throw new Exception("Destination schedule specifier has not been set.");
        
        DestinationMode mode = (DestinationMode)data.get("destMode");
        String phoneNumber   = (String)data.get("phoneNumber");
        String messageId     = (String)data.get("messageId");
        
        if(mode == null)
            throw new Exception("Invalid destination mode for composer destination.");
        
        if(phoneNumber == null || phoneNumber.isEmpty())
            throw new Exception("Invalid phone number for composer destination.");
        
        // A null message id is allowed, but an empty string is not, so "" is rejected while null
        // passes.
        if(messageId != null && messageId.isEmpty())
            throw new Exception("Invalid message identifier for composer destination.");
    }
    
    /**
     * Only the write mode is cleared; the phone number, message id, data and scheduled flag are
     * kept.
     */
    public void reset() throws Exception
    {
        if(!_scheduled) throw new Exception("Cannot reset write mode for non-scheduled destination.");
        
        _destMode = DestinationMode.DM_NONE;
    }
    
    public String getPhoneNumber()
    {
        return _phoneNumber;
    }

    public String getMessageId()
    {
        return _messageId;
    }

    public DestinationMode getWriteMode()
    {
        return _destMode;
    }

    public Object getData()
    {
        return _data;
    }

    public boolean isScheduled()
    {
        return _scheduled;
    }
    
}
