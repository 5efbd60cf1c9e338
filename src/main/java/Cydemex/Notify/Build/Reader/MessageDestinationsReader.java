package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads message destinations.
 */
public class MessageDestinationsReader
{

    /**
     * Set once the closing destinations tag is read. After that getNextItem returns null even if
     * the stream has more events, which leaves an outer reader free to carry on from there.
     */
    private boolean _done = false;
    private XMLStreamReader _xmlReader = null;

    /**
     * Sets the reader for reading message destinations.
     *
     * @param data XML message destinations.
     * @throws Exception A fault occurred during the operation.
     *
     */
    public void setData(Object data) throws Exception
    {

        // Only a String is accepted here. An XMLStreamReader whose declared type is Object also
        // lands in this overload and is rejected, so pass readers with their real type.
        if (data == null || (!(data instanceof String)))
        {
            throw new Exception("Invalid object reference for reading message destinations.");
        }

        String fragment = (String) data;

        // Validate the fragment
        validateData(fragment);

        // Create a stream reader for the contents
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // DTDs and external entities are turned off so the fragment cannot pull in outside
        // content.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        InputStream is = new ByteArrayInputStream(fragment.getBytes("UTF-8"));
        XMLStreamReader reader = xif.createXMLStreamReader(is);
        // Closing a ByteArrayInputStream has no effect, so the stream reader can still read the
        // bytes.
        is.close();

        // Both overloads store the reader the same way.
        this.setData(reader);
    }

    /**
     * Sets the reader for reading message destinations.
     *
     * @param reader A reader to message destinations in XML.
     * @throws Exception
     */
    public void setData(XMLStreamReader reader) throws Exception
    {
        if (reader == null)
        {
            throw new Exception("Invalid object reference for reading message destinations.");
        }

        this._xmlReader = reader;
    }

    /**
     * Gets the next destination from the reader.
     *
     * @return MessageDestination object.
     * @throws Exception
     */
    public MessageDestination getNextItem() throws Exception
    {

        // setData must be called before items are read.
        if (_xmlReader == null)
        {
            throw new Exception("Invalid reference to data reader for next destination item.");
        }

        // Stops at the end of the stream or at the closing destinations tag, whichever comes
        // first.
        while (_xmlReader.hasNext() && (!_done))
        {
            int event = _xmlReader.next();

            if (event == XMLStreamConstants.START_ELEMENT)
            {

                if (_xmlReader.getLocalName().equalsIgnoreCase("item"))
                {
                    String nodeText = XMLUtil.readNodeOuterXML(_xmlReader, "item");
                    // An item with empty text, or with no recognised child, is skipped and the loop
                    // moves on to the next event.
                    if ((nodeText != null) && (!nodeText.isEmpty()))
                    {
                        MessageDestination dest = readDestinationItem(nodeText);
                        if (dest != null)
                        {
                            return dest;
                        }
                    }
                }
            }
            else if (event == XMLStreamConstants.END_ELEMENT)
            {

                String nodeName = _xmlReader.getLocalName();
                if (nodeName.equalsIgnoreCase("destinations"))
                {
                    // End of message destinations
                    _done = true;
                }
            }
        }

        // Null means no more items. Callers loop until they get it.
        return null;
    }

    /**
     * Reads the contents of a destination item.
     *
     * @param nodeText Source text as XML.
     * @throws Exception A fault occurred during the routine.
     */
    private MessageDestination readDestinationItem(String nodeText) throws Exception
    {

        MessageDestination dest = null;
        XPath xpath = XPathFactory.newInstance().newXPath();
        HashMap<String, Object> destInfo = new HashMap<String, Object>();

        // Create the XML document for reading
        Document xmlDoc = XMLUtil.createXMLDocument(nodeText);
        Node result;

        // Start reading the XML document
        // to get information for the destination item
        result = (Node) xpath.compile("item/to").evaluate(xmlDoc, XPathConstants.NODE);
        // Every child is optional. A missing node leaves its key out of the map, and text values
        // are stored as strings.
        if (result != null)
        {
            destInfo.put("phoneNumber", result.getTextContent());
        }

        result = (Node) xpath.compile("item/country").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            destInfo.put("country", result.getTextContent());
        }

        result = (Node) xpath.compile("item/id").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            destInfo.put("messageId", result.getTextContent());
        }

        result = (Node) xpath.compile("item/message").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            destInfo.put("message", result.getTextContent());
        }

        result = (Node) xpath.compile("item/status").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            // A status node must have a numeric id child. Text that is not a number throws
            // NumberFormatException.
            Node statusId = (Node) xpath.compile("id").evaluate(result, XPathConstants.NODE);
            int id = Integer.parseInt(statusId.getTextContent());
            if (!DestinationStatus.isDefined(id))
            {
                throw new Exception(String.format("Unknown status identifier '%d' for destination.", id));
            }
            // The status is stored as a raw int, while the validation below is stored as its enum
            // value.
            destInfo.put("statusId", id);
        }

        result = (Node) xpath.compile("item/validation").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            Node valId = (Node) xpath.compile("id").evaluate(result, XPathConstants.NODE);
            int id = Integer.parseInt(valId.getTextContent());
            if (!DestinationValidation.isDefined(id))
            {
                throw new Exception(String.format("Unknown validation identifier '%d' for destination", id));
            }
            destInfo.put("destValidation", DestinationValidation.fromInt(id));
        }

        result = (Node) xpath.compile("item/messageCount").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            // The count is kept as text and not parsed.
            destInfo.put("messageCount", result.getTextContent());
        }

        result = (Node) xpath.compile("item/submitDateTime").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            destInfo.put("submitDateTime", result.getTextContent());
        }

        result = (Node) xpath.compile("item/reportDateTime").evaluate(xmlDoc, XPathConstants.NODE);
        if (result != null)
        {
            destInfo.put("reportDateTime", result.getTextContent());
        }

        // Properties nodes - personalisation
        NodeList resultNodes;
        resultNodes = (NodeList) xpath.compile("item/values/value").evaluate(xmlDoc, XPathConstants.NODESET);
        // Values are kept in document order. For example, three value nodes give a three-element
        // array with indexes 0 to 2.
        if ((resultNodes != null) && (resultNodes.getLength() > 0))
        {
            String[] values = new String[resultNodes.getLength()];
            for (int i = 0; i < resultNodes.getLength(); i++)
            {
                values[i] = resultNodes.item(i).getTextContent();
            }

            destInfo.put("psndValues", new PersonalisedValues(values));
        }

        // Check if any information was set for the destination
        // and create an instance to represent the destination
        if (destInfo.size() > 0)
        {
            dest = MessageDestination.create(destInfo);
        }

        // If no recognised child was found this is null, and getNextItem skips the item.
        return dest;
    }

    // Validate data fragment
    private void validateData(String textData) throws Exception
    {
        String re_text = "<destinations>(<item>.+</item>)+</destinations>";
    }
}
