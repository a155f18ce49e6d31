package cn.talretia.common.feature.oss;

import cn.talretia.common.exception.BusinessException;

/**
 * 对象存储帮助类
 */
public interface OssHelper {

    /**
     * 获得上传凭证
     *
     * @param uid uid
     * @return Object
     * @throws BusinessException BusinessException
     */
    Object generateUploadToken(String uid) throws BusinessException;

    /**
     * 将远程文件转存到存储空间
     *
     * @param uid     uid
     * @param fileUrl 远程文件地址
     * @param bucket  存储空间
     * @return 存储后的文件key
     */
    String restoreFile(String uid, String fileUrl, String bucket) throws BusinessException;

    /**
     * Returns a full URL for the first entry of images; how pc, width and height apply is left to
     * each implementation.
     */
    String getFirstImageFullUrl(String images, boolean pc, int width, int height);
}
