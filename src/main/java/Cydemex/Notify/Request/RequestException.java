package Cydemex.Notify.Request;

import Cydemex.Notify.Enums.RequestHandshake;

/**
 * Exception class that encapsulates a request handshake type
 * 
 */
public class RequestException extends Exception 
{	
	/**
	 * Private request handshake identifier
	 */
	private RequestHandshake _handShake = RequestHandshake.HSHK_ERR_UNKNOWN;
	
	/**
	 * Basic constructor
	 * @param message exception message
	 * @param handShake request handshake identifier
	 */
    public RequestException(String message, RequestHandshake handShake)
    {
        super(message);
        
        // Overwrites the default, so a null passed here is returned as null, not HSHK_ERR_UNKNOWN.
        _handShake = handShake;
    }
    
    /**
     * Gets the request handshake identifier for this exception
     * @return the request handshake identifier for this exception
     */
    public RequestHandshake getRequestHandshake()
    {
    	return _handShake;
    }
}
