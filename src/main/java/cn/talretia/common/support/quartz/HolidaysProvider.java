/*
 * Declares a source of holiday dates, each mapped to a Boolean flag.
 */
package cn.talretia.common.support.quartz;

import java.time.LocalDateTime;
import java.util.Map;

public interface HolidaysProvider {
    Map<LocalDateTime, Boolean> loadAllHolidays();
}
