/*
 * An empty interface: it declares no methods for implementers to provide.
 */
package Cydemex.Notify.Compose;

public interface IMessageScheduler {
	
}
