/*
 * Decides for each request URI whether a trace is sampled, using strategies read from SCM. The
 * static block loads an app config and a global config and parses them into strategies by id and
 * into URI rules. It also registers listeners that re-parse on change while holding the class
 * lock, which getStrategy holds too. needSampling uses the strategy of the first URI rule that
 * matches, falls back to the global strategy, and treats any failure as not sampled. There are
 * three strategy kinds, random percentage, minimum time interval and every-nth call, each built by
 * reflection from config attributes.
 */
package com.mivaro.monitor.trace.api;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.framework.scm.client.SCMNode;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

class Sampling {
    private static Logger logger = LoggerFactory.getLogger(Sampling.class);

    private static final String SAMPLE_CONFIG_PATH_IN_SCM = "/sampling.conf";

    private static final String SAMPLE_CONFIG_GLOBAL_PATH_IN_SCM = "/sampling.global";

    private static final String STRATEGY_PROBABILITY = "probability";

    private static final String STRATEGY_TIME = "time";

    private static final String STRATEGY_COUNTER = "counter";

    private static final String CONFIG_KEY_URI = "sampling.uri";

    private static final String CONFIG_KEY_STRATEGY = "sampling.strategy";

    private static final String CONFIG_KEY_ATTR_ID = "id";

    private static final String CONFIG_KEY_ATTR_TYPE = "type";

    private static final String CONFIG_KEY_ATTR_NAME = "name";

    private static final String CONFIG_KEY_ATTR_STRATEGY = "strategy";

    private static final String CONFIG_KEY_ATTR_PERCENT = "percent";

    private static final String CONFIG_KEY_ATTR_INTERVAL = "interval";

    private static final String CONFIG_KEY_ATTR_COUNT = "count";

    private static final String CONFIG_KEY_DELIMITER = ".";

    private static final String CONFIG_VALUE_GLOBAL = "global";

    private static final int CONFIG_VALUE_PERCENT = 100;

    private static final String CONFIG_VALUE_DELIMITER = ",";

    private static final AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * Keyed by a URI rule's name, the path text, not its id. Only the non-global parse fills it.
     */
    private static final Map<String, SamplingStrategy> uriPattern2StrategyMap = new HashMap<String, SamplingStrategy>();

    /**
     * App and global parses both add to this map and nothing clears it, so after a reload, ids
     * missing from the new config keep their old strategy.
     */
    private static final Map<String, SamplingStrategy> id2StrategyMap = new HashMap<String, SamplingStrategy>();

    /**
     * Rule equality and hash follow the rule id. The set iterates in hash order, so when two rules
     * match one URI, the winner does not follow config order.
     */
    private static final Set<UriBean> uriPatternSet = new HashSet<UriBean>();

    /**
     * Maps the config type attribute to the class StrategyFactory instantiates.
     */
    private static final Map<String, String> type2ClazzMap = new HashMap<String, String>();

    /**
     * Used when no URI rule matches. If it is null, needSampling returns false through its catch.
     */
    private static SamplingStrategy GLOBAL_STRATEGY;

    static {
        try {
            // Must run before init, because parse builds strategies through the type map. A
            // failure in either is only logged.
            registerClazz();
            init();
        } catch (Exception e) {
            logger.error("{} static initialization failed:{}", Sampling.class.getName(), e.getMessage());
        }
    }

    private static void registerClazz() {
        type2ClazzMap.put(STRATEGY_PROBABILITY, ProbabilityStrategy.class.getName());
        type2ClazzMap.put(STRATEGY_TIME, TimeStrategy.class.getName());
        type2ClazzMap.put(STRATEGY_COUNTER, CounterStrategy.class.getName());
    }

    private static void init() {
        //加载配置文件
        SCMNode node = SCMClientImpl.getInstance().getConfig(SAMPLE_CONFIG_PATH_IN_SCM);
        // Without an app config node or value, no URI rules exist and every URI uses the global
        // strategy.
        if (node != null) {
            node.sync();
            if (!com.mivaro.framework.scm.util.StringUtils.isEmpty(node.getValue())) {
                logger.info("sampling app config from scm:{}", node.getValue());
                parse(node.getValue(), false);

                //SCM配置的动态刷新
                node.monitor(new SCMListener() {
                    public void execute(String oldValue, String newValue) {
                        logger.info("sampling app config is changed to:{}", newValue);
                        synchronized (Sampling.class) {
                            //先清空uriPattern2StrategyMap和uriPatternSet，不清空id2StrategyMap
                            uriPattern2StrategyMap.clear();
                            uriPatternSet.clear();
                            parse(newValue, false);
                        }
                    }
                });
            }
        }

        node = SCMClientImpl.getInstance().getGlobalConfig(SAMPLE_CONFIG_GLOBAL_PATH_IN_SCM);
        if (node != null) {
            node.sync();
            if (!com.mivaro.framework.scm.util.StringUtils.isEmpty(node.getValue())) {
                logger.info("sampling global config from scm:{}", node.getValue());
                // The global parse only contributes the strategy whose id is "global".
                parse(node.getValue(), true);

                node.monitor(new SCMListener() {
                    public void execute(String oldValue, String newValue) {
                        logger.info("sampling global config is changed to:{}", newValue);
                        synchronized (Sampling.class) {
                            parse(newValue, true);
                        }
                    }
                });
            }else {
                logger.error("The global sampling config couldn't be found in SCM!");
            }
        }

        //兜底
        if (GLOBAL_STRATEGY == null) {
            // The default ProbabilityStrategy has percent 100, so every request is sampled.
            GLOBAL_STRATEGY = new ProbabilityStrategy();
        }
    }

