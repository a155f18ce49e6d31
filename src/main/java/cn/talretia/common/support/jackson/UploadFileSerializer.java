/*
 * Jackson serializer that turns a comma-separated list of stored file keys into full addresses by
 * putting the configured access domain and a slash before each key. When no OssConfig bean is
 * available, it writes the string unchanged.
 */
package cn.talretia.common.support.jackson;

import cn.talretia.common.utils.StringUtilPlus;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Oss地址url格式化
 */
public class UploadFileSerializer extends JsonSerializer<String> {

    @Autowired(required = false)
    private OssConfig ossConfig;

    @Override
    public void serialize(String value, JsonGenerator jsonGenerator, SerializerProvider serializers) throws IOException {
        if (ossConfig != null) {
            //格式化Oss
            String[] values = StringUtilPlus.split(value, ",");
            // Example: domain D and value 'a.png,b.png' give 'D/a.png,D/b.png', still joined by
            // commas.
            String realValue = Arrays.stream(values).map(fileKey -> StringUtilPlus.join(ossConfig.ossAccessDomain(), "/", fileKey)).collect(Collectors.joining(","));
            jsonGenerator.writeString(realValue);
        } else {
            jsonGenerator.writeString(value);
        }
    }
}
