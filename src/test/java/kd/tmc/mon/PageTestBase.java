package kd.tmc.mon;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/**
 * Opens the module's pages through the runner, as a phone user would, on a data file of the tests.
 */
public abstract class PageTestBase {

    /**
     * JUnit makes a new instance for each test method, so no page carries over between tests.
     */
    protected final Runner runner = new Runner();

    /** The data file {@code resource} of src/test/resources, parsed, for a test to change before {@link #load}. */
    protected static JSONObject data(String resource) {
        // A missing resource gives a null stream, and the Scanner then throws
        // NullPointerException.
        try (InputStream in = PageTestBase.class.getClassLoader().getResourceAsStream(resource);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return JSON.parseObject(scanner.next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the data into the store; user parameters and logs start empty. */
    protected static void load(JSONObject data) {
        Store.loadJson(data.toJSONString());
    }

    /** Opens the page with custom params given as name, value pairs; returns it printed. */
    protected String open(String formId, String... params) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Params are read as name, value pairs: a last name with no value is dropped, and a
        // repeated name keeps its last value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return runner.open(formId, map);
    }

    /** One runner command; returns the page in front printed. */
    protected String exec(String command) {
        return runner.exec(command);
    }
}
