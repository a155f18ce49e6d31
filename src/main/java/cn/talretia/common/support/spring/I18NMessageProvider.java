package cn.talretia.common.support.spring;

import java.util.Locale;

/**
 * Resolves a message code for a locale.
 */
public interface I18NMessageProvider {
    String findMessage(String code, Locale locale);
}
