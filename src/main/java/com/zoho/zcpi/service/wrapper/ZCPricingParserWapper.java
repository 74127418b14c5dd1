/*
 * Turns pricing XML elements into pricing metadata and registers the results in a PlanConfigHolder
 * or in collections inherited from the parent class. fillFeatureListNode and fillLimitListNode
 * fill planBasedFeatureList, featureVsAddOnMap, limitList and limitVsAddOnMap. fillPlanConfig
 * builds one PlanConfig per plan element, with its criteria, limits, features and expiry.
 * fillAddon builds AddOnConfig entries. fillFeatureListNode has to run before fillPlanConfig,
 * because a plan marked with all="true" copies whatever planBasedFeatureList holds at that moment.
 * Subclasses supply the Plan lookup through getPlan.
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

public abstract class ZCPricingParserWapper extends ZCPricingConfig
{
	/**
	 * The key, addonid and amount attributes are required, and a parse failure propagates to the
	 * caller. DOM getAttribute returns an empty string for an absent attribute, so an add-on
	 * without plans gets an empty list; "1, 2" yields ["1","2"] after trimming.
	 */
	protected AddOnConfig getAddonConfig( Element el )  throws Exception {
		int key = Integer.parseInt( el.getAttribute("key") );
		long addonid = Long.valueOf( el.getAttribute("addonid") );
		long amount = Long.valueOf( el.getAttribute("amount") );
		String multiple = el.hasAttribute("multiple") ? el.getAttribute("multiple") : "1";
		
		String plans = el.getAttribute("plans");
		List<String> planList = new ArrayList<String>();
		if( plans != null && ! "".equals(plans) ) {
			String planArr[] = plans.split(",");
			for( int k=0; k < planArr.length ; k++) {
				planList.add( planArr[k].trim() );
			}
		} 
		
		return new AddOnConfig( key,  addonid, multiple, amount, planList );
	}
	
	/**
	 * Only element children become add-ons; text and comment nodes between them are skipped.
	 */
	protected void fillAddon( PlanConfigHolder planHolder, NodeList childNodeList ) throws Exception {
		for( int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item( i );
			
			switch( node.getNodeType() ) {
				case Node.ELEMENT_NODE : {
					Element el = (Element)node;
					
					AddOnConfig addOnConfig = getAddonConfig( el );
					planHolder.addAddOnConfig( addOnConfig );
					
					break;
				}
				
			}
		}
	}
	
	/**
	 * Each element child of planEl is one plan. Optional attributes fall back to defaults: the
	 * store plan id falls back to id, amount and baselimit to 0, and the flags to false, except
	 * subscriptionlink, which defaults to true.
	 */
	protected void fillPlanConfig( PlanConfigHolder planHolder, Element planEl ) throws Exception {
		NodeList planNodeList = planEl.getChildNodes();
		for( int nodes=0; nodes < planNodeList.getLength(); nodes++) {
			Node planNode = planNodeList.item( nodes );
			if( planNode.getNodeType() == Node.ELEMENT_NODE ) {
				Element el = (Element) planNode;
				
				int planNo = Integer.parseInt( el.getAttribute("id") );
				int storePlanId = el.hasAttribute("storeplanid") ?  Integer.parseInt( el.getAttribute("storeplanid") ) : planNo;
				int amount = el.hasAttribute("amount") ? Integer.parseInt( el.getAttribute("amount") ) : 0;
				String planName = el.getAttribute("name");
				String plantype = el.getAttribute("type");
				String version = el.getAttribute("version");
				String paidplanidStr = el.getAttribute("paidplan");
				String basedonplan = el.getAttribute("basedonplan");
				boolean isBundleService =  el.hasAttribute("isbundleservice") ? Boolean.parseBoolean(el.getAttribute("isbundleservice")) : false;
				boolean isSubscriptionLinkEnabled =  el.hasAttribute("subscriptionlink") ? Boolean.parseBoolean(el.getAttribute("subscriptionlink")) : true;
				boolean ishigherplan =  el.hasAttribute("ishigherplan") ? Boolean.parseBoolean(el.getAttribute("ishigherplan")) : false;
				boolean isdefaultfree =  el.hasAttribute("isdefaultfree") ? Boolean.parseBoolean(el.getAttribute("isdefaultfree")) : false;
				int baselimit = el.hasAttribute("baselimit") ? Integer.parseInt( el.getAttribute("baselimit") ) : 0;
				
				// The subclass resolves the Plan for this service and number; PlanConfig wraps it.
				Plan planObj = getPlan( planHolder.getService(), planNo);
				PlanConfig plan = PlanConfig.getInstance( planObj );
				NodeList planChildNodeList = el.getChildNodes();

				PlanType planTypeEnum = PlanType.getPlanType( plantype );
				plan.setBasicInfo( planName, planTypeEnum, version, baselimit ); 
				plan.setStoreInfo( storePlanId, amount, isBundleService );
				plan.setSubscriptionInfo( ishigherplan, isSubscriptionLinkEnabled );
					
				if( basedonplan != null && ! "".equals(basedonplan) ) {
					plan.setBasedOnPlanNo( Integer.parseInt(basedonplan) );
				}
				
				// a trial plan must name the paid plan it converts to
				if( plan.isTrialPlan() && ( paidplanidStr == null || "".equals(paidplanidStr) ) ) {
					throw new Exception("Trial plan configured without paidplan number : "+plan.getPlanNo()+" - "+plan );
				}

				// Only direct children named criteria or limits are read here, and every such
				// criteria child is added to the plan. Criteria nested inside feature or limit
				// elements are handled separately below.
				for( int planChildIndex=0; planChildIndex < planChildNodeList.getLength(); planChildIndex++ ) {
					Node planChildNode = planChildNodeList.item( planChildIndex );
					if( planChildNode.getNodeType() == Node.ELEMENT_NODE ) {
						Element planChildEle = (Element)planChildNode;
						if( "criteria".equals( planChildEle.getNodeName() ) ) {
							PricingCriteria pc = getPricingCriteria( planChildEle );
							plan.addCriteria( pc );
							
						} else if ( "limits".equals( planChildEle.getNodeName() ) ) {
							NodeList limitsNodeList = planChildEle.getChildNodes();
							for( int limitNodeIndex=0; limitNodeIndex < limitsNodeList.getLength(); limitNodeIndex++ ) {
								Node limitNode = limitsNodeList.item( limitNodeIndex );
								if( limitNode.getNodeType() == Node.ELEMENT_NODE ) {
									Element limitEle = (Element)limitNode;
									LimitDetails limitDetails = getLimitDetails( limitEle );
									plan.addLimit( limitDetails );
								}
							}
						} 
					}
				}
				
				
				List<Integer> featureList = new ArrayList<Integer>();
				Map<Integer, FeatureDetails> features = new HashMap< Integer, FeatureDetails>();
				boolean includeAllFeatures = false;
				
				// getElementsByTagName searches all descendants, so if several features elements
				// carry an all attribute, the last one wins.
				NodeList parentFeature = el.getElementsByTagName( "features" );
				for( int i = 0; i < parentFeature.getLength(); i++ ) {
					Node featuresTag = parentFeature.item( i );
					Element typeEl = (Element)featuresTag;
					includeAllFeatures = typeEl.hasAttribute("all") ? Boolean.parseBoolean( typeEl.getAttribute("all") ) : includeAllFeatures;
				}
				
				if( includeAllFeatures ) {
					// The ids come from planBasedFeatureList as it stands now, so
					// fillFeatureListNode must already have run.
					featureList.addAll( planBasedFeatureList );
				}
				
				Map<Integer, PricingCriteria> criteriaMap = new HashMap< Integer, PricingCriteria>();
				
				// The feature elements are processed in document order. Exclusion removes an id
				// that is already listed, and the (Integer) cast makes remove match the value
				// rather than an index. For example, all="true" over [1,2,3] followed by feature
				// id="2" exclude="true" leaves [1,3]. A feature already in the list is skipped, so
				// any criteria it carries are ignored.
				NodeList featureNodeList = el.getElementsByTagName( "feature" );
				for( int featureNodes=0;featureNodes<featureNodeList.getLength();featureNodes++) {
					Element featureEl = (Element)featureNodeList.item( featureNodes );
					int id = Integer.parseInt( featureEl.getAttribute("id") );
					boolean excludeFeature = featureEl.hasAttribute("exclude") 
												? Boolean.parseBoolean( featureEl.getAttribute("exclude") ) 
												: false;
					
					if( excludeFeature ) {
						featureList.remove( (Integer)id );
					} else {
						if( ! featureList.contains(id) ) {								
								NodeList criteriaNodeList = featureEl.getElementsByTagName( "criteria" );
								// A feature with a criteria child goes only into criteriaMap, and
								// only its first criteria is used. A repeated feature id with
								// criteria replaces the earlier map entry.
								if( criteriaNodeList.getLength() > 0 ) {
									Node criteriaNode = criteriaNodeList.item(0);
									Element criteriaEle = (Element)criteriaNode;
									PricingCriteria pc = getPricingCriteria( criteriaEle );
									criteriaMap.put( id, pc);
								} else {
									featureList.add( id );
								}
							
						}
					}
				}
				
				// The plain ids and the criteria-bound ids are merged. usageMode is 1 for ids in
				// featureList and 0 for ids with criteria only. For example, featureList [1,3] and
				// criteriaMap {5} give modes 1, 1 and 0. An id in both ends up once in features,
				// with mode 1 and the criteria attached.
				List<Integer> planFeatureIds = new ArrayList<Integer>( featureList );
				planFeatureIds.addAll( criteriaMap.keySet() );
				for(Integer featureId : planFeatureIds) {
					PlanFeature feature = ServiceHandler.getInstance().getFeature( featureId );
					int usageMode = featureList.contains( featureId ) ? 1 : 0;
					FeatureDetails featureDetails = new FeatureDetails( feature, usageMode );
					if( criteriaMap.containsKey(featureId) ) {
						featureDetails.addCriteria( criteriaMap.get(featureId) );
					}
					features.put( featureId ,featureDetails );
				}
				
				plan.setFeatures( features );
				
				// Only the first expirytime element counts. Its years, months and days attributes
				// are all required, and they are stored under the Calendar field constants as
				// keys.
				NodeList expiryNodeList = el.getElementsByTagName( "expirytime" );
				if( expiryNodeList.getLength() > 0 ) {
					Element expEl = (Element) expiryNodeList.item(0);
					int year = Integer.parseInt( expEl.getAttribute("years") );
					int month = Integer.parseInt( expEl.getAttribute("months") );
					int days = Integer.parseInt( expEl.getAttribute("days") );
					
					Map<Integer, Integer> expiryTime = new HashMap< Integer, Integer>();
					expiryTime.put(Calendar.YEAR, year);
					expiryTime.put(Calendar.MONTH, month);
					expiryTime.put(Calendar.DATE, days);
					plan.setExpiryTime( expiryTime );
				}
				
				// The trial-to-paid mapping is recorded before the plan itself is added to the
				// holder.
				if( paidplanidStr != null && ! "".equals(paidplanidStr) ) {
					planHolder.addTrialVsPaidPlan( plan.getPlanNo(), Integer.parseInt(paidplanidStr) );
				}
				planHolder.addPlanConfig( plan, isdefaultfree);
				
			}
		}
	}
	
	/**
	 * Builds a LimitDetails from a limit element. max and min default to 0, and skipmincount
	 * defaults to false.
	 */
	private LimitDetails getLimitDetails( Element limitEl ) throws Exception {
		int limitId = Integer.parseInt( limitEl.getAttribute("id") );
		
		PlanLimit limit = ServiceHandler.getInstance().getLimitFromId( limitId );
		
		long maxCount = limitEl.hasAttribute("max") ? Long.parseLong( limitEl.getAttribute("max") ) : 0;
		long minCount = limitEl.hasAttribute("min") ? Long.parseLong( limitEl.getAttribute("min") ) : 0;
		boolean skipMinCount = limitEl.hasAttribute("skipmincount") ? Boolean.parseBoolean( limitEl.getAttribute("skipmincount") ) : false;
		
		LimitDetails limitDetails = new LimitDetails( limit, maxCount, minCount );
		limitDetails.setSkipCount( skipMinCount );
		
		NodeList typeNodeList = limitEl.getElementsByTagName("basedon");
		long typeCount = 0; 
		int moreThan = 0; int moreThanValue = 0;
		PlanLimit basedOnLimit = null; boolean basedOnLimitSkip = false;
		// Each basedon element overwrites typeCount, the referenced limit and the skip flag, so
		// only the last one survives. morethan and morethanvalue, when absent, keep the value from
		// an earlier basedon. With no basedon at all, addRules receives 0, null, 0, 0 and false.
		for( int typeNodes=0;typeNodes<typeNodeList.getLength();typeNodes++) {
			Node typeNode = typeNodeList.item(typeNodes);
			Element typeEl = (Element) typeNode;
			typeCount = Integer.parseInt( typeEl.getAttribute("count") );
			
			int typeId = Integer.parseInt( typeEl.getAttribute("limit") );
			moreThan = typeEl.hasAttribute("morethan") ? Integer.parseInt( typeEl.getAttribute("morethan") ) : moreThan;
			moreThanValue = typeEl.hasAttribute("morethanvalue") ? Integer.parseInt( typeEl.getAttribute("morethanvalue") ) : moreThanValue;
			basedOnLimitSkip = typeEl.hasAttribute("skipcalculation") ? Boolean.parseBoolean( typeEl.getAttribute("skipcalculation") ) : false;

			basedOnLimit = ServiceHandler.getInstance().getLimitFromId( typeId );
		}
		
		limitDetails.addRules( typeCount, basedOnLimit, moreThan, moreThanValue, basedOnLimitSkip );
		
		// Only the first criteria descendant of the limit is attached.
		NodeList criteriaNodeList = limitEl.getElementsByTagName( "criteria" );
		if( criteriaNodeList.getLength() > 0 ) {
			Node criteriaNode = criteriaNodeList.item(0);
			Element criteriaEle = (Element)criteriaNode;
			PricingCriteria pc = getPricingCriteria( criteriaEle );
			limitDetails.addCriteria( pc );
		}
		return limitDetails;
	}
	
	/**
	 * customcriteria defaults to false and value to 0. The value attribute must parse as a long
	 * when present.
	 */
	private PricingCriteria getPricingCriteria( Element criteriaEle) {
		boolean customcriteria = criteriaEle.hasAttribute("customcriteria") ? Boolean.parseBoolean( criteriaEle.getAttribute("customcriteria") ) : false;
		Long value = criteriaEle.hasAttribute("value") ? Long.parseLong( criteriaEle.getAttribute("value") ) : 0L;
		PricingCriteria pc = new PricingCriteria( customcriteria, value );
							
		// Every field descendant becomes one component. A missing type or if attribute is passed
		// on as an empty string, per DOM getAttribute.
		NodeList fieldNodeList = criteriaEle.getElementsByTagName( "field" );
		for(int fieldNodeIndex=0;fieldNodeIndex<fieldNodeList.getLength(); fieldNodeIndex++) {
			Node fieldNode = fieldNodeList.item( fieldNodeIndex );
			Element fieldEle = (Element)fieldNode;
			String fieldType = fieldEle.getAttribute("type");
			String ifCheck = fieldEle.getAttribute("if");
			
			pc.addComponent(fieldType, ifCheck);
		}
		return pc;
	}
	
	/**
	 * Each element child's id is appended to planBasedFeatureList, so a repeated id is appended
	 * twice. The optional addonkey attribute is a comma-separated list: "4, 7" maps the feature to
	 * [4,7], and a non-numeric entry throws NumberFormatException.
	 */
	protected void fillFeatureListNode( NodeList childNodeList ) {
		for( int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item( i );
			switch( node.getNodeType() ) {
				case Node.ELEMENT_NODE : {
					Element el = (Element)node;
					int id = Integer.valueOf( el.getAttribute("id") );
					String addOnArr = el.getAttribute("addonkey");
					
					if( addOnArr != null && ! "".equals( addOnArr ) ) {
						List<Integer> addOnList = new ArrayList< Integer  >();
						for( String addOnStr : addOnArr.split(",") ) {
							addOnStr = addOnStr.trim();
							int addonKey = Integer.parseInt( addOnStr );
							addOnList.add( addonKey );
						}
						
						featureVsAddOnMap.put( id , addOnList );
					}
					
					planBasedFeatureList.add( id );
				}
			}
		}
	}
	
	/**
	 * Unlike features, a limit accepts a single addonkey, which is parsed as one integer. The id
	 * is appended to limitList whether or not it has an add-on.
	 */
	protected void fillLimitListNode( NodeList childNodeList ) {
		for( int i = 0; i < childNodeList.getLength(); i++) {
			Node node = childNodeList.item( i );
			switch( node.getNodeType() ) {
				case Node.ELEMENT_NODE : {
					Element el = (Element)node;
					int id = Integer.valueOf( el.getAttribute("id") );
					String addonkeyStr = el.getAttribute("addonkey");
					if( addonkeyStr != null && ! "".equals( addonkeyStr ) ) {
						int addonKey = Integer.parseInt( addonkeyStr );
						limitVsAddOnMap.put( id , addonKey );
					}
					
					limitList.add( id );
				}
			}
		}
	}
	
	/**
	 * Loads the named document through PricingPropertiesUtil and returns its root element for the
	 * fill methods to walk.
	 */
	protected Element getXMLElement( String fileName ) throws Exception {
		return PricingPropertiesUtil.getXMLDocument( fileName ).getDocumentElement();
	}
	
	/**
	 * Implementations return the Plan for the given service and plan number. fillPlanConfig calls
	 * this once per plan element, and any exception it throws aborts the parse.
	 */
	protected abstract Plan getPlan( PricingConstants.Service service, int planNo) throws Exception;
}
