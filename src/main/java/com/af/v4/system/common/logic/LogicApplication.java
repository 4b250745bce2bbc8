/*
 * Boots Spring over com.af.v4.system, runs the logic named by the first argument with the second
 * as parameter text, prints the result, then closes the context.
 */
package com.af.v4.system.common.logic;

import com.af.v4.system.common.logic.service.LogicService;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 逻辑引擎启动类: 参数为 Logic 名称与参数文本
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class LogicApplication {

    public static void main(String[] args) {
        try (var context = SpringApplication.run(LogicApplication.class, args)) {
            System.out.println(context.getBean(LogicService.class).run(args[0], args[1]));
        }
    }

    /**
     * 逻辑引擎异步任务线程池
     */
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        // ThreadPoolTaskExecutor defaults apply: one core thread and an unbounded queue, so queued
        // async logics run one at a time.
        return new ThreadPoolTaskExecutor();
    }
}
