/*
 * Plain serializable holder for the parts decoded from a Snowflake-style ID: generation time,
 * worker code, data center code and per-instant sequence. It does no decoding, bit extraction or
 * range checking itself, so the code that fills it decides every value. The three parts are stored
 * as long, and nothing here limits them to the bit widths of the ID layout.
 */
package cn.talretia.common.model;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Twitter自研Snowflake算法产生的ID解析
 */
public class SnowflakeId implements Serializable {

    private static final long serialVersionUID = 5256895414969908133L;

    /**
     * 产生时间
     */
    private LocalDateTime time;

    /**
     * 机器码
     */
    private long workerId;

    /**
     * 数据中心码
     */
    private long dataCenterId;

    /**
     * 同一时刻的id计数
     */
    private long sequence;

    public LocalDateTime getTime() {
        return this.time;
    }

    public long getWorkerId() {
        return this.workerId;
    }

    public long getDataCenterId() {
        return this.dataCenterId;
    }

    public long getSequence() {
        return this.sequence;
    }

    public void setTime(final LocalDateTime time) {
        this.time = time;
    }

    public void setWorkerId(final long workerId) {
        this.workerId = workerId;
    }

    public void setDataCenterId(final long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public void setSequence(final long sequence) {
        this.sequence = sequence;
    }
}
