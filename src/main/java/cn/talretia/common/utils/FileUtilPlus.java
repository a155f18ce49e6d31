/*
 * Groups small file helpers as independent nested classes that share no state. One looks up a
 * configuration resource and prefers a file under the working directory's config folder to the
 * classpath copy. Another derives storage keys for downloaded files. The last subclasses
 * commons-io FileUtils so callers reach those operations through this class.
 */
package cn.talretia.common.utils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * 文件工具
 */
@SuppressWarnings({"unused", "deprecation"})
public class FileUtilPlus {

    private FileUtilPlus() {
        //this is a util class
    }

    public static class ResourceFile {

        /**
         * 配置文件：优先取工作目录下的 config/name，不存在时取类路径下的 name
         */
        public static Resource getConfigResource(String name) {
            Resource resource = new FileSystemResource(new File("config", name));
            // A missing config/name file falls back to the classpath without checking that the
            // classpath entry exists either.
            return resource.exists() ? resource : new ClassPathResource(name);
        }
    }

    public static class FileNames {

        /**
         * 为远程文件生成三个不同的存储key：uid_随机字母数字.扩展名，扩展名取自url，没有时用默认扩展名
         */
        public static String[] unique(String fileUrl, String uid, String defaultExtension, int length) {
            // The query string is cut before the last path segment is taken, so
            // ".../img/photo.png?v=2" gives "photo.png" and then "png". A segment with no dot
            // gives an empty extension, which the next line replaces.
            String extension = FilenameUtils.getExtension(FilenameUtils.getName(StringUtilPlus.substringBefore(fileUrl, "?")));
            extension = StringUtilPlus.defaultIfBlank(extension, defaultExtension);
            // Insertion order is kept, and a repeated random draw is simply not added, so the loop
            // runs until three distinct keys exist.
            Set<String> keys = new LinkedHashSet<>();
            while (keys.size() < 3) {
                keys.add(StringUtilPlus.join(uid, "_", RandomStringUtils.insecure().nextAlphanumeric(length), ".", extension));
            }
            return keys.toArray(new String[0]);
        }
    }

    /**
     * commons-io的文件操作
     */
    public static class Files extends FileUtils {
    }
}
