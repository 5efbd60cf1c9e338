/*
 * Maps the identifiers 0 to 3 to SMS types, the plain and flash variants of the two encodings,
 * using a lookup map built when the class loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum SMSType {
	GSM_DEFAULT(0),
	UNICODE(1),
	FLASH_GSM_DEFAULT(2),
	FLASH_UNICODE(3)
	;
	
	int _id = 0;
        
        private static final HashMap<Integer, SMSType> typeFromInt;
        
        static{
            typeFromInt = new HashMap<>();
            for(SMSType st: SMSType.values())
                typeFromInt.put(st.getId(), st);
        }
	
	/**
	 * The Integer argument is unboxed into the int field; every constant passes a literal, so it
	 * is never null.
	 */
	private SMSType(Integer id) { _id = id; }
	
	public int getId() { return _id; }
	
	/**
	 * For example, fromInt(3) returns FLASH_UNICODE, while fromInt(4) throws.
	 */
	public static SMSType fromInt(int id) throws Exception{
            SMSType st = typeFromInt.get(id);
            if(st == null) throw new Exception("Invalid message type identifier.");
            return st;
	}
}
