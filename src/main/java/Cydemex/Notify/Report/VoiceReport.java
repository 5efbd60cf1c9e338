/*
 * Voice report that carries only the common MessageReport fields copied from the property map.
 */
package Cydemex.Notify.Report;

import java.util.HashMap;

public class VoiceReport extends MessageReport {
	public static VoiceReport create(HashMap<String, Object> properties)
			throws Exception {
		VoiceReport vr = new VoiceReport();
		vr.setCommonProperties(properties);
		return vr;
	}
}
