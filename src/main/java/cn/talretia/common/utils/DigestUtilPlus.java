package cn.talretia.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具
 */
public class DigestUtilPlus {

    private DigestUtilPlus() {
        //this is a util class
    }

    public enum SHAAlgo {
        /**
         * The constant holds the MessageDigest algorithm name.
         */
        _256("SHA-256");

        private final String algorithm;

        SHAAlgo(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    public static class SHA {

        /**
         * Hex digest of the UTF-8 bytes of text, upper-case when upperCase is true.
         */
        public static String sign(String text, SHAAlgo algo, boolean upperCase) {
            // DigestUtils throws IllegalArgumentException for an algorithm name the JVM doesn't
            // support.
            String hex = new DigestUtils(algo.algorithm).digestAsHex(text);
            return upperCase ? hex.toUpperCase() : hex;
        }
    }
}
