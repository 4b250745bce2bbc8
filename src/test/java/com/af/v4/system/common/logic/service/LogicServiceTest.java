/*
 * Checks LogicService in a full Spring context built from LogicApplication: parameter shapes,
 * Redis caching, data source switching, async and remote calls, and error codes. Plugins go into
 * the static PluginMapper map once before any test, and COUNTER lets the caching test count how
 * many runs really happen.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.logic.LogicApplication;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest(classes = LogicApplication.class)
class LogicServiceTest {
    /**
     * Static and shared by all tests, so it is read as a change from its value at a test's start,
     * never as an absolute count.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Autowired
    private LogicService logicService;

    @BeforeAll
    static void plugins() {
        PluginMapper.pluginMap.put("base", 100);
        PluginMapper.pluginMap.put("counter", COUNTER);
        // Cast to Supplier so logics can call it; each call reads the data source of the calling
        // thread at that moment.
        PluginMapper.pluginMap.put("dataSource", (Supplier<String>) DynamicDataSource::getDataSource);
    }

    @Test
    void runsLogicWithDataAndPlugins() {
        assertEquals(300, logicService.run("add", new JSONObject("{\"a\":3}")));
        assertEquals("", logicService.run("none", new JSONObject()));
    }

    @Test
    void buildsParamsFromText() {
        assertTrue(new JSONObject("{\"a\":1}").similar(logicService.run("echo", "{\"a\":1}")));
        // An object with a data field is unwrapped: its fields become the params and the whole
        // original text is kept under standardData.
        var envelope = "{\"data\":{\"a\":1}}";
        var expected = new JSONObject().put("a", 1).put("standardData", new JSONObject(envelope).toString());
        assertTrue(expected.similar(logicService.run("echo", envelope)));
        // Text that starts with < once trimmed goes under xml, and a JSON array goes under arr.
        assertTrue(new JSONObject().put("xml", "<a>1</a>").similar(logicService.run("echo", " <a>1</a> ")));
        assertTrue(new JSONObject().put("arr", new JSONArray("[1,2]")).similar(logicService.run("echo", "[1,2]")));
    }

    @Test
    void cachesResultsInRedis() {
        var before = COUNTER.get();
        var key = UUID.randomUUID().toString();
        var first = logicService.run("cached", new JSONObject().put("key", key).put("a", 1));
        // Same key with the fields in the other order: the second call comes from cache, so
        // COUNTER rises by one in total.
        var second = logicService.run("cached", new JSONObject().put("a", 1).put("key", key));
        assertEquals(before + 1, COUNTER.get());
        assertTrue(((JSONObject) first).similar(second));

        var uncached = new JSONObject().put("key", UUID.randomUUID().toString()).put("cacheTime", 0);
        assertTrue(uncached.similar(logicService.run("cached", uncached)));
        logicService.run("cached", uncached);
        // cacheTime 0 turns caching off, so both calls run: one plus two gives before + 3.
        assertEquals(before + 3, COUNTER.get());
    }

    @Test
    void switchesDataSource() {
        assertEquals("slave", logicService.run("ds", new JSONObject()));
        // The slave setting lasts only for the run; the thread's data source is null again
        // afterwards.
        assertNull(DynamicDataSource.getDataSource());
        assertEquals("master", logicService.run("ds", new JSONObject(), "master"));
        DynamicDataSource.setDataSource("left");
        assertEquals("", logicService.run("plain", new JSONObject()));
        // Cleared so the left value does not leak into later runs on this thread.
        DynamicDataSource.clearDataSource();
        assertEquals("slave", logicService.run("nested", new JSONObject()));
    }

    @Test
    void runsAsync() throws Exception {
        assertEquals(200, logicService.runAsync("add", "{\"a\":2}").get());
        // A failing logic run asynchronously completes with null instead of an exceptional future.
        assertNull(logicService.runAsync("fail", new JSONObject()).get());
    }

    @Test
    void runsRemoteLogic() {
        assertTrue(new JSONObject("{\"sum\":3}").similar(logicService.remoteRun("svc", "map", "{\"a\":1,\"b\":2}")));
    }

    @Test
    void reportsErrors() {
        var unknown = assertThrows(ServiceException.class, () -> logicService.run("nope", new JSONObject()));
        assertEquals(400, unknown.getCode());
        var remote = assertThrows(ServiceException.class, () -> logicService.remoteRun("svc", "nope", "{}"));
        // Remote failures keep code 400 but are not wrapped as LogicException.
        assertFalse(remote instanceof LogicException);
        assertEquals(400, remote.getCode());
        // Errors inside a logic become LogicException with code 500 and a message naming the
        // logic.
        var failed = assertThrows(LogicException.class, () -> logicService.run("fail", new JSONObject()));
        assertEquals(500, failed.getCode());
        assertTrue(failed.getMessage().contains("fail"));
    }
}
