/*
 * Builds prefixed log tags and sends warning and error messages to android.util.Log. The v, d and
 * i methods have empty bodies, so those levels print nothing. Every warning or error goes through
 * log, which checks Log.isLoggable for the tag before it builds any message text.
 */
package com.galdevia.android.secretary.tool;

import android.util.Log;

/**
 * 日志记录工具
 */

public class LogHelper {

    private static final String LOG_PREFIX = "adsec_";       // 日志标签前缀
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();    // 日志前缀长度
    /**
     * 23 is the tag-length limit that Log.isLoggable enforces on older platform versions.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;        // 最长日志标签

    /**
     * 根据日志标签和日志前缀，生成最长为23的日志标签
     *
     * @param str 日志标签
     * @return 最终日志标签
     */
    public static String makeLogTag(String str) {
        // When prefix plus name would pass 23 characters, the name is cut to one less than the
        // space left. The prefix is 6 characters, which leaves 17, so a 20-character name keeps
        // its first 16 and the tag is 22 characters.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    /**
     * 生成日志标签，使用该类的名字作为标签
     *
     * @param cls 类对象
     * @return 日志标签
     */
    public static String makeLogTag(Class cls) {
        // Anonymous classes have an empty simple name, so their tag is just the prefix.
        return makeLogTag(cls.getSimpleName());
    }

    // VERBOSE、DEBUG、INFO级别的日志不输出
    @SuppressWarnings("unused")
    public static void v(String tag, Object... messages) {
    }

    @SuppressWarnings("unused")
    public static void d(String tag, Object... messages) {
    }

    @SuppressWarnings("unused")
    public static void i(String tag, Object... messages) {
    }

    public static void w(String tag, Object... messages) {
        // The message is built only if WARN is loggable for this tag.
        log(tag, Log.WARN, null, messages);
    }

    @SuppressWarnings("unused")
    public static void w(String tag, Throwable t, Object... messages) {
        log(tag, Log.WARN, t, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void e(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    /**
     * Messages are joined with no separator, so ("count=", 3) becomes "count=3"; a throwable's
     * stack trace is added after a newline.
     */
    public static void log(String tag, int level, Throwable t, Object... messages) {
        if (Log.isLoggable(tag, level)) {
            String message;
            // A single null message prints "null" here, the same as the builder path below would
            // print.
            if (t == null && messages != null && messages.length == 1) {
                // Handle this common case without the extra cost of creating a stringbuffer:
                message = String.valueOf(messages[0]);
            } else {
                // The builder path is taken when there is a throwable, or zero, several or null
                // messages; a null array gives an empty message.
                StringBuilder sb = new StringBuilder();
                if (messages != null) {
                    for (Object m : messages) {
                        sb.append(m);
                    }
                }
                if (t != null) {
                    sb.append("\n").append(Log.getStackTraceString(t));
                }
                message = sb.toString();
            }
            Log.println(level, tag, message);
        }
    }
}
