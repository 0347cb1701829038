// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: only the
// members the app calls.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
