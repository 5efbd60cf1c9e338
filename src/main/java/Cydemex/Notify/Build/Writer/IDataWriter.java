/*
 * Declares the request-body operations each writer offers: message sends for SMS, voice and USSD,
 * destination-only and delivery-status bodies, and loading or updating scheduled messages. Every
 * method writes its encoded body to the given output stream, and DataWriter.create chooses which
 * implementation serves a given content type.
 */
package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.Composer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.USSDComposer;
import Cydemex.Notify.Compose.VoiceComposer;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
*  The interface supports building of request payload data for the various value-based
*  content models.
*/
public interface IDataWriter 
{
    void writeScheduledMessageUpdateRequest(Composer mc, OutputStream requestStream) throws Exception;
    void writeScheduledMessagesLoadRequest(HashMap<String, Object> requestData, OutputStream requestStream) throws Exception;
    void writeDestinationsData(Composer cmps, OutputStream requestStream) throws Exception;
    void writeSMSRequest(SMSComposer mc, OutputStream requestStream) throws Exception;
    void writeVoiceRequest(VoiceComposer mc, OutputStream requestStream) throws Exception;
    void writeUSSDRequest(USSDComposer mc, OutputStream requestStream) throws Exception;
    void writeDestinationsDeliveryRequest(List<String> messageIds, OutputStream requestStream) throws Exception;
}
