/*
 * Builds key-value request bodies by collecting fields in a StringBuilder through the subclass's
 * appendKeyValueData, then passing the finished text to writeRequestData in one write. Message
 * requests append type-specific properties, then schedule and callback fields, then destinations,
 * so the subclass only decides how a single pair is encoded. Destinations collapse into comma
 * lists with matching personalised-value strings. Scheduled-message updates split them into add,
 * update and delete lists by each destination's write mode.
 */
package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.USSDComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.ContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The data writer implements capabilities for writing data for the
 * key-value based data content models such as url-encoded and
 * multi-part.
 */
public abstract class KeyValueDataWriter extends DataWriter
{
	/**
	 * PSND_VALUES_UNIT_SEP joins the values inside one destination's group. PSND_VALUES_GRP_SEP
	 * joins the groups of successive destinations, and destinations themselves are joined by a
	 * comma.
	 */
	final static String PSND_VALUES_UNIT_SEP = "__@";
	final static String PSND_VALUES_GRP_SEP = "__#";
	final static String DESTINATIONS_SEPARATOR = ",";

	protected abstract void appendKeyValueData(StringBuilder strBuilder, String key, String value) throws Exception;

	@Override
	public void writeUSSDRequest(USSDComposer uc, OutputStream os) throws Exception {

	}

	private void writeUSSDData(SMSComposer tmc, StringBuilder strBuilder) throws Exception {

	}

	@Override
	public void writeSMSRequest(SMSComposer mc, OutputStream requestStream) throws Exception {
		// The whole body is built in memory first, so the stream receives a single write. The
		// order of the three calls sets the field order in the body.
		StringBuilder sb = new StringBuilder();

		writeSMSProperties(mc, sb);
		writeCommonMessageProperties(mc, sb);
		writeDestinations(mc, sb);

		writeRequestData(sb.toString(), requestStream);
	}

	private void writeSMSProperties(SMSComposer mc, StringBuilder sb) throws Exception {
		appendKeyValueData(sb, "text", mc.getMessage());
		appendKeyValueData(sb, "type", Integer.toString(mc.getSMSType().getId()));
		appendKeyValueData(sb, "sender", mc.getSender());

		// personalise=false is sent only when the text has variables and personalisation is off;
		// otherwise the field is omitted.
		if (mc.getMessageVariablesCount() > 0 && !mc.personalise()) {
			appendKeyValueData(sb, "personalise", "false");
		}
	}

	/**
	 * Sender and template are each optional and written only when non-empty, so a voice body may
	 * carry neither.
	 */
	private void writeVoiceProperties(VoiceComposer vmc, StringBuilder strBuilder) throws Exception {
		String sender = vmc.getSender();
		String tplRef = vmc.getTemplateReference();

		if (null != sender && !sender.isEmpty()) {
			appendKeyValueData(strBuilder, "sender", sender);
		}

		if (null != tplRef && !tplRef.isEmpty()) {
			appendKeyValueData(strBuilder, "template", tplRef);
		}
	}

	/**
	 * Appends only; the subclass writeVoiceRequest writes the builder to the stream.
	 */
	protected void writeVoiceMessageData(VoiceComposer vmc, StringBuilder strBuilder) throws Exception {
		writeVoiceProperties(vmc, strBuilder);
		writeCommonMessageProperties(vmc, strBuilder);
		writeDestinations(vmc, strBuilder);
	}

	@Override
	protected void writeCommonMessageProperties(MessageComposer mc, Object strBuilder) throws Exception {
		if (null == mc)
			throw new Exception(
					"Invalid reference to message object for writing common message properties.");

		// The abstract signature takes Object, so the store type is checked here before the casts
		// below.
		if (null == strBuilder || !(strBuilder instanceof StringBuilder))
			throw new Exception(
					"Invalid reference to storage object for writing common message properties.");

		if (mc.schedule()) {
			// getScheduleInfo is read as a date at index 0 and an optional UTC offset at index 1.
			// A different element type fails the cast with ClassCastException.
			Object[] scheduleInfo = mc.getScheduleInfo();
			writeScheduleInfo((Date) scheduleInfo[0], (String) scheduleInfo[1], (StringBuilder) strBuilder);
		}

		if (mc.notifyDeliveries()) {
			Object[] notifyInfo = mc.getDeliveryCallback();
			writeCallbackInfo((String) notifyInfo[0], (ContentType) notifyInfo[1], (StringBuilder) strBuilder);
		}
	}

