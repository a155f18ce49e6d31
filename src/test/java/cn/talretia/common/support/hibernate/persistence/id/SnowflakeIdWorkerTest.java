/*
 * Checks a snowflake worker built with worker 3 and data center 7: its ids increase, parse back to
 * that worker, data center and a time near now, and parse the same from decimal or hex text;
 * NumberGenHelper prefixes such ids and decodes them again.
 */
package cn.talretia.common.support.hibernate.persistence.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.talretia.common.model.SnowflakeId;
import cn.talretia.common.support.NumberGenHelper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class SnowflakeIdWorkerTest {

    private final SnowflakeIdWorker worker = new SnowflakeIdWorker(3, 7);

    private static void assertMadeNowByWorker(SnowflakeId parsed) {
        assertEquals(3, parsed.getWorkerId());
        assertEquals(7, parsed.getDataCenterId());
        assertTrue(Duration.between(parsed.getTime(), LocalDateTime.now()).abs().toMillis() < 1000, parsed.getTime().toString());
    }

    @Test
    void idsRiseAndParseBackThroughNumberGenHelper() {
        long first = worker.nextId();
        long second = worker.nextId();
        assertTrue(second > first);
        assertMadeNowByWorker(worker.parserId(first));
        // Parsing the hex form must give the same time and sequence as parsing the long itself.
        SnowflakeId fromHex = worker.parserId(Long.toHexString(second));
        assertEquals(worker.parserId(second).getTime(), fromHex.getTime());
        assertEquals(worker.parserId(second).getSequence(), fromHex.getSequence());

        NumberGenHelper helper = new NumberGenHelper("NO", worker);
        String longNumber = helper.incubateLongNumber(id -> "L" + id);
        assertTrue(longNumber.startsWith("NOL"), longNumber);
        // substring(3) drops the "NO" prefix and the one-letter marker the lambda added, which
        // leaves the bare id text.
        assertMadeNowByWorker(helper.snowflakeIdDecrypt(longNumber.substring(3)));
        String hexNumber = helper.incubateHexNumber(hexId -> "H" + hexId);
        assertTrue(hexNumber.startsWith("NOH"), hexNumber);
        assertMadeNowByWorker(helper.snowflakeIdDecrypt(hexNumber.substring(3)));
        // The date form hands the lambda a parsed SnowflakeId rather than the raw number, so the
        // result is "NO" + "D3-7".
        assertEquals("NOD3-7", helper.incubateDateNumber(id -> "D" + id.getWorkerId() + "-" + id.getDataCenterId()));
    }

    @Test
    void manyIdsWithinOneMillisecondStayDistinct() {
        // 20000 ids generated in a tight loop are expected to include several from the same
        // millisecond, so at least one id must carry a sequence above zero.
        long[] ids = LongStream.generate(worker::nextId).limit(20000).toArray();
        assertTrue(IntStream.range(1, ids.length).allMatch(i -> ids[i] > ids[i - 1]));
        assertTrue(LongStream.of(ids).anyMatch(id -> worker.parserId(id).getSequence() > 0));
    }
}
