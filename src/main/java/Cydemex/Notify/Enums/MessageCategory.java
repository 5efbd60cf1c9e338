/*
 * Maps the numeric identifiers 1 to 3 to message categories; VoiceComposer, for instance, sets
 * VOICE in both of its constructors.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum MessageCategory {
	SMS(1),
	VOICE(2),
	USSD(3);
	
	private int _id = 0;
	
	private static final HashMap<Integer, MessageCategory> _categoryMap;
	
	static {
		
		_categoryMap = new HashMap<>();
		
		for(MessageCategory mc : MessageCategory.values())
			_categoryMap.put(mc.getId(), mc);
	}
	
	private MessageCategory(int id){ _id = id; }
	public int getId(){ return _id; }
	
	/**
	 * Identifiers start at 1, so fromInt(0) throws, while fromInt(2) returns VOICE.
	 */
	public static MessageCategory fromInt(int id) throws Exception {
		
		MessageCategory mc = _categoryMap.get(id);
		if(mc == null) throw new Exception("Invalid message category identifier.");
		
		return mc;
	}
}
