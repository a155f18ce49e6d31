/*
 * Logs uncaught exceptions from Spring async methods, recording the method, its arguments as JSON
 * and the current user id.
 */
package cn.talretia.common.support.spring.aop;

import cn.talretia.common.utils.CurrentUserUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.lang.NonNull;

public class SimpleAsyncUncaughtExceptionHandlerPlus extends SimpleAsyncUncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(SimpleAsyncUncaughtExceptionHandlerPlus.class);

    private final ObjectMapper objectMapper;

    public SimpleAsyncUncaughtExceptionHandlerPlus(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void handleUncaughtException(@NonNull Throwable ex, @NonNull Method method, @NonNull Object... params) {
        String paramsJson;
        try {
            // The varargs array is serialized as one JSON array; on failure a fixed placeholder is
            // logged instead, so the error report is still written.
            paramsJson = objectMapper.writeValueAsString(params);
        }catch (JsonProcessingException e) {
            paramsJson = "param can't parser JsonProcessingException";
        }

        // The template has three placeholders and four arguments, so SLF4J treats the trailing ex
        // as the throwable and prints its stack trace.
        log.error("""

                        ======Error catch Spring async event======
                        ======Method         : {}
                        ======Params         : {}
                        ======Curr User Id   : {}
                        """,
                method, paramsJson, CurrentUserUtils.currentUserIdWithNull(), ex);
    }
}