    private static void parse(String config, boolean isGlobal) {
        Reader reader = new StringReader(config);
        Properties properties = new Properties();
        try {
            properties.load(reader);
        } catch (IOException e) {
            logger.error("{} parse(isGlobal:{}) failed:{}", Sampling.class.getName(), isGlobal, e.getMessage());
            return;
        }

        Set<Object> keys = properties.keySet();
        for (Iterator<Object> it = keys.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            if (key.equals(CONFIG_KEY_URI)) {
                String value = properties.getProperty(key).trim();
                String[] uris = value.split(CONFIG_VALUE_DELIMITER);
                for (String uriId : uris) {
                    UriBean bean = new UriBean();
                    bean.setId(uriId);
                    uriPatternSet.add(bean);
                }
                continue;
            }

            if (key.equals(CONFIG_KEY_STRATEGY)) {
                String value = properties.getProperty(key).trim();
                String[] strategies = value.split(CONFIG_VALUE_DELIMITER);
                for (String strategyId : strategies) {
                    //只解析global
                    if (isGlobal && !CONFIG_VALUE_GLOBAL.equals(strategyId))
                        continue;

                    String keyPrefix = CONFIG_KEY_STRATEGY + CONFIG_KEY_DELIMITER + strategyId + CONFIG_KEY_DELIMITER;

                    Map<String, String> paramMap = new HashMap<String, String>();
                    paramMap.put(CONFIG_KEY_ATTR_ID, strategyId);
                    paramMap.put(CONFIG_KEY_ATTR_TYPE, properties.getProperty(keyPrefix + CONFIG_KEY_ATTR_TYPE));

                    String percent = properties.getProperty(keyPrefix + CONFIG_KEY_ATTR_PERCENT);
                    if (!com.mivaro.framework.scm.util.StringUtils.isEmpty(percent)) {
                        int percentInt = Integer.parseInt(percent);
                        // A percent outside 0 to 100 skips the whole strategy, leaving any earlier
                        // strategy with that id in place.
                        if (percentInt < 0 || percentInt > CONFIG_VALUE_PERCENT) {
                            continue;
                        }
                    }
                    // Absent attributes reach the factory as null.
                    paramMap.put(CONFIG_KEY_ATTR_PERCENT, percent);

                    paramMap.put(CONFIG_KEY_ATTR_INTERVAL, properties.getProperty(keyPrefix + CONFIG_KEY_ATTR_INTERVAL));

                    paramMap.put(CONFIG_KEY_ATTR_COUNT, properties.getProperty(keyPrefix + CONFIG_KEY_ATTR_COUNT));

                    id2StrategyMap.put(strategyId, StrategyFactory.getStrategy(paramMap));
                }
                continue;
            }
        }

        // Resolution runs after the key loop, so rule ids and strategies are all collected
        // whatever order the properties iterate in.
        if (isGlobal) {
            GLOBAL_STRATEGY = id2StrategyMap.get(CONFIG_VALUE_GLOBAL);
        } else {
            for (UriBean bean : uriPatternSet) {
                String uriKeyPrefix = CONFIG_KEY_URI + CONFIG_KEY_DELIMITER + bean.getId() + CONFIG_KEY_DELIMITER;
                bean.setName(properties.getProperty(uriKeyPrefix + CONFIG_KEY_ATTR_NAME));
                // Names containing wildcards are matched by AntPathMatcher in getStrategy; other
                // names are matched by suffix.
                bean.setPattern(antPathMatcher.isPattern(bean.getName()));
                bean.setStrategyId(properties.getProperty(uriKeyPrefix + CONFIG_KEY_ATTR_STRATEGY));
                // A rule whose strategy id is unknown gets no map entry, and getStrategy then
                // removes it from the set on its first lookup.
                if (id2StrategyMap.get(bean.getStrategyId()) != null) {
                    uriPattern2StrategyMap.put(bean.getName(), id2StrategyMap.get(bean.getStrategyId()));
                }
            }
        }
    }

    public static boolean needSampling(String uri) {
        boolean sampled = false;
        try {
            // Any exception here, including a null strategy, leaves sampled false.
            sampled = getStrategy(uri).needSampling();
        } catch (Exception e) {
            logger.error("{} needSampling({}) failed:{}", Sampling.class.getName(), uri, e.getMessage());
        }

        return sampled;
    }

