/*
 * Exercises HolidayWeeklyCalendar, a Quartz calendar that combines excluded weekdays, holiday
 * dates and working dates that override those exclusions. The first test does this through an
 * in-memory scheduler and a daily trigger; the second calls getNextIncludedTime directly.
 */
package cn.talretia.common.support.quartz;

import cn.talretia.common.utils.DateTimeUtilPlus;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.OperableTrigger;

import static java.util.Calendar.WEDNESDAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.quartz.CronScheduleBuilder.dailyAtHourAndMinute;

class HolidayWeeklyCalendarTest {

    @Test
    void triggerFiresOnWorkingDaysOnly() throws Exception {
        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", "holidayWeeklyCalendarTest");
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        // A RAM job store with one thread keeps the scheduler in memory; it is never started here
        // and only stores the calendar and trigger for computing fire times.
        Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
        try {
            HolidayWeeklyCalendar calendar = new HolidayWeeklyCalendar();
            // January 2024 starts on a Monday. With Wednesday the 3rd excluded, Thursday the 4th a
            // holiday and Saturday the 6th a working day, the 9:00 trigger fires on the 1st, 2nd,
            // 5th, 6th and 8th, skipping Sunday the 7th.
            calendar.addWeeklyDayExcluded(WEDNESDAY);
            // Given at 15:00, the holiday still removes the 9:00 firing that day, so holidays are
            // matched by date.
            calendar.addHolidays(LocalDateTime.of(2024, 1, 4, 15, 0));
            calendar.addWorkingDays(LocalDateTime.of(2024, 1, 6, 0, 0));
            scheduler.addCalendar("work", calendar, false, false);
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity("daily")
                    .startAt(at(1)).withSchedule(dailyAtHourAndMinute(9, 0)).modifiedByCalendar("work").build();

            // scheduleJob returns the first fire time, which is the trigger's start on the 1st.
            assertEquals(at(1), scheduler.scheduleJob(JobBuilder.newJob(Noop.class).build(), trigger));
            // Computes five fire times from the stored trigger with the stored calendar applied.
            List<Date> fireTimes = TriggerUtils.computeFireTimes((OperableTrigger) scheduler.getTrigger(trigger.getKey()), scheduler.getCalendar("work"), 5);
            assertEquals(List.of(at(1), at(2), at(5), at(6), at(8)), fireTimes);
        } finally {
            scheduler.shutdown();
        }
    }

    @Test
    void nextIncludedTimeTakesWeekendWorkingDays() {
        HolidayWeeklyCalendar calendar = new HolidayWeeklyCalendar();
        for (int day = 1; day <= 7; day++) {
            calendar.addHolidays(LocalDateTime.of(2024, 10, day, 0, 0));
        }
        calendar.addWorkingDays(LocalDateTime.of(2024, 9, 29, 0, 0));
        calendar.addWorkingDays(LocalDateTime.of(2024, 10, 12, 0, 0));
        // From Saturday 28 September at 10:00 the next included time is midnight on Sunday the
        // 29th.
        assertEquals(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 9, 29, 0, 0)),
                calendar.getNextIncludedTime(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 9, 28, 10, 0))));
        // The result is the start of the first included day, so 8:00 on an included Saturday gives
        // midnight of that same day.
        assertEquals(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 10, 12, 0, 0)),
                calendar.getNextIncludedTime(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 10, 12, 8, 0))));
        // From 18:00 on 1 October the holiday run ends, and the next included time is midnight on
        // Tuesday 8 October.
        assertEquals(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 10, 8, 0, 0)),
                calendar.getNextIncludedTime(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 10, 1, 18, 0))));
    }

    private static Date at(int dayOfJanuary2024) {
        return new Date(DateTimeUtilPlus.toEpochMilli(LocalDateTime.of(2024, 1, dayOfJanuary2024, 9, 0)));
    }

    /**
     * scheduleJob needs a job class, and since the scheduler is never started this one does
     * nothing.
     */
    public static class Noop implements Job {
        @Override
        public void execute(JobExecutionContext context) {
        }
    }
}
