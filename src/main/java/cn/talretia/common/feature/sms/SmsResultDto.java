/*
 * Serializable holder for one result record in the list that SmsHelper.sendSms returns. Every
 * field is a String filled through setters, so amounts and codes arrive as text and are not parsed
 * or checked here.
 */
package cn.talretia.common.feature.sms;

import java.io.Serializable;

public class SmsResultDto implements Serializable {

    /**
     * A fixed serialVersionUID lets stored or transmitted results be read back after recompiling,
     * as long as field changes stay compatible.
     */
    private static final long serialVersionUID = 137009828227821839L;

    private String requestId;

    private String serialNo;

    /**
     * The number is kept exactly as given, with no normalising of format or prefix.
     */
    private String phoneNumber;

    /**
     * The fee is kept as text with no numeric type or unit, so any arithmetic on it needs parsing
     * by the reader.
     */
    private String fee;

    private String sessionContext;

    /**
     * code and message are free strings, and nothing in this class decides which code counts as
     * success.
     */
    private String code;

    private String message;

    private String isoCode;

    public String getRequestId() {
        return requestId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFee() {
        return fee;
    }

    public String getSessionContext() {
        return sessionContext;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public void setSerialNo(final String serialNo) {
        this.serialNo = serialNo;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setFee(final String fee) {
        this.fee = fee;
    }

    public void setSessionContext(final String sessionContext) {
        this.sessionContext = sessionContext;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setIsoCode(final String isoCode) {
        this.isoCode = isoCode;
    }
}
