package cn.talretia.common.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends StringUtils so its static helpers, such as substringBefore, are reached through this
 * class name.
 */
@SuppressWarnings("unused")
public class StringUtilPlus extends StringUtils {

    /**
     * Charset name for URLEncoder and similar APIs that take a String.
     */
    public static final String UTF_8 = "UTF-8";

    private StringUtilPlus() {
        //this is a util class
    }

}
