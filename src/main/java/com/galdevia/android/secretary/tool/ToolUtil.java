/*
 * Static helpers shared by the app's screens: filling a ListView with plain text rows, asking for
 * runtime permissions, the clipboard, the soft keyboard, shortcuts, links, sound setup, sentence
 * splitting with read-aloud control, one-key sharing, and checking a network result's error code.
 * The only state kept between calls is the permission counter, which makes each request's registry
 * key distinct. The list methods install a new adapter on every call, so the last call decides
 * what the list shows. Most methods return quietly when given a null context or view.
 */
package com.galdevia.android.secretary.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Speaking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 通用工具类：列表显示、权限、剪贴板、软键盘、分享、朗读等
 */
public class ToolUtil {

    // 分句时作为句子结尾的字符
    private static final String SENTENCE_END = "。！？!?；;…\n";
    // 权限申请结果的注册键序号，保证每次申请的键都不相同
    private static final AtomicInteger permissionKey = new AtomicInteger();

    /**
     * 权限类型，申请权限时说明申请的是哪一类权限
     */
    public enum PermissionType {
        // 读写存储
        WRITE
    }

    /**
     * 权限申请结果回调
     */
    public interface PermissionExecute {
        /**
         * Runs at most once per request. It runs at once when nothing is missing, or later from
         * the result callback.
         */
        void execute();
    }

    /*********************** 列表显示 ***********************/

