package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.SMSType;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Utils.RequestUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Used for reading message properties from an XML Document
 * and for building a MessageComposerList list.
 */
public class MessagePropertiesReader
{

    /**
     * Optional. It is added to the composer properties only when set.
     */
    private AuthProfile _authProfile = null;
    private XMLStreamReader _xmlReader = null;
    private boolean _isScheduled = false;
    /**
     * Set at the closing data tag and never reset. A later setDataFragment call on the same
     * instance yields no messages.
     */
    private boolean _done = false;

    /**
     * Sets an authentication profile for scheduling messages.
     *
     * @param authProfile AuthProfile used for authenticating a client
     * @throws Exception An invalid reference was submitted
     *
     * @see AuthProfile
     */
    public void setAuthProfile(AuthProfile authProfile) throws Exception
    {
        // Null is refused. Leaving the profile unset is allowed.
        if (authProfile == null)
        {
            throw new Exception("Invalid reference to authentication profile object.");
        }

        this._authProfile = authProfile;
    }

    /**
     * Must be called before getMessages. The text is encoded with
     * RequestUtil.DEFAULT_TEXT_ENCODING before parsing.
     */
    public void setDataFragment(String dataFragment) throws Exception
    {

        // Convert the XML text into a stream
        // for feeding to the message XML reader
        InputStream is = new ByteArrayInputStream(
                dataFragment.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));

