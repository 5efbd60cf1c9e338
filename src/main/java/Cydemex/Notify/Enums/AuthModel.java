/*
 * Maps the numeric identifiers 0 and 1 to the two authentication models through a lookup map
 * filled when the class loads; fromInt throws on any other identifier.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum AuthModel {
	PORTAL_PASS(0),
	API_KEY(1)
	;
	
	int _id = 0;
	private AuthModel(int id){ _id = id;}
	
	public int getId(){ return _id; }
        
        private final static HashMap<Integer, AuthModel> modelFromInt;
        
        static {
            modelFromInt = new HashMap<>();
            for(AuthModel am: AuthModel.values())
                modelFromInt.put(am.getId(), am);
        }
	
	/**
	 * For example, fromInt(1) returns API_KEY, while fromInt(2) throws.
	 */
	public static AuthModel fromInt(int id) throws Exception {	
		AuthModel am = modelFromInt.get(id);
		if(am == null) throw new Exception("Invalid authentication model identifier.");
		return am;
	}
}
