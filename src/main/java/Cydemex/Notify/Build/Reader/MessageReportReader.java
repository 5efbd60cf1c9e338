package Cydemex.Notify.Build.Reader;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Report.MessageReport;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a message report from the source XML.
 *
 */
public class MessageReportReader
{

    private XMLStreamReader _xmlReader = null;
    /**
     * Shared by getNextReport and read. Once either one sees its closing tag, both return null
     * from then on.
     */
    private boolean _done = false;
    private String _xmlData;

    /**
     * Sets the data for creating a message report.
     *
     * @param data XML text of the message report
     * @throws Exception The message report data contains invalid information
     */
    public void setData(Object data) throws Exception
    {

        // Only String data is accepted.
        if (data == null || (!(data instanceof String)))
        {
            throw new Exception("Invalid data for reading message report.");
        }

        String fragment = (String) data;
        // Validate the contents of the XML fragment
        validateXMLFragment(fragment);
        this._xmlData = fragment;

        // Create the XMLStreamReader for reading the fragment
        InputStream is = new ByteArrayInputStream(fragment.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING));
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // DTDs and external entities are off so the report cannot pull in outside content.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        this._xmlReader = xif.createXMLStreamReader(is);
    }

    /**
     * Creates a message report object from the populated XML stream.
     *
     * @return MessageReport object
     * @throws Exception
     */
    public MessageReport getNextReport() throws Exception
    {

        // setData must be called first.
        if (_xmlReader == null)
        {
            throw new Exception("Invalid object reference for creating message report item.");
        }

        // Stops at the stream end or at the closing messages tag.
        while (_xmlReader.hasNext() && (!_done))
        {
            int event = _xmlReader.next();

            switch (event)
            {
                case XMLStreamConstants.START_ELEMENT:
                    if (_xmlReader.getLocalName().equalsIgnoreCase("message"))
                    {
                        return readMessageReport(_xmlReader);
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if (_xmlReader.getLocalName().equalsIgnoreCase("messages"))
                    {
                        _done = true;
                    }
                    break;

                default:
            }
        }

        return null;
    }

    //
    // Validates the data for creating a message report
    // instance.
    private void validateXMLFragment(String fragment) throws Exception
    {
    }

    /**
     * Reads message report properties from the source xml.
     *
     * @return MessageReport object
     * @throws Exception
     */
    private MessageReport readMessageReport(XMLStreamReader reader) throws Exception
    {

        MessageReport report = null;
        boolean readEnded = false;

        // A report is built only when the reader sits on a data start element, or on a message one
        // as getNextReport gives. Otherwise this returns null without moving the reader.
        String rootName = reader.getLocalName();
        if (rootName.equalsIgnoreCase("data") || rootName.equalsIgnoreCase("message"))
        {
            HashMap<String, Object> hm = new HashMap<String, Object>();

            // Reads until the element's closing tag. Unrecognised elements are passed over, but any
            // recognised names nested inside them are still read.
            while (reader.hasNext() && (!readEnded))
            {
                int event = reader.next();
                String nodeName;

                switch (event)
                {
                    case XMLStreamConstants.START_ELEMENT:
                        nodeName = reader.getLocalName();

                        // getElementText reads the element's text and leaves the reader on its end
                        // tag. It throws if the element holds child elements.
                        if (nodeName.equalsIgnoreCase("batch"))
                        {
                            hm.put("batch", reader.getElementText());
                        } else if (nodeName.equalsIgnoreCase("category"))
                        {
                            hm.put("category", MessageUtil.messageCategoryToEnum(reader.getElementText()));
                        } else if (nodeName.equalsIgnoreCase("text"))
                        {
                            hm.put("text", reader.getElementText());
                        } else if (nodeName.equalsIgnoreCase("type"))
                        {
                            // Both type and destinationscount must be integers, or
                            // NumberFormatException is thrown.
                            hm.put("type", Integer.parseInt(reader.getElementText()));
                        } else if (nodeName.equalsIgnoreCase("sender"))
                        {
                            hm.put("sender", reader.getElementText());
                        } else if (nodeName.equalsIgnoreCase("personalised"))
                        {
                            // As with delivery below, only "true" in any letter case gives true.
                            hm.put("personalised", reader.getElementText().equalsIgnoreCase("true"));
                        } else if (nodeName.equalsIgnoreCase("delivery"))
                        {
                            hm.put("delivery", reader.getElementText().equalsIgnoreCase("true"));
                        } else if (nodeName.equalsIgnoreCase("destinationscount"))
                        {
                            // Load the number of destinations available in the message
                            int destsCount = Integer.parseInt(reader.getElementText());
                            hm.put("destsCount", destsCount);
                        } else if (nodeName.equalsIgnoreCase("destinations"))
                        {
                            // Read all the available message destinations
                            // and create a list of the values found
                            MessageDestinationsList destsList = readMessageDestinations(reader);
                            // The destinations reader works on this same stream and stops at the
                            // closing destinations tag, so this loop resumes right after it.
                            hm.put("destinations", destsList);
                        }
                        break;

                    case XMLStreamConstants.END_ELEMENT:
                        if (reader.getLocalName().equalsIgnoreCase(rootName))
                        {
                            readEnded = true;
                        }
                        break;

                    default:
                }
            }

            // Check if any values were loaded
            // and create the equivalent object
            // representing the message report
            if (hm.size() > 0)
            {
                // A report is created only if at least one recognised element was read. Otherwise
                // null is returned.
                report = MessageUtil.createReport(hm);
            }
        }

        return report;
    }

    /**
     * Reads message destinations from the source.
     *
     * @param reader XMLStreamReader for reading message destinations.
     * @return MessageDestinationsList object containing message destinations
     * @throws Exception Error occurred during the reading of the items
     */
    private MessageDestinationsList readMessageDestinations(XMLStreamReader reader) throws Exception
    {

        MessageDestinationsList destsList = null;

        if (reader.getLocalName().equalsIgnoreCase("destinations"))
        {
            // Set the list to use for reading message destinations
            destsList = new MessageDestinationsList();

            // Set the XML reader for reading the message destinations
            // and getting individual items
            MessageDestinationsReader destsReader = new MessageDestinationsReader();
            // The stream is shared, not copied, so items read here are consumed from the outer
            // reader.
            destsReader.setData(reader);

            MessageDestination msgDest;
            while ((msgDest = destsReader.getNextItem()) != null)
            {
                // Add message destination item to the list
                destsList.add(msgDest);
            }
        }

        // Null only if the reader was not positioned on a destinations element.
        return destsList;
    }

    /**
     * Reads a message report from the populated source data.
     *
     * @return MessageReport object representing a single report
     * @throws Exception Communication or source error occurred during the
     * operation
     */
    public MessageReport read() throws Exception
    {

        // setData must be called first.
        if (_xmlReader == null)
        {
            throw new Exception("Invalid object reference for creating message report item.");
        }

        while (_xmlReader.hasNext() && (!_done))
        {
            int event = _xmlReader.next();

            switch (event)
            {
                case XMLStreamConstants.START_ELEMENT:
                    if (_xmlReader.getLocalName().equalsIgnoreCase("data"))
                    {
                        // Returns on the first data element found, so one call reads one report.
                        return readMessageReport(_xmlReader);
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if (_xmlReader.getLocalName().equalsIgnoreCase("data"))
                    {
                        _done = true;
                    }
                    break;

                default:
            }
        }

        // Null when no data element remains.
        return null;
    }
}
