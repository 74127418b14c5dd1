package com.zoho.zcpi.pricing.meta;

/**
 * Represents transition types. It has any one of the constant values like,
 * <code>DISABLE</code>, <code>ENABLE</code>, <code>SYSTEM_DISABLE</code>,
 * <code>SYSTEM_ENABLE</code>
 */
public enum TransType {

	/**
	 * getType returns these explicit codes, so reordering the constants does not change them.
	 */
	DISABLE(0), ENABLE(1), SYSTEM_DISABLE(2), SYSTEM_ENABLE(3);

	private int type;

	private TransType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
