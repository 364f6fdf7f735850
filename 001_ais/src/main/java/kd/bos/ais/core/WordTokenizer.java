/*
 * Splits the text on whitespace and collects each part's words into an ordered set, so duplicates
 * are dropped and first-seen order is kept. The cache key is the raw text, untrimmed, so the same
 * text on the same page is tokenized only once. If the tokenizer throws for one part, only that
 * part is kept whole; the other parts are still tokenized.
 */
package kd.bos.ais.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 搜索词分词：英文数字串（单据号等）整体保留，其余通过NLP分词服务切分，结果按页面缓存
 */
public class WordTokenizer {

    private static final Log log = LogFactory.getLog(WordTokenizer.class);
    /**
     * Matches a part made only of ASCII characters, so SO0001 stays whole, while a part containing
     * any Chinese character goes to the tokenizer.
     */
    private static final Pattern ASCII = Pattern.compile("\\p{ASCII}+");

    private static class Holder {
        private static final WordTokenizer instance = new WordTokenizer();
    }

    public static WordTokenizer get() {
        return Holder.instance;
    }

    public String[] tokenize(String text, IPageCache pageCache) {
        String key = "ais_tokens_" + text;
        String cached = pageCache.get(key);
        if (cached != null) {
            return JSON.parseArray(cached, String.class).toArray(new String[0]);
        }
        Set<String> words = new LinkedHashSet<>();
        // Trimming prevents an empty first part. An all-blank text still splits into one empty
        // string, which the isEmpty check skips, giving an empty result.
        for (String part : text.trim().split("\\s+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (ASCII.matcher(part).matches()) {
                words.add(part);
                continue;
            }
            try {
                for (String w : NLPTokenizer.get().tokenize(part)) {
                    words.add(w.trim());
                }
            } catch (Exception e) {
                // 分词服务不可用时整段作为一个关键字（短语匹配）
                log.warn("ais--分词失败，按原文搜索：" + e.getMessage());
                words.add(part);
            }
        }
        String[] result = words.toArray(new String[0]);
        // The result is stored as a JSON array string, the same form parsed back at the top.
        pageCache.put(key, JSON.toJSONString(result));
        return result;
    }
}
