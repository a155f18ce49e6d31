/*
 * Stores a remote file in a local directory named by the bucket argument and returns the stored
 * file's key. restoreFile picks one of the candidate names produced by
 * FileUtilPlus.FileNames.unique and resolves the target file under that directory. It accepts only
 * http or https URLs, then copies the URL contents to the file.
 */
package cn.talretia.common.feature.oss;

import cn.talretia.common.exception.BusinessException;
import cn.talretia.common.utils.FileUtilPlus;
import cn.talretia.common.utils.RandomUtilPlus;
import cn.talretia.common.utils.StringUtilPlus;

import java.io.File;
import java.net.URI;

import org.apache.hc.core5.net.URIBuilder;

public class SystemOssStrange implements OssHelper {

    private static final String DEFAULT_EXTENSION = "jpg";

    private static final int DEFAULT_LENGTH = 7;

    @Override
    public Object generateUploadToken(String uid) throws BusinessException {
        return null;
    }

    @Override
    public String restoreFile(String uid, String fileUrl, String bucket) throws BusinessException {
        String[] keys = FileUtilPlus.FileNames.unique(fileUrl, uid, DEFAULT_EXTENSION, DEFAULT_LENGTH);
        // The chosen name is also the returned key, so callers must keep this value to find the
        // file later.
        String key = keys[RandomUtilPlus.Number.nextInt(0, 3)];
        File directory = new File(bucket);
        File file = FileUtilPlus.Files.getFile(directory, key);
        try {
            URI uri = new URIBuilder(fileUrl).build();
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("unsupported url scheme: " + scheme);
            }
            FileUtilPlus.Files.copyURLToFile(uri.toURL(), file);
        } catch (Exception e) {
            throw new BusinessException(e, "oss_error_restore_failed");
        }

        return key;
    }

    @Override
    public String getFirstImageFullUrl(String images, boolean pc, int width, int height) {
        // For "a.jpg,b.jpg" only "a.jpg" is kept before the join.
        return StringUtilPlus.join("/", StringUtilPlus.split(images, ",")[0]);
    }
}
