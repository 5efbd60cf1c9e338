package Cydemex.Notify.Account;

import java.util.HashMap;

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
     * Verification codes from the management server: email, phone, and others by name
     */
    private String _emailCode = null;
    private String _phoneCode = null;
    private final HashMap<String, String> _codes = new HashMap<>();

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
        this._phoneCode = validateVerificationCode(code);
    }

    @Override
    public String getPhoneVerificationCode() {
        return _phoneCode;
    }

    @Override
    public void setEmailVerificationCode(String code) throws Exception {
        this._emailCode = validateVerificationCode(code);
    }

    @Override
    public String getEmailVerificationCode() {
        return _emailCode;
    }

    @Override
    public void setVerificationCode(String name, String code) throws Exception {
        if(name == null || name.isEmpty()) {
            throw new Exception("Invalid verification code name for activating account.");
        }
        this._codes.put(name, validateVerificationCode(code));
    }

    @Override
    public String getVerificationCode(String name) {
        return _codes.get(name);
    }

    /**
     * A null or empty code is refused, and the code held before stays in place.
     */
    private String validateVerificationCode(String code) throws Exception {
        if(code == null || code.isEmpty()) {
            throw new Exception("Invalid verification code for activating account.");
        }
        return code;
    }

}
