/*
 * Add-on contract; AddOnObject uses getKey as the inner key of its maps.
 */
package com.zoho.zcpi.pricing.component;

public interface PlanAddOn {
	public int getKey();

	public String getLinkName();

	public String getDisplayName();
}
