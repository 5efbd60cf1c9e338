/*
 * Names the HTTP status codes this code handles, keyed by their numeric value for lookup with
 * fromInt.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum HTTPCode {
	OK(200),
	ERROR_BAD_REQUEST(400),
	ERROR_UNAUTHORIZED(401),
	ERROR_FORBIDDEN(403),
	ERROR_METHOD_NOT_ALLOWED(405),
	ERROR_NOT_ACCEPTABLE(406),
	ERROR_UNPROCESSABLE(422),
        /**
         * Listed after 422, but the order of the constants does not affect lookup because the map
         * is keyed by the numeric code.
         */
        ERROR_NOT_FOUND(404),
	ERROR_INTERNAL(500);
	;
	
	int _id = 0;
	
	private static final HashMap<Integer, HTTPCode> _codeIntMap;
	
	static {
		_codeIntMap = new HashMap<>();
		
		for(HTTPCode code : HTTPCode.values())
			_codeIntMap.put(code.getId(), code);
		
	};
	
	private HTTPCode(int id){ 
		_id = id;
	}
	
	public int getId(){ return _id; }
	
	/**
	 * For example, fromInt(404) returns ERROR_NOT_FOUND, while fromInt(302) throws because that
	 * code is not listed.
	 */
	public static HTTPCode fromInt(int id) throws Exception {
		HTTPCode code = _codeIntMap.get(id);
		
		if(code == null) throw new Exception("Invalid HTTP Code identifier.");
		return code;
	}
}
