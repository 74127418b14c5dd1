/*
 * Feature contract that exposes an integer feature id and a name.
 */
package com.zoho.zcpi.pricing.component;

public interface PlanFeature {
	public int getFeatureId();

	public String getName();
}
