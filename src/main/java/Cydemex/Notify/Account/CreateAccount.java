package Cydemex.Notify.Account;

/**
 * Create a client account.
 */
public class CreateAccount {
    
}
