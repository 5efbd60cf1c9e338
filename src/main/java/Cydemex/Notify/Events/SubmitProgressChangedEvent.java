/*
 * Event object that carries its sender and a progress percentage; the percentage is stored without
 * any range check and read back through getPercentage.
 */
package Cydemex.Notify.Events;

import java.util.EventObject;

public class SubmitProgressChangedEvent extends EventObject
{
	public SubmitProgressChangedEvent(Object sender, int progressPercentage)
	{
		super(sender);
		_perc = progressPercentage;
	}


	public int getPercentage()
	{
		return _perc;
	}


	int _perc;
}
