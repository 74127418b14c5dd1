/*
 * Holds a portal's name, a message and an availability flag as a mutable record, written and read
 * only through its plain accessors.
 */
package com.zoho.zcpi.pricing.dto;

public class ServicePortalInfo
{
	private String portalName="";	
	private String messaage="";
	/**
	 * Starts false until setAvailability is called.
	 */
	private boolean availability;
	
	public String getMessaage() {
		return messaage;
	}
	public void setMessaage(String messaage) {
		this.messaage = messaage;
	}
	public String getPortalName() {
		return portalName;
	}
	public void setAvailability(boolean flag) {
		this.availability = flag;		
	}
	public boolean isAvailable() {	
		return availability;
	}
	public void setPortalName(String portalName) {
		this.portalName = portalName;
		
	}
}
