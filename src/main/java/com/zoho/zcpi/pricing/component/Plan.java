/*
 * Contract that exposes a plan number to pricing code.
 */
package com.zoho.zcpi.pricing.component;

public interface Plan {

	public int getPlanNo();
}
