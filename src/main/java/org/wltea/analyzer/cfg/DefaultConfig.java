/*
 * Loads the analyzer's settings from an XML properties file found through FileUtilPlus and serves
 * each dictionary key as a list of paths split on semicolons and trimmed. The smart-segmentation
 * flag is not read from the file; it starts false and changes only through setUseSmart.
 */
package org.wltea.analyzer.cfg;

import cn.talretia.common.utils.FileUtilPlus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class DefaultConfig implements Configuration {
    private static final Logger log = LoggerFactory.getLogger(DefaultConfig.class);

    /**
     * 配置文件名
     */
    private static final String FILE_NAME = "IKAnalyzer.cfg.xml";
    // 配置属性——扩展字典
    private static final String MAIN = "main";
    // 配置属性——停止词字典
    private static final String STOPWORDS = "stopwords";
    // 配置属性——量词字典
    private static final String QUANTIFIER = "quantifier";

    /**
     * 属性列表
     */
    private final Properties props;

    /**
     * 是否使用智能分词
     */
    private boolean useSmart;

    /**
     * Each call builds a new object and re-reads the file, so a flag set on one instance has no
     * effect on another.
     */
    public static Configuration getInstance() {
        return new DefaultConfig();
    }

    /**
     * 加载配置文件
     */
    private DefaultConfig() {
        props = new Properties();
        Resource resource = FileUtilPlus.ResourceFile.getConfigResource(FILE_NAME);
        // loadFromXML expects the java.util.Properties XML format. A read or parse failure is
        // logged and rethrown unchecked, so getInstance fails instead of returning an empty
        // configuration.
        try (InputStream input = resource.getInputStream()) {
            props.loadFromXML(input);
        } catch (IOException e) {
            log.info("配置文件读取失败：", e);
            throw new RuntimeException(e);
        }
    }

    // Configuration override ///////////////////////////////

    /**
     * 返回useSmart标志位
     * useSmart =true ，分词器使用智能切分策略， =false则使用细粒度切分
     */
    @Override
    public boolean useSmart() {
        return this.useSmart;
    }

    /**
     * 设置useSmart标志位
     * useSmart =true ，分词器使用智能切分策略， =false则使用细粒度切分
     */
    @Override
    public void setUseSmart(boolean useSmart) {
        this.useSmart = useSmart;
    }

    @Override
    public List<String> getMainDictionaries() {
        return getDictFiles(MAIN);
    }

    @Override
    public List<String> getQuantifierDictionaries() {
        return getDictFiles(QUANTIFIER);
    }

    @Override
    public List<String> getStopwordsDictionaries() {
        return getDictFiles(STOPWORDS);
    }

    @NotNull
    private List<String> getDictFiles(String key) {
        // Example: "a.dic; ;b.dic " gives [a.dic, b.dic]. A missing key gives an empty list, never
        // null.
        List<String> dictFiles = new ArrayList<>(2);
        //读取字典文件配置
        String extDictCfg = this.props.getProperty(key);
        if (null != extDictCfg) {
            //使用;分割多个扩展字典配置
            String[] filePaths = extDictCfg.split(";");
            for (String filePath : filePaths) {
                if (null != filePath && !filePath.trim().isEmpty()) {
                    dictFiles.add(filePath.trim());
                }
            }
        }
        return dictFiles;
    }
}
