/*
 * Turns composer objects and query parameters into XML request bodies for sending SMS and voice
 * messages, listing destinations, querying delivery and loading or updating scheduled messages.
 * Each public write method opens a StAX writer over a fresh in-memory buffer and emits a fragment
 * that can have several top-level elements, with no XML declaration. It then flushes, decodes the
 * bytes as UTF-8, drops them into the `<request>` template and passes the string to
 * writeRequestData. The private helpers all write into the one XMLStreamWriter passed down to
 * them, and each closes every element it opens, so nesting stays balanced. _requestBody keeps the
 * last body built and is overwritten by each public write.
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
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public final class XmlDataWriter extends DataWriter {

	/**
	 * String.replace matches this token literally, so its percent signs and underscores have no
	 * regex or format meaning there. The replacement text is not scanned again, so a payload that
	 * contains the token is left as it is.
	 */
	private static final String DATA_PLACEHOLDER = "__%dataPH%__";
	/**
	 * Built once when the class loads; the placeholder goes in as a format argument, not as part
	 * of the format, so its percent signs are not read as format specifiers.
	 */
	private static final String REQ_STR_TPL = String.format("<request>%s</request>", DATA_PLACEHOLDER);
	/**
	 * Starts as the bare template and after each public write holds the full body last sent, for
	 * example "<request><batch>b1</batch></request>".
	 */
	private String _requestBody = REQ_STR_TPL;

	/**
	 * Per the StAX API, setProperty throws IllegalArgumentException if the factory implementation
	 * does not support the "escapeCharacters" property. The writer encodes as UTF-8, which matches
	 * the UTF-8 decoding the public methods apply to the buffer.
	 */
	private XMLStreamWriter createWriter(ByteArrayOutputStream bos, boolean escapeChars) throws Exception {
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		xof.setProperty("escapeCharacters", escapeChars);
		XMLStreamWriter writer = xof.createXMLStreamWriter(bos, "UTF-8");
		return writer;
	}

	/**
	 * Escaping stays on by default, so characters such as < and & in message text or numbers are
	 * written as entities and cannot break the element structure.
	 */
	private XMLStreamWriter createWriter(ByteArrayOutputStream bos) throws Exception {
		return createWriter(bos, true);
	}


	@Override
	public
	void writeUSSDRequest(USSDComposer uc, OutputStream os) throws Exception {
	}

	private void writeUSSDData(USSDComposer tmc, XMLStreamWriter writer) {
	}

	@Override
	public
	void writeSMSRequest(SMSComposer sc, OutputStream os) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter writer = createWriter(bos);

		// Properties go before destinations, giving the order text, type, sender, optional
		// personalise, schedule, callback, then destinations.
		writeSMSProperties(sc, writer);
		writeDestinations(sc, writer);

		// The StAX writer may buffer output internally, so without this flush toByteArray could
		// miss the last elements.
		writer.flush();
		byte[] xmlBytes = bos.toByteArray();
		// Closing a ByteArrayOutputStream has no effect; the bytes have already been copied out.
		bos.close();

		// If any helper above throws, this line is never reached, so a partly written buffer is
		// dropped and nothing reaches os.
		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(xmlBytes, "UTF-8"));
		writeRequestData(_requestBody, os);
	}

	/**
	 * Text, type and sender are always written; the personalise flag is added only when
	 * SMSComposer.getMessageVariablesCount finds at least one variable in the text.
	 */
	private void writeSMSProperties(SMSComposer tmc, XMLStreamWriter xmlWriter) throws Exception {
		// Validation of composer object done in caller

		String messageText = tmc.getMessage();
		SMSType msgType = tmc.getSMSType();

		xmlWriter.writeStartElement("text");
		xmlWriter.writeCharacters(messageText);
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement("type");
		// The type is sent as the SMSType's numeric id, not its name.
		xmlWriter.writeCharacters(Integer.toString(msgType.getId()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement("sender");
		xmlWriter.writeCharacters(tmc.getSender());
		xmlWriter.writeEndElement();

		// personalisation
		if (SMSComposer.getMessageVariablesCount(messageText) > 0) {
			xmlWriter.writeStartElement("personalise");
			xmlWriter.writeCharacters(tmc.personalise() ? "true" : "false");
			xmlWriter.writeEndElement();
		}

		writeCommonMessageProperties(tmc, xmlWriter);
	}

	@Override
	public 
	void writeVoiceRequest(VoiceComposer vc, OutputStream os) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter xmlWriter = createWriter(bos);

		writeVoiceProperties(vc, xmlWriter);
		writeDestinations(vc, xmlWriter);

		xmlWriter.flush();
		byte[] dataBytes = bos.toByteArray();
		bos.close();

		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(dataBytes, "UTF-8"));
		writeRequestData(_requestBody, os);
	}

	/**
	 * Offline voice is rejected outright. Online voice needs a non-empty template reference, so
	 * the template element below is always written, and only the sender is optional.
	 */
	private void writeVoiceProperties(VoiceComposer vmc, XMLStreamWriter xmlWriter) throws Exception {

		if (vmc.isOfflineVoice()) {
			throw new Exception("Unsupported data writer for writing offline voice data.");
		}

		String sender = vmc.getSender();
		String tplRef = vmc.getTemplateReference();

		if (!vmc.isOfflineVoice() && (tplRef == null || tplRef.isEmpty())) {
			throw new Exception("Template reference has not been set for writing voice message data.");
		}


		if (sender != null && !sender.isEmpty()) {
			xmlWriter.writeStartElement("sender");
			xmlWriter.writeCharacters(sender);
			xmlWriter.writeEndElement();
		}

		if (tplRef != null && !tplRef.isEmpty()) {
			xmlWriter.writeStartElement("template");
			xmlWriter.writeCharacters(tplRef);
			xmlWriter.writeEndElement();
		}

		writeCommonMessageProperties(vmc, xmlWriter);
	}

	@Override
	protected
	void writeCommonMessageProperties(MessageComposer mc, Object res) throws Exception {
		if (res == null || !(res instanceof XMLStreamWriter)) {
			throw new Exception("Invalid storage object for writing common message properties.");
		}

		XMLStreamWriter xmlWriter = (XMLStreamWriter)res;

		if (mc instanceof MessageComposer && mc.schedule()) {
			Object[] schedInfo = mc.getScheduleInfo();
			writeScheduleInfo((Date)schedInfo[0], (String)schedInfo[1], xmlWriter);
		}

		if (mc.notifyDeliveries()) {
			Object[] notifyInfo = mc.getDeliveryCallback();
			writeCallbackInfo((String)notifyInfo[0], (ContentType)notifyInfo[1], xmlWriter);
		}
	}

	@Override
	protected
	void writeScheduleInfo(Date dateTime, String utcOffset, Object store) throws Exception {
		validateScheduleInfo(dateTime, utcOffset);

		XMLStreamWriter writer = (XMLStreamWriter)store;

		writer.writeStartElement("schedule");

		writer.writeStartElement("dateTime");
		writer.writeCharacters(dateTimeToStr(dateTime));
		writer.writeEndElement();

		if (utcOffset != null && !utcOffset.isEmpty()) {
			writer.writeStartElement("offset");
			writer.writeCharacters(utcOffset);
			writer.writeEndElement();
		}

		writer.writeEndElement();
	}

	@Override
	protected
	void writeCallbackInfo(String url, ContentType accept, Object store) throws Exception {
		validateDeliveryNotificationInfo(url, accept);

		XMLStreamWriter writer = (XMLStreamWriter)store;

		writer.writeStartElement("callback");

		writer.writeStartElement("url");
		writer.writeCharacters(url);
		writer.writeEndElement();

		writer.writeStartElement("accept");
		writer.writeCharacters(RequestUtil.getDataContentTypeLabel(accept));
		writer.writeEndElement();

		writer.writeEndElement();
	}

	@Override 
	public
	void writeDestinationsData(Composer mc, OutputStream os) throws Exception {
		if (mc == null) {
			throw new Exception ("Invalid reference to message object for writing destinations.");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter xmlWriter = createWriter(bos);

		writeDestinations(mc, xmlWriter);

		xmlWriter.flush();
		byte[] dataBytes = bos.toByteArray();
		bos.close();

		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(dataBytes, "UTF-8"));
		writeRequestData(_requestBody, os);
	}

	@Override
	protected 
	void writeDestinations(Composer mc, Object store) throws Exception {

		if (mc == null) {
			throw new Exception ("Invalid reference to container object for writing message destinations data.");
		}
		
		if (store == null || !(store instanceof XMLStreamWriter)) {
			throw new Exception ("Invalid store object for writing message destinations data.");
		}

		final ComposerDestinationsList dests = mc.getDestinations();

		if (dests.getCount() == 0) {
			throw new Exception ("There are no destinations for writing.");
		}

		XMLStreamWriter xmlWriter = (XMLStreamWriter)store;
		xmlWriter.writeStartElement("destinations");
		
		for (ComposerDestination cd : dests) {
			if (cd.getWriteMode() == DestinationMode.DM_NONE) {
				continue;
			}

			String destination = cd.getPhoneNumber();
			if (mc instanceof MessageComposer) {
				((MessageComposer)mc).validateDestinationSenderName(destination);
			}
			String messageId = cd.getMessageId();

			// For SMS type messages, this object may hold personalised field values
			Object destData = cd.getData();
			
			writeDestinationItem(destination, messageId, destData, xmlWriter);
		}

		xmlWriter.writeEndElement();
	}

	private 
	void writeDestinationItem (String phoneNumber, String messageId, Object data, XMLStreamWriter xmlWriter) throws Exception {
		if ((phoneNumber == null || phoneNumber.isEmpty()) && (messageId == null || messageId.isEmpty())) {
			throw new Exception ("Both destination and message identifier cannot be null for writing destination item info.");
		}

		xmlWriter.writeStartElement("to");
		
		// This tests for null, not emptiness: an empty messageId with null data takes the
		// child-element path, where the empty id is dropped and only <number> is written.
		if (messageId == null && data == null) {
			xmlWriter.writeCharacters(phoneNumber);
		} else {
			writeDestinationItemWithData(phoneNumber, messageId, data, xmlWriter);
		}

		xmlWriter.writeEndElement();
	}

	private 
	void writeDestinationItemWithData(String destination, String messageId, Object data, 
		XMLStreamWriter xmlWriter)
		throws Exception {

		if (messageId != null && !messageId.isEmpty()) {
			xmlWriter.writeStartElement("id");
			xmlWriter.writeCharacters(messageId);
			xmlWriter.writeEndElement();
		}
		
		if (destination != null && !destination.isEmpty()) {
			xmlWriter.writeStartElement("number");
			xmlWriter.writeCharacters(destination);
			xmlWriter.writeEndElement();
		}

		// instanceof is false for null and for any other type, so only PersonalisedValues data
		// adds a values element.
		if (data instanceof PersonalisedValues) {
			writeDestinationPersonalisedValues((PersonalisedValues)data, xmlWriter);
		}
	}

	private 
	void writeDestinationPersonalisedValues(PersonalisedValues pv, XMLStreamWriter xmlWriter)
		throws Exception {

		// There is no need in checking if pv != null as this is done in caller

		xmlWriter.writeStartElement("values");

		// Values are written in the order export returns them, one <value> element each.
		for (String value : pv.export()) {
			xmlWriter.writeStartElement("value");
			xmlWriter.writeCharacters(value);
			xmlWriter.writeEndElement();
		}
		
		xmlWriter.writeEndElement();
	}

	@Override
	public
	void writeDestinationsDeliveryRequest(List<String> messageIds, OutputStream os) throws Exception {
		if (messageIds == null || messageIds.isEmpty()) {
			throw new Exception ("Invalid or no destination identifiers for writing destinations delivery request data.");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter xmlWriter = createWriter(bos);

		xmlWriter.writeStartElement("destinations");

		for (int i = 0; i < messageIds.size(); i++) {
			String id = messageIds.get(i);

			if (id == null || id.isEmpty()) {
				throw new Exception(String.format("Invalid message identifier at index '%d'.", i));
			}

			xmlWriter.writeStartElement("id");
			xmlWriter.writeCharacters(id);
			xmlWriter.writeEndElement();
		}

		xmlWriter.writeEndElement();

		xmlWriter.flush();
		byte[] dataBytes = bos.toByteArray();
		bos.close();

		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(dataBytes, "UTF-8"));
		writeRequestData(_requestBody, os);

	}

	@Override
	public
	void writeScheduledMessagesLoadRequest(HashMap<String, Object> data, OutputStream os) 
		throws Exception {

		validateScheduledMessagesLoadData(data);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter xmlWriter = createWriter(bos);

		// A non-empty batch id takes precedence, and then category and date range are ignored. If
		// nothing matches, the body is just <request></request>.
		String batchId = (String)data.get("batch");
		if (batchId != null && !batchId.isEmpty()) {
			writeMessageBatchId(batchId, xmlWriter);
		} else {
			// Check for message category
			if (data.get("category") != null) {
				// write message category id
				xmlWriter.writeStartElement("category");
				// The category value must be a MessageCategory and is sent as its numeric id.
				xmlWriter.writeCharacters(Integer.toString(((MessageCategory)data.get("category")).getId()));
				xmlWriter.writeEndElement();
			}

			// check for date time specification
			if (data.get("dateFrom") != null && data.get("dateTo") != null) {
				Date dateFrom = (Date)data.get("dateFrom");
				Date dateTo = (Date)data.get("dateTo");

				xmlWriter.writeStartElement("dateTime");

				xmlWriter.writeStartElement("from");
				xmlWriter.writeCharacters(dateTimeToStr(dateFrom));
				xmlWriter.writeEndElement();

				xmlWriter.writeStartElement("to");
				xmlWriter.writeCharacters(dateTimeToStr(dateTo));				
				xmlWriter.writeEndElement();

				String utcOffset = (String)data.get("offset");
				if (utcOffset != null && !utcOffset.isEmpty()) {
					xmlWriter.writeStartElement("offset");
					xmlWriter.writeCharacters(utcOffset);
					xmlWriter.writeEndElement();
				}

				xmlWriter.writeEndElement();
			}
		}

		xmlWriter.flush();
		byte[] dataBytes = bos.toByteArray();
		bos.close();

		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(dataBytes, "UTF-8"));
		writeRequestData(_requestBody, os);

	}

	@Override
	public
	void writeScheduledMessageUpdateRequest(Composer mc, OutputStream os) throws Exception {
		if (mc == null) {
			throw new Exception("Invalid object reference for writing scheduled message update data.");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLStreamWriter xmlWriter = createWriter(bos);

		MessageCategory category = mc.getCategory();

		if (category == MessageCategory.SMS || category == MessageCategory.USSD) {
			
			writeSMSProperties((SMSComposer)mc, xmlWriter);
		} else {
			writeVoiceProperties((VoiceComposer)mc, xmlWriter);
		}

		// Check for destinations existence
		if (mc.getDestinationsCount() > 0) {
			writeScheduledMessageDestinations(mc, xmlWriter);
		}

		xmlWriter.flush();
		byte[] dataBytes = bos.toByteArray();
		bos.close();

		_requestBody = REQ_STR_TPL.replace(DATA_PLACEHOLDER, new String(dataBytes, "UTF-8"));
		writeRequestData(_requestBody, os);
	}

	private
	void writeScheduledMessageDestinations(Composer mc, XMLStreamWriter xmlWriter) throws Exception {
		final ComposerDestinationsList dests = mc.getDestinations();

		if (dests == null || dests.isEmpty()) {
			return;
		}

		List<ComposerDestination> addList = new ArrayList<ComposerDestination>();
		List<ComposerDestination> updateList = new ArrayList<ComposerDestination>();
		List<ComposerDestination> deleteList = new ArrayList<ComposerDestination>();

		for (ComposerDestination cd : dests) {
			DestinationMode destMode = cd.getWriteMode();
			if (destMode == DestinationMode.DM_NONE) {
				continue;
			}

			String phoneNumber = cd.getPhoneNumber();
			((MessageComposer)mc).validateDestinationSenderName(phoneNumber);

			switch (destMode) {
				case DM_ADD:
					addList.add(cd);
					break;
				case DM_UPDATE:
					updateList.add(cd);
					break;
				case DM_DELETE:
					deleteList.add(cd);
					break;
				default:
					break;
			}
		}

		xmlWriter.writeStartElement("destinations");

		writeDestinationGroup("add", addList, false, xmlWriter);
		writeDestinationGroup("update", updateList, false, xmlWriter);
		// Delete entries carry only the message id: with null number and data,
		// writeDestinationItem writes <to><id>…</id></to>, and it throws when the id is null or
		// empty.
		writeDestinationGroup("delete", deleteList, true, xmlWriter);

		xmlWriter.writeEndElement();
	}

	private
	void writeDestinationGroup(String group, List<ComposerDestination> items, boolean idOnly, XMLStreamWriter xmlWriter) throws Exception {
		if (items.isEmpty()) {
			return;
		}

		xmlWriter.writeStartElement(group);

		for (ComposerDestination cd : items) {
			if (idOnly) {
				writeDestinationItem(null, cd.getMessageId(), null, xmlWriter);
			} else {
				writeDestinationItem(cd.getPhoneNumber(), cd.getMessageId(), cd.getData(), xmlWriter);
			}
		}

		xmlWriter.writeEndElement();
	}

	private
	void writeMessageBatchId(String batchId, XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement("batch");
		xmlWriter.writeCharacters(batchId);
		xmlWriter.writeEndElement();
	}
}
