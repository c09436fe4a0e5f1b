/*
 * Keeps two shared singletons: a per-thread context holding caller identity fields and free-form
 * properties, and a Jackson-backed JSON converter. Identity fields and properties live in two
 * separate thread-local maps. Each map is created empty the first time a thread touches it, so
 * values set on one thread are invisible to others and stay on that thread until clear is called.
 * The converter wraps Jackson's checked IOException in IllegalArgumentException, so callers deal
 * with a single unchecked type.
 */
package cn.valbetor.common;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 公共工具入口：线程变量与JSON串行化
 */
public class KC {

    /** 当前线程的上下文变量 */
    public static final ThreadContext threadLocal = new ThreadContext();

    /** JSON串行化工具 */
    public static final JsonSerializer json = new JsonSerializer();

    /**
     * 按线程保存的机构、用户、流水号及其他属性
     */
    public static class ThreadContext {

        /**
         * Identity fields are stored here under fixed keys such as currentOrg and txnId. Because
         * properties uses its own map, setProperties("userId", x) does not change what getUserId
         * returns.
         */
        private final ThreadLocal<Map<String, String>> values = ThreadLocal.withInitial(HashMap::new);

        private final ThreadLocal<Map<String, String>> properties = ThreadLocal.withInitial(HashMap::new);

        public String getCurrentOrg() {
            // Returns null when nothing was set on this thread, because the map starts out empty.
            return values.get().get("currentOrg");
        }

        public void setCurrentOrg(String currentOrg) {
            values.get().put("currentOrg", currentOrg);
        }

        public String getUserName() {
            return values.get().get("userName");
        }

        public void setUserName(String userName) {
            values.get().put("userName", userName);
        }

        public String getUserId() {
            return values.get().get("userId");
        }

        public void setUserId(String userId) {
            values.get().put("userId", userId);
        }

        public String getLoginId() {
            return values.get().get("loginId");
        }

        public void setLoginId(String loginId) {
            values.get().put("loginId", loginId);
        }

        public String getTxnId() {
            return values.get().get("txnId");
        }

        public void setTxnId(String txnId) {
            values.get().put("txnId", txnId);
        }

        public String getProperties(String key) {
            return properties.get().get(key);
        }

        public void setProperties(String key, String value) {
            properties.get().put(key, value);
        }

        /**
         * 清空当前线程的全部变量
         */
        public void clear() {
            // remove drops both maps instead of emptying them, and the next access on this thread
            // builds fresh empty maps through withInitial. On pooled threads, skipping this leaves
            // one task's values visible to the next task that runs on the same thread.
            values.remove();
            properties.remove();
        }
    }

    /**
     * JSON串行化：输出时忽略null字段，解析时忽略未知字段；Jackson的异常以非受检异常的cause抛出
     */
    public static class JsonSerializer {

        /**
         * NON_NULL leaves out null fields on output, so an object with text "Hi" and note null
         * becomes {"text":"Hi"}. Input fields with no matching property are ignored instead of
         * raising an error.
         */
        private final ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public String serializerNoNull(Object value) {
            try {
                return mapper.writeValueAsString(value);
            } catch (IOException e) {
                throw new IllegalArgumentException("JSON串行化失败:" + e.getMessage(), e);
            }
        }

        /**
         * 按给定类型（可带泛型）解析JSON，null解析为null
         */
        public Object reSerializerNoType(String json, Type type) {
            // A null input returns null without calling Jackson at all.
            if (json == null) {
                return null;
            }
            try {
                // constructType accepts a plain Class or a generic Type such as List<Item>, so
                // element types are kept and the result holds Item objects rather than maps.
                return mapper.readValue(json, mapper.getTypeFactory().constructType(type));
            } catch (IOException e) {
                throw new IllegalArgumentException("JSON解析失败:" + e.getMessage(), e);
            }
        }

        public <T> T reSerializerNoNull(String json, Class<T> clazz) {
            // cast only checks the type of the result, and a null result passes through as null.
            return clazz.cast(reSerializerNoType(json, clazz));
        }
    }
}
