/*
 * Lists the outcomes of adding a phone number to destinations: identifier 0 is success and
 * identifiers 1 to 11 are rejection reasons. fromInt resolves them through a static map.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum NumberAddInfo {
	NAI_OK(0),
	NAI_REJTD_INVALID(1),
	NAI_REJTD_EXISTS(2),
	NAI_REJTD_ROUTE(3),
	NAI_REJTD_MSGID_LENGTH(4),
	NAI_REJTD_MSGID_EXISTS(5),
	NAI_REJTD_MSGID_INVALID(6),
	NAI_REJTD_VALUES_EMPTY(7),
	NAI_REJTD_VALUES_EXIST(8),
	NAI_REJTD_VALUES_COUNT(9),
	NAI_REJTD_VALUES_MISVAL(10),
	NAI_REJTD_NON_PSND(11);
	
	private int _id = 0;
	
	private static final HashMap<Integer, NumberAddInfo> _numberInfoMap;
	
	static {
		
		_numberInfoMap = new HashMap<>();
		
		for(NumberAddInfo nia : NumberAddInfo.values())
			_numberInfoMap.put(nia.getId(), nia);
	}
	
	private NumberAddInfo(int id){ _id = id; }
	
	public int getId(){ return _id; }
	
	/**
	 * For example, fromInt(0) returns NAI_OK and fromInt(5) returns NAI_REJTD_MSGID_EXISTS, while
	 * fromInt(12) throws.
	 */
	public static NumberAddInfo fromInt(int id) throws Exception {
		
		NumberAddInfo nia = _numberInfoMap.get(id);
		
		if(nia ==  null) 
			throw new Exception("Invalid identifier for phone number information for adding to destinations.");
		
		return nia;
	}
}
