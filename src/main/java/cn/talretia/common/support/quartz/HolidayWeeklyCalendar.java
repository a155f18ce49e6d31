/*
 * Holds a Quartz calendar that combines a weekly rule with per-day holiday and working-day
 * overrides. All dates are stored as start-of-day Date values in the calendar's time zone, so a
 * day is one key no matter what time of day was passed in. isTimeIncluded settles a timestamp in
 * order: a working-day override wins first, then the weekly base calendar, then the holiday set.
 * getNextIncludedTime steps day by day through that same check.
 */
package cn.talretia.common.support.quartz;

import cn.talretia.common.utils.DateTimeUtilPlus;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.quartz.Calendar;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

public class HolidayWeeklyCalendar extends BaseCalendar implements Calendar, Serializable {
    private static final long serialVersionUID = 1873863533200298841L;

    /**
     * Days excluded even when the weekly rule would include them; each entry is a start-of-day
     * Date.
     */
    private TreeSet<Date> holidays;

    /**
     * Days included even when the weekly rule or the holiday set would exclude them, because
     * isTimeIncluded checks this set first.
     */
    private TreeSet<Date> workingDays;

    public HolidayWeeklyCalendar() {
        this.holidays = new TreeSet<>();
        this.workingDays = new TreeSet<>();
        // The weekly rule lives in the base calendar, which the weekday methods below cast back to
        // WeeklyCalendar.
        this.setBaseCalendar(new WeeklyCalendar());
    }

    public HolidayWeeklyCalendar(TimeZone timeZone) {
        super(timeZone);
        this.holidays = new TreeSet<>();
        this.workingDays = new TreeSet<>();
        this.setBaseCalendar(new WeeklyCalendar(timeZone));
    }

    @Override
    public Object clone() {
        HolidayWeeklyCalendar clone = (HolidayWeeklyCalendar)super.clone();
        // The two sets are copied so that edits to the clone or the original do not show up in the
        // other.
        clone.holidays = new TreeSet<>(this.holidays);
        clone.workingDays = new TreeSet<>(this.workingDays);
        return clone;
    }

    @Override
    public boolean isTimeIncluded(long timeStamp) {
        // The lookup key is the day's start, matching how the add methods store dates; an exact
        // timestamp would never match.
        Date lookFor = getStartOfDayJavaCalendar(timeStamp).getTime();
        if(this.workingDays.contains(lookFor)){
            return true;
        }
        // super.isTimeIncluded consults the base calendar, which here is the WeeklyCalendar.
        if(!super.isTimeIncluded(timeStamp)){
            return false;
        }
        return !this.holidays.contains(lookFor);
    }

    /**
     * The returned value is the start-of-day instant of the first included day, counting from the
     * day that contains timeStamp.
     */
    @Override
    public long getNextIncludedTime(long timeStamp) {
        // 逐日查找，isTimeIncluded 已含周历、节假日与调休工作日，所以周末的调休工作日不会被跳过
        java.util.Calendar day = getStartOfDayJavaCalendar(timeStamp);
        while(!isTimeIncluded(day.getTime().getTime())) {
            day.add(java.util.Calendar.DATE, 1);
        }
        return day.getTime().getTime();
    }

    /**
     * LocalDateTime is turned into epoch millis and then cut to the day's start, so adding at
     * 10:30 and removing at 18:00 on the same day act on the same entry.
     */
    public void addHolidays(final LocalDateTime excludedDate) {
        Date date = getStartOfDayJavaCalendar(DateTimeUtilPlus.toEpochMilli(excludedDate)).getTime();
        this.holidays.add(date);
    }

    public void removeHolidays(final LocalDateTime dateToRemove) {
        Date date = getStartOfDayJavaCalendar(DateTimeUtilPlus.toEpochMilli(dateToRemove)).getTime();
        this.holidays.remove(date);
    }

    /**
     * Callers get a read-only view; changes go through the add and remove methods.
     */
    public SortedSet<Date> getHolidays() {
        return Collections.unmodifiableSortedSet(this.holidays);
    }

    public void addWorkingDays(final LocalDateTime excludedDate) {
        Date date = getStartOfDayJavaCalendar(DateTimeUtilPlus.toEpochMilli(excludedDate)).getTime();
        this.workingDays.add(date);
    }

    public void removeWorkingDays(final LocalDateTime dateToRemove) {
        Date date = getStartOfDayJavaCalendar(DateTimeUtilPlus.toEpochMilli(dateToRemove)).getTime();
        this.workingDays.remove(date);
    }

    public SortedSet<Date> getWorkingDays() {
        return Collections.unmodifiableSortedSet(this.workingDays);
    }

    /**
     * weekDay is a java.util.Calendar day constant; the cast throws ClassCastException if the base
     * calendar has been replaced by something other than a WeeklyCalendar.
     */
    public void addWeeklyDayExcluded(int weekDay) {
        ((WeeklyCalendar)getBaseCalendar()).setDayExcluded(weekDay, true);
    }

    public void removeWeeklyDayExcluded(int weekDay) {
        ((WeeklyCalendar)getBaseCalendar()).setDayExcluded(weekDay, false);
    }
}
