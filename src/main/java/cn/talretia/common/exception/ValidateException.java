/*
 * Unchecked exception carrying an ordered list of error codes, with each code's arguments and
 * default message looked up by that code in the two maps.
 */
package cn.talretia.common.exception;

import java.util.List;
import java.util.Map;

/**
 * 校验异常，按顺序携带错误码及每个错误码的参数和默认消息
 */
public class ValidateException extends RuntimeException {

    private static final long serialVersionUID = 2254806327436412856L;

    private final List<String> codes;

    private final Map<String, Object[]> arguments;

    private final Map<String, String> defaultMessages;

    public ValidateException(List<String> codes, Map<String, Object[]> arguments, Map<String, String> defaultMessages) {
        // The message is the codes joined by commas, e.g. ["a", "b"] gives "a,b"; a null list
        // fails here with NullPointerException.
        super(String.join(",", codes));
        // The list and maps are kept by reference, so later changes by the caller show through the
        // getters.
        this.codes = codes;
        this.arguments = arguments;
        this.defaultMessages = defaultMessages;
    }

    public List<String> getCodes() {
        return codes;
    }

    public Map<String, Object[]> getArguments() {
        return arguments;
    }

    public Map<String, String> getDefaultMessages() {
        return defaultMessages;
    }
}
