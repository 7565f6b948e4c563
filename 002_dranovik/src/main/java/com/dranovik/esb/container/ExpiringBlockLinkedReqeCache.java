/*
 * Gates calls with a single shared queue of timestamps. Each offer call reads the clock and either
 * records that time and returns TRUE, or returns FALSE while the oldest kept time is still within
 * the expiration window. Both overloads are static synchronized, so they lock on the class, and
 * the size check, peek, poll and offer run as one step. Both overloads use the same queue, so
 * calling one changes what the other sees.
 */
package com.dranovik.esb.container;

import java.util.concurrent.LinkedBlockingDeque;

public class ExpiringBlockLinkedReqeCache {

    /**
     * Calls append at the tail and poll removes the head, so the head is always the oldest
     * recorded time.
     */
    private static final LinkedBlockingDeque<Long> TIMESTAMP_QUEUE = new LinkedBlockingDeque<>();

    public synchronized static Boolean offer(int maxStorage, long millisUntilExpiration) {
        long currentTimeMillis = System.currentTimeMillis();
        // Only when the size equals maxStorage exactly is the oldest entry checked. With
        // maxStorage 3 and a window of 1000, calls at 0, 100 and 200 fill the queue. A call at 500
        // sees 500 - 0 = 500, which is not over 1000, and gets FALSE. A call at 1100 sees 1100 >
        // 1000, so 0 is dropped, 1100 is added and it gets TRUE.
        if (TIMESTAMP_QUEUE.size() == maxStorage) {
            Long first = TIMESTAMP_QUEUE.peek();
            if (first != null && currentTimeMillis - first <= millisUntilExpiration) {
                return Boolean.FALSE;
            } else {
                if (first != null && currentTimeMillis - first > millisUntilExpiration) {
                    TIMESTAMP_QUEUE.poll();
                    TIMESTAMP_QUEUE.offer(currentTimeMillis);
                    return Boolean.TRUE;
                }
            }
            // This line is reached when maxStorage is 0 and the queue is empty, because first is
            // null. The call is then admitted without recording a time.
            return Boolean.TRUE;
        } else {
            TIMESTAMP_QUEUE.offer(currentTimeMillis);
            return Boolean.TRUE;
        }
    }

    /**
     * 检测时间戳是否过期计算
     *
     * @param millisUntilExpiration 时间戳的过期时间
     * @return 布尔型
     */
    public synchronized static Boolean offer(long millisUntilExpiration) {
        long currentTimeMillis = System.currentTimeMillis();
        Long timeBefore = TIMESTAMP_QUEUE.peek();
        // On an empty queue the first call is always admitted. Used alone, this overload keeps one
        // timestamp and lets one call through per window.
        if (timeBefore == null) {
            TIMESTAMP_QUEUE.offer(currentTimeMillis);
            return Boolean.TRUE;
        } else {
            if (currentTimeMillis - timeBefore > millisUntilExpiration) {
                TIMESTAMP_QUEUE.poll();
                TIMESTAMP_QUEUE.offer(currentTimeMillis);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }
}
