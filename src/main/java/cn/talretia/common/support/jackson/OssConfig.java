package cn.talretia.common.support.jackson;

/**
 * Supplies the domain that UploadFileSerializer puts in front of each stored file key.
 */
public interface OssConfig {
    String ossAccessDomain();
}
