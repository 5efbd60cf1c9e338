/*
 * Maps the numeric identifiers 0 to 3 to destination write modes, with fromInt throwing on any
 * identifier outside the static lookup map.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum DestinationMode {
	DM_NONE(0),
	DM_ADD(1),
	DM_UPDATE(2),
	DM_DELETE(3);
	
	private int _id = 0;
	
	private static final HashMap<Integer, DestinationMode> _modeIdMap;
	
	static {
		
		_modeIdMap = new HashMap<>();
		
		for(DestinationMode dm : DestinationMode.values())
			_modeIdMap.put(dm.getId(), dm);
	}

	private DestinationMode(int id){ _id = id; }
	public int getId(){ return _id; }
	
	/**
	 * For example, fromInt(3) returns DM_DELETE, while fromInt(4) throws.
	 */
	public static DestinationMode fromInt(int id) throws Exception {
		
		DestinationMode dm = _modeIdMap.get(id);
		
		if(dm == null) throw new Exception("Invalid destination write mode identifier.");
		
		return dm;
	}
}
