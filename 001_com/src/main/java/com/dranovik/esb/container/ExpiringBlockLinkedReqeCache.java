package com.dranovik.esb.container;

import java.util.concurrent.LinkedBlockingDeque;

public class ExpiringBlockLinkedReqeCache {

    private final static LinkedBlockingDeque<Long> QUEUE_1 = new LinkedBlockingDeque<>();
    private final static LinkedBlockingDeque<Long> QUEUE_2 = new LinkedBlockingDeque<>();

    public synchronized static Boolean offer(int maxStorage,long millisUntilExpiration){
        long currentTimeMillis = System.currentTimeMillis();

        if(QUEUE_1.size() == maxStorage){
            Long first = QUEUE_1.peek();

            // 1 队首未过期，不插入
            if(first != null && currentTimeMillis - first <= millisUntilExpiration){
                return false;
            }

            // 2 队首过期，移除队首后插入
            if(first != null && currentTimeMillis - first > millisUntilExpiration){
                QUEUE_1.poll();
                QUEUE_1.offer(currentTimeMillis);
                return true;
            }

            // 3 队首为null，不插入直接返回true
            return true;
        }

        // 4 正常插入
        QUEUE_1.offer(currentTimeMillis);
        return true;
    }


    public synchronized static Boolean offer(long millisUntilExpiration){
        long currentTimeMillis = System.currentTimeMillis();

        Long timeBefore = QUEUE_2.poll();

        if(timeBefore == null){
            QUEUE_2.offer(currentTimeMillis);
            return true;
        }

        if(currentTimeMillis - timeBefore > millisUntilExpiration){
            QUEUE_1.poll();
            QUEUE_1.offer(currentTimeMillis);
            return true;
        }

        return false;
    }


}