        // Create the stream reader for reading
        // the contents of the fragment
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // DTDs and external entities are off so the fragment cannot pull in outside content.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        this._xmlReader = xif.createXMLStreamReader(is);
    }

    /**
     * Sets whether the messages to be read are scheduled.
     *
     * @param scheduled
     */
    public void isScheduled(boolean scheduled)
    {
        this._isScheduled = scheduled;
    }

    /**
     * Reads a message fragment for a <em>text</em> or <em>voice</em> message.
     *
     * @param messageFragment Source XML fragment to a message Composer.
     * @return MessageComposer object as a fully parsed object.
     * @throws Exception Error occurred while reading the message item
     */
    private Composer readMessage(String messageFragment) throws Exception
    {
        Document xmlDoc = XMLUtil.createXMLDocument(messageFragment);
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node result;

        // Read a batch identifier for a message group
        result = (Node) xpath.compile("message/batch").evaluate(xmlDoc, XPathConstants.NODE);
        // A message must have a batch child. Without one this line throws NullPointerException.
        String batchId = result.getTextContent();

        result = (Node) xpath.compile("message/category").evaluate(xmlDoc, XPathConstants.NODE);
        if (result == null)
        {
            throw new Exception("Message category node was not found.");
        }

        // Based on the message category (SMS or VOICE),
        // create the correct message object for usage
        MessageCategory category = MessageCategory.fromInt(Integer.parseInt(result.getTextContent()));

        // Build the properties for creating a new message composer
        HashMap<String, Object> hm = new HashMap<String, Object>();

        hm.put("batch", batchId);
        // Composers are marked as scheduled when isScheduled(true) was called.
        hm.put("scheduled", _isScheduled);
        if (_authProfile != null)
        {
            hm.put("authProfile", _authProfile);
        }

        // Create the correct message composer object
        // and continue reading the message
        MessageComposer mc;
        // Any category other than SMS builds a voice composer. The category key is only added for
        // SMS.
        if (category == MessageCategory.SMS)
        {
            hm.put("category", category);
            mc = SMSComposer.create(hm);
            // Type-specific properties are set before the common ones.
            setTextMessageProperties((SMSComposer) mc, xmlDoc);
        } else
        {
            mc = VoiceComposer.create(hm);
            setVoiceMessageProperties((VoiceComposer) mc, xmlDoc);
        }

        // Set properties general properties
        setCommonMessageProperties(mc, xmlDoc);

        return mc;
    }

    /**
     * Sets the private properties from an SMSComposer instance with the
     * properties read from a Document object.
     *
     * @param tmc Reference to a SMSComposer instance
     * @param xmlDoc Document object as read from an XML message source
     * @throws Exception Error occurred during the populating of the properties
     * with values
     */
    private void setTextMessageProperties(SMSComposer tmc, Document xmlDoc) throws Exception
    {

        XPath xpath = XPathFactory.newInstance().newXPath();
        Node result;

        // A text message must have both text and type children. The type must be an integer
        // accepted by SMSType.fromInt.
        result = (Node) xpath.compile("message/text").evaluate(xmlDoc, XPathConstants.NODE);
        String messageText = result.getTextContent();

        result = (Node) xpath.compile("message/type").evaluate(xmlDoc, XPathConstants.NODE);
        SMSType type = SMSType.fromInt(Integer.parseInt(result.getTextContent()));
        tmc.setSMSType(type);

        // Check whether the message should be personalised
        boolean personalise = false;
        result = (Node) xpath.compile("message/personalise").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            // Only "true", in any letter case, turns personalisation on. A missing node or any
            // other value leaves it off.
            personalise = result.getTextContent().equalsIgnoreCase("true") ? true : false;
        }

        // Set the message with the specified parameters
        tmc.setMessage(messageText, personalise);
    }

    /**
     * Sets the private properties from an VoiceComposer instance with the
     * properties read from a Document object.
     *
     * @param vmc Reference to a VoiceComposer instance
     * @param xmlDoc Document object as read from an XML message source
     * @throws Exception Error occurred during the populating of the properties
     * with values
     */
    private void setVoiceMessageProperties(VoiceComposer vmc, Document xmlDoc) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node result = (Node) xpath.compile("message/template").evaluate(xmlDoc, XPathConstants.NODE);

        // A message sent as an offline voice file alone has no template.
        if (result != null)
        {
            vmc.setTemplateReference(result.getTextContent());
        }
    }

    /**
     * Reads properties from a source document which are common
     * to all messages objects.
     *
     * @param mc MessageComposer object as loaded from an XML document.
     * @throws Exception Error occurred during the loading of properties
     */
    private void setCommonMessageProperties(MessageComposer mc, Document xmlDoc) throws Exception
    {

        // Message scheduling
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node result;

        SimpleDateFormat sdf;
        Date dateTime = null;
        String utcOffset = null;
        // This holds for any non-null composer, so only a null mc skips scheduling.
        if (mc instanceof MessageComposer)
        {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            sdf = new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT);

            result = (Node) xpath.compile("message/schedule/dateTime").evaluate(xmlDoc, XPathConstants.NODE);
            if (result == null)
            {
                throw new Exception("Message schedule date and time node was not found.");
            }

            // The text must match RequestUtil.DATE_TIME_FORMAT, or parse throws ParseException.
            dateTime = sdf.parse(result.getTextContent());
            result = (Node) xpath.compile("message/schedule/offset").evaluate(xmlDoc, XPathConstants.NODE);
            // The offset node is required once a dateTime exists. Its text is passed on unchanged.
            utcOffset = result.getTextContent();

            mc.setScheduleDateTime(dateTime, utcOffset);

            // Read the sending identifier of the message
            // if required.
            result = (Node) xpath.compile("message/sender").evaluate(xmlDoc, XPathConstants.NODE);
            // The sender is optional.
            if (result != null)
            {
                mc.setSender(result.getTextContent());
            }

            // Read the client delivery or message call back details
            result = (Node) xpath.compile("message/callback/url").evaluate(xmlDoc, XPathConstants.NODE);
            // The callback is optional. When a url is present, an accept node must also be
            // present, and its label is converted to a content type.
            if (result != null)
            {
                String notifyURL = result.getTextContent();

                result = (Node) xpath.compile("message/callback/accept").evaluate(xmlDoc, XPathConstants.NODE);
                String notifyContentType = result.getTextContent();

                mc.setDeliveryCallback(notifyURL,
                        RequestUtil.getDataContentTypeFromLabel(notifyContentType));
            }
        }
    }

    /**
     * Gets the next message Composer from the XML reader.
     *
     * @return MessageComposer object
     * @throws Exception
     */
    private Composer getNextMessage() throws Exception
    {
        // Ends at the stream end or at the closing data tag. Each call returns at most one
        // message.
        while ((!_done) && (this._xmlReader.hasNext()))
        {
            int event = _xmlReader.next();

            // Use a switch to select to different action
            switch (event)
            {
                // Element names are compared without regard to case.
                case XMLStreamConstants.START_ELEMENT:
                    // Start to read a new messaging item.
                    if (_xmlReader.getLocalName().equalsIgnoreCase("message"))
                    {
                        // Read message item and create a message instance
                        String messageXML = XMLUtil.readNodeOuterXML(_xmlReader, "message");
                        return readMessage(messageXML);
                    }

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    String nodeName = _xmlReader.getLocalName();
                    if (nodeName.equalsIgnoreCase("data"))
                    {
                        // End of messages
                        this._done = true;
                    }

                default:
            }
        }

        // Null means no more messages.
        return null;
    }

    /**
     * Gets a list of all the available messages in the XML
     * document populated for reading.
     *
     * @return MessageComposerList object
     * @throws Exception The reading of messages from the data was not possible
     */
    public MessageComposerList getMessages() throws Exception
    {

        MessageComposerList msgsList = new MessageComposerList();

        Composer mc;
        // Collects until getNextMessage returns null. A fragment with no message elements gives an
        // empty list.
        while ((mc = getNextMessage()) != null)
        {
            msgsList.add(mc);
        }

        return msgsList;
    }
}
