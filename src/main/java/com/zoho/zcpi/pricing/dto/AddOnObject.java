/*
 * Holds add-on quantities in two levels: add-on type key, then add-on key, then value. Callers
 * fill it per entry or per whole type map and later read single values or sums across types. The
 * STORE type is special. Reading its map fills a missing or empty entry from
 * PricingConfig.getFullAddOnMap, and getOtherAddonValue leaves it out of the sum. A value of -1 is
 * carried through that sum instead of being added.
 */
package com.zoho.zcpi.pricing.dto;

import com.zoho.zcpi.pricing.component.PlanAddOn;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.util.PricingConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AddOnObject {

	/**
	 * Outer key is AddOnType.getKey(), inner key is PlanAddOn.getKey(); getFullAddonMap returns
	 * this map itself, so callers can change it directly.
	 */
	private Map<Integer, Map<Integer, Long>> fullAddonMap;

	public AddOnObject() {
		fullAddonMap = new HashMap<Integer, Map<Integer, Long>>();
	}

	/**
	 * Creates the inner map for the type on first use, then overwrites any earlier value for the
	 * same add-on key.
	 */
	public void addAddonEntity(AddOnType addOnType, PlanAddOn addOnEnu, Long value) {
		if (!fullAddonMap.containsKey(addOnType.getKey())) {
			fullAddonMap.put(addOnType.getKey(), new HashMap<Integer, Long>());
		}
		fullAddonMap.get(addOnType.getKey()).put(addOnEnu.getKey(), value);
	}

	/**
	 * Replaces the whole inner map for the type with the caller's own map object, so later changes
	 * the caller makes to that map show up here; null is stored as an empty map instead.
	 */
	public void addAddonMap(AddOnType addOnType, Map<Integer, Long> addonMap) {
		addonMap = (addonMap != null) ? addonMap : new HashMap<Integer, Long>();
		fullAddonMap.put(addOnType.getKey(), addonMap);

	}

	/**
	 * Only STORE gets a fallback: a missing, null or empty map is replaced by
	 * PricingConfig.getFullAddOnMap() and kept. Other types return null when they were never
	 * added.
	 */
	public Map<Integer, Long> getAddonMap(AddOnType addonType) {
		if (addonType == AddOnType.STORE) {
			if (!fullAddonMap.containsKey(addonType.getKey()) || fullAddonMap.get(addonType.getKey()) == null
					|| fullAddonMap.get(addonType.getKey()).isEmpty()) {
				fullAddonMap.put(addonType.getKey(), PricingConfig.getFullAddOnMap());
			}
		}
		return fullAddonMap.get(addonType.getKey());
	}

	/**
	 * Returns 0 when the type or key is absent; a present key returns whatever was stored for it.
	 */
	public Long getAddOnValue(AddOnType addOnType, PlanAddOn addon) {

		Long addOnValue = 0L;
		if (isAddOnPresent(addOnType, addon)) {
			addOnValue = fullAddonMap.get(addOnType.getKey()).get(addon.getKey());
		}
		return addOnValue;
	}

	/**
	 * Sums the value of the given add-on over all add-on types except store
	 * (Non Store, Complimentary). The result is -1 once any value is -1.
	 * 
	 * @param addon the add-on to look up
	 * @return the summed value, or -1
	 */
	public Long getOtherAddonValue(PlanAddOn addon) {
		Long addonValue = 0L;

		Iterator<Entry<Integer, Map<Integer, Long>>> addonMapItr = fullAddonMap.entrySet().iterator();
		while (addonMapItr.hasNext()) {
			Entry<Integer, Map<Integer, Long>> entry = addonMapItr.next();
			// Store entries are skipped, so only Non Store and Complimentary values add up.
			if (entry.getKey() == PricingConstants.AddOnType.STORE.getKey()) {
				continue;
			}
			Map<Integer, Long> addonDataMap = entry.getValue();
			Long newAddonValue = (addonDataMap != null && addonDataMap.containsKey(addon.getKey()))
					? addonDataMap.get(addon.getKey()).longValue() : 0l;
			// For example, values 3 and 4 give 7, while 3 and -1 give -1, and every later value
			// leaves it at -1.
			addonValue = (newAddonValue.longValue() != -1 && addonValue.longValue() != -1)
					? addonValue.longValue() + newAddonValue.longValue() : -1l;
		}

		return addonValue;
	}

	/**
	 * Adds the add-on's value across every type, STORE included, with no -1 handling and no STORE
	 * fallback; for example, store 2 and complimentary 3 give 5.
	 */
	public Long getFullAddonValue(PlanAddOn addon) {
		Long addonValue = 0L;
		Iterator<Entry<Integer, Map<Integer, Long>>> addonMapItr = fullAddonMap.entrySet().iterator();
		while (addonMapItr.hasNext()) {
			Entry<Integer, Map<Integer, Long>> entry = addonMapItr.next();
			Map<Integer, Long> addonDataMap = entry.getValue();
			if (addonDataMap != null) {
				addonValue += (addonDataMap.containsKey(addon.getKey())) ? addonDataMap.get(addon.getKey()).longValue()
						: 0l;
			}

		}

		return addonValue;
	}

	public Map<Integer, Map<Integer, Long>> getFullAddonMap() {

		return fullAddonMap;
	}

	/**
	 * Sets an existing entry to 0 and does nothing when the entry is absent, so it never adds
	 * keys.
	 */
	public void resetAddonValue(AddOnType addOnType, PlanAddOn addOn) {
		if (isAddOnPresent(addOnType, addOn)) {
			fullAddonMap.get(addOnType.getKey()).put(addOn.getKey(), 0l);
		}
	}

	public boolean isAddOnPresent(AddOnType addOnType, PlanAddOn addOn) {
		return fullAddonMap.containsKey(addOnType.getKey()) && fullAddonMap.get(addOnType.getKey()).containsKey(addOn.getKey());
	}
}
