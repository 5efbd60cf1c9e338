package Cydemex.Notify.Account;

/**
 * Holds the client login and email for activating an account. Each field stays null until its
 * setter succeeds, and after that it is never empty.
 */
public class ActivateAccount implements IActivateAccount {

    /**
     * Client login name
     */
    private String _login = null;

    /**
     * Client email account
     */
    private String _email = null;

    /**
     * Sets the login name of the client.
     * @param login Client login name
     * @throws Exception An exception is raised when the client login name in invalid
     */
    @Override
    public void setClientLogin(String login) throws Exception {
        // An empty login is rejected like null. A failed call throws before assignment, so any
        // earlier value is kept.
        if(login == null || login.isEmpty()) {
            throw new Exception("Invalid client login for activating account.");
        }
        this._login = login;
    }

    @Override
    public String getClientLogin() {
        return _login;
    }

    @Override
    public void setClientEmail(String email) throws Exception {
        // Same rule as the login: null or empty is refused and the previous email stays in place.
        if(email == null || email.isEmpty()) {
            throw new Exception("Invalid client email for activating account.");
        }
        this._email = email;
    }

    @Override
    public String getClientEmail() {
        return _email;
    }

    @Override
    public void setPhoneVerificationCode(String code) throws Exception {
        
    }

    @Override
    public String getPhoneVerificationCode() {
        return null;
    }

    @Override
    public void setEmailVerificationCode(String code) throws Exception {
        
    }

    @Override
    public String getEmailVerificationCode() {
        return null;
    }

    @Override
    public void setVerificationCode(String name, String code) throws Exception {
        
    }

    @Override
    public String getVerificationCode(String name) {
        return null;
    }

}
