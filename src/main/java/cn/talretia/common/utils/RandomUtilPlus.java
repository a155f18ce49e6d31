/*
 * Draws an int from commons-lang3's non-cryptographic random source in a half-open range, start
 * included and end excluded.
 */
package cn.talretia.common.utils;

import org.apache.commons.lang3.RandomUtils;

/**
 * 随机数工具
 */
public class RandomUtilPlus {

    private RandomUtilPlus() {
        //this is a util class
    }

    public static class Number {

        public static int nextInt(int startInclusive, int endExclusive) {
            return RandomUtils.insecure().randomInt(startInclusive, endExclusive);
        }
    }
}
