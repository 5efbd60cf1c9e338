/*
 * Declares scheduling operations: reading the batch id and schedule info, checking schedule state,
 * setting the time plainly, with a UTC offset or with a capital-city region, and refreshing loaded
 * destinations; MessageComposer implements it.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.MessageDestinationsList;

import java.util.Date;

public interface ISchedule {

	String getBatchId() throws Exception;
	Object[] getScheduleInfo() throws Exception;
	boolean schedule() throws Exception;
	boolean isScheduled() throws Exception;
	void setScheduleDateTime(Date scheduleTime) throws Exception;
	void setScheduleDateTime(Date scheduleTime, String utcOffset) throws Exception;
	void setScheduleDateTime(Date scheduleTime, String capitalCityRegion, String capitalCity) throws Exception;
	void refreshScheduledDestinationsUpdate(MessageDestinationsList scheduledDestsList) throws Exception;
	
}
