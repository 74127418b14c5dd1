/*
 * Handles subscription events arriving as JSON from a store: adding and modifying plans,
 * cancelling, trials, profile-id changes, information and privilege queries, and batch renewals.
 * Most write paths follow one pattern. They get the ServiceIdentifier singleton and resolve a
 * SubscriptionHandler for the account, then build or fetch a ZCTransObject. They set its mode and
 * profile id, call populateToDB, attach request parameters where needed, and finish with
 * postSubscription. Replies are JSON objects, usually with a "result" key. A runtime exception
 * whose message mentions an upgrade already going on for the account is mostly answered as success
 * rather than reported.
 */
package com.zoho.zcpi.subscription.store;

import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.constants.PricingConstants.AddOnType;
import com.zoho.zcpi.pricing.constants.PricingConstants.PlanPeriod;
import com.zoho.zcpi.pricing.constants.PricingConstants.SubscriptionMode;
import com.zoho.zcpi.pricing.dto.AddOnObject;
import com.zoho.zcpi.pricing.dto.ZCTransObject;
import com.zoho.zcpi.pricing.entity.ServicePlanEntity;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.util.PricingConfig;
import com.zoho.zcpi.subscription.dto.ServiceDetails;
import com.zoho.zcpi.subscription.dto.SubscriptionInfo;
import com.zoho.zcpi.subscription.wrapper.ServiceIdentifier;
import com.zoho.zcpi.subscription.wrapper.SubscriptionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only fields are static constants and the logger, and each method
 * fetches the ServiceIdentifier singleton itself.
 */
public class StoreSubscriptionImpl implements SubscriptionBean,EventHandler {
    protected static Logger logger = Logger.getLogger(StoreSubscriptionImpl.class.getName());
    /**
     * Store payloads carry the service id under either this camel-case key or the lowercase key
     * below; getServiceIdFromJSON checks this one first.
     */
    protected static final String SERVICE_ID_KEY_ZOHO_SERVICES = "serviceId";
    protected static final String SERVICE_ID_KEY_MARKET_PLACE = "serviceid";
    /**
     * Section keys looked up in the first object given to renewSubscription; each names a JSON
     * array of accounts handled in its own loop.
     */
    private static final String CANCELLICENSE="CancelLicense";
    private static final String RECURRINGSUCCESS="RecurringSuccess";
    private static final String RETRYSUCCESS="RetrySuccess";
    private static final String RECURRINGFAIL="RecurringFail";
    private static final String RETRYFAIL="RetryFail";

    /**
     * Converts through toString before parsing, so a number or a numeric string both work, e.g. 42
     * or "42" gives 42L. With neither key present, get throws JSONException; a non-numeric value
     * throws NumberFormatException. Several callers run it outside their try block, so those
     * exceptions reach the caller.
     */
    private Long getServiceIdFromJSON(JSONObject planDetails ){
        return planDetails.has(SERVICE_ID_KEY_ZOHO_SERVICES) ? Long.parseLong(planDetails.get(SERVICE_ID_KEY_ZOHO_SERVICES).toString()) :Long.parseLong(planDetails.get(SERVICE_ID_KEY_MARKET_PLACE).toString());
    }

    /**
     * The mode defaults to FIRST_TIME_UPGRADE. An "addtype" the enum cannot map
     * (getModeFromStoreType returns null) falls back to that default. updateSubscription catches
     * its own failures, so this method answers "failure" instead of throwing for them.
     */
    public JSONObject addSubscription(String zid , JSONObject planDetails  ) throws Exception{
        logger.info("ADD SUBSCRIPTION CALLED --- "+planDetails.toString());
        JSONObject response = new JSONObject();
        SubscriptionMode mode=SubscriptionMode.FIRST_TIME_UPGRADE;
        if(planDetails.has("addtype")){
            mode=SubscriptionMode.getModeFromStoreType(planDetails.getString("addtype"));
            if(mode==null){
                mode=SubscriptionMode.FIRST_TIME_UPGRADE;
            }
        }
        boolean result = updateSubscription(zid,planDetails,mode);
        String responseStr = result ? "success" : "failure";
        response.put("result", responseStr);
        return response;
    }

    /**
     * Always requests SUBSCRIPTION_MODIFIED, though updateSubscription may still replace it with
     * the mode returned by getVerifiedMode.
     */
    public JSONObject modifySubscription( String zid , JSONObject planDetails  ) throws Exception {
        boolean result = updateSubscription(zid,planDetails,SubscriptionMode.SUBSCRIPTION_MODIFIED);
        String responseStr = result ? "success" : "failure";
        JSONObject response = new JSONObject() ;
        response.put("result", responseStr);
        return response;
    }

