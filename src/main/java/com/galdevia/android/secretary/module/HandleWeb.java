/*
 * Fetches a web page as text through NetworkConnection2 and lets callers pull pieces out of it
 * with regular expressions. loadContent configures the shared connection and registers this object
 * as its callback. onResult stores the page and calls the caller's onFinished. Only after that
 * callback do getWebContent and the one-argument patternString see the new page. replaceHTML turns
 * a few HTML space and line-break tokens into plain characters.
 */
package com.galdevia.android.secretary.module;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandleWeb implements NetworkConnection2.NetworkConnectionListener {


    private NetworkConnection2 connection = null;
    /**
     * Empty until a load completes; a null network result is also stored as empty, so the pattern
     * methods never match against null.
     */
    private String webContent = "";
    private String address = "";
    private ResultListener listener = null;
    private String charset = "UTF-8";

    public HandleWeb() {

    }

    public HandleWeb(String address) {
        this();
        this.address = address;
    }

    public HandleWeb(String address, String charset) {
        this(address);
        this.charset = charset;
    }

    @Override
    public void onResult(String method, String result) {
        if (result == null) {
            webContent = "";
        } else {
            webContent = result;
        }
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void loadContent(ResultListener listener) {
        if (address == null || address.equals("")) {
            System.out.println("address is null or empty string, so can't load content.");
        } else {
            loadContent(address, listener);
        }
    }

    public void loadContent(String address, ResultListener listener) {
        if (address == null || address.equals("")) {
            System.out.println("address is null or empty string, so can't load content.");
        } else {
            // The connection is created once and reused. The listener is replaced on each call, so
            // only the latest caller is notified.
            if (connection == null) {
                connection = new NetworkConnection2();
            }
            this.listener = listener;
            connection.setAddress(address);
            connection.setShow(false);
            connection.setFlag(false);
            connection.setCharset(charset);
            connection.connect("default", "", this);
        }
    }

    /**
     * Searches the last loaded page and returns capture group 1 of the first match, or an empty
     * string. The pattern must contain at least one group, because Matcher.group(1) throws
     * otherwise.
     */
    public String patternString(String pattern) {

        Pattern mPattern;
        Matcher mMatcher;

        mPattern = Pattern.compile(pattern);
        mMatcher = mPattern.matcher(webContent);
        if (mMatcher.find()) {
            return mMatcher.group(1);
        }
        return "";
    }

    /**
     * Same search on the given text, but returns the input itself when nothing matches or the
     * pattern has no group. For example, "(\\d+)" on "abc123" gives "123", and on "abc" gives
     * "abc".
     */
    public String patternString(String text, String pattern) {
        Pattern mPattern;
        Matcher mMatcher;

        mPattern = Pattern.compile(pattern);
        mMatcher = mPattern.matcher(text);
        if (mMatcher.find() && mMatcher.groupCount() >= 1) {
            return mMatcher.group(1);
        }
        return text;
    }

    /**
     * Only the exact lowercase and uppercase spellings listed are converted; mixed case such as
     * <Br> is left as is.
     */
    public static String replaceHTML(String result) {
        result = result.replace("&nbsp;", " ");
        result = result.replace("<br/>", "\n");
        result = result.replace("<br />", "\n");
        result = result.replace("<br >", "\n");
        result = result.replace("<br>", "\n");
        result = result.replace("&NBSP;", " ");
        result = result.replace("<BR/>", "\n");
        result = result.replace("<BR />", "\n");
        result = result.replace("<BR >", "\n");
        result = result.replace("<BR>", "\n");
        return result;
    }

    public String getWebContent() {
        return webContent;
    }

    public interface ResultListener {
        void onFinished();
    }
}
