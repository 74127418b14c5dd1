/*
 * Turns pricing XML elements into configuration objects: add-ons, plans with their limits,
 * criteria, features and expiry, and the id lists of plan-based features and limits.
 * fillPlanConfig reads each plan element's attributes into a PlanConfig, attaches limits and
 * criteria through getLimitDetails and getPricingCriteria, and looks up features and limits
 * through ServiceHandler. It then registers the finished plan in the shared PlanConfigHolder.
 * fillFeatureListNode and fillLimitListNode instead write into collections inherited from
 * ZCPricingConfig. Subclasses supply getPlan, which resolves a service and plan number to a Plan.
 */
package com.zoho.zcpi.service.wrapper;

import com.zoho.zcpi.pricing.component.Plan;
import com.zoho.zcpi.pricing.component.PlanFeature;
import com.zoho.zcpi.pricing.component.PlanLimit;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.AddOnConfig;
import com.zoho.zcpi.pricing.meta.FeatureDetails;
import com.zoho.zcpi.pricing.meta.LimitDetails;
import com.zoho.zcpi.pricing.meta.PlanConfig;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.pricing.meta.PlanType;
import com.zoho.zcpi.pricing.meta.PricingCriteria;
import com.zoho.zcpi.service.constants.PricingPropertiesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ZCPricingParserWapper extends ZCPricingConfig{
	/**
	 * Reads key, addonid and amount without defaults, so a missing one throws
	 * NumberFormatException; multiple stays a string and defaults to "1". The plans attribute is
	 * split on commas and trimmed, so "2, 3" gives ["2", "3"], and an absent attribute gives an
	 * empty list.
	 */
	protected  AddOnConfig getAddonConfig(Element el) throws Exception{
		int key = Integer.parseInt(el.getAttribute("key"));
		long addonid = Long.valueOf(el.getAttribute("addonid"));
		long amount = Long.valueOf(el.getAttribute("amount"));
		String multiple =el.hasAttribute("multiple") ? el.getAttribute("multiple"):"1";
		String plans = el.getAttribute("plans");
		List<String> planList = new ArrayList<String>();
		if(plans != null && !"".equals(plans)){
			String[] planArr = plans.split(",");
			for (int k = 0; k < planArr.length; k++) {
				planList.add(planArr[k].trim());
			}
		}
		return new AddOnConfig(key, addonid, multiple, amount, planList);
	}
	
	/**
	 * Each element child becomes an add-on whatever its tag name; whitespace text and comment
	 * nodes are skipped by the node-type switch.
	 */
	protected void fillAddon(PlanConfigHolder planHolder, NodeList childNodeList) throws Exception{
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element el = (Element) node;
				AddOnConfig addOnConfig = getAddonConfig(el);
				planHolder.addAddOnConfig(addOnConfig);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Every element child of planEl is read as one plan, whatever its tag name. Attribute
	 * defaults: storeplanid falls back to the plan id, amount to 0, stagelimit to 20,
	 * subscriptionlink to true, and the other flags to false or 0.
	 */
	protected void fillPlanConfig(PlanConfigHolder planHolder,Element planEl) throws Exception {
		NodeList planNodeList = planEl.getChildNodes();		
		for (int nodes = 0; nodes < planNodeList.getLength(); nodes++) {
			Node planNode = (Node) planNodeList.item(nodes);
			if (planNode.getNodeType() == Node.ELEMENT_NODE) {
				Element el = ((Element) planNode);
				int planNo = Integer.parseInt(el.getAttribute("id"));
				int storePlanId = el.hasAttribute("storeplanid") ? Integer.parseInt(el.getAttribute("storeplanid")) : planNo;
				int amount = el.hasAttribute("amount") ? Integer.parseInt(el.getAttribute("amount")) : 0;
				String planName = el.getAttribute("name");
				String plantype = el.getAttribute("type");
				String version = el.getAttribute("version");
				String paidplanidStr = el.getAttribute("paidplan");
				String basedonplan = el.getAttribute("basedonplan");
				boolean isBundle = el.hasAttribute("isbundle") ? Boolean.parseBoolean(el.getAttribute("isbundle")) : false;
				boolean isSubscriptionLinkEnabled = el.hasAttribute("subscriptionlink") ? Boolean.parseBoolean(el.getAttribute("subscriptionlink")) : true;
				boolean ishigherplan = el.hasAttribute("ishigherplan") ? Boolean.parseBoolean(el.getAttribute("ishigherplan")) : false;
				boolean isdefaultfree = el.hasAttribute("isdefaultfree") ? Boolean.parseBoolean(el.getAttribute("isdefaultfree")) : false;
				boolean isDeprecated = el.hasAttribute("deprecated") ? Boolean.parseBoolean(el.getAttribute("deprecated")) : false;
				int baselimit = el.hasAttribute("baselimit") ? Integer.parseInt(el.getAttribute("baselimit")) : 0;
				int stageLimit = el.hasAttribute("stagelimit") ? Integer.parseInt(el.getAttribute("stagelimit")) : 20;
				
				// getPlan is the subclass hook; the PlanConfig built here collects everything
				// parsed below before it is registered.
				Plan planObj = getPlan(planHolder.getService(), planNo);
				PlanConfig plan = PlanConfig.getInstance(planObj);
				NodeList planChildNodeList = el.getChildNodes();
				PlanType planTypeEnum = PlanType.getPlanType(plantype);
				plan.setBasicInfo(planName, planTypeEnum, version,baselimit);
				plan.setStoreInfo(storePlanId, amount,isBundle);
				plan.setSubscriptionInfo(ishigherplan,isSubscriptionLinkEnabled);
				plan.setStageLimit(stageLimit);
				plan.setDeprecated(isDeprecated);

				if (basedonplan != null && !"".equals(basedonplan)) {
					plan.setBasedOnPlanNo(Integer.parseInt(basedonplan));
				}
				
				// A trial plan that is not deprecated must name its paid plan. The exception stops
				// the whole loop, but plans added to the holder on earlier iterations stay there.
				if (!isDeprecated && plan.isTrialPlan() && (paidplanidStr == null || "".equals(paidplanidStr))) {
					throw new Exception("Trial plan configured without paidplan number : "+ plan.getPlanNo() + " - " + plan);
				}
				
				// Free plans and deprecated trial plans go to the ignore list
				if("free".equals(plantype) || (isDeprecated && "trial".equals(plantype))){
					planHolder.addToIngnoreList(planNo);
				}

				// criteria and limits
				for (int planChildIndex = 0; planChildIndex < planChildNodeList.getLength(); planChildIndex++) {
					Node planChildNode = (Node) planChildNodeList.item(planChildIndex);
					if (planChildNode.getNodeType() == Node.ELEMENT_NODE) {
						Element planChildEle = ((Element) planChildNode);
						if("criteria".equals(planChildEle.getNodeName())) {
							PricingCriteria pc = getPricingCriteria(planChildEle);
							plan.addCriteria(pc);
						} else if("limits".equals(planChildEle.getNodeName())) {
							NodeList limitsNodeList = planChildEle.getChildNodes();
							for (int limitNodeIndex = 0; limitNodeIndex < limitsNodeList.getLength(); limitNodeIndex++) {
								Node limitNode = (Node) limitsNodeList.item(limitNodeIndex);
								if (limitNode.getNodeType() == Node.ELEMENT_NODE) {
									Element limitEle = ((Element) limitNode);
									LimitDetails limitDetails = getLimitDetails(limitEle);
									plan.addLimit(limitDetails);
								}
							}
						}
					}
				}
				// Adding features
				Map<Integer, FeatureDetails> features = new HashMap<Integer, FeatureDetails>();
				boolean includeAllFeatures = false;
				// getElementsByTagName searches all descendants. If several features tags exist,
				// the last one carrying an "all" attribute decides; tags without it keep the
				// earlier value.
				NodeList parentFeature = el.getElementsByTagName("features");
				for (int i = 0; i < parentFeature.getLength(); i++) {
					Node featuresTag = (Node) parentFeature.item(i);
					Element typeEl = (Element)featuresTag;
					includeAllFeatures = typeEl.hasAttribute("all") ? Boolean.parseBoolean(typeEl.getAttribute("all")) : includeAllFeatures;
				}
				plan.setEnableAllFeature(includeAllFeatures);
				NodeList featureNodeList = el.getElementsByTagName("feature");
				// Feature elements are also collected from any depth under the plan. A later
				// feature with the same id replaces the earlier entry in the map.
				for (int featureNodes = 0; featureNodes < featureNodeList.getLength(); featureNodes++) {
					Element featureEl = (Element) featureNodeList.item(featureNodes);
					int featureId = Integer.parseInt(featureEl.getAttribute("id"));
					boolean excludeFeature = featureEl.hasAttribute("exclude") ? Boolean.parseBoolean(featureEl.getAttribute("exclude")) : false;
					// Usage mode is 1 for an included feature and 0 for exclude="true". A criteria
					// child forces it to 0 below, even when the feature is not excluded.
					int usageMode = excludeFeature ? 0 : 1;

					PlanFeature feature = ServiceHandler.getInstance().getFeature(featureId);
					FeatureDetails featureDetails = new FeatureDetails(feature, usageMode);
					NodeList criteriaNodeList = featureEl.getElementsByTagName("criteria");
					if (criteriaNodeList.getLength() > 0) {
						// Only the first criteria element under the feature is used.
						Node criteriaNode = criteriaNodeList.item(0);
						Element criteriaEle = (Element) criteriaNode;
						PricingCriteria pc = getPricingCriteria(criteriaEle);
						featureDetails.addCriteria(pc);
						featureDetails.setUsageMode(0);
					}
					features.put(featureId, featureDetails);
				}
				plan.setFeatures(features);
				// Parsing expirytime in plan
				NodeList expiryNodeList = el.getElementsByTagName("expirytime");
				if (expiryNodeList.getLength() > 0) {
					Element expEl = (Element) expiryNodeList.item(0);
					int year = Integer.parseInt(expEl.getAttribute("years"));
					int month = Integer.parseInt(expEl.getAttribute("months"));
					int days = Integer.parseInt(expEl.getAttribute("days"));
					Map<Integer, Integer> expiryTime = new HashMap<Integer, Integer>();
					expiryTime.put(Calendar.YEAR, year);
					expiryTime.put(Calendar.MONTH, month);
					expiryTime.put(Calendar.DAY_OF_MONTH, days);
					plan.setExpiryTime(expiryTime);
				}
				// Adding trial vs paid plan in map
				if (paidplanidStr != null && !"".equals(paidplanidStr)) {
					planHolder.addTrialVsPaidPlan(plan.getPlanNo(), Integer.parseInt(paidplanidStr));
				}
				// The plan is registered last, so a parse error earlier in this iteration leaves
				// it out of the holder.
				planHolder.addPlanConfig(plan,isdefaultfree);
			}
		}
	}

	/**
	 * base, max and min default to 0. Each basedon element overwrites the count, the referenced
	 * limit and the skip flag. morethan and morethanvalue keep their previous value when absent.
	 * Only one rule is added after the loop, and it is built from these final values. For example,
	 * basedon count=5 morethan=2 followed by basedon count=3 gives count 3 and moreThan 2. With no
	 * basedon element the rule is (0, null, 0, 0, false).
	 */
	private LimitDetails getLimitDetails(Element limitEl) throws Exception {
		int limitId = Integer.parseInt(limitEl.getAttribute("id"));
		PlanLimit limit = ServiceHandler.getInstance().getLimitFromId(limitId);
		long baseCount = limitEl.hasAttribute("base") ? Long.parseLong(limitEl.getAttribute("base")): 0;
		long maxCount = limitEl.hasAttribute("max") ? Long.parseLong(limitEl.getAttribute("max")): 0;
		long minCount = limitEl.hasAttribute("min") ? Long.parseLong(limitEl.getAttribute("min")): 0;
		boolean skipMinCount = limitEl.hasAttribute("skipmincount") ? Boolean.parseBoolean(limitEl.getAttribute("skipmincount")): false;

		LimitDetails limitDetails = new LimitDetails(limit, maxCount, minCount);
		limitDetails.setSkipCount(skipMinCount);
		limitDetails.setBaseCount(baseCount);

		NodeList typeNodeList = limitEl.getElementsByTagName("basedon");
		long typeCount = 0;
		int moreThan = 0;
		int moreThanValue = 0;
		PlanLimit basedOnLimit = null;
		boolean basedOnLimitSkip = false;
		for (int typeNodes = 0; typeNodes < typeNodeList.getLength(); typeNodes++) {
			Node typeNode = (Node) typeNodeList.item(typeNodes);
			Element typeEl = (Element) typeNode;
			// The count is parsed as an int and widened to long, so a value beyond the int range
			// throws here.
			typeCount = Integer.parseInt(typeEl.getAttribute("count"));
			int typeId = Integer.parseInt(typeEl.getAttribute("limit"));
			moreThan = typeEl.hasAttribute("morethan") ? Integer.parseInt(typeEl.getAttribute("morethan")) : moreThan;
			moreThanValue = typeEl.hasAttribute("morethanvalue") ? Integer.parseInt(typeEl.getAttribute("morethanvalue")) : moreThanValue;
			moreThanValue = typeEl.hasAttribute("morethanvalue") ? Integer.parseInt(typeEl.getAttribute("morethanvalue")) : moreThanValue;
			basedOnLimitSkip = typeEl.hasAttribute("skipcalculation") ? Boolean.parseBoolean(typeEl.getAttribute("skipcalculation")) : false;
			basedOnLimit = ServiceHandler.getInstance().getLimitFromId(typeId);
		}
		limitDetails.addRules(typeCount, basedOnLimit, moreThan, moreThanValue, basedOnLimitSkip);
		// As with features, only the first criteria element found at any depth under the limit is
		// attached.
		NodeList criteriaNodeList = limitEl.getElementsByTagName("criteria");
		if (criteriaNodeList.getLength() > 0) {
			Node criteriaNode = criteriaNodeList.item(0);
			Element criteriaEle = (Element) criteriaNode;
			PricingCriteria pc = getPricingCriteria(criteriaEle);
			limitDetails.addCriteria(pc);
		}

		return limitDetails;
	}
	
	/**
	 * value defaults to 0, which is boxed to a Long. Each field descendant adds a (type, if) pair
	 * in document order. A missing attribute reaches addComponent as the empty string that DOM
	 * getAttribute returns.
	 */
	private PricingCriteria getPricingCriteria(Element criteriaEle) {
		boolean customcriteria = criteriaEle.hasAttribute("customcriteria") ? Boolean.parseBoolean(criteriaEle.getAttribute("customcriteria")) : false;
		Long value = criteriaEle.hasAttribute("value") ? Long.parseLong(criteriaEle.getAttribute("value")) : 0;
		PricingCriteria pc = new PricingCriteria(customcriteria, value);
		NodeList fieldNodeList = criteriaEle.getElementsByTagName("field");
		for (int fieldNodeIndex = 0; fieldNodeIndex < fieldNodeList.getLength(); fieldNodeIndex++) {
			Node fieldNode = (Node) fieldNodeList.item(fieldNodeIndex);
			Element fieldEle = (Element) fieldNode;
			String fieldType = fieldEle.getAttribute("type");
			String ifCheck = fieldEle.getAttribute("if");
			pc.addComponent(fieldType, ifCheck);
		}
		return pc;
	}
	
	/**
	 * Every element's id is appended to planBasedFeatureList. Its addonkey may list several keys,
	 * so "4, 7" stores [4, 7] under the id; an empty piece such as "4,,7" throws
	 * NumberFormatException.
	 */
	protected void fillFeatureListNode(NodeList childNodeList) {
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element el = (Element) node;
				int id = Integer.valueOf(el.getAttribute("id"));
				String addOnArr = el.getAttribute("addonkey");
				if(addOnArr != null && !"".equals(addOnArr)){
					List<Integer> addOnList = new ArrayList<Integer>();
					for (String addOnStr : addOnArr.split(",")) {
						addOnStr = addOnStr.trim();
						int addonKey = Integer.parseInt(addOnStr);
						addOnList.add(addonKey);	
					}
					// A repeated feature id replaces the add-on list stored earlier for it.
					featureVsAddOnMap.put(id,addOnList);
				}
				planBasedFeatureList.add(id);
				break;
			default:
				break;
			}						
		}
	}
	
	/**
	 * Unlike features, a limit takes a single add-on key; a comma-separated value like "4,7" fails
	 * in parseInt.
	 */
	protected void fillLimitListNode(NodeList childNodeList) {
		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Element el = (Element) node;
				int id = Integer.valueOf(el.getAttribute("id"));
				String addonkeyStr = el.getAttribute("addonkey");
				if(addonkeyStr != null && !"".equals(addonkeyStr)){
					int addonKey = Integer.parseInt(addonkeyStr);
					limitVsAddOnMap.put(id,addonKey);
				}
				limitList.add(id);
				break;
			default:
				break;
			}						
		}
	}
	
	/**
	 * Returns the root element of the document that PricingPropertiesUtil loads for the given file
	 * name; loading errors propagate to the caller.
	 */
	protected Element getXMLElement(String fileName) throws Exception{
    	return PricingPropertiesUtil.getXMLDocument(fileName).getDocumentElement();
	}

	/**
	 * Called once for each plan element in fillPlanConfig, with the holder's service. Any
	 * exception it throws aborts parsing of the remaining plans.
	 */
	protected abstract Plan getPlan(PricingConstants.Service service,int planNo) throws Exception;
}
