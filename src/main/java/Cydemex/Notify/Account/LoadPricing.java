package Cydemex.Notify.Account;

/**
 * Used for reading the pricing for a country.
 */
public class LoadPricing {
}
