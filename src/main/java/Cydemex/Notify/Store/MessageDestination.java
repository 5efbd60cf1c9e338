/*
 * Holds the delivery details of one message destination, built once from a property map and then
 * only read. create copies each key that is present into its field, turning values to text and
 * parsing counts and status ids as integers and timestamps with RequestUtil.DATE_TIME_FORMAT. Keys
 * that are absent leave their fields null, or 0 for the two integers. The status enum is derived
 * from the parsed status id.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Utils.RequestUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MessageDestination 
{
    private String _destination;
    private String _country;
    private String _messageId;
    private String _message;
    private DestinationStatus _status;
    private Date _submitDateTime;
    private Date _reportDateTime;
    private int _messageCount;
    private int _statusId;
    private Object _data;
    
    ///////////////////////////////////////////////////////////////////////////
    
    private MessageDestination()
    {
        _messageCount = 0;
    }
    
    /**
     * Any key that is present with a null value throws a NullPointerException from toString.
     * Number and date parse failures also escape to the caller.
     */
    public static MessageDestination create(HashMap<String, Object> props) throws Exception
    {
        if(props == null) throw new Exception("Invalid reference for creating message destination data.");
        
        MessageDestination destInfo = new MessageDestination();
        
        if(props.containsKey("phoneNumber"))
            destInfo._destination = props.get("phoneNumber").toString();
        
        if(props.containsKey("country"))
            destInfo._country = props.get("country").toString();
        
        if(props.containsKey("messageId"))
            destInfo._messageId = props.get("messageId").toString();
        
        if(props.containsKey("message"))
            destInfo._message = props.get("message").toString();
        
        if(props.containsKey("statusId"))
        {
            // The id must be stored on the instance first, because setDestinationStatus reads it
            // from there. When statusId is absent, the status stays null.
            destInfo._statusId = Integer.parseInt(props.get("statusId").toString());
            setDestinationStatus(destInfo);
        }
        
        if(props.containsKey("messageCount"))
            destInfo._messageCount = Integer.parseInt(props.get("messageCount").toString());
        
        // The personalised values are stored under the field for attached data exactly as given,
        // without conversion.
        if(props.containsKey("psndValues"))
            destInfo._data = props.get("psndValues");
        
        // A new formatter is made for each call, so no SimpleDateFormat instance is shared between
        // callers.
        SimpleDateFormat sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);
        
        if(props.containsKey("submitDateTime"))
            destInfo._submitDateTime = sdf.parse(props.get("submitDateTime").toString());
        
        if(props.containsKey("reportDateTime"))
            destInfo._reportDateTime = sdf.parse(props.get("reportDateTime").toString());
        
        return destInfo;
    }
    
    /**
     * Ids that DestinationStatus does not define map to DS_UNKNOWN instead of failing, while
     * _statusId keeps the raw number, so getStatusId and getStatus can disagree for such an id.
     */
    private static void setDestinationStatus(MessageDestination destInfo) throws Exception
    {
        if(DestinationStatus.isDefined(destInfo._statusId))
            destInfo._status = DestinationStatus.fromInt(destInfo._statusId);
        else
            destInfo._status = DestinationStatus.DS_UNKNOWN;
    }
    
    public int getMessageCount()
    {
        return _messageCount;
    }
    
    public String getPhoneNumber()
    {
        return _destination;
    }
    
    public String getCountry()
    {
        return _country;
    }
    
    public String getMessageId()
    {
        return _messageId;
    }
    
    public String getMessage()
    {
        return _message;
    }
    
    public DestinationStatus getStatus()
    {
        return _status;
    }
    
    public int getStatusId()
    {
        return _statusId;
    }
    
    public Date getSubmitDateTime()
    {
        return _submitDateTime;
    }
    
    public Date getReportDateTime()
    {
        return _reportDateTime;
    }
    
    public Object getData()
    {
        return _data;
    }
}
