package Cydemex.Notify.Utils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;

/**
 * Builds DOM documents from response fragments and copies elements out of a stream reader.
 */
public final class XMLUtil
{
    private XMLUtil()
    {
    }
    
    /**
     * DTDs and external entities are off, as in the stream readers.
     */
    public static Document createXMLDocument(String xmlText) throws Exception
    {
        if(xmlText == null || xmlText.isEmpty())
            throw new Exception("Invalid XML text for creating document.");
        
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlText.getBytes(RequestUtil.DEFAULT_TEXT_ENCODING)));
    }
    
    /**
     * The reader must sit on the start tag of nodeName. The element is copied with its tags and
     * escaped text and no added white space, and the reader is left on its end tag, so the caller
     * goes on reading after it.
     */
    public static String readNodeOuterXML(XMLStreamReader reader, String nodeName) throws Exception
    {
        if(reader.getEventType() != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equalsIgnoreCase(nodeName))
            throw new Exception(String.format("Reader is not on the start of node '%s'.", nodeName));
        
        final StringBuilder sb = new StringBuilder();
        int depth = 0;
        
        while(true)
        {
            switch(reader.getEventType())
            {
                case XMLStreamConstants.START_ELEMENT:
                    depth += 1;
                    sb.append('<').append(reader.getLocalName());
                    for(int i = 0; i < reader.getAttributeCount(); ++i)
                        sb.append(String.format(" %s=\"%s\"", reader.getAttributeLocalName(i), escape(reader.getAttributeValue(i)).replace("\"", "&quot;")));
                    sb.append('>');
                    break;
                    
                case XMLStreamConstants.END_ELEMENT:
                    depth -= 1;
                    sb.append("</").append(reader.getLocalName()).append('>');
                    if(depth == 0)
                        return sb.toString();
                    break;
                    
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    sb.append(escape(reader.getText()));
                    break;
                    
                default:
            }
            
            if(!reader.hasNext())
                throw new Exception(String.format("Node '%s' has no end tag.", nodeName));
            
            reader.next();
        }
    }
    
    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
