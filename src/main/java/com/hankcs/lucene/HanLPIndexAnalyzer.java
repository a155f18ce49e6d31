package com.hankcs.lucene;

import com.hankcs.hanlp.HanLP;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

public class HanLPIndexAnalyzer extends Analyzer {

    private boolean pstemming;

    public HanLPIndexAnalyzer(boolean pstemming) {
        this.pstemming = pstemming;
    }

    public HanLPIndexAnalyzer() {
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // Index mode also emits shorter words found inside long ones. pstemming is false with the
        // no-arg constructor.
        Tokenizer tokenizer = new HanLPTokenizer(HanLP.newSegment().enableIndexMode(true), null, pstemming);
        return new TokenStreamComponents(tokenizer);
    }
}
