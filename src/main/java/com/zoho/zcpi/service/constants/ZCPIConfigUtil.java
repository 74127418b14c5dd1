package com.zoho.zcpi.service.constants;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;

public class ZCPIConfigUtil {

    // Common Constants
    private static final String PRICING_HOME = Configuration.getString("app.home");

    /**
     * Computed once at class load. If app.home yields null, string concatenation produces a path
     * starting with "null".
     */
    public static final String CONF_DIR = PRICING_HOME + File.separator + "conf";

    /**
     * <p> Returns a DocumentBuilder obtained from SecurityUtil </p>
     * @return DocumentBuilder -
     * @throws Exception - If a DocumentBuilder cannot be created
     */
    public static DocumentBuilder getDocumentBuilder() throws Exception {
        return SecurityUtil.getDocumentBuilder();
    }

}
