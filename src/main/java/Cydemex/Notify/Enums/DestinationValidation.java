/*
 * Enumerates destination validation results with identifiers 2401 to 2404, looked up by identifier
 * through a map built when the class loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum DestinationValidation {
	DV_OK(2401),
	DV_ERR_QUERY_TIME(2402),
	DV_ERR_DESTINATION_ID(2403),
	DV_UNKNOWN(2404);
	
	private int _id = 0;
	
	private static final HashMap<Integer, DestinationValidation> _validationMap;
	
	static {
		
		_validationMap = new HashMap<>();
		
		for(DestinationValidation dv : DestinationValidation.values())
			_validationMap.put(dv.getId(), dv);
	}
	
	private DestinationValidation(int id){ _id = id; }

	public int getId(){ return _id; }
	
	public static DestinationValidation fromInt(int id) throws Exception {
		
		DestinationValidation dv = _validationMap.get(id);
		
		if(dv == null)
			throw new Exception("Invalid destination validation identifier.");
		
		return dv;
	}
	
	/**
	 * Returns false rather than throwing, so fromInt can be avoided for unknown codes such as
	 * 2405.
	 */
	public static boolean isDefined(int id){
		
		return (_validationMap.get(id) != null);
	}
}
