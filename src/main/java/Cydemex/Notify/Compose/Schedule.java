/*
 * Holds an optional send date/time for a message together with an optional UTC offset string. Each
 * of the three package-private setters validates its input before writing, so a failed call leaves
 * the previous date and offset as they were. The offset is either cleared, taken as given after a
 * format check by MessageUtil, or looked up from a region and city in MessageUtil's time zone
 * table. The getters return the stored fields unchanged.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Utils.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schedule {
	
	/**
	 * Null until a setter succeeds, and reset to null by passing a null date to the
	 * single-argument setter.
	 */
	private Date _dateTime = null;
	/**
	 * Null whenever the schedule was set without an offset; otherwise it holds either the caller's
	 * checked string or the value found in the time zone table.
	 */
	private String _utcOffset = null;
	
	private void validateScheduling(Date dateTime) throws Exception {
		
		if(dateTime == null) throw new Exception("Invalid date time object for scheduling message.");
		//All seems in order. Let the caller continue..
	}
	
	/**
	 * Searches the table, which maps a region name to rows whose element 0 is a city and element 1
	 * is its offset. Both names match ignoring case, so region "europe" with city "LONDON" matches
	 * key "Europe" and row {"London", offset}, and that row's offset is returned. If a region
	 * matches but none of its cities do, the search moves on to the remaining entries before
	 * throwing.
	 */
	private String getUTCOffset(String region, String city) throws Exception {
		
		HashMap<String, List<String[]>> timeZones = MessageUtil.getTimeZones();
		
		String utcOffset = null;
		boolean found = false;
		
		if(timeZones == null || timeZones.isEmpty()) 
			throw new Exception("Time zones data has not been loaded.");
		
		 for (Map.Entry<String, List<String[]>> hm : timeZones.entrySet()){
	            String regionName = hm.getKey();
	            if(regionName.equalsIgnoreCase(region)){
	                List<String[]> citiesList = hm.getValue();
	                               
	                for(int i = 0; i < citiesList.size(); i++){
	                    if(citiesList.get(i)[0].equalsIgnoreCase(city)){
	                        utcOffset = citiesList.get(i)[1];
	                        found = true;
	                        break;
	                    }                   
	                }
	                
	                // Stops scanning regions once a city has matched, so the first match wins.
	                if(found) break;
	            }
		 }
		 
		if(!found) throw new Exception("Invalid time zone region and city specifiers.");
		
		return utcOffset;
	}
	
	/**
	 * A null date clears the schedule instead of failing, unlike the other two setters.
	 */
	void setScheduleDateTime(Date dateTime) throws Exception {
		
		if(dateTime == null) {
			_dateTime = null;
			_utcOffset = null;
			return;
		}
		
		validateScheduling(dateTime);
		
		_dateTime = dateTime;
		// Clears any offset left over from an earlier call, so the date is not paired with a stale
		// zone.
		_utcOffset = null;
	}
	
	/**
	 * Both checks run before either field is written, so an invalid offset keeps the old schedule
	 * intact.
	 */
	void setScheduleDateTime(Date dateTime, String utcOffset) throws Exception {
		
		validateScheduling(dateTime);
		
		//Last validation: The UTC Offset string.
		if(utcOffset == null || utcOffset.isEmpty()) 
			throw new Exception("Missing or invalid UTC offset for message scheduling.");
		
		if(!MessageUtil.isValidTimeZoneUTCOffset(utcOffset))
			throw new Exception(String.format("The specified time zone offset '%s' is invalid or not in the correct format.", utcOffset));
		
		//Seems all is in order.
		_dateTime = dateTime;
		_utcOffset = utcOffset;		
	}
	
	void setScheduleDateTime(Date dateTime, String region, String city) throws Exception {
		
		validateScheduling(dateTime);
		
		if(dateTime != null){
			if(region == null || region.isEmpty()) 
				throw new Exception("Missing or invalid scheduling time zone region.");
			
			if(city == null || city.isEmpty()) 
				throw new Exception("Missing or invalid scheduling time zone city.");
			
			// The lookup runs before any field is written, so an unknown region or city throws and
			// leaves both fields unchanged.
			_utcOffset = getUTCOffset(region, city);
			_dateTime = dateTime;
		}
		else
			throw new Exception("Invalid Date object for message scheduling.");		
	}
	
	Date getDateTime() { return _dateTime; }
	String getUTCOffset() { return _utcOffset; }
}
