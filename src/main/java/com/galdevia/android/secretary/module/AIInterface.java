/*
 * Declares a string-list map, a send step reporting through Module2.ResultListener, and
 * boolean-returning content addition.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface AIInterface {
    HashMap<String,ArrayList<String>> getDialogList();
    void sendDialog(Context context, Module2.ResultListener listener);
    boolean addUserContent(String content);
}
