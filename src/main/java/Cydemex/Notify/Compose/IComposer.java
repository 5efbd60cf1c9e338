/*
 * Declares the contract for managing message destinations, looked up by phone number and, in
 * several methods, by message id. Numbers can be added one at a time or in bulk from a string, an
 * array or a List. They can then be queried, updated or removed, next to lookups for the default
 * prefix, country, time zone, category and route countries. Every method may throw a checked
 * Exception.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;

import java.util.List;

public interface IComposer {
	
	/**
	 * The four single-number overloads differ only in whether a countryRouteCodeIncluded flag and
	 * a message id are supplied, and each returns a NumberAddInfo value.
	 */
	NumberAddInfo addDestination(String phoneNumber) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, boolean countryRouteCodeIncluded) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, String messageId) throws Exception;
	NumberAddInfo addDestination(String phoneNumber, boolean countryRouteCodeIncluded, String messageId) throws Exception;
	int addDestinationsFromTextStream(String csvFileNumbers) throws Exception;
	/**
	 * Bulk adds return an int for the whole batch rather than a NumberAddInfo for each number.
	 */
	int addDestinationsFromCollection(String[] phoneNumbers) throws Exception;
	int addDestinationsFromCollection(String[] phoneNumbers, boolean countryRouteCodeIncluded) throws Exception;
	int addDestinationsFromCollection(List<String> phoneNumbers) throws Exception;
	int addDestinationsFromCollection(List<String> phoneNumbers, boolean countryRouteCodeIncluded) throws Exception;
	String getDestinationCountry(String phoneNumber) throws Exception;
	String[] getDefaultDestinationCountry() throws Exception;
	String[] getDefaultTimeZone() throws Exception;
	ComposerDestinationsList getDestinations() throws Exception;
	int getDestinationsCount() throws Exception;
	DestinationMode getDestinationWriteMode(String phoneNumber) throws Exception;
	DestinationMode getDestinationWriteModeById(String messageId) throws Exception;
	boolean destinationExists(String phoneNumber) throws Exception;
	void clearDestinations() throws Exception;
	boolean removeDestination(String phoneNumber) throws Exception;
	boolean removeDestinationById(String messageId) throws Exception;
	void setDefaultNumberPrefix(String prefix) throws Exception;
	String getDefaultNumberPrefix() throws Exception;
	MessageCategory getCategory() throws Exception;
	List<String[]> getRouteCountries() throws Exception;
	boolean updateDestination(String prePhoneNumber, String newPhoneNumber) throws Exception;
	boolean updateDestinationById(String messageId, String newPhoneNumber) throws Exception;
	
}
