/*
 * Runs named business-logic scripts through an expression engine, adding optional Redis caching of
 * results, data-source switching, timing logs and exception wrapping. The run overloads resolve a
 * logic resource through LogicMapper and either return a cached value or call action. action loads
 * the script source, builds a variable map of services and the caller's data, picks a data source
 * and evaluates the script with runExpression. Script runs and remote calls both pass through
 * logicMonitor, which times the work and rethrows failures as ServiceException. String parameters
 * are parsed by buildLogicParams first, and runAsync runs the same path on the injected executor.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.gpt.service.PromptService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.liuli.service.LiuLiConfigService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 逻辑引擎服务
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {
    /**
     * LOGGER carries this service's own messages, while LOG4J_LOGGER is handed to scripts as the
     * "log" variable.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    private final SqlService sqlService;
    private final LogicNewTranService logicNewTranService;
    private final RedisService redisService;
    private final RemoteLogicService remoteLogicService;
    private final RemoteEntityService remoteEntityService;
    private final EntityService entityService;
    private final PromptService promptService;
    private final LiuLiConfigService liuLiConfigService;
    private final LogicMapper logicMapper;
    /**
     * Only runAsync submits work to this executor.
     */
    private final ThreadPoolTaskExecutor taskExecutor;

    public LogicService(SqlService sqlService, LogicNewTranService logicNewTranService, RedisService redisService,
                        RemoteLogicService remoteLogicService, RemoteEntityService remoteEntityService,
                        EntityService entityService, PromptService promptService, LiuLiConfigService liuLiConfigService,
                        LogicMapper logicMapper,
                        @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor) {
        this.sqlService = sqlService;
        this.logicNewTranService = logicNewTranService;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.remoteEntityService = remoteEntityService;
        this.entityService = entityService;
        this.promptService = promptService;
        this.liuLiConfigService = liuLiConfigService;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
    }

    /**
     * Walks the current thread's stack and returns true at the first frame whose class name starts
     * with org.junit.
     */
    private static boolean isJUnitTest() {
        for (var stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 执行业务逻辑
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        LogicMapper.LogicResource<String> resource = this.logicMapper.getValue(logicName);
        var name = resource.getAlias();
        var cache = resource.getCache();
        LOGGER.info("维护信息: 开始执行Logic[" + name + "]，useCache: " + cache + "，params: " + param);
        if (cache) {
            // orElse evaluates its argument even when a cache key is configured, so param must be
            // non-null here. The fallback sorts parameters by key through a TreeMap, so {b:1,a:2}
            // and {a:2,b:1} both give "{a=2, b=1}" and share one cache entry.
            var paramsStr = Optional.ofNullable(resource.getCacheKey()).orElse(new TreeMap<>(param.toMap()).toString());
            var cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
            var result = this.redisService.get(cacheKey);
            if (result != null) {
                LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                return result;
            } else {
                AtomicReference<Object> returnResult = new AtomicReference<>();
                // The cache is read again under the lock, so among concurrent callers that missed,
                // only the first runs the logic and the rest get the value it stored.
                this.redisService.lock(cacheKey, 60, 300, () -> {
                    var newResult = redisService.get(cacheKey);
                    if (newResult == null) {
                        newResult = action(resource, param, dataSourceName);
                        long time;
                        if (newResult instanceof JSONObject resultObj) {
                            // A JSONObject result can override the resource's lifetime with its
                            // own "cacheTime". A value of 0 or less means the result is returned
                            // but not stored.
                            time = resultObj.optLong("cacheTime", resource.getTime());
                        } else
                            time = resource.getTime();
                        if (time > 0) {
                            this.redisService.set(cacheKey, newResult, time);
                            LOGGER.info("维护信息: Logic[" + name + "]缓存成功，存活时间：" + time + "秒");
                        }
                    } else
                        LOGGER.info("维护信息: Logic[" + name + "]命中缓存");
                    returnResult.set(newResult);
                });
                // The lambda cannot assign a local variable, so the AtomicReference carries its
                // result out.
                return returnResult.get();
            }
        } else {
            return this.action(resource, param, dataSourceName);
        }
    }

    /**
     * 执行业务逻辑
     */
    public Object run(String name, JSONObject param) {
        return this.run(name, param, null);
    }

    /**
     * 执行业务逻辑
     */
    public Object run(String name, String paramsStr) {
        var param = this.buildLogicParams(paramsStr);
        return this.run(name, param);
    }

    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // A failure is logged and the future completes normally with null, so callers see null
        // rather than the exception.
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor).exceptionally(throwable -> {
            LOGGER.error("异步请求发生异常.", throwable);
            return null;
        });
    }

    public CompletableFuture<Object> runAsync(String name, String paramsStr) {
        var param = this.buildLogicParams(paramsStr);
        return this.runAsync(name, param);
    }

    /**
     * 微服务调用逻辑引擎
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        // Remote results bypass the Redis cache, and errors are wrapped by logicMonitor under the
        // remote service and logic name.
        LOGGER.info("维护信息: 开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);

        // 远程调用，此方法不缓存
        return (JSONObject) this.logicMonitor(logicName, "远程调用" + serviceName + ":" + logicName,
                params, () -> {
                    R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params, "inner");
                    return logicResult.parseResponseJson();
                });
    }

    /**
     * 微服务调用逻辑引擎
     */
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 执行业务逻辑
     */
    private Object action(LogicMapper.LogicResource<String> resource,
                          JSONObject param, String dataSourceName) {
        var name = resource.getAlias();
        var path = resource.getPath();
        // This 400 error is thrown before logicMonitor starts, so it is neither wrapped nor timed.
        if (Optional.ofNullable(path).isEmpty())
            throw new ServiceException("业务逻辑未找到: " + name, 400);
        var source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);
        // Plugins are copied into a fresh map, so the shared PluginMapper.pluginMap is not
        // modified. The fixed names put below replace any plugin registered under the same key.
        Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("entity", entityService);
        params.put("sql", sqlService);
        params.put("prompt", promptService);
        params.put("redis", redisService);
        params.put("logic", this);
        params.put("liuLiConfig", liuLiConfigService);
        // The data source of an outer call is put back when this run ends, so a nested call leaves
        // it in place.
        var outerDataSource = DynamicDataSource.getDataSource();
        return this.logicMonitor(name, path, param.toString(), () -> {
                    String dataSource = dataSourceName;
                    // An explicit dataSourceName wins. Otherwise the resource's configured
                    // "dataSource" entry is used.
                    if (Optional.ofNullable(dataSource).isEmpty()) {
                        var res = this.logicMapper.getRes(name);
                        dataSource = res.get("dataSource");
                    }
                    if (Optional.ofNullable(dataSource).isPresent()) {
                        LOGGER.info("维护信息: Logic[" + name + "]使用数据源：" + dataSource);
                        if (!Objects.equals(dataSource, DynamicDataSource.getDataSource()))
                            DynamicDataSource.setDataSource(dataSource);
                        return runExpression(source, params);
                    } else {
                        // With no data source configured, the script runs with the data source set
                        // to null instead of inheriting the caller's.
                        DynamicDataSource.setDataSource(null);
                        return runExpression(source, params);
                    }
                }
                , () -> {
                    // logicMonitor runs this cleanup in its finally block, so the outer data
                    // source is restored even when the script throws.
                    if (outerDataSource == null)
                        DynamicDataSource.clearDataSource();
                    else
                        DynamicDataSource.setDataSource(outerDataSource);
                });
    }

    public Object runExpression(String source, Map<String, Object> params) {
        // A null script result becomes "", so run never returns null from a script, and an empty
        // result can still be cached.
        return Optional.ofNullable(Expression.run(source, params)).orElse("");
    }

    /**
     * 构造自定义逻辑异常
     */
    private ServiceException buildLogicException(String logicName, String logicPath, String logicParams, Exception ex) {
        // A ServiceException whose code is set and is not 500 passes through unchanged, so a
        // script throwing code 403 reaches the caller as 403. Code null, code 500 or any other
        // exception is wrapped in a LogicException carrying the name, params and path.
        return ex instanceof ServiceException e && (e.getCode() != null && e.getCode() != 500)
                ? e
                : new LogicException(ex, logicName, logicParams, logicPath);
    }

    /**
     * 构造业务逻辑参数
     * 以<开头，>结尾的为xml格式字符串，直接放入xml字段中。以{开头的json格式，进行格式化处理
     */
    private JSONObject buildLogicParams(String paramsStr) {
        JSONObject param = null;
        // Trimming first lets XML with surrounding whitespace still match the "<...>" test. A null
        // string throws here.
        paramsStr = paramsStr.trim();
        if (paramsStr.startsWith("<") && paramsStr.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", paramsStr);
        } else {
            var json = new JSONTokener(paramsStr).nextValue();
            if (json instanceof JSONObject jsonObject) {
                param = jsonObject;
                // When the top-level object holds a JSON object under "data", that inner object
                // becomes the parameters. The whole original text is kept as "standardData", so
                // {"data":{"id":1},"x":2} yields id=1 plus standardData holding the full string. A
                // non-object "data" leaves the outer object in use.
                if (!param.isNull("data")) {
                    var dataParam = param.get("data");
                    if (dataParam instanceof JSONObject dataObject) {
                        param = dataObject;
                        param.put("standardData", new JSONObject(paramsStr).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArray) {
                param = new JSONObject();
                param.put("arr", jsonArray);
            }
        }
        // A scalar JSON value such as 5 or "abc" matches neither branch and leaves param null.
        return param;
    }

    /**
     * 逻辑引擎执行监控器
     */
    private Object logicMonitor(String name, String path, String params, Process process, Finally f) {
        var begin = System.currentTimeMillis();
        try {
            // The supplier's result is returned unchanged; only exceptions are altered, through
            // buildLogicException.
            return process.apply();
        } catch (Exception e) {
            throw this.buildLogicException(name, path, params, e);
        } finally {
            // Cleanup runs before the elapsed time is taken, so its cost is included in the logged
            // duration.
            if (f != null) {
                f.apply();
            }
            var time = System.currentTimeMillis() - begin;
            var engMessage = "维护信息: Logic[" + name + "]处理耗时:" + time;
            // Runs of 8000 ms or more log at error and 4000 ms or more at warn; a 5000 ms run logs
            // a warning.
            if (time >= 8000)
                LOGGER.error(engMessage);
            else if (time >= 4000)
                LOGGER.warn(engMessage);
            else
                LOGGER.info(engMessage);
        }
    }

    private Object logicMonitor(String name, String path, String params, Process process) {
        return this.logicMonitor(name, path, params, process, null);
    }

    /**
     * Process supplies the monitored result, and Finally is the cleanup logicMonitor runs
     * afterwards whether or not Process threw.
     */
    @FunctionalInterface
    interface Process {
        Object apply();
    }

    @FunctionalInterface
    interface Finally {
        void apply();
    }
}
