/*
 * Receives store-side subscription events as JSON and turns each one into a transaction on the
 * matching account's subscription handler. Each entry point gets a SubscriptionHandler from the
 * ServiceIdentifier singleton, takes the handler's own zid and store service, builds or fetches a
 * ZCTransObject, and sets a SubscriptionMode and profile id. It then calls populateToDB and after
 * that postSubscription; where the event carries transaction params, they are attached between
 * those two calls. Results go back as JSON: "success"/"failure" strings, per-zid maps for batches,
 * or booleans for the scheduled-cancel pair. An InvalidAccountException is logged and is usually
 * answered as success, a RuntimeException whose message mentions an upgrade in progress is treated
 * as success or ignored, and other failures are reported through sendException.
 */
package com.zoho.zcpi.subscription.store;

import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ServicePortalInfo;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.util.PricingConfig;
import com.zoho.zcpi.subscription.dto.ServiceDetails;
import com.zoho.zcpi.subscription.dto.SubscriptionInfo;
import com.zoho.zcpi.subscription.exception.InvalidAccountException;
import com.zoho.zcpi.subscription.wrapper.ServiceIdentifier;
import com.zoho.zcpi.subscription.wrapper.SubscriptionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSubscriptionImpl implements SubscriptionBean, EventHandler {

    protected static Logger logger = Logger.getLogger(StoreSubscriptionImpl.class.getName());

    /**
     * JSON key for the store service id, checked first by getServiceIdFromJSON.
     */
    protected static final String SERVICE_ID_KEY_ZOHO_SERVICES="serviceId";

    /**
     * Lower-case variant of the service id key, consulted only when the camel-case key is absent.
     */
    protected static final String SERVICE_ID_KEY_MARKET_PLACE = "serviceid";

    /**
     * Section names read from the first renewSubscription element; the same strings are the keys
     * for invalidAccountLog and, through logException, part of the reported message.
     */
    private static final String CANCELLICENSE = "CancelLicense";
    private static final String RECURRINGSUCCESS = "RecurringSuccess";
    private static final String RETRYSUCCESS = "RetrySuccess";
    private static final String RECURRINGFAIL = "RecurringFail";
    private static final String RETRYFAIL = "RetryFail";

    /**
     * Returns null when neither key is present, so callers pass a null service id to the handler
     * lookup. If both keys are present, "serviceId" wins. Example: {"serviceid":"12"} skips the
     * first branch and yields 12L, while {"serviceId":"x"} throws NumberFormatException from
     * parseLong.
     */
    private Long getServiceIdFromJSON(JSONObject planDetails){
        Long storeServiceId = null;
        if(planDetails.has(SERVICE_ID_KEY_ZOHO_SERVICES)){
            storeServiceId=Long.parseLong(planDetails.get(SERVICE_ID_KEY_ZOHO_SERVICES).toString());
        }else if(planDetails.has(SERVICE_ID_KEY_MARKET_PLACE)){
            storeServiceId=Long.parseLong(planDetails.get(SERVICE_ID_KEY_MARKET_PLACE).toString());
        }
        return storeServiceId;
    }

    /**
     * Defaults to FIRST_TIME_UPGRADE. An "addtype" value that getModeFromStoreType cannot map (it
     * returns null) also falls back to that default, so unknown types never reach
     * updateSubscription as null.
     */
    @Override
    public JSONObject addSubscription(String zid, JSONObject planDetails) throws Exception {
        logger.info("ADD SUBSCRIPTION CALLED --- "+ planDetails.toString());
        JSONObject response = new JSONObject();
        PricingConstants.SubscriptionMode mode = PricingConstants.SubscriptionMode.FIRST_TIME_UPGRADE;
        if (planDetails.has("addtype")) {
            mode = PricingConstants.SubscriptionMode.getModeFromStoreType(planDetails.getString("addtype"));
            if (mode == null) {
                mode = PricingConstants.SubscriptionMode.FIRST_TIME_UPGRADE;
            }
        }
        // updateSubscription does all parsing and error handling itself, so this method only turns
        // its boolean into "success" or "failure".
        boolean result = updateSubscription(zid,planDetails,mode);
        String responseStr = (result) ? "success" : "failure";
        response.put("result",responseStr);
        return response;
    }

    /**
     * Same path as addSubscription, but the starting mode is always SUBSCRIPTION_MODIFIED;
     * updateSubscription may still replace it through the handler's getSubscriptionMode.
     */
    @Override
    public JSONObject modifySubscription(String zid, JSONObject planDetails) throws Exception {
        boolean result = updateSubscription(zid,planDetails, PricingConstants.SubscriptionMode.SUBSCRIPTION_MODIFIED);
        String responseStr = (result) ? "success" : "failure";
        JSONObject response = new JSONObject();
        response.put("result",responseStr);
        return response;
    }

    /**
     * Writes a cancel transaction for the plan named by "planid". The mode starts as CANCELLED,
     * may be narrowed by "canceltype", and is finally decided by the handler.
     */
    @Override
    public JSONObject cancelSubscription(String zid, JSONObject planDetails) throws Exception {
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        Long storeServiceId = getServiceIdFromJSON(planDetails);
        // planid and profileid are read before the try block, so a missing key or a non-numeric
        // plan id throws out of the method instead of producing a failure response.
        long storePlanNo = Long.parseLong(planDetails.get("planid").toString());
        String profileId = String.valueOf(planDetails.get("profileid"));
        PricingConstants.StoreService storeService = null;
        try {
            // CHECK ACTUAL PLAN NO FROM STORE PLAN NO
            PricingConstants.SubscriptionMode mode = PricingConstants.SubscriptionMode.CANCELLED;
            if(planDetails.has("canceltype")) {
                String storeType = planDetails.getString("canceltype");
                mode = PricingConstants.SubscriptionMode.getModeFromStoreType(storeType);
                if (mode == null) {
                    mode = PricingConstants.SubscriptionMode.CANCELLED;
                }
            }
            // The handler is looked up by zid and the optional store service id; storeService is
            // captured right away so the catch blocks can report against it.
            SubscriptionHandler sh = si.getSubscriptionHandler(zid, storeServiceId);
            storeService = sh.getStoreService();
            // From here on zid is the handler's value, so logs, the transaction and downgrade
            // tracking all use it. If the lookup itself throws, the caller's zid is logged
            // instead.
            zid = sh.getZid();
            ServicePlanEntity spe = sh.getServicePlanEntity(storePlanNo);
            // The handler gets the last word on the mode, so the value written below can differ
            // from the one taken from canceltype.
            mode = sh.getCancelSubscriptionMode(mode);
            ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zid), spe);
            zcTransObj.setMode(mode);
            zcTransObj.setProfileId(profileId);
            // A cancel carries an empty AddOnObject rather than the account's current add-ons.
            zcTransObj.setAddonObject(new AddOnObject());
            sh.populateToDB(zcTransObj);
            // The params are built with CANCELLED whatever mode was resolved above. They are
            // attached after populateToDB, so only postSubscription sees them.
            zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(planDetails, PricingConstants.SubscriptionMode.CANCELLED));
            sh.postSubscription(zcTransObj);
            response.put("result", "success");
            // Downgrade tracking runs only when a reason is supplied, and it records the mode
            // resolved by the handler, not the requested one.
            if (planDetails.has("downgradereason")) {
                String downgradeReason = String.valueOf(planDetails.get("downgradereason"));
                si.downgradeTracking(mode,zid,downgradeReason);
            }
        } catch (InvalidAccountException cae) {
            invalidAccountLog("CANCELSUBSCRIPTION", zid, profileId, cae);
            response.put("result", "success");
        }catch(RuntimeException re){
            // A RuntimeException whose message contains "Upgrade is going on for the account"
            // counts as success. The match is on message text, so rewording that message where it
            // is thrown changes this outcome. Any other RuntimeException is answered as failure and
            // reported through sendException.
            if(re.getMessage()!=null && re.getMessage().contains("Upgrade is going on for the account")){
                response.put("result","success");
            }else {
                response.put("result", "failure");
                si.sendException(storeService, "Problem while Cancel Subscription", zid, profileId, re);
            }
        }catch (Exception e) {
            response.put("result", "failure");
            si.sendException(storeService, "Problem while Cancel Subscription", zid, profileId, e);
        }
        return response;
    }

    /**
     * Returns {"zuid":..., "admin_privilege":...} for a user on the service resolved from
     * serviceId. On any caught failure it returns whatever was filled in, with no "result" key.
     */
    public JSONObject userPrivilege(long zuid, long serviceId) throws Exception{
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try{
            SubscriptionHandler sh = si.getHandlerFromServiceId(serviceId);
            storeService = sh.getStoreService();
            // zuid is put before the privilege lookup, so a failure in getPrivilegeUsers leaves a
            // response holding only the zuid.
            response.put("zuid",zuid);
            response.put("admin_privilege",sh.getPrivilegeUsers(zuid));
        }catch(InvalidAccountException cae) {
            invalidAccountLog("USERPRIVILEGE", zuid+"", "", cae);
        }catch(RuntimeException re){
            if(re.getMessage()==null || !re.getMessage().contains("Upgrade is going on for the account")){
                si.sendException(storeService,"Problem while User Privilege",zuid+"","",re);
            }
        }catch(Exception e){
            si.sendException(storeService,"Problem while User Privilege",zuid+"","",e);
        }
        logger.info("SUBSCRIPTIONIMPL RESPONSE USERPRIVILEGE ::: "+zuid+" ::: "+response);
        return response;
    }

    /**
     * Processes every element independently and collects failing zids in "failedProfiles". The
     * overall result is "failure" if at least one element threw something other than
     * InvalidAccountException.
     */
    @Override
    public JSONObject changeProfileId(JSONArray profileDetails) {
        ServiceIdentifier si = ServiceIdentifier.getInstance();

        JSONObject response = new JSONObject();
        JSONArray failedProfile = new JSONArray();

        for(int i=0;i<profileDetails.length();i++){
            String zid = null, profileId = null;
            PricingConstants.StoreService storeService = null;
            try {
                JSONObject profileObject = profileDetails.getJSONObject(i);
                zid = String.valueOf(profileObject.get("zId"));
                profileId = String.valueOf(profileObject.get("profileid"));
                // The handler is resolved from zid alone, with no store service id, unlike most
                // other entry points.
                SubscriptionHandler sh = si.getSubscriptionHandler(zid);
                storeService = sh.getStoreService();
                zid = sh.getZid();
                // Reuses the account's current transaction object and changes only the mode and
                // profile id before writing and posting it.
                ZCTransObject planDetails = sh.getZCTransObject();
                planDetails.setMode(PricingConstants.SubscriptionMode.PROFILE_ID_CHANGED);
                planDetails.setProfileId(profileId);
                sh.populateToDB(planDetails);
                sh.postSubscription(planDetails);

            }catch (InvalidAccountException cae) {
                invalidAccountLog("CHANGEPROFILEID", zid, profileId, cae);
            }catch (Exception e){
                // The zid recorded is the handler's zid if the lookup got that far, otherwise the
                // one read from the element.
                failedProfile.put(zid);
                si.sendException(storeService,"Problem while Change ProfileId",zid,profileId,e);
            }
        }
        // Example: three elements with one throwing an IOException-like failure give
        // {"failedProfiles":[thatZid],"result":"failure"}. An empty input array gives an empty
        // list and "success".
        String status = (failedProfile.length() > 0) ? "failure" : "success";
        response.put("failedProfiles",failedProfile);
        response.put("result",status);
        return response;
    }

    /**
     * Returns the account's subscription details as a flat JSON object. It returns an empty object
     * when zid is not a valid long or when any caught failure happens.
     */
    public JSONObject getServiceSubscriptionInfo(String zid,long serviceId) throws Exception{
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        JSONObject response = new JSONObject();
        // A non-numeric zid returns immediately, before any handler lookup or error reporting.
        if (!PricingConfig.isValidateLong(zid)){
            return response;
        }
        PricingConstants.StoreService storeService = null;
        try {
            SubscriptionHandler subscriptionHandler = si.getSubscriptionHandler(zid,serviceId);
            storeService = subscriptionHandler.getStoreService();
            zid = subscriptionHandler.getZid();
            SubscriptionInfo subInfo = subscriptionHandler.getSubscriptionInfo();
            response.put("zId",zid);
            response.put("companyname",subInfo.getCompanyName());
            response.put("planname",subInfo.getPlanName());
            response.put("planid", subInfo.getStorePlanId());
            response.put("primary_zuid", subInfo.getPrimaryZuid());
            response.put("expirydate", subInfo.getExpiryDate());
            response.put("orgcreatedtime", subInfo.getOrgCreatedTime());
            response.put("admin_zuid", subInfo.getAdminZuidList());
            // frequency, validate, custom and specialdiscount are added only when present, so
            // consumers must treat those keys as optional. The other keys are always put once the
            // handler returns its info.
            if(subInfo.getFrequency()!=null){
                response.put("frequency", subInfo.getFrequency().getStorePayPeriod());
            }
            response.put("addons", subInfo.getAddOnArray());
            if(subInfo.getValidateArr()!=null){
                response.put("validate", subInfo.getValidateArr());
            }
            if(subInfo.getCustomObject()!=null){
                response.put("custom", subInfo.getCustomObject());
            }
            if(subInfo.getSpecialDiscount()!=null){
                response.put("specialdiscount", subInfo.getSpecialDiscount());
            }
        }catch(InvalidAccountException cae) {
            invalidAccountLog("GETSERVICESUBSCRIPTIONINFO", zid, "", cae);
        }catch(RuntimeException re){
            if(re.getMessage()==null || !re.getMessage().contains("Upgrade is going on for the account")){
                si.sendException(storeService,"Problem while Get ServiceSubscription Info",zid,"",re);
            }
        }catch (Exception ex) {
            si.sendException(storeService,"Problem while Get ServiceSubscription Info",zid,"",ex);
        }
        logger.info("SUBSCRIPTIONIMPL RESPONSE GETSERVICESUBSCRIPTIONINFO ::: "+zid+" ::: "+response);
        return response;
    }


    /**
     * Creates the account for a user through the server's handler and returns the new zid as a
     * string together with "success".
     */
    public JSONObject addUserToService(JSONObject planDetails) throws Exception{
        // zuid is read outside the try block, so a missing zuid throws out of the method. A
        // non-numeric one fails inside the try and is answered as failure.
        String zuidStr = planDetails.get("zuid").toString();
        String companyName = planDetails.has("companyname")? planDetails.get("companyname").toString() : "";
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try{
            SubscriptionHandler sh = si.getHandlerFromServer();
            storeService = sh.getStoreService();
            // The handler is taken from the server rather than from a zid, since no account exists
            // yet; companyName falls back to "" when the key is absent.
            Long zid = sh.addUserToService(Long.parseLong(zuidStr),companyName);
            response.put("zId",zid.toString());
            response.put("result","success");
        }catch (Exception e){
            response.put("result","failure");
            si.sendException(storeService,"Problem while Add User To Service",zuidStr,"",e);
        }
        return response;
    }

    /**
     * Moves a trial account to the service's free plan with TRIAL_CANCEL. Non-trial accounts are
     * left unchanged but still answered as success.
     */
    @Override
    public JSONObject cancelTrial(String zid, JSONObject planDetails) throws Exception {
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        JSONObject response = new JSONObject();

        // A "reason" that is not a JSON string fails the cast outside the try block and propagates
        // to the caller.
        String cancelReason = planDetails.has("reason") ? (String)planDetails.get("reason") : "";

        // A reason of "subscription" in any letter case returns success at once, with no handler
        // lookup and no database write.
        if("subscription".equalsIgnoreCase(cancelReason))
        {
            response.put("result", "success");
            return response;
        }

        Long storeServiceId = getServiceIdFromJSON(planDetails);

        String profileid = String.valueOf(planDetails.get("profileid"));
        PricingConstants.StoreService storeService = null;
        try {
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            storeService = sh.getStoreService();
            zid = sh.getZid();
            // Only trial accounts get a transaction; for others the try block just falls through
            // to success.
            if (sh.isTrialAccount() && !"subscription".equalsIgnoreCase(cancelReason)) {
                // The target plan is the service's free plan from the handler, not a plan taken
                // from the request.
                ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zid),sh.getServiceFreePlanEntity());
                zcTransObj.setProfileId(profileid);
                zcTransObj.setMode(PricingConstants.SubscriptionMode.TRIAL_CANCEL);
                sh.populateToDB(zcTransObj);
                sh.postSubscription(zcTransObj);
            }
            response.put("result", "success");
        }catch (InvalidAccountException cae) {
            invalidAccountLog("CANCELTRIAL", zid, profileid, cae);
            response.put("result", "success");
        }catch(RuntimeException re){
            if(re.getMessage()!=null && re.getMessage().contains("Upgrade is going on for the account")){
                response.put("result","success");
            }else {
                response.put("result", "failure");
                si.sendException(storeService, "Problem while Cancel Trial", zid, "", re);
            }
        }catch (Exception e) {
            response.put("result", "failure");
            si.sendException(storeService, "Problem while Cancel Trial", zid, "", e);
        }
        return response;
    }

    /**
     * Sets a new next-transaction date on a trial with TRIAL_EXTEND for the plan named by
     * "planid".
     */
    @Override
    public JSONObject extendTrialDuration(String zid, JSONObject planObject) throws Exception {
        JSONObject response = new JSONObject();
        Long storeServiceId = getServiceIdFromJSON(planObject);
        // "expirydate" must be epoch milliseconds, because the Timestamp(long) constructor takes
        // millis. It is parsed before the try block, so a missing or non-numeric value throws out
        // of the method.
        String expirydate =String.valueOf(planObject.get("expirydate"));
        Timestamp npdate = new Timestamp(Long.parseLong(expirydate));
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try {
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            storeService = sh.getStoreService();
            zid = sh.getZid();
            long storePlanNo = Long.parseLong(planObject.get("planid").toString());
            ServicePlanEntity spe = sh.getServicePlanEntity(storePlanNo);
            String profileId = String.valueOf(planObject.get("profileid"));
            ZCTransObject planDetails = new ZCTransObject(Long.parseLong(zid),spe);
            planDetails.setMode(PricingConstants.SubscriptionMode.TRIAL_EXTEND);
            planDetails.setNextTransactionDate(npdate);
            planDetails.setProfileId(profileId);
            sh.populateToDB(planDetails);
            sh.postSubscription(planDetails);
            response.put("result", "success");
        } catch (InvalidAccountException iac) {
            invalidAccountLog("EXTENDTRIALDURATION", zid, "", iac);
            response.put("result", "success");
        } catch (Exception e) {
            response.put("result", "failure");
            si.sendException(storeService,"Problem while Extend Trial Duration",zid,"",e);
        }
        return response;
    }

    /**
     * Delegates the whole trial setup to the handler's setTrial. The result starts as "failure"
     * and becomes "success" only when setTrial returns or the account is invalid.
     */
    @Override
    public JSONObject setTrial(String zid, JSONObject planDetails) throws Exception {
        Long storeServiceId = getServiceIdFromJSON(planDetails);
        JSONObject response = new JSONObject();
        String result = "failure";
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try{
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            storeService = sh.getStoreService();
            // setTrial receives the caller's zid, not sh.getZid(), because zid is never reassigned
            // in this method.
            sh.setTrial(zid,planDetails);
            result = "success";
        } catch(InvalidAccountException cae) {
            invalidAccountLog("SETTRIAL",zid,"",cae);
            result = "success";
        }catch(RuntimeException re){
            if(re.getMessage()!=null && re.getMessage().contains("Upgrade is going on for the account")){
                response.put("result","success");
                return response;
            }else {
                si.sendException(storeService, "Problem while Set Trial ", zid, "", re);
            }
        }catch(Exception e) {
            result = "failure";
            si.sendException(storeService, "Problem while Set Trial ", zid, "", e);
        }
        response.put("result",result);
        return response;
    }

    /**
     * Expires a batch of trials. It returns {"result":[{zid:status}, ...]}, with one object per
     * input element in input order.
     */
    @Override
    public JSONObject cancelTrialInquiry(JSONArray trialDetails) throws Exception {
        JSONObject response = new JSONObject();
        JSONArray responseArray = new JSONArray();
        // Service details are resolved once from the first element's zId and shared by every
        // element, so the batch is assumed to belong to one service. An empty array throws here.
        String sampleZid = String.valueOf(((JSONObject)trialDetails.get(0)).get("zId"));
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        ServiceDetails serviceDetails = si.getServiceDetails(sampleZid);
        for(int i=0;i<trialDetails.length();i++){
            JSONObject responseObject = new JSONObject();
            JSONObject trialObj = trialDetails.getJSONObject(i);
            String eachProfileId = String.valueOf(trialObj.get("profileid"));
            String eachZId = String.valueOf(trialObj.get("zId"));
            // profileid, zId and targetplanid are read outside the per-element try block, so one
            // malformed element aborts the whole batch with an exception.
            long eachActualPlanId = Long.parseLong(trialObj.get("targetplanid").toString());
            PricingConstants.StoreService storeService = null;
            try {
                SubscriptionHandler sh = si.getSubscriptionHandler(eachZId,serviceDetails);
                storeService = sh.getStoreService();
                eachZId = sh.getZid();
                // Only trial accounts are moved to the target plan with TRIAL_EXPIRED; non-trial
                // accounts are still reported as "success".
                if (sh.isTrialAccount()) {
                    ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(eachZId), sh.getServicePlanEntity(eachActualPlanId));
                    zcTransObj.setMode(PricingConstants.SubscriptionMode.TRIAL_EXPIRED);
                    zcTransObj.setProfileId(eachProfileId);
                    sh.populateToDB(zcTransObj);
                    sh.postSubscription(zcTransObj);
                }
                responseObject.put(eachZId, "success");
            } catch (InvalidAccountException cae) {
                invalidAccountLog("CANCELTRIALINQUIRY",eachZId,eachProfileId,cae);
                responseObject.put(eachZId, "success");
            } catch (Exception e) {
                responseObject.put(eachZId, "failure");
                // Failures are recorded against that zid and reported, and the loop moves on to
                // the next element.
                logException(storeService, "CANCELTRIALINQUIRY", eachZId, eachProfileId, e);
            }
            responseArray.put(responseObject);
        }
        response.put("result",responseArray);
        return response;
    }

    /**
     * Applies renewal outcomes grouped by section. Sections are handled in the fixed order
     * CancelLicense, RecurringSuccess, RetrySuccess, RecurringFail, RetryFail. Each entry appends
     * one {zid:status} object to the result array in that order.
     */
    @Override
    public JSONObject renewSubscription(JSONArray planDetails) throws Exception {
        
        // Only element 0 of the array is read, both for the service id and for the sections below,
        // so any further elements are ignored.
        JSONObject jsonObject = planDetails.getJSONObject(0);
        
        Long storeServiceId = getServiceIdFromJSON(jsonObject);
         
        JSONObject renewSubsObject = planDetails.getJSONObject(0);
        
    	List<String> scopeList = new ArrayList<>();
        JSONObject response = new JSONObject();
        JSONArray responseArray = new JSONArray();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        logger.info("RENEW SUBSCRIPTION CALLED --- "+ planDetails.toString());
        if (renewSubsObject.has(CANCELLICENSE)) {
            JSONArray cancelListArray = (JSONArray) renewSubsObject.get(CANCELLICENSE);
            for (int i = 0; i < cancelListArray.length(); i++) {
                JSONObject responseObject = new JSONObject();
                JSONObject cancelLicenseObject = cancelListArray.getJSONObject(i);
                String eachProfileId = String.valueOf(cancelLicenseObject.get("profileid"));
                String zid = String.valueOf(cancelLicenseObject.get("zId"));
                PricingConstants.StoreService storeService = null;
                try {
                	// plugin must be a JSON boolean; any other type fails the cast and is reported
                	// as a failure for that entry.
                	boolean isPlugin = cancelLicenseObject.has("plugin")? (boolean)cancelLicenseObject.get("plugin") : false;

                	if(isPlugin) {
                    	 logger.severe("RENEW SUBSCRIPTION WITH PLUGIN CALLED --- "+ planDetails.toString());
                		 si.pluginCancel(zid, cancelLicenseObject);
                		 responseObject.put(zid, "success");
                	}else {
                        // Non-plugin entries move the account to the free plan with
                        // RECURRING_FAILED_CANCEL, attach the entry's params after populateToDB,
                        // and record a downgrade with an empty reason.
                        SubscriptionHandler sh = si.getSubscriptionHandler(zid, storeServiceId);
                        storeService = sh.getStoreService();
                        zid = sh.getZid();
                		ZCTransObject  zcTransObj   = new ZCTransObject(Long.parseLong(zid), sh.getServiceFreePlanEntity());
                        zcTransObj.setMode(PricingConstants.SubscriptionMode.RECURRING_FAILED_CANCEL);
                        zcTransObj.setProfileId(eachProfileId);
                        sh.populateToDB(zcTransObj);
                        zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(cancelLicenseObject, PricingConstants.SubscriptionMode.RECURRING_FAILED_CANCEL));
                        sh.postSubscription(zcTransObj);
                        scopeList.add(zid);
                        si.downgradeTracking(PricingConstants.SubscriptionMode.RECURRING_FAILED_CANCEL, zid, "");
                        responseObject.put(zid, "success");
                	}
                    	
                    
                } catch (InvalidAccountException cae) {
                    invalidAccountLog(CANCELLICENSE,zid,eachProfileId,cae);
                    responseObject.put(zid, "success");
                } catch(Exception ex){
                    responseObject.put(zid, "failure");
                    logException(storeService,CANCELLICENSE,zid,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        if (renewSubsObject.has(RECURRINGSUCCESS)) {
            JSONArray recurringArray = (JSONArray)renewSubsObject.get(RECURRINGSUCCESS);
            for(int i=0;i<recurringArray.length();i++){
                JSONObject recurringJson = recurringArray.getJSONObject(i);
                String eachProfileId = String.valueOf(recurringJson.get("profileid"));
                String zid = String.valueOf(recurringJson.get("zId"));
                PricingConstants.StoreService storeService = null;
                JSONObject responseObject = new JSONObject();
                try {
                    // "amount" must be numeric for getDouble. "nextduedateInLong" is epoch
                    // milliseconds, so a bad value fails only this entry because both are read
                    // inside the try block.
                    double recurAmnt = Double.valueOf(recurringJson.getDouble("amount"));
                    String nextPayDate = String.valueOf(recurringJson.get("nextduedateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    SubscriptionHandler  sh = si.getSubscriptionHandler(zid,storeServiceId);
                    storeService = sh.getStoreService();
                    zid = sh.getZid();
                    // The current transaction object is updated with the new profile, next due
                    // date and amount instead of being rebuilt from a plan.
                    ZCTransObject zcTransObj = sh.getZCTransObject();
                    zcTransObj.setProfileId(eachProfileId);
                    zcTransObj.setNextTransactionDate(npdate);
                    zcTransObj.setAmount(recurAmnt);
                    zcTransObj.setMode(PricingConstants.SubscriptionMode.RECURRING);
                    sh.populateToDB(zcTransObj);
                    zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(recurringJson, PricingConstants.SubscriptionMode.RECURRING));
                    sh.postSubscription(zcTransObj);
                    scopeList.add(zid);
                    responseObject.put(zid, "success");
                }catch (InvalidAccountException cae) {
                    invalidAccountLog(RECURRINGSUCCESS,zid,eachProfileId,cae);
                    responseObject.put(zid, "success");
                }catch(Exception e){
                    responseObject.put(zid, "failure");
                    logException(storeService,RECURRINGSUCCESS,zid,eachProfileId,e);
                }
                responseArray.put(responseObject);
            }
        }
        if (renewSubsObject.has(RETRYSUCCESS)) {
            JSONArray retrySuccessArray = (JSONArray)renewSubsObject.get(RETRYSUCCESS);
            for(int i=0;i<retrySuccessArray.length();i++){
                // Same steps as RecurringSuccess, differing only in the RETRY_SUCCESS mode and the
                // log key.
                JSONObject retryJson = retrySuccessArray.getJSONObject(i);
                String eachProfileId = String.valueOf(retryJson.get("profileid"));
                String zId = String.valueOf(retryJson.get("zId"));
                PricingConstants.StoreService storeService = null;
                JSONObject responseObject = new JSONObject();
                try {
                    double recurAmnt = Double.valueOf(retryJson.getDouble("amount"));
                    String nextPayDate = String.valueOf(retryJson.get("nextduedateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    SubscriptionHandler  sh = si.getSubscriptionHandler(zId,storeServiceId);
                    storeService = sh.getStoreService();
                    zId = sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    paymentDetails.setProfileId(eachProfileId);
                    paymentDetails.setNextTransactionDate(npdate);
                    paymentDetails.setAmount(recurAmnt);
                    paymentDetails.setMode(PricingConstants.SubscriptionMode.RETRY_SUCCESS);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(retryJson, PricingConstants.SubscriptionMode.RETRY_SUCCESS));
                    sh.postSubscription(paymentDetails);
                    scopeList.add(zId);
                    responseObject.put(zId, "success");
                } catch (InvalidAccountException cae) {
                    invalidAccountLog(RETRYSUCCESS,zId,eachProfileId,cae);
                    responseObject.put(zId, "success");
                } catch(Exception e){
                    responseObject.put(zId, "failure");
                    logException(storeService,RETRYSUCCESS,zId,eachProfileId,e);
                }
                responseArray.put(responseObject);
            }
        }
        if(renewSubsObject.has(RECURRINGFAIL)) {
            JSONArray recurringFailArray = (JSONArray) renewSubsObject.get(RECURRINGFAIL);
            for (int i = 0; i < recurringFailArray.length(); i++) {
                // Failed payments carry "retrydateInLong" instead of an amount. That retry time
                // becomes the next transaction date.
                JSONObject retryJson = recurringFailArray.getJSONObject(i);
                String zId = String.valueOf(retryJson.get("zId"));
                String eachProfileId = String.valueOf(retryJson.get("profileid"));
                PricingConstants.StoreService storeService = null;
                JSONObject responseObject = new JSONObject();
                try {
                    String nextPayDate = String.valueOf(retryJson.get("retrydateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    SubscriptionHandler  sh = si.getSubscriptionHandler(zId,storeServiceId);
                    storeService = sh.getStoreService();
                    zId = sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    // setPlanInfo keeps the account's current plan period and changes only the
                    // profile id and date.
                    paymentDetails.setPlanInfo(eachProfileId, paymentDetails.getPlanPeriodEnum(), npdate);
                    paymentDetails.setMode(PricingConstants.SubscriptionMode.RECURRING_FAILED);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(retryJson, PricingConstants.SubscriptionMode.RECURRING_FAILED));
                    sh.postSubscription(paymentDetails);
                    responseObject.put(zId, "success");
                } catch (InvalidAccountException cae) {
                    invalidAccountLog(RECURRINGFAIL,zId,eachProfileId,cae);
                    responseObject.put(zId, "success");
                } catch(Exception ex){
                    responseObject.put(zId, "failure");
                    logException(storeService,RECURRINGFAIL,zId,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        if (renewSubsObject.has(RETRYFAIL)) {
            JSONArray retryFailArray = (JSONArray)renewSubsObject.get(RETRYFAIL);
            for(int i=0;i<retryFailArray.length();i++){
                // Same steps as RecurringFail, with RETRY_FAILED as the mode.
                JSONObject retryJson = retryFailArray.getJSONObject(i);
                String zId = String.valueOf(retryJson.get("zId"));
                String eachProfileId = String.valueOf(retryJson.get("profileid"));
                PricingConstants.StoreService storeService = null;
                JSONObject responseObject = new JSONObject();
                try {
                    String nextPayDate = String.valueOf(retryJson.get("retrydateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    SubscriptionHandler  sh = si.getSubscriptionHandler(zId,storeServiceId);
                    storeService = sh.getStoreService();
                    zId = sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    paymentDetails.setPlanInfo(eachProfileId, paymentDetails.getPlanPeriodEnum(), npdate);
                    paymentDetails.setMode(PricingConstants.SubscriptionMode.RETRY_FAILED);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(retryJson, PricingConstants.SubscriptionMode.RETRY_FAILED));
                    sh.postSubscription(paymentDetails);
                    responseObject.put(zId, "success");
                }catch (InvalidAccountException cae) {
                    invalidAccountLog(RETRYFAIL,zId,eachProfileId,cae);
                    responseObject.put(zId, "success");
                }catch(Exception ex){
                    responseObject.put(zId, "failure");
                    logException(storeService,RETRYFAIL,zId,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        // An element 0 with none of the five section keys yields {"result":[]}.
        response.put("result",responseArray);
        return response;
    }

    /**
     * The SEVERE record uses MessageFormat placeholders, so {0}..{3} are filled with the operation
     * key, zid, profile id and exception message.
     */
    private void invalidAccountLog(String key,String zid,String profileid,InvalidAccountException iae){
        logger.log(Level.SEVERE,"SUBSCRIPTIONIMPL INVALID ACCOUNT : {0} , {1}, {2}, {3}",new Object[]{key,zid,profileid,iae.getMessage()});
    }

    /**
     * Reports through sendException with the message "Problem while " followed by the key, for
     * example "Problem while RetryFail".
     */
    private void logException(PricingConstants.StoreService storeService,String key,String scopeid,String profileid,Exception ex){
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        si.sendException(storeService,"Problem while "+ key,scopeid,profileid,ex);
    }
    

    public JSONObject subscriptionFromIntegService(JSONArray planDetails) throws Exception {
        return null;
    }

    public JSONObject propagationSuccess(JSONObject planDetails) throws Exception {
        return null;
    }

    /**
     * Asks the server's handler whether a portal name is free. Availability is returned as the
     * string "true" or "false" together with the handler's message.
     */
    public JSONObject checkPortalName(String portalName, JSONObject jsonParams) throws Exception {

        ServiceIdentifier si = ServiceIdentifier.getInstance();

        PricingConstants.StoreService storeService = null;
        JSONObject returnObj = new JSONObject();

        try {

            SubscriptionHandler sh = si.getHandlerFromServer();
            storeService = sh.getStoreService();

            ServicePortalInfo spi = new ServicePortalInfo();
            spi.setPortalName(portalName);

            // loadPortalInfo fills the same ServicePortalInfo instance, and isAvailable and
            // getMessaage are read from it afterwards.
            sh.loadPortalInfo(spi);

            String availability = spi.isAvailable() ? "true" : "false";

            returnObj.put("result","success");
            returnObj.put("availability", availability);
            returnObj.put("msg",spi.getMessaage());

            return  returnObj;
        }catch (Exception e){
            si.sendException(storeService,"Problem while checkPortalName","","",e);
            throw e;
        }
    }

    /**
     * Shared worker for add and modify. It parses the plan, frequency, expiry and add-ons, lets
     * the handler decide the final mode, then writes and posts the transaction. It returns true on
     * success, on an invalid account and on an upgrade in progress, and false otherwise.
     */
    private boolean updateSubscription(String zid, JSONObject planDetails, PricingConstants.SubscriptionMode mode) {
        boolean result = false;
        String profileId = "";
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try {
            // All field reads are inside the try block here, so missing or malformed input is
            // reported and gives false instead of throwing.
            long storePlanId = Long.parseLong(""+planDetails.get("planid").toString());
            profileId = String.valueOf(planDetails.get("profileid"));
            int storePayperiod = planDetails.getInt("frequency");
            JSONArray addonArray = planDetails.getJSONArray("addons");
            String nextPayDate = String.valueOf(planDetails.get("expirydate"));
            Long storeServiceId = getServiceIdFromJSON(planDetails);
            // expirydate is epoch milliseconds and becomes the plan's next transaction date
            // through setPlanInfo below.
            Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));

            SubscriptionHandler subscriptionHandler = si.getSubscriptionHandler(zid,storeServiceId);
            storeService = subscriptionHandler.getStoreService();
            zid = subscriptionHandler.getZid();
            logger.log(Level.SEVERE,"SUBSCRIPTIONIMP : UPDATESUBSCRIPTION : 882 : {0}",zid);
            // Store add-on values are written into the map from getFullAddOnMap. Keys not named in
            // the request keep whatever value that map already holds.
            Map<Integer,Long> addonMap = PricingConfig.getFullAddOnMap();
            AddOnObject addOnObj = new AddOnObject();
            // Example: {"id":5,"total":"10"} with a known config and a computed value of 10 maps
            // the config's add-on key to store id 5 and sets that key to 10 in addonMap. An
            // unknown id, a null value or a value of 0 leaves both untouched.
            for(int i=0;i<addonArray.length();i++){
                JSONObject addonObject = addonArray.getJSONObject(i);
                Long id = addonObject.getLong("id");
                String addonCount = addonObject.get("total").toString();
                AddOnConfig addonConfig = subscriptionHandler.getAddOnConfig(id);
                if(addonConfig!=null) {
                    Long addOnValue = subscriptionHandler.getAddOnValue(addonConfig, addonCount);
                    if(addOnValue!=null && !Long.valueOf(0).equals(addOnValue)){
                        int addonKey = addonConfig.getAddOnEnum().getKey();
                        addOnObj.addKeyVsStoreId(addonKey,id);
                        addonMap.put(addonKey,addOnValue);
                    }
                }
            }
            ServicePlanEntity spe = subscriptionHandler.getServicePlanEntity(storePlanId);
            int planNo = spe.getPlanNo();
            ZCTransObject transInfo = new ZCTransObject(Long.parseLong(zid),spe);
            // The store pay period code is translated to a PlanPeriod before it goes into the
            // transaction.
            transInfo.setPlanInfo(profileId, PricingConstants.PlanPeriod.getStorePeriod(storePayperiod), npdate);
            // The handler recomputes the mode from the plan, period and add-on map, so the mode
            // passed in is only a starting point.
            mode = subscriptionHandler.getSubscriptionMode(transInfo,addonMap,mode);
            logger.log(Level.SEVERE,"SUBSCRIPTIONIMP : UPDATESUBSCRIPTION : 929 : {0}, {1}",new Object[]{planNo,mode});
            transInfo.setMode(mode);
            addOnObj.addAddonMap(PricingConstants.AddOnType.STORE,addonMap);
            transInfo.setAddonObject(addOnObj);
            subscriptionHandler.populateToDB(transInfo);
            // Unlike cancelSubscription, the params here use the mode the handler derived.
            transInfo.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(planDetails,mode));
            subscriptionHandler.postSubscription(transInfo);
            result=true;
        } catch(InvalidAccountException iac){
            result = true;
            invalidAccountLog("UPDATESUBSCRIPTION",zid,profileId,iac);
        }
        catch(RuntimeException re){
            // This returns true directly, skipping the report that other RuntimeExceptions get.
            if(re.getMessage()!=null && re.getMessage().contains("Upgrade is going on for the account")){
                return true;
            }else {
                si.sendException(storeService, "Problem while Upgrading/Downgrading Subscription", zid, profileId, re);
            }
        }catch(Exception e){
            si.sendException(storeService,"Problem while Upgrading/Downgrading Subscription",zid,profileId,e);
        }
        return result;
    }

    /**
     * Writes REVOKE_SCHEDULED_CANCEL on the current transaction object of the account resolved
     * from zid alone. The response holds a JSON boolean "result", not the "success"/"failure"
     * strings used elsewhere.
     */
    @Override
    public JSONObject revokeScheduledCancel(String zid) throws Exception {
        JSONObject status = new JSONObject();
        boolean result = Boolean.FALSE;
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        PricingConstants.StoreService storeService = null;
        try {
            SubscriptionHandler sh = si.getSubscriptionHandler(zid);
            storeService = sh.getStoreService();
            zid = sh.getZid();
            ZCTransObject planDetails = sh.getZCTransObject();
            planDetails.setMode(PricingConstants.SubscriptionMode.REVOKE_SCHEDULED_CANCEL);
            sh.populateToDB(planDetails);
            sh.postSubscription(planDetails);
            result = Boolean.TRUE;
        }catch(InvalidAccountException iac){
            invalidAccountLog("REVOKESCHEDULEDCANCEL",zid,"",iac);
            result = Boolean.TRUE;
        }catch(Exception ex){
            // Any non-invalid-account failure, including an upgrade in progress, is reported and
            // leaves result false.
            si.sendException(storeService,"Problem while revokeScheduledCancel : ",zid,"",ex);
        }
        status.put("result", result);
        return status;
    }

    /**
     * Writes SCHEDULED_CANCEL on the current transaction object and answers with a boolean
     * "result", true for success or an invalid account.
     */
    @Override
    public JSONObject scheduledCancel(String zid, JSONObject planDetails) throws Exception {
        JSONObject status = new JSONObject();
        boolean result = Boolean.FALSE;
        PricingConstants.StoreService storeService = null;
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        try{
            // Here the service id is read inside the try block, so a non-numeric id is reported
            // and answered as false rather than thrown.
            Long storeServiceId = getServiceIdFromJSON(planDetails);
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            storeService = sh.getStoreService();
            zid = sh.getZid();
            ZCTransObject planObject = sh.getZCTransObject();
            planObject.setMode(PricingConstants.SubscriptionMode.SCHEDULED_CANCEL);
            sh.populateToDB(planObject);
            sh.postSubscription(planObject);
            result = Boolean.TRUE;
        }catch(InvalidAccountException iae){
            invalidAccountLog("SCHEDULEDCANCEL",zid,"",iae);
            result = Boolean.TRUE;
        } catch(Exception ex){
            si.sendException(storeService,"Problem while scheduledCancel : ",zid,"",ex);
        }
        status.put("result", result);
        return status;
    }
}
