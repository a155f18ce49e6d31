package cn.talretia.common.support.quartz;

/**
 * Kinds of schedule calendar; HOLIDAY_AND_WEEKLY pairs a holiday list with weekly exclusions.
 */
public enum CalendarType {
    /**
     * cron 表达式
     */
    CRON,
    /**
     * 日历
     */
    DAILY,
    /**
     * 节假日
     */
    HOLIDAY,
    /**
     * 月历
     */
    MONTHLY,
    /**
     * 周历
     */
    WEEKLY,
    /**
     * 年历
     */
    ANNUAL,
    /**
     * 节假日和周历
     */
    HOLIDAY_AND_WEEKLY
}
