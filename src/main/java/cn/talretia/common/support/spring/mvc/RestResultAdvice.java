/*
 * Wraps the response bodies of @RestController handlers in RestResultDto before Spring MVC writes
 * them. supports excludes the byte-array and resource converters. beforeBodyWrite wraps the body,
 * and turns it into a JSON string when the String converter was chosen.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.model.RestResultDto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Resource;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 包装统一返回值
 *
 */
@Order(value = 99)
@ControllerAdvice(annotations = RestController.class)
@SuppressWarnings({"NullableProblems", "unused"})
public class RestResultAdvice implements ResponseBodyAdvice<Object> {

    // Used only to serialize the wrapper when the String converter is selected.
    @Resource
    private ObjectMapper objectMapper;

    @Override
    public boolean supports(@NonNull MethodParameter returnType, @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every return type, so all @RestController responses are wrapped, except those
        // written as raw bytes or resources: those converters cannot write the wrapper.
        return !ByteArrayHttpMessageConverter.class.isAssignableFrom(converterType)
                && !ResourceHttpMessageConverter.class.isAssignableFrom(converterType)
                && !ResourceRegionHttpMessageConverter.class.isAssignableFrom(converterType);
    }

    @Override
    public Object beforeBodyWrite(Object body, @NonNull MethodParameter returnType, @NonNull MediaType selectedContentType, @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType, @NonNull ServerHttpRequest request, @NonNull ServerHttpResponse response) {
        // An existing RestResultDto body goes out unchanged, as in the reactive handler.
        Object result = body instanceof RestResultDto ? body : RestResultDto.success(body);
        // The String converter is chosen when the handler returns a String, and it can write only
        // a String. So the wrapper itself is serialized to JSON text here. For example, a handler
        // returning a plain word sends the JSON of RestResultDto.success holding that word.
        if (selectedConverterType == StringHttpMessageConverter.class) {
            try {
                return objectMapper.writeValueAsString(result);
            } catch (JsonProcessingException e) {
                // If serialization fails, the original unwrapped body is sent.
                return body;
            }
        }
        // Other converters serialize the wrapper object themselves.
        return result;
    }
}
