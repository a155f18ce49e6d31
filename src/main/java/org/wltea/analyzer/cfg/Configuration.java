/*
 * The contract that supplies the analyzer with its smart-segmentation flag and its main,
 * quantifier and stopword dictionary path lists.
 */
package org.wltea.analyzer.cfg;

import java.util.List;

/**
 * Configuration接口
 * 本扩展继承者需要实现Configuration接口向分词器提供词典和参数
 */
public interface Configuration {

    boolean useSmart();

    void setUseSmart(boolean useSmart);

    List<String> getMainDictionaries();

    List<String> getQuantifierDictionaries();

    List<String> getStopwordsDictionaries();

}
