/*
 * Turns a ZCTransObject into one store call, chosen by its subscription mode. StoreTestingTool
 * builds the request payload, a fresh StoreSubscriptionImpl typed as SubscriptionBean or
 * EventHandler performs the call, and the JSON reply is reduced to a boolean. Any unsuccessful
 * outcome becomes an exception carrying the mode, the request and the reply, so doAction returns
 * true whenever it returns normally.
 */
package com.zoho.zcpi.subscription.tools;

import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.subscription.store.StoreSubscriptionImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOperation {

	/**
	 * Public and assignable; getInstance creates an instance on first use while this is null.
	 */
	public static StoreOperation storeOperation;

	public static StoreOperation getInstance() {
		if (storeOperation == null) {
			storeOperation = new StoreOperation();
		}
		return storeOperation;
	}

	public boolean doAction(ZCTransObject zcTransObject) throws Exception {
		StoreTestingTool testingTool = StoreTestingTool.getInstance();
		PricingConstants.SubscriptionMode mode = zcTransObject.getMode();
		// Starts as an empty object so the error message can still print it when no case runs, as
		// with a mode not listed below.
		JSONObject jsonObject = new JSONObject();
		boolean result = false;
		JSONObject requestObj = null;
		JSONArray requestArr = null;
		switch (mode) {
			case FIRST_TIME_UPGRADE: {
				requestObj = testingTool.getAddSubscription(zcTransObject);
				jsonObject = getSubscriptionBean().addSubscription(String.valueOf(zcTransObject.getZid()), requestObj);
				// Object-style replies carry a string "result", and only the exact text "success"
				// counts; org.json's getString throws if the key is missing.
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case SUBSCRIPTION_MODIFIED: {
				requestObj = testingTool.getModifySubscription(zcTransObject);
				jsonObject = getSubscriptionBean()
						.modifySubscription(String.valueOf(zcTransObject.getZid()), requestObj);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case PROFILE_ID_CHANGED: {
				requestArr = testingTool.getChangeProfileId(zcTransObject);
				jsonObject = getSubscriptionBean().changeProfileId(requestArr);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case SCHEDULED_CANCEL: {
				requestObj = testingTool.getScheduledCancel(zcTransObject);
				jsonObject = getEventHandler().scheduledCancel(String.valueOf(zcTransObject.getZid()), requestObj);
				// EventHandler replies are read by the text of "result": "true" in any letter case
				// means success, and anything else means failure.
				result = Boolean.parseBoolean(String.valueOf(jsonObject.get("result")));
				break;
			}
			case REVOKE_SCHEDULED_CANCEL: {
				// No payload is built here; only the zid is sent.
				jsonObject = getEventHandler().revokeScheduledCancel(String.valueOf(zcTransObject.getZid()));
				result = Boolean.parseBoolean(String.valueOf(jsonObject.get("result")));
				break;
			}
			case CANCELLED: {
				requestObj = testingTool.getCancelSubscription(zcTransObject);
				jsonObject = getSubscriptionBean().cancelSubscription(String.valueOf(zcTransObject.getZid()), requestObj);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case PAUSE_SUBSCRIPTION: {
				requestObj = testingTool.getPauseSubscription(zcTransObject);
				// The pause payload from the testing tool is sent through cancelSubscription.
				jsonObject = getSubscriptionBean().cancelSubscription(String.valueOf(zcTransObject.getZid()), requestObj);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case RESUME_SUBSCRIPTION: {
				requestObj = testingTool.getResumeSubscription(zcTransObject);
				// Resume sends its own payload through addSubscription.
				jsonObject = getSubscriptionBean().addSubscription(String.valueOf(zcTransObject.getZid()), requestObj);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			// All five renewal outcomes share one batch request. The reply's "result" is an array
			// whose first object maps the zid, as a string key, to a status; an empty array leaves
			// result false, which leads to the exception below.
			case RECURRING:
			case RECURRING_FAILED:
			case RETRY_SUCCESS:
			case RETRY_FAILED:
			case RECURRING_FAILED_CANCEL: {
				requestArr = testingTool.getRenewSubscription(zcTransObject);
				jsonObject = getSubscriptionBean().renewSubscription(requestArr);
				JSONArray resultArr = jsonObject.getJSONArray("result");
				if (resultArr.length() > 0) {
					JSONObject resObj = resultArr.getJSONObject(0);
					result = "success".equals(resObj.getString("" + zcTransObject.getZid()));
				}
				break;
			}
			case TRIAL_ENABLE: {
				jsonObject = getSubscriptionBean()
						.setTrial(String.valueOf(zcTransObject.getZid()), testingTool.getTrialObject(zcTransObject));
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case TRIAL_EXTEND: {
				jsonObject = getSubscriptionBean()
						.extendTrialDuration(String.valueOf(zcTransObject.getZid()),
								testingTool.getExtendTrialDuration(zcTransObject));
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			case TRIAL_CANCEL: {
				requestObj = testingTool.getCancelTrial(zcTransObject);
				jsonObject = getSubscriptionBean().cancelTrial(String.valueOf(zcTransObject.getZid()), requestObj);
				result = "success".equals(jsonObject.getString("result"));
				break;
			}
			// The reply has the same array shape as the renewal cases and is checked the same way,
			// by the zid key in the first element.
			case TRIAL_EXPIRED: {
				requestArr = testingTool.getCancelTrialInquiry(zcTransObject);
				jsonObject = getSubscriptionBean().cancelTrialInquiry(requestArr);
				JSONArray resultArr = jsonObject.getJSONArray("result");
				if (resultArr.length() > 0) {
					JSONObject resObj = resultArr.getJSONObject(0);
					result = "success".equals(resObj.getString("" + zcTransObject.getZid()));
				}
				break;
			}
		}

		// The array request is used for the message when present, otherwise the object; if neither
		// was built, the request part is an empty string.
		if (!result) {
			String requestStr = "";
			if (requestArr != null) {
				requestStr = requestArr.toString();
			}
			else if (requestObj != null) {
				requestStr = requestObj.toString();
			}
			throw new Exception("Store Execution Error : " + mode + " : " + requestStr + " : " + jsonObject.toString());
		}
		return result;
	}

	/**
	 * Each call builds a new StoreSubscriptionImpl, so no client object is shared between calls.
	 */
	private SubscriptionBean getSubscriptionBean() {
		return new StoreSubscriptionImpl();
	}

	/**
	 * Returns the same implementation class, typed as EventHandler for the scheduled-cancel and
	 * revoke calls.
	 */
	private EventHandler getEventHandler() {
		return new StoreSubscriptionImpl();
	}
}
