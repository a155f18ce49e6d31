/*
 * Resolves i18n messages from an I18NMessageProvider for Spring's AbstractMessageSource. Each
 * parsed MessageFormat is cached by message text and locale, so repeated lookups with arguments
 * skip parsing.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.support.spring.I18NMessageProvider;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.AbstractMessageSource;
import org.springframework.lang.NonNull;

public class RepositoryMessageSource extends AbstractMessageSource {

    private final I18NMessageProvider i18NMessageProvider;

    private final Map<String, Map<Locale, MessageFormat>> cachedMessageFormats = new ConcurrentHashMap<>();

    public RepositoryMessageSource(I18NMessageProvider i18NMessageProvider) {
        this.i18NMessageProvider = i18NMessageProvider;
    }

    @Override
    protected String resolveCodeWithoutArguments(@NonNull String code, @NonNull Locale locale) {
        // Used when no arguments are passed and returns the raw text. A null result counts as not
        // found.
        return i18NMessageProvider.findMessage(code, locale);
    }

    @Override
    protected MessageFormat resolveCode(@NonNull String code, @NonNull Locale locale) {
        String msg = i18NMessageProvider.findMessage(code, locale);
        // Returning null lets AbstractMessageSource try its parent source or the default message.
        if (msg == null) {
            return null;
        }
        return getMessageFormat(msg, locale);
    }

    private MessageFormat getMessageFormat(String msg, Locale locale) throws MissingResourceException {
        // The cache key is the message text, not the code, so codes with the same text share
        // entries.
        Map<Locale, MessageFormat> localeMap = this.cachedMessageFormats.get(msg);
        if (localeMap != null) {
            MessageFormat result = localeMap.get(locale);
            if (result != null) {
                return result;
            }
        }
        localeMap = this.cachedMessageFormats.computeIfAbsent(msg, key -> new ConcurrentHashMap<>());
        // Two threads may both build a format for the same text and locale; the later put replaces
        // the earlier with an equivalent one.
        MessageFormat result = createMessageFormat(msg, locale);
        localeMap.put(locale, result);
        return result;
    }
}
