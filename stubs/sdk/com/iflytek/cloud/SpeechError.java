// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: only the
// members the app calls.
// The stand-in never fails, so no error is ever created; the class is only a type for the
// listener's parameter.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
