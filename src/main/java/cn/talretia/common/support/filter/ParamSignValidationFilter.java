/*
 * Servlet filter that rejects requests whose parameters lack a fresh timestamp and a matching
 * SHA-256 signature. Requests matching the ignore patterns or the built-in static paths pass
 * straight through. For all other requests, URL parameters and flattened JSON body fields are
 * merged into one map. paramsSignValidate then checks the timestamp window, removes "sign", adds
 * the secret key and compares the digest of the resulting parameter string. Each failure throws a
 * ValidateException carrying one error code. The request must already be a
 * ContentCachingRequestWrapperPlus, so RequestWrapperFilter has to run earlier in the chain.
 */
package cn.talretia.common.support.filter;

import cn.talretia.common.exception.ValidateException;
import cn.talretia.common.utils.CollectionUtilPlus;
import cn.talretia.common.utils.DateTimeUtilPlus;
import cn.talretia.common.utils.DigestUtilPlus;
import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.base.JacksonJsonCore;
import com.github.wnameless.json.flattener.JsonFlattener;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.auditing.DateTimeProvider;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * <P>功能：参数签名校验过滤器</P>
 */
public class ParamSignValidationFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(ParamSignValidationFilter.class);

    private final RequestMatcher requestMatcher;
    private final String secretKey;
    private final long timestampRange;
    private final DateTimeProvider dateTimeProvider;
    private final JacksonJsonCore jacksonJsonCore;

    /**
     * Creates an instance.
     *
     * @param secretKey         api密钥
     * @param timestampRange    时间戳范围
     * @param ignorePatternList 忽略路径
     * @param dateTimeProvider  日期时间提供器
     * @param objectMapper      objectMapper
     */
    public ParamSignValidationFilter(String secretKey, Duration timestampRange, List<String> ignorePatternList, DateTimeProvider dateTimeProvider, ObjectMapper objectMapper) {
        // secretKey, dateTimeProvider and objectMapper must be non-null. ignorePatternList is
        // iterated directly, so a null list fails here too.
        Assert.notNull(secretKey, "secretKey must not be null!");
        Assert.notNull(dateTimeProvider, "dateTimeProvider must not be null!");
        Assert.notNull(objectMapper, "objectMapper must not be null!");
        List<RequestMatcher> matchers = new ArrayList<>();
        for (String pattern : ignorePatternList) {
            matchers.add(new AntPathRequestMatcher(pattern));
        }
        // These static-resource patterns are always exempt, whatever ignore list is given.
        matchers.add(new AntPathRequestMatcher("/static/**"));
        matchers.add(new AntPathRequestMatcher("/webjars/**"));
        matchers.add(new AntPathRequestMatcher("**/favicon.ico"));
        this.requestMatcher = new OrRequestMatcher(matchers);
        this.secretKey = secretKey;
        // Without a configured range, the window defaults to 300 seconds on each side of now.
        this.timestampRange = timestampRange != null ? timestampRange.getSeconds() : 5 * 60;
        this.dateTimeProvider = dateTimeProvider;
        this.jacksonJsonCore = new JacksonJsonCore(objectMapper);
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull FilterChain filterChain) throws ServletException, IOException {
        // An ignored path is passed on without reading its parameters or body.
        if (requestMatcher.matches(request)) {
            filterChain.doFilter(request, response);
        } else {
            // The cast relies on the earlier wrapper filter. A plain request causes a
            // ClassCastException here.
            ContentCachingRequestWrapperPlus cachingRequestWrapper = (ContentCachingRequestWrapperPlus) request;

            Map<String, String> allParams = new HashMap<>();
            addUrlParams(cachingRequestWrapper, allParams);

            // Body fields are added after URL parameters, so a body key replaces a URL parameter
            // of the same name.
            addBodyParams(cachingRequestWrapper, allParams);

            paramsSignValidate(allParams);
            filterChain.doFilter(request, response);
        }
    }

    private void addUrlParams(ContentCachingRequestWrapperPlus request, Map<String, String> allParams) {
        Map<String, String[]> requestParam = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : requestParam.entrySet()) {
            if (entry.getValue() != null) {
                // Repeated parameters are joined by commas, so ?a=1&a=2 is signed as a=1,2.
                allParams.put(entry.getKey(), String.join(",", entry.getValue()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addBodyParams(ContentCachingRequestWrapperPlus request, Map<String, String> allParams) {
        String requestContentType = request.getContentType();
        //如果是json格式的
        if (requestContentType != null && requestContentType.contains(MediaType.APPLICATION_JSON_VALUE)) {
            String requestBody = request.getBodyAsString();
            if (StringUtilPlus.isNotBlank(requestBody)) {
                // Nested JSON is flattened into single path keys, such as a.b or a[0], and fields
                // with null values are dropped.
                Map<String, Object> bodyMap = new JsonFlattener(jacksonJsonCore, requestBody).flattenAsMap();
                bodyMap.entrySet().stream().filter(stringObjectEntry -> stringObjectEntry.getValue() != null).forEach(stringObjectEntry -> allParams.put(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString()));
            }
        }
    }

    private void paramsSignValidate(Map<String, String> allParams) {
        List<String> codeList = new ArrayList<>();
        Map<String, Object[]> argumentsMap = new HashMap<>();
        Map<String, String> defaultMessages = new HashMap<>();
        //校验时间戳
        long urlTimestamp;
        try {
            // A missing timestamp reaches parseLong as null and throws, so it is reported like a
            // non-numeric one.
            urlTimestamp = Long.parseLong(allParams.get("timestamp"));
        } catch (Exception e) {
            codeList.add("param_validation_timestamp_not_long");
            throw new ValidateException(codeList, argumentsMap, defaultMessages);
        }
        // The provider's time is preferred, and the system clock is used only when it returns
        // nothing.
        LocalDateTime currTime = LocalDateTime.from(dateTimeProvider.getNow().orElse(LocalDateTime.now()));
        LocalDateTime urlTime = DateTimeUtilPlus.toLocalDateTime(urlTimestamp);
        // The check uses strict before/after, so both edges are accepted. With a 300-second range
        // at 12:00:00, timestamps from 11:55:00 to 12:05:00 pass.
        if (urlTime.isBefore(currTime.minusSeconds(timestampRange)) || urlTime.isAfter(currTime.plusSeconds(timestampRange))) {
            codeList.add("param_validation_timestamp_failed");
            throw new ValidateException(codeList, argumentsMap, defaultMessages);
        }

        //校验签名
        String urlSign = allParams.remove("sign");
        if (StringUtilPlus.isEmpty(urlSign)) {
            codeList.add("param_validation_sign_null");
            throw new ValidateException(codeList, argumentsMap, defaultMessages);
        } else {
            // The secret joins the parameter map under the key "secretKey", so clients must
            // include the same key and value when signing.
            allParams.put("secretKey", secretKey);
            String waitSign = CollectionUtilPlus.Map.getUrlParam(allParams, true, true, false);
            String sign = DigestUtilPlus.SHA.sign(waitSign, DigestUtilPlus.SHAAlgo._256, false);
            // The bytes are compared in constant time, so letter case must match exactly.
            if (sign != null && MessageDigest.isEqual(sign.getBytes(StandardCharsets.UTF_8), urlSign.getBytes(StandardCharsets.UTF_8))) {
                return;
            }
            codeList.add("param_validation_sign_not_match");
            throw new ValidateException(codeList, argumentsMap, defaultMessages);
        }
    }

}
