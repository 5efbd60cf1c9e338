/*
 * Listener contract that receives SubmitProgressChangedEvent objects carrying a submit's progress
 * percentage.
 */
package Cydemex.Notify.Events;

public interface ISubmitProgressListener
{
	void submitProgressChanged(SubmitProgressChangedEvent e);
}
