/*
 * Maps the identifiers 0 and 1 to message encodings through a lookup map built when the class
 * loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum MessageEncoding {
	GSM_DEFAULT(0),
	UNICODE(1);
	
	/**
	 * Stored boxed; getId unboxes it, and the int passed to fromInt is autoboxed to match the
	 * Integer keys of the map.
	 */
	Integer _id = 0;
	
	static final HashMap<Integer, MessageEncoding> _encodingFromInt;
        
        static{
            _encodingFromInt = new HashMap<>();
            for(MessageEncoding me: MessageEncoding.values()){
                _encodingFromInt.put(me.getId(), me);
            }
        }
	
	private MessageEncoding(Integer id){ _id = id; }
	
	/**
	 * For example, fromInt(1) returns UNICODE, while fromInt(2) throws.
	 */
	public static MessageEncoding fromInt(int id) throws Exception {
		
		MessageEncoding me = _encodingFromInt.get(id);
		if(me == null) throw new Exception("Invalid message encoding identifier.");
		return me;
	}
	
	public int getId(){ return _id; }
}
