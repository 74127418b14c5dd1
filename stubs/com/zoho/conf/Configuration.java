package com.zoho.conf;

/**
 * Stand-in for the outside configuration library's Configuration, which no registry serves. A
 * setting is read from the JVM system property of the same name, so -Dapp.home=DIR sets app.home.
 */
public class Configuration {

    public static String getString(String name) {
        return System.getProperty(name);
    }
}
