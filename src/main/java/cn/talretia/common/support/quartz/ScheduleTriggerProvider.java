/*
 * Declares a source of Quartz triggers to be scheduled in one batch.
 */
package cn.talretia.common.support.quartz;

import org.quartz.Trigger;

public interface ScheduleTriggerProvider {
    Trigger[] loadAllScheduleTriggers();
}
