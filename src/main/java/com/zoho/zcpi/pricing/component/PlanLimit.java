/*
 * Limit contract that exposes a limit id, a limit key and a bucket type.
 */
package com.zoho.zcpi.pricing.component;

public interface PlanLimit {

	public int getLimitId();

	public int getLimitKey();

	public int getBucketType();

}
