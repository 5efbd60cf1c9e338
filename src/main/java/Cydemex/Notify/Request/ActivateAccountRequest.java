/*
 * Account activation request in which every IActivateAccount getter and setter forwards straight
 * to one private ActivateAccount instance, so values set through this object are read back from
 * that instance. The NotifyRequest base can also receive an authentication profile through the
 * second constructor.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Account.ActivateAccount;
import Cydemex.Notify.Account.IActivateAccount;
import Cydemex.Notify.Store.AuthProfile;

public class ActivateAccountRequest extends NotifyRequest
	implements IActivateAccount
{
	public ActivateAccountRequest() {
	}
	
	
	public ActivateAccountRequest(AuthProfile ap) throws Exception {
		super(ap);
	}
	
//	IActivateAccount Members
	
	@Override
	public void setClientLogin(String login) throws Exception {
		_activator.setClientLogin(login);
	}


	@Override
	public String getClientLogin() {
		return _activator.getClientLogin();
	}


	@Override
	public void setClientEmail(String email) throws Exception {
		_activator.setClientEmail(email);
	}


	@Override
	public String getClientEmail() {
		return _activator.getClientEmail();
	}


	@Override
	public void setPhoneVerificationCode(String code) throws Exception {
		_activator.setPhoneVerificationCode(code);
	}
	
	
	@Override
	public String getPhoneVerificationCode() {
		return _activator.getPhoneVerificationCode();
	}

	
	@Override
	public void setEmailVerificationCode(String code) throws Exception {
		_activator.setEmailVerificationCode(code);
	}
	
	
	@Override
	public String getEmailVerificationCode() {
		return _activator.getEmailVerificationCode();
	}

	
	/**
	 * Named-code variant: the name and the code reach the activator unchanged, and no check is
	 * made here.
	 */
	@Override
	public void setVerificationCode(String name, String code)
		throws Exception {
		_activator.setVerificationCode(name, code);
	}
	
	
	@Override
	public String getVerificationCode(String name) {
		return _activator.getVerificationCode(name);
	}
	
	
	/**
	 * Final and initialised at declaration, so it exists before either constructor body runs, is
	 * never null and is never replaced.
	 */
	private final ActivateAccount _activator = new ActivateAccount();
}
