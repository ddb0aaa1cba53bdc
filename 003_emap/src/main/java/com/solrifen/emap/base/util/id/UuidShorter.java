/*
 * Generates 64-bit long IDs, returned boxed as Serializable. Each ID packs milliseconds since a
 * fixed epoch into the high bits, a 10-bit worker ID into the middle and a 12-bit per-millisecond
 * counter into the low bits. nextVal is synchronized so the counter and the last timestamp stay
 * consistent across threads. Once 4096 IDs have been issued in one millisecond it spins through
 * tilNextMillis, and it throws if the clock is seen to move backwards.
 */
package com.solrifen.emap.base.util.id;

import java.io.Serializable;

/**
 * 根据snowflake算法实现<br>
 * snowflake算法 [0——41]毫秒时间+[42——51]节点ID+[52——63]自增长顺序号
 */
public class UuidShorter implements Id {

	// ==============================Fields===========================================
	/** 开始时间截 (2011-04-27) **/
    private static final long TWEPOCH = 1303895660503L;
    /** 时间戳向左移22位 **/
    private static final long TIMESTAMP_LEFT_SHIFT = 22;

    /** 机器id所占的位数:10位，可支持1024个独立节点 **/
    private final long workerId;
    /**
     * Ten bits give worker IDs 0 to 1023. The timestamp shift of 22 equals these ten bits plus the
     * twelve sequence bits, so the three fields never overlap.
     */
    private static final long WORKER_ID_BITS = 10L;
    /** 支持的最大机器id，结果是1023 **/
    private static final long MAX_WORKER_ID = -1L ^ (-1L << WORKER_ID_BITS);
    /** 序列在id中占的位数 **/
    private static final long SEQUENCE_BITS = 12L;
    /** 机器ID偏左移12位**/
    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    /** 生成序列的掩码，这里为4095 (0b111111111111=0xfff=4095)  **/
    private static final long SEQUENCE_MASK = -1L ^ (-1L << SEQUENCE_BITS);

    /** 上次生成IDd的时间戳 **/
    private long lastTimestamp = -1L;
    /** 毫秒内序列(0~4095) **/
    private long sequence = 0L;

    // ==============================Constructors=====================================
    /**
     * 构造函数 
     * @param workerId 工作ID (0~1023)
     */
    public UuidShorter(long workerId) {
        // sanity check for workerId
        if (workerId > MAX_WORKER_ID || workerId < 0) {
            // Rejecting the ID at construction keeps a worker ID wider than ten bits from spilling
            // into the timestamp bits.
            throw new IllegalStateException(String.format("worker Id can't be greater than %d or less than 0", MAX_WORKER_ID));
        }
        this.workerId = workerId;
    }

    // ==============================Methods==========================================
    /**
     * 获得下一个ID (该方法是线程安全的)
     * @return SnowflakeId
     */
    @Override
    public synchronized Serializable nextVal() {
        // Worked example with worker 1, sequence 0 and timestamp TWEPOCH+1000: 1000<<22 =
        // 4194304000, 1<<12 = 4096, so the ID is 4194308096.
        long timestamp = timeGen();

        //如果上次生成时间和当前时间相同,在同一毫秒内（4096个）
        if (lastTimestamp == timestamp) {
            //相同毫秒内，序列号自增
            sequence = (sequence + 1) & SEQUENCE_MASK;
            //毫秒内序列溢出
            if (sequence == 0) {
                //阻塞到下一个毫秒,获得新的时间戳
                timestamp =	tilNextMillis(lastTimestamp);
            }
        }
        //时间戳改变，毫秒内序列重置
        else {
            // A new millisecond restarts the counter at 0. This includes the first call, where
            // lastTimestamp is still -1.
            sequence = 0L;
        }

        //如果当前生成id的时间还是小于上次id生成时间，说明系统时间回退过这个时候应当抛出异常
        if(timestamp < lastTimestamp){
        	// The check runs before lastTimestamp is updated, so the later time is kept and every
        	// call throws until the clock reaches it again.
        	throw new IllegalStateException(String.format(
					"Clock moved backwards.  Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
        }
        
        //上次生成id的时间截
        lastTimestamp = timestamp;

        //移位并通过或运算拼到一起组成64位的ID
        return ((timestamp - TWEPOCH) << TIMESTAMP_LEFT_SHIFT)
                | (workerId << WORKER_ID_SHIFT)
                | sequence;
    }

    /**
     * 阻塞到下一个毫秒，直到获得新的时间戳
     * @param lastTimestamp 上次生成ID的时间截
     * @return 当前时间戳
     */
    private long tilNextMillis(long lastTimestamp) {
        long timestamp = timeGen();
        // Busy-waits, re-reading the clock without sleeping, until it passes the millisecond whose
        // 4096 sequence values are used up.
        while (timestamp <= lastTimestamp) {
            timestamp = timeGen();
        }
        return timestamp;
    }

    /**
     * 获得当前毫秒数
     * @return 当前毫秒数
     */
    private long timeGen() {
        // Wall-clock time, so adjustments to the system clock can trigger the backwards check in
        // nextVal.
        return System.currentTimeMillis();
    }

}