    /**
     * Service id, plan id and profile id are read before the try block, so a missing or
     * non-numeric value throws to the caller instead of producing a "failure" reply. Mode defaults
     * to CANCELLED and "canceltype" can override it.
     */
    public JSONObject cancelSubscription(String zid, JSONObject planDetails) throws Exception {
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        Long storeServiceId=getServiceIdFromJSON(planDetails);
        long storePlanNo = Long.parseLong(planDetails.get("planid").toString());
        String profileId = String.valueOf(planDetails.get("profileid"));
        try {
            SubscriptionMode mode = SubscriptionMode.CANCELLED;
            if(planDetails.has("canceltype")) {
                String storeType = planDetails.getString("canceltype");
                mode = SubscriptionMode.getModeFromStoreType(storeType);
                if(mode==null) {
                    mode = SubscriptionMode.CANCELLED;
                }
            }
            SubscriptionHandler sh = si.getSubscriptionHandler(zid, storeServiceId);
            // From here on the handler's zid replaces the caller's string; it is parsed for the
            // transaction and used in tracking and error reports.
            zid=sh.getZid();
            // The plan entity comes from the request's "planid", not from the account's current
            // plan.
            ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zid), sh.getServicePlanEntity(storePlanNo));
            zcTransObj.setMode(mode);
            zcTransObj.setProfileId(profileId);
            // An empty AddOnObject means the cancellation carries no add-ons.
            zcTransObj.setAddonObject(new AddOnObject());
            sh.populateToDB(zcTransObj);
            // Request parameters are attached after populateToDB has run and before
            // postSubscription, so only the post step is handed an object that holds them.
            zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(planDetails,SubscriptionMode.CANCELLED));
            sh.postSubscription(zcTransObj);
            response.put("result", "success");
            // Tracking runs after "success" is written. If it throws, the catch blocks overwrite
            // "result" with "failure", because JSONObject.put replaces the existing value.
            if(planDetails.has("downgradereason")) {
                String  downgradeReason = String.valueOf(planDetails.get("downgradereason"));
               si.downgradeTracking(mode,zid,downgradeReason);
            }
        }
        catch(RuntimeException re) {
            // A runtime exception whose message contains this text means an upgrade is already
            // running for the account, and it is answered as success. A null message, or any other
            // text, is answered as failure and goes to sendException.
            if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                response.put("result", "success");
            }
            else{
                response.put("result", "failure");
                si.sendException("Problem while Cancel Subscription", zid, profileId, re);
            }
        }
        catch(Exception e){
            response.put("result","failure");
            si.sendException("Problem while Cancel Subscription", zid, profileId, e);
        }
        return response;
    }

    /**
     * The handler is chosen by service id alone. If getPrivilegeUsers fails, the reply still holds
     * "zuid" but no "admin_privilege", and there is never a "result" key.
     */
    public JSONObject userPrivilege(long zuid , long serviceId) throws Exception{
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        try{
            SubscriptionHandler sh = si.getInstanceFromService(serviceId);
            response.put("zuid", zuid);
            response.put("admin_privilege", sh.getPrivilegeUsers(zuid));
        }
        catch(RuntimeException re) {
               // Upgrade-in-progress failures leave the reply as built so far and send nothing to
               // sendException.
               if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                   // an upgrade in progress is not reported as an error
               }
               else {
                   si.sendException("Problem while User Privilege", zuid + "", "", re);
               }
        }
        catch(Exception e){
            si.sendException("Problem while User Privilege",zuid+"","",e);
        }
        logger.info("SUBSCRIPTIONIMPL RESPONSE USERPRIVILEGE ::: "+zuid+" ::: "+response);
        return response;
    }

    /**
     * Processes every element independently, so one bad entry does not stop the rest. "result" is
     * "failure" if any entry failed, and "failedProfiles" lists those entries' zids.
     */
    public JSONObject changeProfileId(JSONArray profileDetails){
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        JSONObject response = new JSONObject();
        JSONArray failedProfile = new JSONArray();
        for(int i=0;i<profileDetails.length();i++){
            String zid= null;
            String profileId = null;
            try {
                JSONObject profileObject = profileDetails.getJSONObject(i);
                zid = String.valueOf(profileObject.get("zId"));
                profileId = String.valueOf(profileObject.get("profileid"));
                // Lookup is by zid only, with no service id. The current transaction object is
                // fetched from the handler and posted again with only the mode and profile id
                // changed.
                SubscriptionHandler sh = si.getSubscriptionHandler(zid);
                zid= sh.getZid();
                ZCTransObject planDetails = sh.getZCTransObject();
                planDetails.setMode(SubscriptionMode.PROFILE_ID_CHANGED);
                planDetails.setProfileId(profileId);
                sh.populateToDB(planDetails);
                sh.postSubscription(planDetails);
            }
            catch (Exception e) {
                // The zid recorded is the handler's if it was resolved, otherwise the request's
                // value, or null when the failure came before zId was read.
                failedProfile.put(zid);
                si.sendException("Problem while Change ProfileId", zid, profileId, e);
            }
        }
        // If building the reply itself fails, the error is reported and the reply may be missing
        // "result" or "failedProfiles".
        try {
            String status =  failedProfile.length() > 0 ? "failure" : "success";
            response.put("failedProfiles", failedProfile);
            response.put("result", status);
        } catch (JSONException e) {
            si.sendException("Profile update response error", "","", e);
        }
        return response;
    }

    /**
     * A zid that PricingConfig.isValidateLong rejects returns an empty object without any lookup.
     * On a later failure, the reply keeps whatever keys were put before the exception.
     */
    public JSONObject getServiceSubscriptionInfo(String zid , long serviceId) throws Exception {
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        JSONObject response=new JSONObject();
        if(!PricingConfig.isValidateLong(zid)){
            return response;
        }
        try {
            SubscriptionHandler subscriptionHandler = si.getSubscriptionHandler(zid, serviceId);
            zid=subscriptionHandler.getZid();
            SubscriptionInfo subInfo = subscriptionHandler.getSubscriptionInfo();
            // org.json drops a key when put is given null, so a getter returning null leaves its
            // key out of the reply.
            response.put("zId", zid);
            response.put("companyname", subInfo.getCompanyName());
            response.put("planname", subInfo.getPlanName());
            response.put("planid", subInfo.getStorePlanId());
            response.put("primary_zuid", subInfo.getPrimaryZuid());
            response.put("expirydate", subInfo.getExpiryDate());
            response.put("orgcreatedtime", subInfo.getOrgCreatedTime());
            response.put("admin_zuid", subInfo.getAdminZuidList());
            // Frequency is sent in the store's pay-period form, not as the internal enum.
            if(subInfo.getFrequency() != null)  {
                response.put("frequency", subInfo.getFrequency().getStorePayPeriod());
            }
            response.put("addons", subInfo.getAddOnArray());
            if(subInfo.getValidateArr()!=null) {
                response.put("validate",subInfo.getValidateArr());
            }
            if(subInfo.getCustomObject() != null) {
                response.put("custom",subInfo.getCustomObject());
            }
            if(subInfo.getSpecialDiscount()!=null) {
                response.put("specialdiscount",subInfo.getSpecialDiscount());
            }
        }
        catch(RuntimeException re){
            if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                // an upgrade in progress is not reported as an error
            }
            else {
                si.sendException("Problem while Get ServiceSubscription Info", zid, "", re);
            }
        }
        catch(Exception ex){
            si.sendException("Problem while Get ServiceSubscription Info",zid , "" , ex);
        }
        logger.info("SUBSCRIPTIONIMPL RESPONSE GETSERVICESUBSCRIPTIONINFO ::: "+zid+" ::: "+response);
        return response;
    }

    /**
     * "zuid" is read before the try block, so a missing key throws to the caller. The handler
     * comes from the fixed service constant's store service id, and the id that addUserToService
     * returns is sent back as a string.
     */
    public JSONObject addUserToService(JSONObject planDetails) throws Exception{
        String zuidStr= planDetails.get("zuid").toString();
        JSONObject response = new JSONObject();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        try{
            SubscriptionHandler sh = si.getInstanceFromService(PricingConstants.Service.CREATOR.getStoreServiceId());
            Long zid =sh.addUserToService(Long.parseLong(zuidStr));
            response.put("zuid", zid.toString());
            response.put("result", "success");
        }
        catch(Exception e){
            response.put("result", "failure");
            si.sendException("Problem while Add User To Service", zuidStr, "", e);
        }
        return response;
    }

    /**
     * A reason of "subscription", in any letter case, returns success at once with no account
     * lookup. The cast to String throws ClassCastException outside the try block if "reason" is
     * not a string. Service id and profile id are also read before the try block.
     */
    public JSONObject cancelTrial( String zid, JSONObject planDetails ) throws Exception{
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        JSONObject response = new JSONObject();
        String cancelReason = planDetails.has("reason") ? (String) planDetails.get("reason") : "";
        if("subscription".equalsIgnoreCase(cancelReason)){
            response.put("result", "success");
            return response;
        }
        Long storeServiceId = getServiceIdFromJSON(planDetails);
        String profileid = String.valueOf(planDetails.get("profileid"));
        try {
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            zid = sh.getZid();
            // Only trial accounts are moved to the free plan entity with TRIAL_CANCEL; any other
            // account is answered "success" with nothing written.
            if(sh.isTrialAccount() && !"subscription".equalsIgnoreCase(cancelReason)) {
                ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zid), sh.getServiceFreePlanEntity());
                zcTransObj.setProfileId(profileid);
                zcTransObj.setMode(SubscriptionMode.TRIAL_CANCEL);
                sh.populateToDB(zcTransObj);
                sh.postSubscription(zcTransObj);
            }
            response.put("result", "success");
        }
        catch(RuntimeException re){
            if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                response.put("result", "success");
                return response;
            }
            else {
                response.put("result", "failure");
                si.sendException("Problem while Cancel Trial", zid, "", re);
            }
        }
        catch(Exception e){
            response.put("result", "failure");
            si.sendException("Problem while Cancel Trial",zid,"",e);
        }
        return response;
    }

    /**
     * "expirydate" is read as epoch milliseconds for the new next-transaction date. The handler is
     * looked up before the try block, so an account that cannot be resolved throws instead of
     * answering "failure".
     */
    public JSONObject extendTrialDuration(String zid, JSONObject planObject) throws Exception{
        JSONObject response = new JSONObject();
        Long storeServiceId = getServiceIdFromJSON(planObject);
        String expirydate = String.valueOf(planObject.get("expirydate"));
        Timestamp npdate = new Timestamp(Long.parseLong(expirydate));
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
        zid=sh.getZid();
        try {
            long storePlanNo = Long.parseLong(planObject.get("planid").toString());
            ServicePlanEntity spe = sh.getServicePlanEntity(storePlanNo);
            String profileId = String.valueOf(planObject.get("profileid"));
            ZCTransObject planDetails = new ZCTransObject(Long.parseLong(zid), spe);
            planDetails.setMode(SubscriptionMode.TRIAL_EXTEND);
            planDetails.setNextTransactionDate(npdate);
            planDetails.setProfileId(profileId);
            sh.populateToDB(planDetails);
            sh.postSubscription(planDetails);
            response.put("result", "success");
        }
        catch(Exception e){
            response.put("result", "failure");
            si.sendException("Problem while Extend Trial Duration", zid, "", e);
        }
        return response;
    }

    /**
     * Passes the caller's zid and the whole JSON to the handler's setTrial; unlike most methods,
     * it never replaces zid with the handler's value.
     */
    public JSONObject setTrial( String zid ,JSONObject planDetails ) throws Exception {
        Long storeServiceId = getServiceIdFromJSON(planDetails);
        JSONObject response = new JSONObject();
        String result = "failure";
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        try {
            SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
            sh.setTrial(zid, planDetails);
            result = "success";
        }
        catch(RuntimeException re) {
            if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                response.put("result", "success");
                return response;
            }
            else {
                // Only the upgrade case above overrides the result, so any other runtime exception
                // leaves "failure".
                si.sendException("Problem while Set Trial ", zid, "", re);
            }
        }
        catch(Exception e){
            result = "failure";
            si.sendException("Problem while Set Trial ",zid,"",e);
        }
        response.put("result", result);
        return response;
    }

    /**
     * Service details are resolved once from the first element's zId and reused for every element,
     * so an empty array throws at get(0). Each element's profileid, zId and targetplanid are read
     * before its try block, so one malformed element aborts the whole call.
     */
    public JSONObject cancelTrialInquiry(JSONArray trialDetails) throws Exception {
        JSONObject response = new JSONObject();
        JSONArray responseArray = new JSONArray();
        String sampleZid=String.valueOf(((JSONObject)trialDetails.get(0)).get("zId"));
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        ServiceDetails serviceDetails = si.getServiceDetails(sampleZid);
        SubscriptionHandler sh;
        for(int i=0;i<trialDetails.length();i++) {
            JSONObject responseObject= new JSONObject();
            JSONObject trialObj = trialDetails.getJSONObject(i);
            String eachProfileId = String.valueOf(trialObj.get("profileid"));
            String eachZId = String.valueOf(trialObj.get("zId"));
            long eachActualPlanId = Long.parseLong(trialObj.get("targetplanid").toString());
            try {
                sh = si.getSubscriptionHandler(eachZId,serviceDetails);
                // A null handler means a closed account. It is logged and skipped with no entry in
                // the reply, unlike renewSubscription, which records "success" for such accounts.
                if(sh==null){
                    closedAccountLog("CANCELTRIALINQUIRY",eachZId,eachProfileId);
                    continue;
                }
                eachZId=sh.getZid();
                // Trial accounts move to the plan given by "targetplanid" with TRIAL_EXPIRED;
                // other accounts get "success" with nothing written.
                if(sh.isTrialAccount()) {
                    ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(eachZId), sh.getServicePlanEntity(eachActualPlanId));
                    zcTransObj.setMode(SubscriptionMode.TRIAL_EXPIRED);
                    zcTransObj.setProfileId(eachProfileId);
                    sh.populateToDB(zcTransObj);
                    sh.postSubscription(zcTransObj);
                }
                responseObject.put(eachZId,"success");
            }
            catch(Exception e) {
                responseObject.put(eachZId,"failure");
                logException("CANCELTRIALINQUIRY",eachZId,eachProfileId,e);
            }
            // The reply is an array of one-key objects, e.g.
            // [{"101":"success"},{"102":"failure"}].
            responseArray.put(responseObject);
        }
        response.put("result", responseArray);
        return response;
    }

    /**
     * Only the first element of the array is read, and its service id serves every section.
     * Sections run in a fixed order: CancelLicense, RecurringSuccess, RetrySuccess, RecurringFail,
     * RetryFail. All results go into one array in that order, so a zid listed in two sections gets
     * two entries. Each entry's profileid and zId are read outside its try block, so a missing key
     * aborts the whole call.
     */
    public JSONObject renewSubscription(JSONArray planDetails) throws Exception {
        JSONObject renewSubsObject=planDetails.getJSONObject(0);
        Long storeServiceId = getServiceIdFromJSON(renewSubsObject);
        String zId,eachProfileId;
        JSONObject cancelLicenseObject,recurringJson,responseObject;
        SubscriptionHandler sh;
        List<String> scopeList=new ArrayList<String>();
        JSONObject response = new JSONObject();
        JSONArray responseArray = new JSONArray();
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        logger.info("RENEW SUBSCRIPTION CALLED --- "+planDetails.toString());
        if(renewSubsObject.has(CANCELLICENSE)){
            JSONArray cancelListArray=(JSONArray) renewSubsObject.get(CANCELLICENSE);
            for (int i = 0; i < cancelListArray.length(); i++) {
                responseObject = new JSONObject();
                cancelLicenseObject = cancelListArray.getJSONObject(i);
                eachProfileId = String.valueOf(cancelLicenseObject.get("profileid"));
                zId = String.valueOf(cancelLicenseObject.get("zId"));
                try {
                    // The cast to Boolean throws for a non-boolean "plugin" value. That is caught
                    // and recorded as "failure" for this entry only.
                    boolean isPlugin = cancelLicenseObject.has("plugin") ? ((Boolean)cancelLicenseObject.get("plugin")) : false;
                    if(isPlugin) {
                        logger.info("RENEW SUBSCRIPTION WITH PLUGIN CALLED --- "+planDetails.toString());
                        // Plugin cancellations skip the handler and go to
                        // ServiceIdentifier.pluginCancel.
                        si.pluginCancel(zId,cancelLicenseObject);
                        responseObject.put(zId, "success");
                    }
                    else {
                        sh = si.getSubscriptionHandler(zId, storeServiceId);
                        // A closed account is logged and counted as "success". Its entry is added
                        // here because continue skips the shared put at the end of the loop.
                        if (sh == null) {
                            closedAccountLog(CANCELLICENSE, zId, eachProfileId);
                            responseObject.put(zId, "success");
                            responseArray.put(responseObject);
                            continue;
                        }
                        zId = sh.getZid();
                        // Cancelling the license moves the account to the service's free plan
                        // entity.
                        ZCTransObject zcTransObj = new ZCTransObject(Long.parseLong(zId), sh.getServiceFreePlanEntity());
                        zcTransObj.setMode(SubscriptionMode.RECURRING_FAILED_CANCEL);
                        zcTransObj.setProfileId(eachProfileId);
                        sh.populateToDB(zcTransObj);
                        zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(cancelLicenseObject, SubscriptionMode.RECURRING_FAILED_CANCEL));
                        sh.postSubscription(zcTransObj);
                        scopeList.add(zId);
                        // Tracking is given an empty reason string, because this payload carries
                        // no downgrade reason.
                        si.downgradeTracking(SubscriptionMode.RECURRING_FAILED_CANCEL, zId, "");
                        responseObject.put(zId, "success");
                    }
                }
                catch (Exception ex) {
                    responseObject.put(zId,"failure");
                    logException(CANCELLICENSE,zId,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        if(renewSubsObject.has(RECURRINGSUCCESS)) {
            JSONArray recurringArray = (JSONArray) renewSubsObject.get(RECURRINGSUCCESS);
            for(int i=0;i<recurringArray.length();i++) {
                recurringJson = recurringArray.getJSONObject(i);
                eachProfileId=String.valueOf(recurringJson.get("profileid"));
                zId=String.valueOf(recurringJson.get("zId"));
                responseObject=new JSONObject();
                try {
                    // getDouble also accepts numeric strings. "nextduedateInLong" is read as epoch
                    // milliseconds, so "1000" becomes a Timestamp one second after the epoch.
                    double recurAmnt = recurringJson.getDouble("amount");
                    String nextPayDate = String.valueOf(recurringJson.get("nextduedateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    sh = si.getSubscriptionHandler(zId,storeServiceId);
                    if(sh==null){
                        closedAccountLog(RECURRINGSUCCESS,zId,eachProfileId);
                        responseObject.put(zId,"success");
                        responseArray.put(responseObject);
                        continue;
                    }
                    zId=sh.getZid();
                    // The handler's existing transaction object is reused. Only profile id, next
                    // date, amount and mode are changed; whatever else it holds is posted as
                    // fetched.
                    ZCTransObject zcTransObj = sh.getZCTransObject();
                    zcTransObj.setProfileId(eachProfileId);
                    zcTransObj.setNextTransactionDate(npdate);
                    zcTransObj.setAmount(recurAmnt);
                    zcTransObj.setMode(SubscriptionMode.RECURRING);
                    sh.populateToDB(zcTransObj);
                    zcTransObj.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(recurringJson, SubscriptionMode.RECURRING));
                    sh.postSubscription(zcTransObj);
                    scopeList.add(zId);
                    responseObject.put(zId, "success");
                }
                catch(Exception e) {
                    responseObject.put(zId,"failure");
                    logException(RECURRINGSUCCESS,zId,eachProfileId,e);
                }
                responseArray.put(responseObject);
            }
        }
        // Same steps as RecurringSuccess, except that the mode is RETRY_SUCCESS.
        if(renewSubsObject.has(RETRYSUCCESS)) {
            JSONArray retrySuccessArray = (JSONArray) renewSubsObject.get(RETRYSUCCESS);
            for(int i=0;i<retrySuccessArray.length();i++) {
                recurringJson = retrySuccessArray.getJSONObject(i);
                eachProfileId=String.valueOf(recurringJson.get("profileid"));
                zId=String.valueOf(recurringJson.get("zId"));
                responseObject=new JSONObject();
                try {
                    double recurAmnt = recurringJson.getDouble("amount");
                    String nextPayDate = String.valueOf(recurringJson.get("nextduedateInLong"));
                    Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
                    sh = si.getSubscriptionHandler(zId,storeServiceId);
                    if(sh==null){
                        closedAccountLog(RETRYSUCCESS,zId,eachProfileId);
                        responseObject.put(zId,"success");
                        responseArray.put(responseObject);
                        continue;
                    }
                    zId=sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    paymentDetails.setProfileId(eachProfileId);
                    paymentDetails.setNextTransactionDate(npdate);
                    paymentDetails.setAmount(recurAmnt);
                    paymentDetails.setMode(SubscriptionMode.RETRY_SUCCESS);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(recurringJson, SubscriptionMode.RETRY_SUCCESS));
                    sh.postSubscription(paymentDetails);
                    scopeList.add(zId);
                    responseObject.put(zId,"success");
                }
                catch(Exception e) {
                    responseObject.put(zId,"failure");
                    logException(RETRYSUCCESS, zId, eachProfileId, e);
                }
                responseArray.put(responseObject);
            }
        }
        // A failed charge reads no amount or date. Only the profile id and the RECURRING_FAILED
        // mode are set on the current transaction.
        if(renewSubsObject.has(RECURRINGFAIL)) {
            JSONArray recurringFailArray = (JSONArray) renewSubsObject.get(RECURRINGFAIL);
            for(int i=0;i<recurringFailArray.length();i++) {
                recurringJson = recurringFailArray.getJSONObject(i);
                zId=String.valueOf(recurringJson.get("zId"));
                eachProfileId=String.valueOf(recurringJson.get("profileid"));
                responseObject=new JSONObject();
                try {
                    sh = si.getSubscriptionHandler(zId,storeServiceId);
                    if(sh==null){
                        closedAccountLog(RECURRINGFAIL,zId,eachProfileId);
                        responseObject.put(zId,"success");
                        responseArray.put(responseObject);
                        continue;
                    }
                    zId=sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    paymentDetails.setProfileId(eachProfileId);
                    paymentDetails.setMode(SubscriptionMode.RECURRING_FAILED);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(recurringJson, SubscriptionMode.RECURRING_FAILED));
                    sh.postSubscription(paymentDetails);
                    responseObject.put(zId,"success");
                }
                catch(Exception ex){
                    responseObject.put(zId,"failure");
                    logException(RECURRINGFAIL,zId,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        // Same steps as RecurringFail, except that the mode is RETRY_FAILED.
        if(renewSubsObject.has(RETRYFAIL)) {
            JSONArray retryFailArray = (JSONArray) renewSubsObject.get(RETRYFAIL);
            for(int i=0;i<retryFailArray.length();i++) {
                recurringJson = retryFailArray.getJSONObject(i);
                zId=String.valueOf(recurringJson.get("zId"));
                eachProfileId=String.valueOf(recurringJson.get("profileid"));
                responseObject=new JSONObject();
                try {
                    sh = si.getSubscriptionHandler(zId,storeServiceId);
                    if(sh==null){
                        closedAccountLog(RETRYFAIL,zId,eachProfileId);
                        responseObject.put(zId,"success");
                        responseArray.put(responseObject);
                        continue;
                    }
                    zId=sh.getZid();
                    ZCTransObject paymentDetails = sh.getZCTransObject();
                    paymentDetails.setProfileId(eachProfileId);
                    paymentDetails.setMode(SubscriptionMode.RETRY_FAILED);
                    sh.populateToDB(paymentDetails);
                    paymentDetails.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(recurringJson, SubscriptionMode.RETRY_FAILED));
                    sh.postSubscription(paymentDetails);
                    responseObject.put(zId,"success");
                }
                catch(Exception ex){
                    responseObject.put(zId,"failure");
                    logException(RETRYFAIL,zId,eachProfileId,ex);
                }
                responseArray.put(responseObject);
            }
        }
        response.put("result", responseArray);
        return response;
    }

    /**
     * java.util.logging fills {0}, {1} and {2} from the array in order.
     */
    private void closedAccountLog(String key,String zid,String profileid){
        logger.log(Level.SEVERE,"SUBSCRIPTIONIMPL CLOSED ACCOUNT : {0} , {1}, {2}",new Object[]{key,zid,profileid});
    }

    /**
     * Writes two records: one holds the identifiers, and the other carries the exception with its
     * stack trace.
     */
    private void logException(String key,String scopeid,String profileid,Exception ex){
        logger.log(Level.SEVERE,"SUBSCRIPTIONIMPL SCHEDULE ISSUE  : {0} , {1}, {2}",new Object[]{key,scopeid,profileid});
        logger.log(Level.SEVERE, "SUBSCRIPTIONIMPL SCHEDULE ISSUE : ", ex);
    }

    public JSONObject subscriptionFromIntegService(JSONArray planDetails) throws Exception {
        return null;
    }

    public JSONObject propagationSuccess( JSONObject planDetails ) throws Exception
    {
        return null;
    }

	public JSONObject checkPortalName(String zid, JSONObject jsonParams) throws Exception
	{
		return null;
	}

    /**
     * Shared path for addSubscription and modifySubscription. It returns true on success or when
     * an upgrade is already running, and false otherwise. profileId starts as "" so that an error
     * before it is read is reported with an empty id. "frequency" must be an int, "addons" an
     * array and "expirydate" epoch milliseconds; any parse failure lands in the catch blocks.
     */
    private boolean updateSubscription(String zid , JSONObject planDetails , SubscriptionMode mode){
        boolean result = false;
        String profileId = "";
        ServiceIdentifier si = ServiceIdentifier.getInstance();
        try {
            boolean isFirstTimeUpgrade = mode==SubscriptionMode.FIRST_TIME_UPGRADE;
            long storePlanId = Long.parseLong(planDetails.get("planid").toString());
                profileId = String.valueOf(planDetails.get("profileid"));
            int storePayperiod = planDetails.getInt("frequency");
            JSONArray addonArray = planDetails.getJSONArray("addons");
            String nextPayDate = String.valueOf(planDetails.get("expirydate"));
            Long storeServiceId=getServiceIdFromJSON(planDetails);
            Timestamp npdate = new Timestamp(Long.parseLong(nextPayDate));
            // On a first-time upgrade, a free plan with any add-ons is refused before any
            // account lookup. It returns false without reporting an exception.
            if(PricingConfig.isFreePlan((int) storePlanId) && addonArray.length() > 0 && isFirstTimeUpgrade){
                return result;
            }
            // The caller's zid is replaced with the handler's from here on, so later reports use
            // the resolved id.
            SubscriptionHandler subscriptionHandler = si.getSubscriptionHandler(zid,storeServiceId);
            zid=subscriptionHandler.getZid();
            logger.log(Level.SEVERE,"SUBSCRIPTIONIMP : UPDATESUBSCRIPTION FOR SPACE NOT CREATED ACCOUNT : {0}", zid);
            // Starts from the full add-on map keyed by the add-on enum keys, and request entries
            // overwrite it. An id with no config, or a count for which getAddOnValue returns null,
            // leaves that key's starting value.
            Map<Integer,Long> addonMap = PricingConfig.getFullAddOnMap();
            for (int i = 0; i < addonArray.length(); i++) {
                JSONObject addonObject = addonArray.getJSONObject(i);
                Long id= addonObject.getLong("id");
                // "total" goes through toString, so the count may arrive as a number or as a
                // string.
                String addonCount= addonObject.get("total").toString();
                AddOnConfig addonConfig = subscriptionHandler.getAddOnConfig(id);
                if(addonConfig != null) {
                    Long addOnValue = subscriptionHandler.getAddOnValue(addonConfig, addonCount);
                    if (addOnValue != null) {
                        addonMap.put(addonConfig.getAddOnEnum().getKey(), addOnValue);
                    }
                }
            }
            ServicePlanEntity spe = subscriptionHandler.getServicePlanEntity(storePlanId);
            int planNo = spe.getPlanNo();
            // The handler may swap the requested mode after seeing the target plan and add-ons.
            // The verified mode is what is stored and posted, and it is also the mode used to
            // build the request parameters.
            mode = subscriptionHandler.getVerifiedMode(spe, addonMap, mode);
            logger.log(Level.SEVERE,"SUBSCRIPTIONIMP : UPDATESUBSCRIPTION FOR SPACE NOT CREATED ACCOUNT : {0}, {1}", new Object[]{planNo, mode});
            ZCTransObject transInfo = new ZCTransObject(Long.parseLong(zid),spe);
            // The integer frequency is turned into a PlanPeriod through its store mapping, and the
            // expiry becomes the next transaction date.
            transInfo.setPlanInfo(profileId,PlanPeriod.getStorePeriod(storePayperiod),npdate);
            transInfo.setMode(mode);
            AddOnObject addOnObj = new AddOnObject();
            // Every add-on here is tagged STORE, including the defaults that come from
            // getFullAddOnMap.
            addOnObj.addAddonMap(AddOnType.STORE, addonMap);
            transInfo.setAddonObject(addOnObj);
            subscriptionHandler.populateToDB(transInfo);
            // As elsewhere, parameters are attached only after populateToDB and before
            // postSubscription.
            transInfo.setZcTransParams(PricingConfig.getZCTransParamsFromJSON(planDetails, mode));
            subscriptionHandler.postSubscription(transInfo);
            result = true;
        } catch(RuntimeException re) {
            // An upgrade already in progress counts as success, so callers reply "success".
            if(re.getMessage()!=null && (re.getMessage().contains("Upgrade is going on for the account"))){
                return true;
            }
            else{
                si.sendException("Problem while Upgrading/Downgrading Subscription", zid, profileId, re);
            }
        }
        catch (Exception e) {
            si.sendException("Problem while Upgrading/Downgrading Subscription", zid, profileId, e);
        }
        return result;
    }

	@Override
	public JSONObject revokeScheduledCancel(String zid) throws Exception{
		JSONObject status = new JSONObject();
		boolean result =false;
		try{
			ServiceIdentifier si = ServiceIdentifier.getInstance();
			SubscriptionHandler sh = si.getSubscriptionHandler(zid);
			zid=sh.getZid();
			ZCTransObject planDetails = sh.getZCTransObject();
			planDetails.setMode(SubscriptionMode.REVOKE_SCHEDULED_CANCEL);
			sh.populateToDB(planDetails);
			sh.postSubscription(planDetails);
			result = true;
		}
		catch(Exception ex){
			logger.severe("Exception while updating transaction status for user :"+zid+" :: "+ex.getMessage());
		}
		status.put("result", result);
		return status;
	}

	 @Override
	public JSONObject scheduledCancel(String zid,JSONObject planDetails) throws Exception{
		JSONObject status = new JSONObject();
		boolean result =false;
		try{
			Long storeServiceId=getServiceIdFromJSON(planDetails);
			 ServiceIdentifier si = ServiceIdentifier.getInstance();
			SubscriptionHandler sh = si.getSubscriptionHandler(zid,storeServiceId);
			zid=sh.getZid();
			ZCTransObject planObject = sh.getZCTransObject();

			planObject.setMode(SubscriptionMode.SCHEDULED_CANCEL);

			sh.populateToDB(planObject);
			sh.postSubscription(planObject);
			result = true;
		}
		catch(Exception ex){
			logger.severe("Exception while updating transaction status for user :"+zid+" :: "+ex.getMessage());
		}
		status.put("result", result);
		return status;
	}
}
