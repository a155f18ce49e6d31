/*
 * Checks how the two analyzers split one fixed sentence, recording each term with its start and
 * end character offsets.
 */
package com.hankcs.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HanLPAnalyzerTest {

    private static final String TEXT = "中华人民共和国成立了";

    @Test
    void analyzersGiveWordsWithOffsets() throws IOException {
        assertEquals(List.of("中华人民共和国@0-7", "成立@7-9", "了@9-10"), tokens(new HanLPAnalyzer()));
        // The index analyzer also emits the shorter words inside the long word, and their offsets
        // overlap, for example 华人@1-3 inside 中华人民共和国@0-7.
        assertEquals(List.of("中华人民共和国@0-7", "中华@0-2", "华人@1-3", "人民@2-4", "共和国@4-7", "共和@4-6", "成立@7-9", "了@9-10"),
                tokens(new HanLPIndexAnalyzer()));
    }

    private static List<String> tokens(Analyzer analyzer) throws IOException {
        List<String> tokens = new ArrayList<>();
        // The Lucene TokenStream contract requires reset before the first incrementToken and end
        // after the last one. The try block closes the stream and then the analyzer.
        try (analyzer; TokenStream stream = analyzer.tokenStream("text", TEXT)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term + "@" + offset.startOffset() + "-" + offset.endOffset());
            }
            stream.end();
        }
        return tokens;
    }
}
