/*
 * Declares voice-message setup: an offline voice value with an optional language or a template
 * reference, with getters and an isOfflineVoice check.
 */
package Cydemex.Notify.Compose;

public interface IVoiceComposer {

	void setOfflineVoice(String offlineVoice) throws Exception;
	void setOfflineVoice(String offlineVoice, String language) throws Exception;
	void setTemplateReference(String templateReference) throws Exception;
	String getTemplateReference() throws Exception;
	String getOfflineVoice() throws Exception;
	boolean isOfflineVoice() throws Exception;
	
}
