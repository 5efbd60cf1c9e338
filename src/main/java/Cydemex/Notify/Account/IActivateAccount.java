package Cydemex.Notify.Account;

/**
 * Contract for the values sent when activating a client account: the client login and email, and
 * the verification codes returned by the management server. Email and phone codes have their own
 * accessors, and any other code is stored and read by name. A setter may throw to refuse a value.
 * Each verification getter returns null when no value is held, so callers must check for null
 * before use.
 */
public interface IActivateAccount {

    /**
     * Sets the login name value of the client. This may be an email or phone number
     * as registered with the management server.
     * @param login Login name
     * @throws Exception Error occurred while assigning the login value to a property
     */
    void setClientLogin(String login) throws Exception;
    
    /**
     * Sets the email address of the client. This must be a valid email address
     * as registered with the management server.
     * @param email Email account of the client
     * @throws Exception Error occurred while assigning the email value to a property
     */
    void setClientEmail(String email) throws Exception;
    
    /**
     * Sets the email verification code as received from the
     * management server. This function must be used when the verification 
     * values are sent back with a client response.
     * @param code Verification code value
     * @throws Exception An exception must be thrown when the verification code
     * is invalid
     */
    void setEmailVerificationCode(String code) throws Exception;
    
    /**
     * Sets the phone verification code as received from the
     * management server. This function must be used when the verification 
     * values are sent back with a client response.
     * @param code Verification code
     * @throws Exception An exception must be thrown when the verification code
     * is invalid
     */
    void setPhoneVerificationCode(String code) throws Exception;
    
    /**
     * Sets a verification code and name value pair. A verification code
     * name must not be empty or null.
     * @param name Verification code name
     * @param code Verification code value
     * @throws Exception Error occurred when validating the verification code
     */
    void setVerificationCode(String name, String code) throws Exception;
    
    /**
     * Gets the value of a verification code. If a value is not found then
     * a null value is returned.
     * @param name Name of verification code
     * @return Verification code as String object. A null value
     * must be returned if the value could not be found.
     */
    String getVerificationCode(String name);
    
    /**
     * Gets the value of the email verification code as previously set with the 
     * setEmailVerificationCode function.
     * @return Verification value. Returns a null if a verification was not previously made.
     */
    String getEmailVerificationCode();
    
    /**
     * Gets the value of the phone verification code as previously set with the 
     * setPhoneVerificationCode function.
     * @return Verification value. Returns a null if a verification was not previously made.
     */
    String getPhoneVerificationCode();

    /**
     * Gets the login name of the client.
     * @return Client name as a String object
     */
    String getClientLogin();
    
    /**
     * Gets the email address of the client.
     * @return Client email account as String object
     */
    String getClientEmail();
}
