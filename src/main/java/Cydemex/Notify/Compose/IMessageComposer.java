/*
 * Declares sender, message text, delivery-callback and per-number message-id operations;
 * MessageComposer implements it, rejecting empty senders and messages and accepting only XML, JSON
 * or WWW_URL_ENCODED callback formats.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Enums.ContentType;

public interface IMessageComposer {
	
	void setSender(String sender) throws Exception;
	String getSender() throws Exception;
	boolean notifyDeliveries() throws Exception;
	Object[] getDeliveryCallback() throws Exception;
	void setDeliveryCallback(String deliveryCallback, ContentType acceptFormat) throws Exception;
	void validateDestinationSenderName(String phoneNumber) throws Exception;
	void setMessage(String message) throws Exception;
	String getMessage() throws Exception;
	String getMessageId(String phoneNumber) throws Exception;
	boolean messageIdExists(String messageId) throws Exception;
	
}
