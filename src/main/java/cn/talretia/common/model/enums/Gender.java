/*
 * Three-value gender enum: each constant name serves as the short code, and getDesc returns its
 * Chinese display label.
 */
package cn.talretia.common.model.enums;

/**
 * 性别
 */
public enum Gender {

    /**
     * 男性
     */
    M("男士"),
    /**
     * 女性
     */
    F("女士"),
    /**
     * 保密
     */
    U("保密");

    private final String desc;

    public String getDesc() {
        return this.desc;
    }

    Gender(final String desc) {
        this.desc = desc;
    }
}
