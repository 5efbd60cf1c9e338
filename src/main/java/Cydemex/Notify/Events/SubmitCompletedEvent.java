/*
 * Event object that carries only its sender and signals a completed submit.
 */
package Cydemex.Notify.Events;

import java.util.EventObject;

public class SubmitCompletedEvent extends EventObject
{
	public SubmitCompletedEvent(Object sender)
	{
		super(sender);
	}
}
