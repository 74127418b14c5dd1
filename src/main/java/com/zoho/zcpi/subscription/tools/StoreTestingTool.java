/*
 * Builds JSON request bodies in the shape of store subscription and trial notifications from a
 * ZCTransObject, filling some fields from the transaction and others with fixed literal values.
 * getStoreRequest and getBundleStoreRequest are the entry points: each switches on the transaction
 * mode, calls one builder and returns its string form, or null when no case matches. The builders
 * share setServiceId for the service id key, and some reuse others: modify and resume start from
 * the add payload, and pause starts from the cancel payload. Renewal events are wrapped by
 * getRenewSubscription in a one-element array keyed by event name. getPlanJSONArray separately
 * lists a service's configured plans as text labels.
 */
package com.zoho.zcpi.subscription.tools;

import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.service.wrapper.ServiceHandler;
import com.zoho.zcpi.service.wrapper.ZCPricingConfig;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreTestingTool
{
	/**
	 * Shared instance handed out by getInstance; it is public, so code outside this class can also
	 * replace it.
	 */
	public static StoreTestingTool storeTemplate;

	public static final int		ADD_SUBSCRIPTION					= 1;
	public static final int		MODIFIED_SUBSCRIPTION				= 2;
	public static final int		CANCEL_SUBSCRIPTION					= 3;
	public static final int		RECURRING_SUCCESS					= 4;
	public static final int		RECURRING_FAILED					= 5;
	public static final int		RETRY_FAILED						= 6;
	public static final int		RETRY_SUCCESS						= 7;
	public static final int		RECURRING_CANCEL					= 8;



	/**
	 * Creates the shared instance on the first call and returns that same object on later calls,
	 * unless storeTemplate has been reassigned in between.
	 */
	public static StoreTestingTool getInstance()
	{
		if(storeTemplate == null)
		{
			storeTemplate = new StoreTestingTool();
		}
		return storeTemplate;
	}

	/**
	 * Add-subscription payload: expiry, zId and planid are sent as strings or epoch milliseconds
	 * taken from the transaction, and the user appears both under doneby and at top level.
	 */
	public JSONObject getAddSubscription(ZCTransObject zcTransObject) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		String planName = zcTransObject.getServicePlanEntity().getPlanName();
		long storeId = zcTransObject.getServicePlanEntity().getPlanId();
		JSONArray addOnArr = new JSONArray();
		jsonObject.put("expirydate",zcTransObject.getNextTransactionDate().getTime());
		jsonObject.put("zId",String.valueOf(zcTransObject.getZid()));
		// The array is attached while still empty; org.json keeps the reference, so the add-on
		// entries appended below still appear in the returned object.
		jsonObject.put("addons",addOnArr);
		jsonObject.put("profileid", zcTransObject.getProfileId());
		jsonObject.put("remoteuserip","");
		jsonObject.put("planname", planName);
		jsonObject.put("planid", String.valueOf(storeId));
		setServiceId(zcTransObject, jsonObject);
		JSONObject doneby=new JSONObject();
		doneby.put("role", "user");
		doneby.put("zuid", zcTransObject.getZuid());
		jsonObject.put("doneby",doneby);
		jsonObject.put("zuid", zcTransObject.getZuid());
		jsonObject.put("frequency", zcTransObject.getPlanPeriodEnum().getStorePayPeriod());
		
		// Only store-type add-ons are considered; when this map is null or empty, the payload
		// keeps an empty addons array.
		Map<Integer, Long> addOnMap = zcTransObject.getAddonObject().getAddonMap(PricingConstants.AddOnType.STORE);
		if(addOnMap != null && !addOnMap.isEmpty())
		{
			// Walks the plan's add-on configs rather than the requested map, so entries follow the
			// plan's map order and requested keys the plan lacks are dropped.
			Iterator<AddOnConfig> addOnConfigItr = zcTransObject.getServicePlanEntity().getAddOnMap().values().iterator();
			while(addOnConfigItr.hasNext())
			{
				AddOnConfig addOnConfig = addOnConfigItr.next();
				int key = addOnConfig.getKey();
				if(addOnMap.containsKey(key))
				{
					Long tempValue = addOnMap.get(key);
					// The requested quantity is passed through ServiceHandler before being sent,
					// and the result goes out as a string under "total".
					tempValue=ServiceHandler.getInstance().getTempStoreValue(addOnConfig, tempValue);
					String value = String.valueOf(tempValue);
					JSONObject addOnObject =new JSONObject();
					addOnObject.put("id",String.valueOf(addOnConfig.getAddOnId()));
					addOnObject.put("total",value);
					addOnArr.put(addOnObject);
				}
			}
		}
		return jsonObject;
	}
	
	
	/**
	 * Produces the same body as an add subscription; the store request tells the two apart only by
	 * which mode chose it.
	 */
	public JSONObject getModifySubscription(ZCTransObject zcTransObject) throws JSONException
	{
		return getAddSubscription(zcTransObject);
	}

	/**
	 * Cancel payload: unlike the add payload, planid is put as a number here, and the registration
	 * time and downgrade reason are fixed literals.
	 */
	public JSONObject getCancelSubscription(ZCTransObject zcTransObject) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("zId", String.valueOf(zcTransObject.getZid()));
		jsonObject.put("profileid", zcTransObject.getProfileId());
		jsonObject.put("remoteuserip","");
		jsonObject.put("profileid", zcTransObject.getProfileId());
		jsonObject.put("regdate",1582380209000L);
		jsonObject.put("downgradereason","No longer developping custom app");
		jsonObject.put("planid", zcTransObject.getServicePlanEntity().getPlanId());
		setServiceId(zcTransObject, jsonObject);
		JSONObject doneby=new JSONObject();
		doneby.put("role", "user");
		doneby.put("zuid", zcTransObject.getZuid());
		jsonObject.put("doneby",doneby);
		jsonObject.put("zuid", zcTransObject.getZuid());
		return jsonObject;
	}

	/**
	 * Returns a one-element array whose object carries mode "renewsubscription", the service id
	 * and one event key chosen by the mode, e.g. RETRY_FAILED adds "RetryFail"; any other mode
	 * leaves only mode and service id.
	 */
	public JSONArray getRenewSubscription(ZCTransObject zcTransObj) throws JSONException
	{
		JSONArray responseArr=new JSONArray();
		JSONObject finalObject=new JSONObject();
		finalObject.put("mode", "renewsubscription");
		setServiceId(zcTransObj, finalObject);
		switch(zcTransObj.getMode())
		{
			case RECURRING_FAILED:
				finalObject.put("RecurringFail",getRecurringFailed(zcTransObj));
				break;
				
			case RECURRING_FAILED_CANCEL:
				finalObject.put("CancelLicense",getRecurringFailedCancel(zcTransObj));
				break;
				
			case RETRY_FAILED:
				finalObject.put("RetryFail",getRetryFailed(zcTransObj));
				break;
				
			case RECURRING:
				finalObject.put("RecurringSuccess",getRecurringSuccess(zcTransObj));
				break;
				
			case RETRY_SUCCESS:
				finalObject.put("RetrySuccess",getRetrySuccess(zcTransObj));
				break;
				
		}
		responseArr.put(finalObject);
		return responseArr;
	}
	
	/**
	 * Successful renewal entry: amount and paid and due date strings are fixed literals, while
	 * expirydate and nextduedateInLong both use the transaction's next transaction time.
	 */
	private JSONArray getRecurringSuccess(ZCTransObject zcTransObj) throws JSONException
	{
		JSONObject obj=new JSONObject();
		obj.put("nextduedate","2020-09-15");
		obj.put("expirydate",zcTransObj.getNextTransactionDate().getTime());
		obj.put("amount","290.0");
		obj.put("zId",String.valueOf(zcTransObj.getZid()) );
		obj.put("profileid",zcTransObj.getProfileId());
		obj.put("paiddate","2020-08-18");
		obj.put("nextduedateInLong",zcTransObj.getNextTransactionDate().getTime());
		JSONArray response=new JSONArray();
		response.put(obj);
		return response;
	}
	
	/**
	 * First failed charge: the retry number is fixed at 1 and retrydateInLong comes from the next
	 * transaction date.
	 */
	private JSONArray getRecurringFailed(ZCTransObject zcTransObj) throws JSONException
	{
		JSONObject obj=new JSONObject();
		obj.put("retryno",1);
		obj.put("zId",String.valueOf(zcTransObj.getZid()));
		obj.put("retrydate","2020-08-18");
		obj.put("profileid",zcTransObj.getProfileId());
		obj.put("retrydateInLong",zcTransObj.getNextTransactionDate().getTime());
		JSONArray response=new JSONArray();
		response.put(obj);
		return response;
	}
	
	/**
	 * Failure leading to cancellation carries only zId and profileid.
	 */
	private JSONArray getRecurringFailedCancel(ZCTransObject zcTransObj) throws JSONException
	{
		JSONObject obj=new JSONObject();
		obj.put("zId",String.valueOf(zcTransObj.getZid()));
		obj.put("profileid",zcTransObj.getProfileId());
		JSONArray response=new JSONArray();
		response.put(obj);
		return response;
	}
	
	/**
	 * Same shape as getRecurringFailed but with retry number 3.
	 */
	private JSONArray getRetryFailed(ZCTransObject zcTransObj) throws JSONException
	{
		JSONObject obj=new JSONObject();
		obj.put("retryno",3);
		obj.put("zId",String.valueOf(zcTransObj.getZid()));
		obj.put("retrydate","2020-08-18");
		obj.put("profileid",zcTransObj.getProfileId());
		obj.put("retrydateInLong",zcTransObj.getNextTransactionDate().getTime());
		JSONArray response=new JSONArray();
		response.put(obj);
		return response;
	}
	
	/**
	 * Successful retry: retryno is sent as the string "3" here, while the failure entries send it
	 * as a number.
	 */
	private JSONArray getRetrySuccess(ZCTransObject zcTransObj) throws JSONException
	{
		JSONObject obj=new JSONObject();
		obj.put("nextduedate","2021-08-07");
		obj.put("expirydate",zcTransObj.getNextTransactionDate().getTime());
		obj.put("retryno","3");
		obj.put("amount","50.0");
		obj.put("zId",String.valueOf(zcTransObj.getZid()));
		obj.put("profileid",zcTransObj.getProfileId());
		obj.put("paiddate","2020-08-15");
		obj.put("nextduedateInLong",zcTransObj.getNextTransactionDate().getTime());
		JSONArray response=new JSONArray();
		response.put(obj);
		return response;
	}
	
	/**
	 * Add-subscription body plus an addtype marker; any JSONException from the builder propagates
	 * unchecked, since org.json's exception is a RuntimeException.
	 */
	public JSONObject getResumeSubscription(ZCTransObject zcTransObj)
	{
		JSONObject obj=getAddSubscription(zcTransObj);
		obj.put("addtype", "ResumeSubscription");
		return obj;
	}
	/**
	 * Cancel body plus a canceltype marker, so a pause reuses all cancel fields, including the
	 * fixed reason text.
	 */
	public JSONObject getPauseSubscription(ZCTransObject zcTransObj)
	{
		JSONObject obj=getCancelSubscription(zcTransObj);
		obj.put("canceltype", "PauseSubscription");
		return obj;
	}
	/**
	 * Scheduled cancel uses the next transaction time as cancelDate; both the top-level zuid and
	 * doneby's zuid use a fixed number, not the transaction's zuid.
	 */
	public JSONObject getScheduledCancel(ZCTransObject zcTransObj)
	{
		JSONObject obj=new JSONObject();
		obj.put("cancelDate",zcTransObj.getNextTransactionDate().getTime());
		obj.put("zId", String.valueOf(zcTransObj.getZid()));
		obj.put("profileid", zcTransObj.getProfileId());
		obj.put("remoteuserip","");
		setServiceId(zcTransObj, obj);
		JSONObject doneby=new JSONObject();
		doneby.put("role", "user");
		doneby.put("zuid", 66011041);
		obj.put("doneby",doneby);
		obj.put("downgradecomments", "test");
		obj.put("zuid", 66011041);
		return obj;
	}
	
	/**
	 * Profile change is reported as a one-element array holding just zId and the new profileid.
	 */
	public JSONArray getChangeProfileId(ZCTransObject zcTransObj)
	{
		JSONArray jsonArray = new JSONArray();
		JSONObject obj = new JSONObject();
		obj.put("zId", String.valueOf(zcTransObj.getZid()));
		obj.put("profileid", zcTransObj.getProfileId());
		jsonArray.put(obj);
		return jsonArray;
	}
	
	/**
	 * The key spelling depends on the service: CREATOR plans get "serviceId", all other services
	 * get "serviceid", so receivers must read the matching case.
	 */
	private void setServiceId(ZCTransObject zcTransObj,JSONObject obj)
	{
		PricingConstants.Service service=zcTransObj.getServicePlanEntity().getService();
		if(service==PricingConstants.Service.CREATOR)
		{
		obj.put("serviceId", zcTransObj.getServicePlanEntity().getServiceId());	
		}
		else
		{
		obj.put("serviceid", zcTransObj.getServicePlanEntity().getServiceId());
		}
	}
	
	/**
	 * Trial start payload with frequency 0 and an expiry 15 days out, rounded down to a whole day.
	 */
	public JSONObject getTrialObject(ZCTransObject zcTransObj)
	{
		JSONObject obj=new JSONObject();
		Long nextPayMills=System.currentTimeMillis()+1296000000; //15 days in mills
		// For example, a sum of 172,800,500 ms gives 172,800,500 % 86,400,000 = 500, so the expiry
		// becomes 172,800,000.
		nextPayMills=nextPayMills-((nextPayMills)%86400000); //truncate to the start of the UTC day
		Timestamp nextPayDate = new Timestamp(nextPayMills);
		
		ServicePlanEntity spe=zcTransObj.getServicePlanEntity();
		obj.put("profileid", zcTransObj.getProfileId());
		obj.put("planid",spe.getPlanId());
		obj.put("expirydate", nextPayDate.getTime());
		obj.put("frequency",0);
		setServiceId(zcTransObj, obj);
		// This map is read without a null check, unlike in getAddSubscription.
		Map<Integer, Long> addonMap = zcTransObj.getAddonObject().getAddonMap(PricingConstants.AddOnType.STORE);
		boolean hasAddOnValue=false;
		// Stops at the first positive quantity; if every value is zero or negative, no addons key
		// is written at all.
		for (Integer addonKey : addonMap.keySet())
		{
			Long addonValue = addonMap.get(addonKey);
			if (addonValue > 0)
			{
				hasAddOnValue=true;
				break;
			}
		}
		
		if(hasAddOnValue)
		{
			JSONArray addOnArr=new JSONArray();
			// Once any quantity is positive, every add-on of the plan is listed, not only the
			// requested ones; a key missing from the map yields null, and org.json then leaves
			// "total" out of that entry.
			Iterator<AddOnConfig> addOnConfigItr = spe.getAddOnMap().values().iterator();
			while(addOnConfigItr.hasNext())
			{
				AddOnConfig addOnConfig = addOnConfigItr.next();
				JSONObject addOnObject =new JSONObject();
				addOnObject.put("id", String.valueOf(addOnConfig.getAddOnId()));
				addOnObject.put("total",addonMap.get(addOnConfig.getKey()));
				addOnArr.put(addOnObject);
			}
			obj.put("addons", addOnArr);
		
		}
		return obj;
	}
	
	/**
	 * Trial-extension payload: zId and causedby carry the raw zid rather than a string, and the
	 * success result and message are included as if already applied.
	 */
	public JSONObject getExtendTrialDuration(ZCTransObject zcTransObject)
	{
		JSONObject obj=new JSONObject();
		obj.put("result", "success");
		obj.put("msg", "Recurring Trial Expiry Date Updated for "+zcTransObject.getProfileId());
		obj.put("zId", zcTransObject.getZid());
		obj.put("trialtype", 1);
		obj.put("profileid", zcTransObject.getProfileId());
		obj.put("remoteuserip","");
		obj.put("causedby",zcTransObject.getZid());
		obj.put("planid", zcTransObject.getServicePlanEntity().getPlanId());
		obj.put("zuid", zcTransObject.getZuid());
		obj.put("frequency", 0);
		// 1,728,000,000 ms is 20 days from now, and unlike the trial start this time is not
		// rounded to a day boundary.
		Timestamp nextPayDate = new Timestamp(System.currentTimeMillis()+1728000000L );
		obj.put("expirydate",nextPayDate.getTime());
		setServiceId(zcTransObject, obj);
		return obj;
	}
	
	/**
	 * Cancelling a trial sends only the profile id and service id.
	 */
	public JSONObject getCancelTrial(ZCTransObject zcTransObj)
	{
		JSONObject obj=new JSONObject();
		obj.put("profileid", zcTransObj.getProfileId());
		setServiceId(zcTransObj, obj);
		return obj;
	}
	
	/**
	 * Inquiry after trial expiry; targetplanid is simply the transaction's current plan id.
	 */
	public JSONArray getCancelTrialInquiry(ZCTransObject zcTransObj)
	{
		JSONObject obj=new JSONObject();
		obj.put("zId", String.valueOf(zcTransObj.getZid()));
		obj.put("profileid", zcTransObj.getProfileId());
		obj.put("targetplanid", zcTransObj.getServicePlanEntity().getPlanId());
		JSONArray jsonArr=new JSONArray();
		jsonArr.put(obj);
		return jsonArr;
	}
	
	/**
	 * Bundle routing: renewal, upgrade, modify and profile-change modes all send the full
	 * add-subscription body, and both TRIAL_CANCEL and TRIAL_EXPIRED send the trial-cancel body.
	 */
	public String getBundleStoreRequest(ZCTransObject zcTransObject) throws Exception
	{
		String requestStr = null;
		switch (zcTransObject.getMode())
		{		
			case RECURRING_FAILED:
			case RETRY_FAILED:
			case RECURRING:
			case RETRY_SUCCESS :
			case FIRST_TIME_UPGRADE:
			case SUBSCRIPTION_MODIFIED :
			case PROFILE_ID_CHANGED:
			{
				
				requestStr = getAddSubscription(zcTransObject).toString();
				break;
			}
			
			case RECURRING_FAILED_CANCEL:
			case CANCELLED :	
			{
				requestStr = getCancelSubscription(zcTransObject).toString();
				break;
			}
			case SCHEDULED_CANCEL:
			{
				requestStr=getScheduledCancel(zcTransObject).toString();
				break;
			}
			case PAUSE_SUBSCRIPTION:
			{
				requestStr=getPauseSubscription(zcTransObject).toString();
				break;
			}
			case RESUME_SUBSCRIPTION:
			{
				requestStr=getResumeSubscription(zcTransObject).toString();
				break;
			}
			case TRIAL_ENABLE:
			{
				requestStr=getTrialObject(zcTransObject).toString();
				break;
			}
			case TRIAL_EXTEND:
			{
				requestStr=getExtendTrialDuration(zcTransObject).toString();
				break;
			}
			case TRIAL_CANCEL:
			case TRIAL_EXPIRED:
			{
				requestStr=getCancelTrial(zcTransObject).toString();
				break;
			}
		}
		return requestStr;
	}
	
	
	/**
	 * Standalone-store routing: renewal modes go through the renew wrapper, and TRIAL_EXPIRED
	 * sends the inquiry array instead of the trial-cancel body.
	 */
	public String getStoreRequest(ZCTransObject zcTransObject) throws Exception
	{
		String requestStr = null;
		switch (zcTransObject.getMode())
		{		
			case RECURRING_FAILED:
			// RECURRING_FAILED_CANCEL is grouped with the renewal modes here, while
			// getBundleStoreRequest sends it as a cancel.
			case RECURRING_FAILED_CANCEL:
			case RETRY_FAILED:
			case RECURRING:
			case RETRY_SUCCESS :
			{
				requestStr = getRenewSubscription(zcTransObject).toString();
				break;
			}
			case FIRST_TIME_UPGRADE:
			{
				requestStr = getAddSubscription(zcTransObject).toString();
				break;
			}
			case SUBSCRIPTION_MODIFIED :	
			{
				requestStr = getModifySubscription(zcTransObject).toString();
				break;
			}
			
			case PROFILE_ID_CHANGED:
			{
				requestStr = getChangeProfileId(zcTransObject).toString();
				break;
			}
			
			case SCHEDULED_CANCEL:
			{
				requestStr=getScheduledCancel(zcTransObject).toString();
				break;
			}
			case CANCELLED :	
			{
				requestStr = getCancelSubscription(zcTransObject).toString();
				break;
			}
			case PAUSE_SUBSCRIPTION:
			{
				requestStr=getPauseSubscription(zcTransObject).toString();
				break;
			}
			case RESUME_SUBSCRIPTION:
			{
				requestStr=getResumeSubscription(zcTransObject).toString();
				break;
			}
			case TRIAL_ENABLE:
			{
				requestStr=getTrialObject(zcTransObject).toString();
				break;
			}
			case TRIAL_EXTEND:
			{
				requestStr=getExtendTrialDuration(zcTransObject).toString();
				break;
			}
			case TRIAL_CANCEL:
			{
				requestStr=getCancelTrial(zcTransObject).toString();
				break;
			}
			case TRIAL_EXPIRED:
			{
				requestStr=getCancelTrialInquiry(zcTransObject).toString();
				break;
			}
		}
		return requestStr;
	}

	/**
	 * Each entry reads "planNo - planName (version)", e.g. plan 3 named Standard at version 2
	 * gives "3 - Standard (2)", in the order of the holder's plan map.
	 */
	public JSONArray getPlanJSONArray(PricingConstants.Service service) 
	{
		JSONArray planJsonArr = new JSONArray();
		PlanConfigHolder configHolder = ZCPricingConfig.getInstance().getPlanConfigHolder(service);
		for(PlanConfig planConfig : configHolder.getAllPlanDetails().values())
		{
			planJsonArr.put(planConfig.getPlanNo()+" - "+planConfig.getPlanName()+" ("+planConfig.getVersion()+")");
		}
		return planJsonArr;
	}
}
