/*
 * Declares a source of Quartz job-chaining listeners to be registered.
 */
package cn.talretia.common.support.quartz;

import org.quartz.listeners.JobChainingJobListener;

public interface JobChainProvider {
    JobChainingJobListener[] loadAllJobChaining();
}
