/*
 * Converts a String to a LocalDateTime using the pattern given at construction.
 */
package cn.talretia.common.support.spring.converter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

/**
 * 日期解析
 *
 */
public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {

    private final String dateTimeFormat;

    public StringToLocalDateTimeConverter(String dateFormat) {
        this.dateTimeFormat = dateFormat;
    }

    @Override
    public LocalDateTime convert(@NonNull String date) {
        // A new formatter is built on every call. Input that does not match the pattern, or a
        // pattern lacking date or time fields, throws DateTimeParseException.
        return LocalDateTime.parse(date, DateTimeFormatter.ofPattern(this.dateTimeFormat));
    }
}