	@Override
	protected void writeScheduleInfo(Date dateTime, String utcOffset, Object strBuilder) throws Exception {
		validateScheduleInfo(dateTime, utcOffset);

		StringBuilder sb = (StringBuilder) strBuilder;
		// The offset is written only when given, so a schedule without it goes out as the bare
		// formatted date.
		appendKeyValueData(sb, "schedule", dateTimeToStr(dateTime));

		if (null != utcOffset && !utcOffset.isEmpty())
			appendKeyValueData(sb, "offset", utcOffset);
	}

	@Override
	protected void writeCallbackInfo(String url, ContentType contentType, Object strBuilder) throws Exception {
		validateDeliveryNotificationInfo(url, contentType);

		StringBuilder sb = (StringBuilder) strBuilder;
		appendKeyValueData(sb, "callback_url", url);
		appendKeyValueData(sb, "callback_accept", RequestUtil.getDataContentTypeLabel(contentType));
	}

	@Override
	protected void writeDestinations(Composer cmps, Object strBuilder) throws Exception {
		if (null == cmps)
			throw new Exception("Invalid reference to message object for writing destinations data.");

		ComposerDestinationsList destsList = cmps.getDestinations();
		// A composer with no destinations cannot produce a request body, so this throws before
		// anything is appended.
		if (destsList.getCount() == 0)
			throw new Exception("There are no items to write message destinations data.");

		String destsStr = "";
		String valuesStr = "";

		for (ComposerDestination cd : destsList) {
			// DM_NONE destinations are left out of both the destination list and the values.
			if (cd.getWriteMode() == DestinationMode.DM_NONE)
				continue;

			String phoneNumber = cd.getPhoneNumber();

			if (cmps instanceof MessageComposer)
				((MessageComposer) cmps).validateDestinationSenderName(phoneNumber);

			String messageId = cd.getMessageId();
			Object destData = cd.getData();

			// A message ID is prefixed to its number: a destination with ID m1 and number 123
			// becomes m1@123, and one with no ID stays 123.
			String tempDestsStr = phoneNumber;
			if (null != messageId && !messageId.isEmpty())
				tempDestsStr = String.format("%s@%s", messageId, phoneNumber);

			// Values are appended only for destinations carrying PersonalisedValues. Example:
			// values x,y and then z for two destinations give x__@y__#z.
			if (null != destData && destData instanceof PersonalisedValues) {
				String valStr = getPersonalisedValuesStr((PersonalisedValues) destData);
				valuesStr += String.format("%s%s", valuesStr.isEmpty() ? "" : PSND_VALUES_GRP_SEP, valStr);
			}

			destsStr += String.format("%s%s", destsStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR, tempDestsStr);
		}
		
		appendKeyValueData((StringBuilder) strBuilder, "to", destsStr);

		// The values field is sent only when at least one destination had personalised values.
		if (!valuesStr.isEmpty())
			appendKeyValueData((StringBuilder) strBuilder, "values", valuesStr);
	}

	/**
	 * Joins the exported values with PSND_VALUES_UNIT_SEP, so the order from export() sets the
	 * field order. An empty export gives an empty string.
	 */
	private String getPersonalisedValuesStr(PersonalisedValues pv) {
		String valStr = "";

		for (String value : pv.export())
			valStr += String.format("%s%s", valStr.isEmpty() ? "" : PSND_VALUES_UNIT_SEP, value);

		return valStr;
	}

	private void writeMessageBatchId(String batchId, StringBuilder sb) throws Exception {
		appendKeyValueData(sb, "batch", batchId);
	}

	@Override
	public void writeDestinationsDeliveryRequest(List<String> messageIds, OutputStream requestStream)
			throws Exception {
		if (null == messageIds || messageIds.isEmpty())
			throw new Exception(
					"Invalid reference to list object for writing destinations delivery request.");

		StringBuilder sb = new StringBuilder();
		String idsStr = "";

		// IDs are joined with commas under the key to. For a and b the field is to=a,b before the
		// subclass encodes it.
		for (String msgId : messageIds) {
			idsStr += (!idsStr.isEmpty() ? DESTINATIONS_SEPARATOR : "") + msgId;
		}

		appendKeyValueData(sb, "to", idsStr);
		writeRequestData(sb.toString(), requestStream);
	}

	@Override
	public void writeDestinationsData(Composer cmps, OutputStream requestStream) throws Exception {
		if (null == cmps)
			throw new Exception("Invalid reference to message object for writing destinations data.");

		StringBuilder sb = new StringBuilder();
		writeDestinations(cmps, sb);

		writeRequestData(sb.toString(), requestStream);
	}

