/*
 * Listener contract that receives a SubmitCompletedEvent when a submit finishes.
 */
package Cydemex.Notify.Events;

public interface ISubmitCompletedListener
{
	void submitCompleted(SubmitCompletedEvent e);
}
