/*
 * Declares one SMS sending call: a provider key, recipient numbers, a template code and its
 * parameters go in, and a list of result records comes back or a BusinessException is thrown.
 */
package cn.talretia.common.feature.sms;

import cn.talretia.common.exception.BusinessException;

import java.util.List;

public interface SmsHelper {

    List<SmsResultDto> sendSms(String provider, List<String> phoneNumbers, String templateCode, List<String> params) throws BusinessException;
}
