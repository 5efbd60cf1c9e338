/*
 * SMS report built by the static create factory. It first fills the shared fields through
 * setCommonProperties, then reads sender, text, type and personalised from the same map.
 */
package Cydemex.Notify.Report;

import Cydemex.Notify.Enums.SMSType;

import java.util.HashMap;

public class SMSReport extends MessageReport {
	public static SMSReport create(HashMap<String, Object> properties)
			throws Exception {
		SMSReport report = new SMSReport();
		report.setCommonProperties(properties);

		if (properties.containsKey("sender")) {
			report._sender = properties.get("sender").toString();
		}

		if (properties.containsKey("text")) {
			report._text = properties.get("text").toString();
		}

		// The type entry is turned into text and parsed as an integer before SMSType.fromInt, so a
		// non-numeric value throws NumberFormatException. A null value throws
		// NullPointerException, as it does for sender and text.
		if (properties.containsKey("type")) {
			report._type = SMSType.fromInt(Integer.parseInt(properties.get(
					"type").toString()));
		}

		if (properties.containsKey("personalised")) {
			report._personalised = (Boolean) properties.get("personalised");
		}

		return report;
	}

	public String getMessage() {
		return _text;
	}

	public SMSType getSMSType() {
		return _type;
	}

	public String getSender() {
		return _sender;
	}

	public boolean isPersonalised() {
		return _personalised;
	}

	private String _sender = null;
	private String _text = null;
	private SMSType _type;
	private boolean _personalised = false;
}
