package Cydemex.Notify.Account;

/**
 * AccountStatus class for checking the status of an account.
 *
 * @see ActivateAccount
 */
public class AccountStatus {

}
