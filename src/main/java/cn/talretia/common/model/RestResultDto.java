/*
 * Wraps every REST answer in one envelope, built only through the static success and failed
 * factories because all constructors are private. Each constructor stamps traceId from the calling
 * thread's SLF4J MDC. The status and realErrorMessage fields carry JsonIgnore, so Jackson drops
 * those whole properties and clients see only data, errorPath, errorCode, errorMessage and
 * traceId. Success results always get status 200 and leave every error field null, while failures
 * take the status as given and leave data null.
 */
package cn.talretia.common.model;

import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.slf4j.MDC;

/**
 * <p>Description: Rest返回值包装对象</p>
 */
@SuppressWarnings("unused")
public class RestResultDto<T> implements Serializable {

    private static final long serialVersionUID = -853136148427225975L;

    /**
     * Because it is ignored in JSON, status exists only on the server side and is lost when a
     * result is read back from JSON.
     */
    @JsonIgnore
    private int status;

    /**
     * 请求成功时的返回值
     */
    private T data;

    /**
     * Set only by the five-argument failed factory and null in every other case.
     */
    private String errorPath;

    /**
     * 请求失败时的错误码
     */
    private String errorCode;

    /**
     * 请求失败时的错误消息
     */
    private String errorMessage;

    /**
     * 请求失败时的真实错误信息
     */
    @JsonIgnore
    private String realErrorMessage;

    /**
     * 追踪ID
     */
    private String traceId;

    /**
     * Backs success() with no payload: status 200, and data stays null.
     */
    private RestResultDto() {
        this.status = 200;
        this.traceId = extractTraceId();
    }

    private RestResultDto(T t) {
        this.status = 200;
        this.data = t;
        this.traceId = extractTraceId();
    }

    /**
     * Error variant with no path. The status is taken as given, e.g. failed(400, code, msg,
     * detail) gives status 400, errorPath null and data null.
     */
    private RestResultDto(int status, String errorCode, String errorMessage, String realErrorMessage) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.realErrorMessage = realErrorMessage;
        this.traceId = extractTraceId();
    }

    private RestResultDto(String errorPath, int status, String errorCode, String errorMessage, String realErrorMessage) {
        this.status = status;
        this.errorPath = errorPath;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.realErrorMessage = realErrorMessage;
        this.traceId = extractTraceId();
    }

    public static <T> RestResultDto<T> success() {
        return new RestResultDto<>();
    }

    public static <T> RestResultDto<T> success(T t) {
        return new RestResultDto<>(t);
    }

    /**
     * Same as the four-argument failed, but also records the failing path.
     */
    public static <T> RestResultDto<T> failed(String errorPath, int status, String errorCode, String errorMessage, String realErrorMessage) {
        return new RestResultDto<>(errorPath, status, errorCode, errorMessage, realErrorMessage);
    }

    public static <T> RestResultDto<T> failed(int status, String errorCode, String errorMessage, String realErrorMessage) {
        return new RestResultDto<>(status, errorCode, errorMessage, realErrorMessage);
    }

    /**
     * MDC values are thread-local, so the result must be built on the thread that set traceId.
     * MDC.get returns null when no traceId is set, and "-" is passed to
     * StringUtilPlus.defaultString as the default for that case.
     */
    private String extractTraceId() {
        return StringUtilPlus.defaultString(MDC.get("traceId"), "-");
    }


    //getter and setter

    public int getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getErrorPath() {
        return errorPath;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRealErrorMessage() {
        return realErrorMessage;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * JsonIgnore on the setter as well keeps status out of JSON input, so a client cannot set it.
     */
    @JsonIgnore
    public void setStatus(final int status) {
        this.status = status;
    }

    public void setData(final T data) {
        this.data = data;
    }

    public void setErrorPath(final String errorPath) {
        this.errorPath = errorPath;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Kept out of JSON input and output, so the real error text stays on the server side.
     */
    @JsonIgnore
    public void setRealErrorMessage(final String realErrorMessage) {
        this.realErrorMessage = realErrorMessage;
    }

    /**
     * Lets a caller replace the traceId stamped at construction.
     */
    public void setTraceId(final String traceId) {
        this.traceId = traceId;
    }
}
