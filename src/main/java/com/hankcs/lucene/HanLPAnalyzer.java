/*
 * A Lucene Analyzer that gives each field a HanLPTokenizer over a new HanLP segment with offsets
 * enabled, passing on the stemming flag, which is false with the no-arg constructor.
 */
package com.hankcs.lucene;

import com.hankcs.hanlp.HanLP;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

public class HanLPAnalyzer extends Analyzer {

    private boolean enablePorterStemming;

    public HanLPAnalyzer(boolean enablePorterStemming) {
        this.enablePorterStemming = enablePorterStemming;
    }

    public HanLPAnalyzer() {
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        Tokenizer tokenizer = new HanLPTokenizer(HanLP.newSegment().enableOffset(true), null, enablePorterStemming);
        return new TokenStreamComponents(tokenizer);
    }
}
