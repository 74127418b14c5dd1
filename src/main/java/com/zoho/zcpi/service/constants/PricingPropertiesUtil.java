package com.zoho.zcpi.service.constants;

import com.zoho.zcpi.service.wrapper.ServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * Utility class to access the ZCPI properties loaded from pricinginterface.properties
 * 
 * 
 */
public class PricingPropertiesUtil {

    protected static Logger logger = Logger.getLogger(PricingPropertiesUtil.class.getName());

    /**
     * Loaded once at class initialization and read-only afterwards. Any read failure is rethrown
     * as RuntimeException, which fails class initialization, so every later use of this class
     * fails too.
     */
    private static final Map<String, String> ZCPI_PROPERTIES = Collections
        .unmodifiableMap(new HashMap<String, String>() {
            {
                try {
                    Properties properties = new Properties();
                    try (FileInputStream in = new FileInputStream(new File(ZCPIConfigUtil.CONF_DIR + File.separator + "pricinginterface.properties"))) {
                        properties.load(in);
                    }
                    for (Object key : properties.keySet()) {
                        put(key.toString(), properties.get(key).toString());
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

    /**
     * Resolved at class load. These are null when the key is missing. ServiceHandler instantiates
     * the class named by SERVICEHANDLER_CLASS.
     */
    public static final String SERVICEHANDLER_CLASS = ZCPI_PROPERTIES.get("pricing.servicehandler");
    public static final String SERVICEIDENDIFIER_CLASS = ZCPI_PROPERTIES.get("pricing.serviceidentifier");

    /**
     * Fetches prop value for the given name.
     * 
     * @param propName
     * @return Property value
     */
    public static String get(String propName) {
        return ZCPI_PROPERTIES.get(propName);
    }

    /**
     * Fetches unittestcase path from pricinginterface.properties
     * If the property value is null then returns the ZCPI configuration directory 
     * @return String
     */
    public static String getUnittestCasePath() {
        String path = ZCPI_PROPERTIES.get("unittestcase.path");
        if (path != null) {
            return path;
        }
        return ZCPIConfigUtil.CONF_DIR;
    }

    /**
     * Use to get the xml document from the service's folder under the /conf path
     * @param name - filename
     * @return Document - xml document
     * @throws Exception
     */
    public static Document getXMLDocument(String name) throws Exception {
        // The path is CONF_DIR/<service path>/name. It needs ServiceHandler.getInstance() to be
        // non-null, otherwise this throws NullPointerException.
        DocumentBuilder docBuilder = ZCPIConfigUtil.getDocumentBuilder();
        return docBuilder.parse(new File(ZCPIConfigUtil.CONF_DIR + File.separator
            + ServiceHandler.getInstance().getServicePath() + File.separator + name));
    }
}
