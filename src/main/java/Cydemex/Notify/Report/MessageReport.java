/*
 * Base for message reports read from a string-keyed map. A subclass factory creates the instance
 * and calls setCommonProperties, which copies the batch, category, delivery and destinations
 * entries into fields that the getters expose.
 */
package Cydemex.Notify.Report;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Enums.MessageCategory;

import java.util.HashMap;

public abstract class MessageReport {
	protected MessageReport() {
	}
	
	/**
	 * Only keys present in the map are applied, and absent keys keep the field defaults. Values
	 * are cast straight to the field types, so a wrongly typed entry throws ClassCastException. A
	 * null under batch or delivery throws NullPointerException.
	 */
	protected void setCommonProperties(HashMap<String, Object> properties)
			throws Exception {
		if (properties.containsKey("batch")) {
			_batchId = properties.get("batch").toString();
		}

		if (properties.containsKey("category")) {
			_category = (MessageCategory) properties.get("category");
		}

		if (properties.containsKey("delivery")) {
			_deliveryReport = (Boolean) properties.get("delivery");
		}

		if (properties.containsKey("destinations")) {
			_destinations = (MessageDestinationsList) properties
					.get("destinations");
		}
	}

	public String getBatchId() {
		return _batchId;
	}

	public MessageCategory getCategory() {
		return _category;
	}

	public boolean isDeliveryReport() {
		return _deliveryReport;
	}

	public int getDestinationsCount() {
		return _destinations.getCount();
	}

	public MessageDestinationsList getDestinations() {
		return _destinations;
	}

	private String _batchId = null;
	private MessageCategory _category;
	private boolean _deliveryReport = false;
	private MessageDestinationsList _destinations = new MessageDestinationsList();
}