	@Override
	public void writeScheduledMessagesLoadRequest(HashMap<String, Object> data, OutputStream requestStream)
			throws Exception {
		validateScheduledMessagesLoadData(data);

		StringBuilder sb = new StringBuilder();

		if (data.get("category") != null) {
			MessageCategory mcat = (MessageCategory) data.get("category");
			appendKeyValueData(sb, "category", Integer.toString(mcat.getId()));
		}

		// From and to are written only when both dates are set, and the offset only inside that
		// case, so an offset without a date range is dropped.
		if (data.get("dateFrom") != null && data.get("dateTo") != null) {
			Date dateFrom = (Date) data.get("dateFrom");
			Date dateTo = (Date) data.get("dateTo");

			appendKeyValueData(sb, "from", dateTimeToStr(dateFrom));
			appendKeyValueData(sb, "to", dateTimeToStr(dateTo));

			if (data.get("offset") != null) {
				String utcOffset = data.get("offset").toString();
				appendKeyValueData(sb, "offset", utcOffset);
			}
		}

		writeRequestData(sb.toString(), requestStream);
	}

	@Override
	public void writeScheduledMessageUpdateRequest(Composer mc, OutputStream requestStream) throws Exception {
		if (null == mc)
			throw new Exception("Invalid object reference for writing scheduled message update request.");

		StringBuilder sb = new StringBuilder();
		MessageCategory category = mc.getCategory();

		// SMS and USSD share the SMS property writer, and every other category is treated as
		// voice. The composer must be of the matching class for the cast to succeed.
		if (category == MessageCategory.SMS || category == MessageCategory.USSD)
			writeSMSProperties((SMSComposer) mc, sb);
		else
			writeVoiceProperties((VoiceComposer) mc, sb);

		// Only properties and destination changes are written; schedule and callback fields are
		// not part of the update body.
		if (mc.getDestinationsCount() > 0)
			writeScheduledMessageDestinations(mc, sb);
		
		writeRequestData(sb.toString(), requestStream);
	}

	private void writeScheduledMessageDestinations(Composer cmps, StringBuilder sb) throws Exception {
		ComposerDestinationsList destsList = cmps.getDestinations();
		if ((null == destsList) || (destsList.isEmpty()))
			return;

		// Each mode gets its own accumulator, so all adds, updates and deletes come out as three
		// grouped fields in that order, whatever the order of the list.
		String delStr = "", addStr = "", addValues = "", updateStr = "", updateValues = "";

		for (ComposerDestination cd : destsList) {
			DestinationMode destMode = cd.getWriteMode();

			if (destMode == DestinationMode.DM_NONE)
				continue;

			String phoneNumber = cd.getPhoneNumber();
			((MessageComposer) cmps).validateDestinationSenderName(phoneNumber);

			String messageId = cd.getMessageId();
			Object destData = cd.getData();

			String tempStr, valStr;
			switch (destMode) {
			case DM_DELETE:
				// A delete names the message ID alone; a DM_DELETE entry with no ID adds nothing.
				if (null != messageId && !messageId.isEmpty())
					delStr += String.format("%s%s", delStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR, messageId);
				break;

			case DM_ADD:
				// Added entries place the number first, then @ and the ID when one exists: number
				// 123 with ID m1 gives 123@m1.
				tempStr = phoneNumber + (messageId == null ? "" : "@" + messageId);
				addStr += String.format("%s%s", addStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR, tempStr);

				if (null != destData && destData instanceof PersonalisedValues) {
					valStr = getPersonalisedValuesStr((PersonalisedValues) destData);
					addValues += String.format("%s%s", addValues.isEmpty() ? "" : PSND_VALUES_GRP_SEP, valStr);
				}
				break;

			case DM_UPDATE:
				// Updates are written as ID@number, for example m1@123, with values grouped like
				// the added ones.
				updateStr += String.format("%s%s@%s", updateStr.isEmpty() ? "" : DESTINATIONS_SEPARATOR, messageId,
						phoneNumber);

				if (null != destData && destData instanceof PersonalisedValues) {
					valStr = getPersonalisedValuesStr((PersonalisedValues) destData);
					updateValues += String.format("%s%s", updateValues.isEmpty() ? "" : PSND_VALUES_GRP_SEP,
							valStr);
				}
				break;

			default:
				break;
			}
		}

		// values-add and values-update are sent only alongside their own destination lists.
		if (!addStr.isEmpty()) {
			appendKeyValueData(sb, "to-add", addStr);

			if (!addValues.isEmpty())
				appendKeyValueData(sb, "values-add", addValues);
		}

		if (!updateStr.isEmpty()) {
			appendKeyValueData(sb, "to-update", updateStr);

			if (!updateValues.isEmpty())
				appendKeyValueData(sb, "values-update", updateValues);
		}

		if (!delStr.isEmpty()) {
			appendKeyValueData(sb, "to-delete", delStr);
		}
	}
}
