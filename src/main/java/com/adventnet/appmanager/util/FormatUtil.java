package com.adventnet.appmanager.util;

import java.util.ResourceBundle;

public class FormatUtil {

    /**
     * Replaces every occurrence of find in str.
     */
    public static String findReplace(String str, String find, String replace)
    {
        // A literal match, not a regex; a null argument throws NullPointerException.
        return str.replace(find, replace);
    }

    /**
     * Gives the text for key from the message bundle ApplicationResources.properties.
     */
    public static String getString(String key)
    {
        // A key missing from the bundle throws MissingResourceException rather than giving null.
        return ResourceBundle.getBundle("ApplicationResources").getString(key);
    }
}
