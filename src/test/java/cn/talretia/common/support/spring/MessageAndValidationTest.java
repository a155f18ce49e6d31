/*
 * Checks three helpers: RepositoryMessageSource formatting texts fetched per locale from a lookup
 * function; BindingResultHelper turning binding errors into a ValidateException, or calling the
 * dto's own check when there are none; and StringToLocalDateTimeConverter parsing with a fixed
 * pattern.
 */
package cn.talretia.common.support.spring;

import cn.talretia.common.exception.ValidateException;
import cn.talretia.common.model.ValidatorDto;
import cn.talretia.common.support.spring.converter.StringToLocalDateTimeConverter;
import cn.talretia.common.support.spring.mvc.RepositoryMessageSource;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.validation.MapBindingResult;

import static org.junit.jupiter.api.Assertions.*;

class MessageAndValidationTest {

    @Test
    void messagesResolvePerLocaleWithFormattedArguments() {
        Map<String, String> texts = Map.of("count.en", "{0} has {1} items", "count.de", "{0} hat {1} Dinge");
        // The lookup keys texts as code plus "." plus locale, so "count" with Locale.ENGLISH reads
        // "count.en".
        RepositoryMessageSource source = new RepositoryMessageSource((code, locale) -> texts.get(code + "." + locale));
        Object[] args = {"Ann", 1234};

        // The arguments are formatted per locale, so 1234 becomes "1,234" in English and "1.234"
        // in German.
        assertEquals("Ann has 1,234 items", source.getMessage("count", args, Locale.ENGLISH));
        assertEquals("Ann hat 1.234 Dinge", source.getMessage("count", args, Locale.GERMAN));
        // An unknown code finds no text, so the given default is returned.
        assertEquals("fallback", source.getMessage("unknown", args, "fallback", Locale.ENGLISH));
    }

    @Test
    void bindingErrorsBecomeValidateExceptionInOrder() {
        MapBindingResult result = new MapBindingResult(new HashMap<>(Map.of("name", "x", "age", 3)), "form");
        result.reject("z");
        result.reject("a");
        result.rejectValue("name", "b");
        result.rejectValue("name", "a");
        result.rejectValue("age", "c", new Object[]{18}, "too young");
        // The override throws with the type's name to show when the helper calls it.
        ValidatorDto dto = new ValidatorDto() {
            @Override
            public void checkAndThrowErrors(Class<?> type) {
                throw new IllegalStateException(type.getSimpleName());
            }
        };

        ValidateException e = assertThrows(ValidateException.class, () -> BindingResultHelper.checkAndThrowErrors(result, dto, String.class));
        // Global codes come sorted (a before z) ahead of field codes ordered by field (age before
        // name); each code reads code.object or code.object.field, and "name", rejected twice,
        // yields only a.form.name.
        assertEquals(List.of("a.form", "z.form", "c.form.age", "a.form.name"), e.getCodes());
        // Arguments and default messages are keyed by the same code string.
        assertArrayEquals(new Object[]{18}, e.getArguments().get("c.form.age"));
        assertEquals("too young", e.getDefaultMessages().get("c.form.age"));

        MapBindingResult clean = new MapBindingResult(new HashMap<>(), "form");
        // With no errors the helper calls dto.checkAndThrowErrors with the type, so the exception
        // message is "String".
        assertEquals("String", assertThrows(IllegalStateException.class, () -> BindingResultHelper.checkAndThrowErrors(clean, dto, String.class)).getMessage());
    }

    @Test
    void converterParsesWithItsPattern() {
        DefaultConversionService service = new DefaultConversionService();
        service.addConverter(new StringToLocalDateTimeConverter("yyyy/MM/dd HH:mm"));

        assertEquals(LocalDateTime.of(2024, 3, 5, 8, 30), service.convert("2024/03/05 08:30", LocalDateTime.class));
        // The ISO form does not match the pattern, and the conversion service wraps the parse
        // failure in ConversionFailedException.
        assertThrows(ConversionFailedException.class, () -> service.convert("2024-03-05T08:30", LocalDateTime.class));
    }
}
