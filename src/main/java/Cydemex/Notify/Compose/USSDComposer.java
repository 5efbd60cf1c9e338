/*
 * Empty USSD composer whose behaviour is entirely inherited from the Composer class it extends.
 */
package Cydemex.Notify.Compose;

public class USSDComposer extends Composer implements IUSSDComposer {

}
