/*
 * Queues user behavior records and uploads them in batches through CloudAppUtil.reportData on a
 * background consumer, so report returns before any data is sent. report drops the record unless
 * CloudAppUtil says reporting is enabled. The list overload first converts data-center messages
 * with convert on the caller's thread. The static batchProcessor is shared by every caller and is
 * built as a multi-producer queue, since any request thread may call report. Its consumer runs
 * doPostData on each batch.
 */
package kd.bos.ais.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lmax.disruptor.TimeoutBlockingWaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.ais.model.UserBehavior;
import kd.bos.ais.model.dataone.DataOneMessageVO;
import kd.bos.ais.util.CloudAppUtil;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 用户行为日志上报
 * 使用批处理队列执行用户的上报，有一定的延迟性，不一定是实时上传
 */
public class ReportUserBehaviorService {
    private ReportUserBehaviorService() {
    }

    private static final Log log = LogFactory.getLog(ReportUserBehaviorService.class);

    // 批处理队列，多生产者
    private static final BatchProcessor<UserBehavior> batchProcessor = new BatchProcessor<>(256, ProducerType.MULTI, new TimeoutBlockingWaitStrategy(10, TimeUnit.SECONDS), getConsumerThreadFactory(), getConsumer(), 100);

    /**
     * Each thread made by this factory is named ais.user.behavior- followed by a counter starting
     * at 1, which identifies the consumer threads in logs and thread dumps.
     */
    private static ThreadFactory getConsumerThreadFactory() {
        return new ThreadFactory() {
            private final AtomicInteger i = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ais.user.behavior-" + i.incrementAndGet());
            }
        };
    }

    /**
     * 队列是一条一条入的，处理的时候使用批处理
     */
    private static Consumer<List<UserBehavior>> getConsumer() {
        return ReportUserBehaviorService::doPostData;
    }

    /**
     * The whole batch is serialized to one JSON array and logged in full before upload. Every
     * exception is caught and logged, so a failed upload loses that batch without retry and does
     * not propagate to the consumer.
     */
    private static void doPostData(List<UserBehavior> list) {
        try {
            String jsonStr = JSON.toJSONString(list);
            log.info(jsonStr);
            CloudAppUtil.reportData(jsonStr);
            log.info("用户行为数据上报" + list.size() + "条数据");
        } catch (Exception exp) {
            log.warn("用户行为数据上报出错," + exp.getMessage(), exp);
        }
    }

    public static boolean isEnabled() {
        return CloudAppUtil.isEnabledReport();
    }

    public static void report(UserBehavior userBehavior) {
        // Checked on every call. While reporting is disabled the record is discarded, not kept for
        // later.
        if (isEnabled()) {
            batchProcessor.put(userBehavior);
        }
    }

    public static void report(List<DataOneMessageVO> msgVOList) {
        if (isEnabled()) {
            // Conversion happens here, before queueing, so each record is built with newDefault
            // from the caller's RequestContext rather than on the consumer thread.
            batchProcessor.put(convert(msgVOList));
        }
    }

    /**
     * 将从数据中心获取到的用户行为数据转换成标准的格式对象
     */
    public static List<UserBehavior> convert(List<DataOneMessageVO> msgVOList) {
        // Produces one behavior per message, in the same order, each with a fresh random UUID
        // event id. A message whose table name matches none of the four branches is still added,
        // carrying only what newDefault and the event id set.
        List<UserBehavior> behaviorList = new ArrayList<>(msgVOList.size());
        RequestContext rc = RequestContext.get();
        for (DataOneMessageVO vo : msgVOList) {
            UserBehavior userBehavior = UserBehavior.newDefault(rc);
            userBehavior.setEvent_id(UUID.randomUUID().toString());
            if ("t_nlp_open_page".equals(vo.getTableName())) {
                userBehavior.setEvent_name("ai_open_searcher");
            } else if ("t_nlp_quick_result".equals(vo.getTableName())) {
                userBehavior.setEvent_name("ai_open_search_detail");

                UserBehavior.QuickResult quickResult = new UserBehavior.QuickResult();
                JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
                // Flags are true only when the stored string is exactly "true", so a missing key,
                // a null value or "TRUE" gives false.
                quickResult.setFrom_history("true".equals(contentObj.getString("isFromHistory")));
                quickResult.setKeyword(contentObj.getString("searchkeyword"));
                quickResult.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
                quickResult.setSearch_type(contentObj.getString("searchtype"));
                quickResult.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));
                userBehavior.setVar(quickResult);
            } else if ("t_nlp_search_result".equals(vo.getTableName())) {
                userBehavior.setEvent_name("ai_open_search_result");

                UserBehavior.SearchResult searchResult = new UserBehavior.SearchResult();
                JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
                searchResult.setKeyword(contentObj.getString("searchkeyword"));
                searchResult.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
                searchResult.setSearch_type(contentObj.getString("searchtype"));
                searchResult.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));

                userBehavior.setVar(searchResult);
            } else if ("t_nlp_input_behavior".equals(vo.getTableName())) {
                userBehavior.setEvent_name("ai_input_behavior");

                UserBehavior.InputBehavior inputBehavior = new UserBehavior.InputBehavior();
                JSONObject contentObj = JSON.parseObject(vo.getKeyvalue());
                inputBehavior.setFrom_list_controller(false);
                inputBehavior.setKeyword(contentObj.getString("searchkeyword"));
                inputBehavior.setIsvoice_input("true".equals(contentObj.getString("isvoiceinput")));
                inputBehavior.setSearch_type(contentObj.getString("searchtype"));
                inputBehavior.setHasquick_searchresult("true".equals(contentObj.getString("hasquicksearchresult")));
                inputBehavior.setHassemantic_searchresult("true".equals(contentObj.getString("hassemanticsearchresult")));
                // Cost stays unset when the key is absent. When it is present, the value is cast
                // directly to Integer.
                if (contentObj.containsKey("cost")) {
                    inputBehavior.setCost((Integer) contentObj.get("cost"));
                }
                userBehavior.setVar(inputBehavior);
            }
            behaviorList.add(userBehavior);
        }
        return behaviorList;
    }
}
