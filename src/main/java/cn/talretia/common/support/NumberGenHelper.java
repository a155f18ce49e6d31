/*
 * Builds prefixed business numbers from snowflake ids and decodes ids back into their parsed form.
 * Each incubate method draws a fresh id from the shared worker, in decimal, hex or parsed form. It
 * hands that id to a caller-supplied formatter and puts the configured prefix in front of the
 * result.
 */
package cn.talretia.common.support;

import cn.talretia.common.model.SnowflakeId;
import cn.talretia.common.support.hibernate.persistence.id.SnowflakeIdWorker;
import cn.talretia.common.utils.StringUtilPlus;

public class NumberGenHelper {

    private final String specialPrefix;
    private final SnowflakeIdWorker snowflakeIdWorker;

    public NumberGenHelper(String specialPrefix, SnowflakeIdWorker snowflakeIdWorker) {
        this.specialPrefix = specialPrefix;
        this.snowflakeIdWorker = snowflakeIdWorker;
    }

    /**
     * First tries the input as a decimal long. If parsing, or parsing the id, throws anything, the
     * string overload of parserId is used instead.
     */
    public SnowflakeId snowflakeIdDecrypt(String snowflakeId) {
        try {
            long id = Long.parseLong(snowflakeId);
            return snowflakeIdWorker.parserId(id);
        } catch (Exception e) {
            return snowflakeIdWorker.parserId(snowflakeId);
        }
    }

    public String incubateLongNumber(LongNumberGen gen) {
        return StringUtilPlus.join(specialPrefix, gen.customer(snowflakeIdWorker.nextId()));
    }

    public String incubateHexNumber(HexNumberGen gen) {
        return StringUtilPlus.join(specialPrefix, gen.customer(snowflakeIdWorker.nextHexId()));
    }

    public String incubateDateNumber(DateNumberGen gen) {
        // A fresh id is generated and then parsed, so the formatter receives the decoded
        // SnowflakeId rather than the raw number.
        SnowflakeId snowflakeId = snowflakeIdWorker.parserId(snowflakeIdWorker.nextId());
        return StringUtilPlus.join(specialPrefix, gen.customer(snowflakeId));
    }

    @FunctionalInterface
    public interface LongNumberGen {
        String customer(Number number);
    }

    @FunctionalInterface
    public interface HexNumberGen {
        String customer(String hexId);
    }

    @FunctionalInterface
    public interface DateNumberGen {
        String customer(SnowflakeId snowflakeId);
    }
}
