package com.hankcs.lucene;

import com.hankcs.hanlp.HanLP;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

public class HanLPIndexAnalyzer extends Analyzer {

    private boolean enablePorterStemming;

    public HanLPIndexAnalyzer(boolean enablePorterStemming) {
        this.enablePorterStemming = enablePorterStemming;
    }

    public HanLPIndexAnalyzer() {
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // Index mode also emits shorter words found inside long ones. enablePorterStemming is false
        // with the no-arg constructor.
        Tokenizer tokenizer = new HanLPTokenizer(HanLP.newSegment().enableIndexMode(true), null, enablePorterStemming);
        return new TokenStreamComponents(tokenizer);
    }
}
