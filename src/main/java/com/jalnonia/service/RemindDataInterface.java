package com.jalnonia.service;

/**
 * What the screens ask of the bound RemindService. Items are saved as
 * "company_order_state_lastedTime" and known by their id "company_order".
 */
public interface RemindDataInterface {

	public boolean saveRemindItem(String data);

	public boolean deleteRemindItem(String id);

	public boolean removeItemNewSymbol(String item);

	/** Ids with news, each followed by "#". */
	public String getNewSymbolItems();

	/** "state_lastedTime" of a tracked item, or null. */
	public String getRemindItemData(String id);

	/** The cached tracking XML of an item with news, or null. */
	public String getXMLResultAsStringById(String id);
}
