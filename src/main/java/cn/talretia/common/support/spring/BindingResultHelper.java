/*
 * Turns Spring BindingResult errors into a single ValidateException and logs every error. Global
 * errors come first, sorted by their first message code, and field errors follow, sorted by field
 * name and then by code. The result is a list of codes, plus maps from each code to its arguments
 * and its default message. checkAndThrowErrors throws that exception first and only then moves on
 * to the ValidatorDto checks.
 */
package cn.talretia.common.support.spring;

import cn.talretia.common.exception.ValidateException;
import cn.talretia.common.model.ValidatorDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindingResult;

public class BindingResultHelper {

    private static final Logger log = LoggerFactory.getLogger(BindingResultHelper.class);

    /**
     * BindingResult 结果和 ValidatorDto 结果都需要抛出业务异常。的情况下可用
     *
     * @param bindingResult BindingResult 结果
     * @param validatorDto  ValidatorDto
     * @param checkType     校验类型
     */
    public static void checkAndThrowErrors(BindingResult bindingResult, ValidatorDto validatorDto, Class<?> checkType) {
        // Binding errors take precedence; validatorDto.checkAndThrowErrors runs only when this
        // returns null.
        ValidateException validateException = getValidateException(bindingResult);
        if (validateException != null) {
            throw validateException;
        }
        validatorDto.checkAndThrowErrors(checkType);
    }

    public static ValidateException getValidateException(BindingResult bindingResult) {
        // A null or error-free BindingResult yields null rather than an exception.
        if (bindingResult != null && bindingResult.hasErrors()) {
            List<String> fieldList = new ArrayList<>();
            List<String> codeList = new ArrayList<>();
            Map<String, Object[]> argumentsMap = new HashMap<>();
            Map<String, String> defaultMessages = new HashMap<>();
            // Sorting makes the code order the same on every call; errors without codes compare as
            // "" and sort first.
            bindingResult.getGlobalErrors().stream().sorted((fe1, fe2) -> {
                String fe1Code = (fe1.getCodes() != null && fe1.getCodes().length > 0) ? fe1.getCodes()[0] : "";
                String fe2Code = (fe2.getCodes() != null && fe2.getCodes().length > 0) ? fe2.getCodes()[0] : "";
                return fe1Code.compareTo(fe2Code);
            }).forEachOrdered(oe -> {
                // Errors without any code are still logged but add nothing to the lists or maps; a
                // repeated code is appended to codeList again and its map entries keep the last
                // values.
                String code = oe.getCodes()!=null && oe.getCodes().length>0 ? oe.getCodes()[0] : null;
                if(code != null){
                    codeList.add(code);
                    argumentsMap.put(code, oe.getArguments());
                    defaultMessages.put(code, oe.getDefaultMessage());
                }
                log.error("*****校验对象【{}】全局错误：{}-{}", oe.getObjectName(), code, oe.getDefaultMessage());
            });
            // Sorting by field and then code decides which error is kept for each field, since
            // only the first one per field is recorded.
            bindingResult.getFieldErrors().stream().sorted((fe1, fe2) -> {
                int result = fe1.getField().compareTo(fe2.getField());
                if (result == 0) {
                    String fe1Code = (fe1.getCodes() != null && fe1.getCodes().length > 0) ? fe1.getCodes()[0] : "";
                    String fe2Code = (fe2.getCodes() != null && fe2.getCodes().length > 0) ? fe2.getCodes()[0] : "";
                    result = fe1Code.compareTo(fe2Code);
                }
                return result;
            }).forEachOrdered(fe -> {
                String field = fe.getField();
                String code = fe.getCodes()!=null && fe.getCodes().length>0 ? fe.getCodes()[0] : null;
                // For example, field "name" with codes "NotBlank.x" and "Size.x" keeps only
                // "NotBlank.x". A field whose first error has no code can still register a later
                // coded error.
                if(code != null && !fieldList.contains(field)){
                    fieldList.add(field);
                    codeList.add(code);
                    argumentsMap.put(code, fe.getArguments());
                    defaultMessages.put(code, fe.getDefaultMessage());
                }
                log.error("*****校验对象【{}】的属性【{}】出现错误：{}-{}，输入值为【{}】", fe.getObjectName(), fe.getField(), code, fe.getDefaultMessage(), fe.getRejectedValue());
            });
            return new ValidateException(codeList, argumentsMap, defaultMessages);
        }
        return null;
    }
}
