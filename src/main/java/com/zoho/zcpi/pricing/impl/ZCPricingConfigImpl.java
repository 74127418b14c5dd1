/*
 * Builds the PlanConfigHolder for the current service when it is constructed. It first reads
 * pricing-meta.xml for features, limits and add-ons, then parses each plan file listed for plans,
 * and finally registers the holder. The fill helpers and getXMLElement are inherited from
 * ZCPricingParserWapper. Any parse failure propagates out of the constructor.
 */
package com.zoho.zcpi.pricing.impl;

import com.zoho.zcpi.pricing.component.Plan;
import com.zoho.zcpi.pricing.constants.PricingConstants;
import com.zoho.zcpi.pricing.meta.PlanConfigHolder;
import com.zoho.zcpi.service.wrapper.ServiceHandler;
import com.zoho.zcpi.service.wrapper.ZCPricingParserWapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZCPricingConfigImpl extends ZCPricingParserWapper {

    private static final Logger LOGGER = Logger.getLogger(ZCPricingConfigImpl.class.getName());

    public ZCPricingConfigImpl() throws Exception {
        long startTime = System.currentTimeMillis();
        // A fresh holder is created on every construction, for the service reported by
        // ServiceHandler.
        PlanConfigHolder planHolder = PlanConfigHolder.getInstance(ServiceHandler.getInstance().getService());
        this.fillMeta(planHolder);
        // Each listed file is parsed into the same holder, in array order.
        String[] planMetafileArr = {"plan-meta.xml"};
        for (String filename : planMetafileArr) {
            parse(planHolder, filename);
        }
        // The holder is registered only after every file has parsed, so an earlier exception
        // leaves it unregistered.
        addPlanConfigHolder(planHolder);
        // Elapsed milliseconds are logged at SEVERE, so the line appears even when lower levels
        // are filtered out.
        LOGGER.log(Level.SEVERE, "[ZCPI] ZCPRICINGCONFIGIMPL XML PARSING AND OBJECT CREATION TIME :: {0}", String.valueOf(System.currentTimeMillis() - startTime));
    }

    /**
     * Fills Meta From configuration XML file
     *
     * @throws Exception
     */
    private void fillMeta(PlanConfigHolder planHolder) throws Exception {

        Element metaElement = getXMLElement("pricing-meta.xml");
        NodeList parentNode = metaElement.getChildNodes();
        // Only the root element's direct children are scanned. Names other than the three handled
        // here, including whitespace text nodes, are ignored.
        for (int nodeCount = 0; nodeCount < parentNode.getLength(); nodeCount++) {
            Node childNode = parentNode.item(nodeCount);
            if ("features".equals(childNode.getNodeName())) {
                this.fillFeatureListNode(childNode.getChildNodes());
            } else if ("limits".equals(childNode.getNodeName())) {
                this.fillLimitListNode(childNode.getChildNodes());
            } else if ("addons".equals(childNode.getNodeName())) {
                this.fillAddon(planHolder, childNode.getChildNodes());
            }
        }
    }

    /**
     * Parses PlanMetaData and fills in respective objects. Also creates respective plan objects and stores in
     * planConfigHolder
     *
     * @param planHolder
     * @param filename
     * @throws java.lang.Exception
     */
    private void parse(PlanConfigHolder planHolder, String filename) throws Exception {
        NodeList parentNode = getXMLElement(filename).getChildNodes();
        for (int nodeCount = 0; nodeCount < parentNode.getLength(); nodeCount++) {
            Node childNode = parentNode.item(nodeCount);
            // Each child named "plans" is handled, so several such blocks may appear in one file.
            if ("plans".equals(childNode.getNodeName())) {
                Element planEl = (Element) childNode;
                this.fillPlanConfig(planHolder, planEl);
            }
        }
    }

    @Override
    protected Plan getPlan(PricingConstants.Service service, int planNo) throws Exception {
        return ServiceHandler.getInstance().getPlan(planNo);
    }

}