    /**
     * 列表的初始状态：没有任何行
     */
    public static void initialListView(Context context, ListView listView) {
        // Clears the rows by setting a new empty adapter rather than null, so getAdapter() still
        // returns an adapter with a count of 0.
        if (context == null || listView == null) return;
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, new ArrayList<String>()));
    }

    /**
     * 正在连接网络时显示的提示行，提示行不能点击
     */
    public static void connectListView(Context context, ListView listView) {
        if (context == null || listView == null) return;
        String[] items = {context.getString(R.string.list_view_connecting)};
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, items) {
            // Both overrides report every row as disabled, so a click on the connecting row never
            // reaches the list's item listener while the request is running.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
    }

    /**
     * 显示一行错误信息，这一行可以点击，点击的处理由调用者的监听器决定
     */
    public static void showErrorListView(Context context, ListView listView, String message) {
        // Unlike connectListView, a plain ArrayAdapter enables every row, so the message row
        // passes clicks on to the item listener.
        showListView(context, listView, new String[]{message});
    }

    /**
     * 显示只有一行的列表
     */
    public static void showListView(Context context, ListView listView, String item) {
        showListView(context, listView, new String[]{item});
    }

    /**
     * A null list shows no rows. The list is copied into an array, so later changes to the list
     * don't reach the adapter.
     */
    public static void showListView(Context context, ListView listView, List<String> items) {
        if (items == null) items = new ArrayList<>();
        showListView(context, listView, items.toArray(new String[0]));
    }

    /**
     * 用简单的文本行显示列表内容
     */
    public static void showListView(Context context, ListView listView, String[] items) {
        if (context == null || listView == null) return;
        // A null array is treated as empty and gives a list with no rows.
        if (items == null) items = new String[0];
        // Each call installs a new adapter, which drops any rows or disabled state that
        // connectListView set.
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, items));
    }

    /**
     * 列表滚动到底部并停下时回调刷新，用于加载下一页
     */
    public static void setListViewRefresh(ListView listView, final RefreshListener listener) {
        if (listView == null) return;
        // setOnScrollListener holds a single listener, so this replaces any scroll listener set on
        // the list before.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last row visible. The count check
                // matters for an empty list: getLastVisiblePosition() is then -1, and getCount() -
                // 1 is also -1, which would trigger a refresh with nothing shown. Example: with 20
                // rows and last visible position 19 at idle, refresh runs; at 18 it does not.
                if (scrollState == SCROLL_STATE_IDLE && listener != null
                        && view.getCount() > 0
                        && view.getLastVisiblePosition() == view.getCount() - 1) {
                    listener.refresh();
                }
            }

            // Scroll progress is ignored. Only the state change above decides whether to refresh.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * 从列表中取出每项指定键的值，多个键的值用换行连接，空值跳过
     */
    public static String[] getStringArrayFromList(List<? extends Map<String, String>> list, String... keys) {
        // A null list gives an empty array. Otherwise the result has exactly one entry per list
        // element, in the same order.
        if (list == null) return new String[0];
        String[] result = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            StringBuilder sb = new StringBuilder();
            // A null map or null keys leave that entry as an empty string.
            if (map != null && keys != null) {
                for (String key : keys) {
                    String value = map.get(key);
                    // Null and empty values are skipped, and a newline goes only between kept
                    // values. Example: keys (a, b, c) with values "x", "" and "z" give "x\nz".
                    if (TextUtils.isEmpty(value)) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(value);
                }
            }
            result[i] = sb.toString();
        }
        return result;
    }

    /*********************** 权限 ***********************/

    /**
     * 是否已经拥有列表中的全部权限
     */
    public static boolean hasPermission(Context context, List<String> permissions) {
        // A null context counts as not having the permissions.
        if (context == null) return false;
        // A null list asks for nothing and counts as granted. An empty list also counts as
        // granted, because the loop never runs.
        if (permissions == null) return true;
        for (String permission : permissions) {
            // A single missing permission makes the whole check false.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 申请权限。已经拥有权限时直接执行granted；否则向用户申请，全部同意后执行granted，否则执行denied
     */
    @SuppressWarnings("unchecked")
    public static void requestPermission(Context context, List<String> permissions, PermissionType type,
                                         final PermissionExecute granted, final PermissionExecute denied) {
        if (context == null) return;
        // When everything is already granted, granted runs at once on the calling thread and
        // nothing is registered.
        if (hasPermission(context, permissions)) {
            if (granted != null) granted.execute();
            return;
        }
        // permissions cannot be null here: hasPermission returns true for null, so the method has
        // already returned in that case.
        String[] array = permissions.toArray(new String[0]);
        if (context instanceof ComponentActivity) {
            // 通过结果注册表接收申请结果，收到结果后注销
            final ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
            // The counter gives each request its own key, such as "permission_WRITE_1" and then
            // "permission_WRITE_2", so two pending requests never share a registry entry.
            String key = "permission_" + type + "_" + permissionKey.incrementAndGet();
            // Registering on the registry directly, without a LifecycleOwner, is allowed at any
            // point in the activity's life, unlike registerForActivityResult. In return, the
            // launcher must be unregistered by hand. The holder array lets the callback reach the
            // launcher, which only exists once register returns.
            holder[0] = ((ComponentActivity) context).getActivityResultRegistry().register(key,
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ActivityResultCallback<Map<String, Boolean>>() {
                        @Override
                        public void onActivityResult(Map<String, Boolean> result) {
                            // Unregistering first removes the key and callback from the registry,
                            // whichever branch runs below.
                            holder[0].unregister();
                            // An empty result, which the contract returns when the request is
                            // cancelled, counts as denied.
                            boolean allGranted = !result.isEmpty();
                            for (Boolean b : result.values()) {
                                // A single null or false entry makes the outcome denied.
                                if (b == null || !b) {
                                    allGranted = false;
                                }
                            }
                            if (allGranted) {
                                if (granted != null) granted.execute();
                            } else {
                                if (denied != null) denied.execute();
                            }
                        }
                    });
            // This shows the permission dialog. The outcome arrives later through the callback
            // above.
            holder[0].launch(array);
        } else {
            // A context that is not a ComponentActivity cannot host the request, so denied runs
            // without asking the user.
            if (denied != null) denied.execute();
        }
    }

    /*********************** 系统功能 ***********************/

    /**
     * 复制文本到剪贴板，并提示结果
     */
    public static void copyToClipboard(Context context, String text, String success, String fail) {
        if (context == null) return;
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && text != null) {
            // The clip is created with a null label. A null text skips the copy and leads to the
            // fail toast.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
        // Success also requires hasPrimaryClip(), so the success toast shows only when a clip is
        // present after the copy.
        if (cm != null && text != null && cm.hasPrimaryClip()) {
            Toast.makeText(context, success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示软键盘
     */
    public static void showSoftInput(Context context, View view) {
        if (context == null || view == null) return;
        // The view takes focus first, because showSoftInput acts on the view that has input focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so the view must be attached to a window. Flags of 0
            // hide the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 设备标识，使用系统的ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        if (context == null) return "";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Never returns null: a null context or a missing id gives an empty string.
        return id == null ? "" : id;
    }

    /**
     * 在桌面创建快捷方式
     */
    public static void createShortcut(Context context, String id, String label, int iconRes, Intent intent) {
        // When the launcher cannot pin shortcuts, the user gets a toast and no request is made.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Toast.makeText(context, R.string.shortcut_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
        // No IntentSender is passed, so the app is not told whether the user accepted the pin.
        ShortcutManagerCompat.requestPinShortcut(context, info, null);
    }

    /**
     * 判断指定类名的Activity是否在前台，即本应用最近创建或回到前台的Activity，且没有结束
     */
    public static boolean isActivityForeground(Context context, String className) {
        if (context == null || className == null) return false;
        Activity top = null;
        // The top activity from the app-wide callback is used whenever that callback exists. The
        // passed context is used only when the callback is null.
        if (MineApp.myCallback != null) {
            top = MineApp.myCallback.getTopActivity();
        } else if (context instanceof Activity) {
            top = (Activity) context;
        }
        // A top activity that is finishing or destroyed counts as not in front.
        if (top == null || top.isFinishing() || top.isDestroyed()) return false;
        // Compares the fully qualified runtime class name, so callers must pass getName() of the
        // class, not its simple name.
        return className.equals(top.getClass().getName());
    }

    /**
     * 打开链接
     */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.link_not_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 跳转到系统中本应用的详情页，在那里管理权限
     */
    public static void goSystemPrivacy(Context context) {
        if (context == null) return;
        // Builds a "package:" URI from this app's package name so the settings page opens on its
        // details.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * 模拟点击返回键
     */
    public static void performClickBack(Activity activity) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /*********************** 声音 ***********************/

    /**
     * 创建指定流类型的SoundPool
     */
    public static SoundPool createSoundPool(int maxStreams, int streamType) {
        // The legacy stream type is converted into AudioAttributes, because SoundPool.Builder
        // accepts attributes rather than a stream type.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setLegacyStreamType(streamType)
                .build();
        return new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(attributes)
                .build();
    }

    /**
     * 设置播放器的音频类型，有音频属性时使用属性，否则按流类型生成属性
     */
    public static void setAudioStreamType(MediaPlayer player, int streamType, AudioAttributes attributes) {
        if (player == null) return;
        // Given attributes take precedence and streamType is then ignored. Only when no attributes
        // are given is streamType turned into attributes.
        if (attributes == null) {
            attributes = new AudioAttributes.Builder().setLegacyStreamType(streamType).build();
        }
        player.setAudioAttributes(attributes);
    }

    /*********************** 文本与朗读 ***********************/

    /**
     * 按句子结尾的标点和换行把文本拆分成句子，标点留在句子末尾，空白句子去掉
     */
    public static List<String> splitSentence(String text) {
        List<String> sentences = new ArrayList<>();
        // A null text gives an empty list.
        if (text == null) return sentences;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c);
            // Example: "你好！？再见\n好" gives "你好！？", "再见" and "好". The '！' starts a run that takes in
            // the '？', and the '\n' ends "再见".
            if (SENTENCE_END.indexOf(c) >= 0) {
                // 连续的结尾标点（如“！？”、“……”）归到同一句
                while (i + 1 < text.length() && SENTENCE_END.indexOf(text.charAt(i + 1)) >= 0
                        && text.charAt(i + 1) != '\n') {
                    // A newline is never taken into a run. In "好！\n", the '！' closes the sentence,
                    // then the '\n' closes an empty one that addSentence drops, so blank lines
                    // never produce sentences.
                    i++;
                    sb.append(text.charAt(i));
                }
                addSentence(sentences, sb);
            }
        }
        // Text after the last end mark forms the final sentence, like "好" above.
        addSentence(sentences, sb);
        return sentences;
    }

    private static void addSentence(List<String> sentences, StringBuilder sb) {
        // Trimming removes the newline and spaces around a sentence. A sentence made only of
        // whitespace is not added.
        String s = sb.toString().trim();
        if (!s.isEmpty()) {
            sentences.add(s);
        }
        // The builder is always cleared, so the next sentence starts empty.
        sb.setLength(0);
    }

    /**
     * 朗读控制，以按钮上的文字作为状态：显示“停止”时暂停朗读；否则开始朗读
     * （isSpeak为true表示朗读过，继续朗读）
     */
    public static void speak(Context context, Speaking speech, String text, Button read, boolean isSpeak) {
        if (speech == null || read == null) return;
        // The button's label is the only state: the stop text means speaking, and anything else
        // means idle or paused.
        String state = read.getText().toString();
        if (state.equals(context.getString(R.string.button_stop))) {
            // Pausing keeps the position, so a later call with isSpeak true resumes from it.
            speech.pause();
            read.setText(context.getString(R.string.button_read));
        } else {
            // With isSpeak false, speaking starts fresh from text. With isSpeak true, it resumes
            // and text is ignored.
            if (!isSpeak) {
                if (TextUtils.isEmpty(text)) {
                    // Empty text with nothing to resume shows a toast and leaves the button
                    // unchanged.
                    Toast.makeText(context, R.string.speak_content_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                speech.speaking(text);
            } else {
                speech.resume();
            }
            // The label switches to stop only after speaking or resuming has started, so the next
            // press pauses.
            read.setText(context.getString(R.string.button_stop));
        }
    }

    /*********************** 分享 ***********************/

    /**
     * 一键分享
     */
    public static void showShare(Context context, String title, String text, String url) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(title);
        // The same url serves as the title link, the content link and the site link.
        oks.setTitleUrl(url);
        oks.setText(text);
        oks.setUrl(url);
        oks.setSite(context.getString(R.string.application_name));
        oks.setSiteUrl(url);
        oks.show(context);
    }

    /*********************** 网络结果 ***********************/

    /**
     * 检查模块的错误码，不为0时提示错误信息并返回false
     */
    public static boolean checkErrorCode(Context context, Module2 module) {
        if (module == null) return false;
        // Any code other than ERROR_CODE_SUCCESS shows the module's own message. A null module
        // returns false without a toast.
        if (module.getErrorCode() != Module2.ERROR_CODE_SUCCESS) {
            Toast.makeText(context, module.getErrorMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
