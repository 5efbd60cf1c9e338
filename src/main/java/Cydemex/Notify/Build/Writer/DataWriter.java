/*
 * Picks a concrete request-body writer for a content type and holds the authentication settings
 * and checks that every writer shares. A caller gets an instance from create, then sets the auth
 * model and credentials. The subclasses call the validate and assert helpers before appending
 * fields to their own store object. Text is turned into bytes with RequestUtil's default encoding
 * and written straight to the caller's stream, which this class neither flushes nor closes.
 */
package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class DataWriter implements IDataWriter 
{
    /**
     * Credentials set through the setters below. Which of them are required depends on this model,
     * and that is checked only in assertAuthData.
     */
    protected AuthModel _authModel;
    protected String _authApiKey;
    protected String _authLogin;
    protected String _authPassword;
    protected boolean _authLoadAPS;
    
    protected abstract void writeScheduleInfo(Date dateTime, String utcOffset, Object store) throws Exception;
    protected abstract void writeCallbackInfo (String url, ContentType contentType, Object store) throws Exception;    
    protected abstract void writeDestinations(Composer cmps, Object store) throws Exception;
    protected abstract void writeCommonMessageProperties(MessageComposer mc, Object store) throws Exception;
            
    /**
     * The plain and GZBIN variants of url-encoding map to one writer, and the two XML variants to
     * another, so compression is not handled here. Any other type, such as JSON, and null throw.
     */
    public static DataWriter create (ContentType contentType) throws Exception
    {
       if(null == contentType) throw new Exception("Invalid or unsupported content type for initialising request data writer.");
       
       switch(contentType)
       {
           case WWW_URL_ENCODED:
           case GZBIN_WWW_URL_ENCODED:
               return new UrlEncodedDataWriter();
               
           case MULTIPART_FORM_DATA:
               return new MultiPartDataWriter();
               
           case XML:
           case GZBIN_XML:
               return new XmlDataWriter();
               
           default:
               throw new Exception("Invalid or unsupported content type for initialising request data writer.");
       }
    }
    
    /**
     * Null is accepted here; assertAuthData rejects it later.
     */
    public void setAuthModel (AuthModel model)
    {
        _authModel = model;
    }
    
    /**
     * Null and empty keys are rejected at once, so a stored key is never empty.
     */
    public void setAuthApiKey (final String apiKey) throws Exception
    {
        if(apiKey == null || apiKey.isEmpty()) throw new Exception("Invalid API key for writing authentication data.");
                
        _authApiKey = apiKey;
    }
        
    public void setAuthLogin(final String login) throws Exception
    {
        if(null == login || login.isEmpty()) throw new Exception("Invalid login for writing authentication data.");

        _authLogin = login;
    }
        
    public void setAuthPassword(final String psswd) throws Exception
    {
        if(null == psswd || psswd.isEmpty()) throw new Exception("Invalid password for writing authentication data.");

        _authPassword = psswd;
    }
        
    public void setAuthAPSLoad(boolean load) throws Exception
    {
        _authLoadAPS = load;
    }
               
    /**
     * Any model other than API_KEY or PORTAL_PASS, including null, fails first. PORTAL_PASS needs
     * both login and password, while API_KEY needs only the key, so credentials for the other
     * model are ignored.
     */
    protected void assertAuthData() throws Exception
    {
        if(_authModel != AuthModel.API_KEY && _authModel != AuthModel.PORTAL_PASS) 
            throw new Exception("Authentication model has not been set for writing request.");
            
        if(_authModel == AuthModel.PORTAL_PASS)
        {
            if(_authLogin == null || _authLogin.isEmpty()) throw new Exception("Account login has not been set for writing request.");
            if(_authPassword == null || _authPassword.isEmpty()) throw new Exception("Account password has not been set for writing request.");
        }
        else
        {
            if(_authApiKey == null || _authApiKey.isEmpty()) throw new Exception("API key has not been set for writing request.");
        }
    }
    
    /**
     * The date is required but the offset is optional. A null or empty offset skips the format
     * check, and only a non-empty offset must pass MessageUtil.isValidTimeZoneUTCOffset.
     */
    protected void validateScheduleInfo(Date dateTime, String utcOffset) throws Exception
    {
        if (null == dateTime) throw new Exception("Invalid DateTime object for writing message scheduling information.");
        if (null != utcOffset && !utcOffset.isEmpty() && !MessageUtil.isValidTimeZoneUTCOffset(utcOffset))
            throw new Exception("Invalid time zone UTC offset specifier.");
    }
    
    /**
     * Callbacks accept only XML or JSON, whatever the content type of the request body being
     * written.
     */
    protected void validateDeliveryNotificationInfo (String url, ContentType contentType) throws Exception
    {
        if (null == url || url.isEmpty()) throw new Exception("Invalid URL for message delivery notifications.");
        if(contentType != ContentType.XML && contentType != ContentType.JSON)
            throw new Exception("Unsupported content type for message delivery notifications.");
    }
    
    /**
     * Checks only that each key is present. A key mapped to null passes, which is why the writers
     * test each value for null before using it.
     */
    protected void validateScheduledMessagesLoadData(HashMap<String,Object> data) throws Exception
    {
        if(null == data || data.isEmpty()) throw new Exception("Invalid object for writing scheduled messages request data.");
        
        if(!data.containsKey("category")) throw new Exception("Message category parameter has not been set for writing scheduled messages request data.");
        if(!data.containsKey("dateFrom")) throw new Exception("Date 'From' parameter has not been set for writing scheduled messages request data.");
        if(!data.containsKey("dateTo")) throw new Exception("Date 'To' parameter has not been set for writing scheduled messages request data.");
        if(!data.containsKey("offset")) throw new Exception("Time zone UTC offset parameter has not been set for writing scheduled messages request data.");
        if(!data.containsKey("batch")) throw new Exception("Message batch identifier has not been set.");
    }
        
    /** \name Utility methods. 
    *  Utility methods and objects for data preparation.
    */
        
    protected String dateTimeToStr(Date dateTime)
    {
        // A new formatter per call avoids sharing SimpleDateFormat's mutable state between calls.
        // It formats in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);
        return sdf.format(dateTime);
    }

    //! Writes message data into the request stream.
    protected void writeRequestData(String requestStr, OutputStream requestStream) throws Exception 
    {
        // Empty text is refused rather than writing a zero-length body.
        if (null == requestStr || requestStr.isEmpty()) throw new Exception("Invalid request data for writing into connection stream.");
        
        byte[] dataBytes = requestStr.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING);
        requestStream.write(dataBytes);    
    }
}
