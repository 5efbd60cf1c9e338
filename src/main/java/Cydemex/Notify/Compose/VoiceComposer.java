/*
 * Builds voice messages whose content is either a template reference or a local voice file name,
 * optionally paired with a reference. The setters keep the two fields consistent: a template
 * reference clears the file name, and a file without a reference clears the reference.
 * isOfflineVoice tells which kind is set by checking only the file name. Both constructors, and
 * the create factory built on them, mark the category as VOICE.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Store.AuthProfile;

import java.util.HashMap;

public class VoiceComposer extends MessageComposer implements IVoiceComposer, ISchedule {
	
	/**
	 * Non-null only after one of the setOfflineVoice overloads succeeds; cleared by
	 * setTemplateReference.
	 */
	private String _voiceFileName;
	/**
	 * Holds either a template reference or the reference that goes with a local file, depending on
	 * which setter ran last.
	 */
	private String _voiceRef;
	
	public VoiceComposer(){ 
		super();
		_category = MessageCategory.VOICE;
	}
	
	public VoiceComposer(AuthProfile ap) throws Exception {
		super(ap);
		_category = MessageCategory.VOICE;
	}
	
	/**
	 * Builds a composer from the keys batch, scheduled and authProfile, as the message properties
	 * reader passes them.
	 */
	public static VoiceComposer create(HashMap<String, Object> props) throws Exception {
		if (props == null) {
			throw new Exception("Invalid properties for creating voice message.");
		}
		
		// A value under "authProfile" that is not an AuthProfile fails here with a
		// ClassCastException.
		AuthProfile ap = (AuthProfile)props.get("authProfile");
		VoiceComposer vc = (ap == null) ? new VoiceComposer() : new VoiceComposer(ap);
		
		if (props.get("batch") != null) {
			// Any object is accepted for "batch" and stored through its toString form.
			vc._batchId = props.get("batch").toString();
		}
		
		if (props.get("scheduled") != null) {
			// The "scheduled" value must be a Boolean, or the cast throws.
			vc._isScheduled = (Boolean)props.get("scheduled");
		}
		
		return vc;
	}

	@Override
	public void setTemplateReference(String ref) throws Exception {
		if(ref != null && !ref.isEmpty()){ 
			_voiceRef = ref;
			_voiceFileName = null;
		}
		else
			throw new Exception("Invalid template reference for voice message.");
	}

	@Override
	public void setOfflineVoice(String fileName) throws Exception {
		
		validateLocalFile(fileName);
		_voiceFileName = fileName;
		_voiceRef = null;	
	}
	
	@Override
	public void setOfflineVoice(String fileName, String reference) throws Exception {
		// The reference is checked before the file name, so a missing reference is reported even
		// when the file name is also invalid.
		if(reference != null && !reference.isEmpty()) { 
			validateLocalFile(fileName);
			_voiceFileName = fileName;
			_voiceRef = reference;	
		}
		else
			throw new Exception("Invalid reference to local file for voice message.");
	}
	
	/**
	 * Checks only that the name is non-empty; the file itself is not opened here.
	 */
	private void validateLocalFile(String fileName) throws Exception {
		if(fileName == null || fileName.isEmpty())
			throw new Exception("Invalid local file name for voice message.");
	}

	@Override
	public String getTemplateReference() { return _voiceRef; }

	@Override
	public String getOfflineVoice() { return _voiceFileName; }

	@Override
	public boolean isOfflineVoice() throws Exception { 
		// An empty file name counts as not offline, as does a null one.
		return (_voiceFileName != null && !_voiceFileName.isEmpty()); 
	}
}