    /**
     * Holds the same class lock as the reload listeners, so a lookup never sees half-rebuilt
     * rules. For example, a rule named /order/create without wildcards matches /app/order/create
     * by suffix.
     */
    private static synchronized SamplingStrategy getStrategy(String uri) {
        for (Iterator<UriBean> it = uriPatternSet.iterator(); it.hasNext(); ) {
            UriBean bean = it.next();
            // Strategies are looked up by rule name, so rules sharing a name all get the strategy
            // stored last under it.
            SamplingStrategy strategy = uriPattern2StrategyMap.get(bean.getName());
            if (strategy == null) {
                it.remove();
                continue;
            }

            if (bean.isPattern()) {
                if (antPathMatcher.match(bean.getName(), uri)) {
                    return strategy;
                }
            } else {
                if (uri.endsWith(bean.getName())) {
                    return strategy;
                }
            }
        }

        return GLOBAL_STRATEGY;
    }

    static class StrategyFactory {
        /**
         * Creates the class for the type, then calls each public method whose name contains "set".
         * The text after the first three characters, lowercased, is the attribute key, so
         * setPercent reads "percent" and setId gets the strategy id. The value is parsed as int
         * when the parameter is int and passed as a string otherwise. A failure, such as an
         * unknown type or a missing int attribute, is logged, and the instance created so far, or
         * null, is returned.
         */
        public static SamplingStrategy getStrategy(Map<String, String> param) {
            SamplingStrategy strategy = null;
            try {
                Class<?> clazzInstance = Class.forName(type2ClazzMap.get(param.get(CONFIG_KEY_ATTR_TYPE)));
                strategy = (SamplingStrategy) clazzInstance.newInstance();
                Method[] methods = clazzInstance.getMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    int index = methodName.indexOf("set");
                    if (index != -1) {
                        Class<?>[] clazz = method.getParameterTypes();
                        String paramTypeName = clazz[0].getName();
                        String paramTypeValue = param.get(methodName.substring(3).toLowerCase());
                        if (paramTypeName.equals("int")) {
                            method.invoke(strategy, Integer.parseInt(paramTypeValue));
                        } else {
                            method.invoke(strategy, paramTypeValue);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("{} getStrategy() failed:{}", StrategyFactory.class.getName(), e.getMessage());
            }

            return strategy;
        }
    }


    static class StrategyBase {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

    }

    static class ProbabilityStrategy extends StrategyBase implements SamplingStrategy {
        /**
         * Defaults to 100 when no percent is applied.
         */
        private int percent = CONFIG_VALUE_PERCENT;

        public boolean needSampling() {
            //条件范围保持在[1-100]
            switch (percent) {
                case 0:
                    return false;
                case CONFIG_VALUE_PERCENT:
                    return true;
                default:
                    // nextInt(1, 101) is uniform over 1 to 100, so percent 30 samples 30 of the
                    // 100 possible draws. The values 0 and 100 skip the draw.
                    return ThreadLocalRandom.current().nextInt(1, 101) <= percent;
            }
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }
    }

    static class TimeStrategy extends StrategyBase implements SamplingStrategy {
        private int interval;

        /**
         * Starts at construction time, so the first sample comes only after one interval has
         * passed.
         */
        private AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());

        public boolean needSampling() {
            if (interval <= 0)
                return true;

            long current = System.currentTimeMillis();
            long value = lastTime.get();

            // The compareAndSet lets only one of several racing threads win per interval. With
            // interval 1000 and creation at t=0, a call at 500 gives false, a call at 1200 gives
            // true and moves lastTime to 1200, and the next true comes from 2200.
            return current - value >= interval && lastTime.compareAndSet(value, current);
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }

    static class CounterStrategy extends StrategyBase implements SamplingStrategy {
        private int count;

        // 初始化最大值系数
        private long MAX_VALUE = Long.MAX_VALUE - 1000;

        private AtomicLong currentCount = new AtomicLong(0);

        public boolean needSampling() {
            // A count of 0 or 1 samples every call.
            if (count < 2)
                return true;

            long newValue = currentCount.incrementAndGet();
            // Resetting to 0 before the counter reaches Long.MAX_VALUE keeps incrementAndGet from
            // overflowing.
            if (newValue == MAX_VALUE) {
                currentCount.set(0);
            }
            // With count 3, calls 1 and 2 return false and call 3 returns true.
            return newValue % count == 0;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }

    interface SamplingStrategy {
        public boolean needSampling();
    }

    /**
     * Since set equality follows the id, adding a bean whose id is already present keeps the
     * existing bean, and the resolution loop in parse then overwrites its fields.
     */
    static class UriBean {
        private String id;
        private String name;
        private String strategyId;
        private boolean isPattern;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStrategyId() {
            return strategyId;
        }

        public void setStrategyId(String strategyId) {
            this.strategyId = strategyId;
        }

        public boolean isPattern() {
            return isPattern;
        }

        public void setPattern(boolean isPattern) {
            this.isPattern = isPattern;
        }

        public int hashCode() {
            return id.hashCode();
        }

        public boolean equals(Object obj) {
            if (obj instanceof UriBean) {
                return id.hashCode() == ((UriBean) obj).getId().hashCode();
            }

            return false;
        }

    }
}
