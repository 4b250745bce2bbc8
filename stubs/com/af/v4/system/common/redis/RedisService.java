// Stand-in for the framework's Redis service, over Redisson.
package com.af.v4.system.common.redis;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Service;

@Service
public class RedisService {
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    /**
     * 写入缓存，存活时间单位为秒
     */
    public void set(String key, Object value, long seconds) {
        redissonClient.getBucket(key).set(value, Duration.ofSeconds(seconds));
    }

    /**
     * 加锁执行，等待超时则不执行
     */
    public void lock(String key, int waitSeconds, int leaseSeconds, Runnable body) {
        var lock = redissonClient.getLock("LOCK@" + key);
        try {
            if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            body.run();
        } finally {
            lock.unlock();
        }
    }
}
