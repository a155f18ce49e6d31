/*
 * Builds 64-bit ids by packing milliseconds since EPOCH, a data-center id, a worker id and a
 * per-millisecond sequence into one long, and splits them apart again in parserId. Ids are unique
 * only while each running worker has a distinct dataCenterId and workerId pair and its clock does
 * not step back.
 */
package cn.talretia.common.support.hibernate.persistence.id;

import cn.talretia.common.model.SnowflakeId;
import cn.talretia.common.utils.DateTimeUtilPlus;

/**
 * Twitter的Snowflake算法
 * 0 - 41位毫秒时间戳（自EPOCH起） - 5位数据中心ID - 5位机器ID - 12位序列号
 */
public class SnowflakeIdWorker {

    /**
     * 起始时间戳 2020-01-01T00:00:00Z
     */
    private static final long EPOCH = 1577836800000L;

    private static final long WORKER_ID_BITS = 5L;
    private static final long DATA_CENTER_ID_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;

    /**
     * ~(-1L << 5) keeps the low five bits, giving 31 for both id limits; the same pattern gives
     * SEQUENCE_MASK 4095 for 12 bits.
     */
    private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
    private static final long MAX_DATA_CENTER_ID = ~(-1L << DATA_CENTER_ID_BITS);
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    private static final long DATA_CENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATA_CENTER_ID_BITS;

    private final long workerId;
    private final long dataCenterId;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(long workerId, long dataCenterId) {
        if (workerId > MAX_WORKER_ID || workerId < 0) {
            throw new IllegalArgumentException("workerId must be between 0 and " + MAX_WORKER_ID);
        }
        if (dataCenterId > MAX_DATA_CENTER_ID || dataCenterId < 0) {
            throw new IllegalArgumentException("dataCenterId must be between 0 and " + MAX_DATA_CENTER_ID);
        }
        this.workerId = workerId;
        this.dataCenterId = dataCenterId;
    }

    /**
     * Synchronized because sequence and lastTimestamp are shared state updated on every call.
     */
    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // An earlier timestamp could repeat an id already issued, so the call fails instead of
        // waiting.
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("Clock moved backwards, refusing to generate id for " + (lastTimestamp - timestamp) + " milliseconds");
        }
        if (timestamp == lastTimestamp) {
            // Masking wraps the counter: after 4095 comes 4096 & 4095 = 0, meaning this
            // millisecond's sequence space is spent.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 同一毫秒内序列号用完，等到下一毫秒
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Example: 1000 ms after EPOCH, data center 1, worker 2, sequence 3 gives 1000<<22 | 1<<17
        // | 2<<12 | 3 = 4194443267, hex FA022003.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | (dataCenterId << DATA_CENTER_ID_SHIFT)
                | (workerId << WORKER_ID_SHIFT)
                | sequence;
    }

    public String nextHexId() {
        return Long.toHexString(nextId());
    }

    public SnowflakeId parserId(long id) {
        SnowflakeId snowflakeId = new SnowflakeId();
        // Unsigned >>> reads the timestamp from the top bits, and the other fields shift then
        // mask, so 4194443267 parses back to 1000 ms, 1, 2, 3, with the time in the system zone.
        snowflakeId.setTime(DateTimeUtilPlus.toLocalDateTime((id >>> TIMESTAMP_SHIFT) + EPOCH));
        snowflakeId.setDataCenterId((id >> DATA_CENTER_ID_SHIFT) & MAX_DATA_CENTER_ID);
        snowflakeId.setWorkerId((id >> WORKER_ID_SHIFT) & MAX_WORKER_ID);
        snowflakeId.setSequence(id & SEQUENCE_MASK);
        return snowflakeId;
    }

    public SnowflakeId parserId(String hexId) {
        // Inverse of nextHexId; text that is not base 16 or exceeds the long range throws
        // NumberFormatException.
        return parserId(Long.parseLong(hexId, 16));
    }
}
