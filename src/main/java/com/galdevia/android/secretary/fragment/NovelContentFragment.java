/*
 * Shows one chapter of a novel hosted by NovelChapterActivity, either as a single scrolling text
 * or as a list of sentences, and can read it aloud. The chapter position lives in index, which
 * points into the activity's chapterList. Next and previous move index, update the button states,
 * pass the position to addShelf when the activity's isShelf is set, and call getData to load the
 * chapter through the activity's novel object. getData sets connecting while a load runs. Its
 * callback stores the text in currentText, renders it in the chosen mode and starts speech when
 * auto reading is on. When speech of a page ends normally, the listener posts a message that
 * advances to the next chapter.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NovelChapterActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Speaking;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NovelContentFragment extends Fragment implements View.OnClickListener, FragmentGetData {

    /**
     * Upper bound, in characters, of one chunk built by textToList.
     */
    private static final int ONE_SCREEN_STRING_COUNT = 5000;
    /**
     * Preference key, in the activity's private preferences, for whether a newly loaded chapter is
     * read aloud at once.
     */
    private static final String KEY_IS_AUTO = "isauto";

    private NovelChapterActivity mContext;
    private TextView content;
    private ListView contentList;
    private ScrollView contentContainer;
    private Button next, previous, read;
    /**
     * connecting is true from the start of a load in getData until its callback ends; while it is
     * set, getData returns early and onCreateView shows the connecting text. isListMode picks the
     * sentence list over the plain text view.
     */
    private boolean connecting,isListMode;
    /**
     * Text currently shown: chapter content, the connecting or empty notice, or the failure
     * result. The read and copy buttons act on it.
     */
    private String currentText;
    private SharedPreferences sp;
    private boolean isAuto;
    private Speaking speech;
    /**
     * True once the engine has been given a text, so a later press of read resumes instead of
     * starting over. It is cleared whenever new content arrives or speech ends with code 0.
     */
    private boolean isSpeak;
    private static final int STOP_SPEAK = -1;
    private String title;

    /**
     * Posts the advance to the next chapter through the message queue of the thread that built the
     * fragment, instead of calling next directly inside the speech listener.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == STOP_SPEAK) {
                //本页朗读完成后继续后一页内容
                next();
            }
        }
    };

    /**
     * Keeps the read button label in step with the speech engine, because speak chooses between
     * start, resume and pause by comparing that label.
     */
    private Speaking.SpeakingListener speechListener = new Speaking.SpeakingListener() {
        @Override
        public void onStart(boolean isFirst) {
            read.setText(getString(R.string.button_stop));
        }

        @Override
        public void onStop(int what) {
            read.setText(getString(R.string.button_read));
            // Only a stop code of 0 counts as the page finished. Other codes just reset the label
            // and leave isSpeak set, so the next press resumes.
            if (what == 0) {
                isSpeak = false;
                mHandler.sendEmptyMessage(STOP_SPEAK);
            }
        }
    };

    /**
     * Position in mContext.chapterList of the chapter shown; taken from the arguments, default 0.
     */
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置界面打开小说内容方式（列表/单页）
        checkDisplay();

        // The auto-read flag is kept in the activity's own preferences, while checkDisplay keeps
        // the display mode in the app's default preferences.
        sp=getActivity().getPreferences(Context.MODE_PRIVATE);
        isAuto = sp.getBoolean(KEY_IS_AUTO, false);

        isSpeak = false;
        speech = new Speaking(getActivity());
        speech.setListener(speechListener);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            title=bundle.getString("title");
            index = bundle.getInt("index",0);
        }
        // Starts the load before the view exists; getData guards every view update with null
        // checks on content and contentList.
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.novelContent_button_previous:
                previous();
                break;
            case R.id.novelContent_button_next:
                next();
                break;
            case R.id.novelContent_button_read:
                // Prepends the activity title so the chapter name is spoken first; a second press
                // pauses, since speak toggles on the button label.
                speak(getActivity().getTitle().toString() + currentText);
                break;
            case R.id.novelContent_button_copy:
                ToolUtil.copyToClipboard(getActivity(),currentText,getString(R.string.copy_success),getString(R.string.copy_fail));
                break;
            case R.id.novelContent_checkbox_auto:
                CheckBox checkBox = (CheckBox) v;
                // Saved at once so the choice persists; each time it is turned on, a reminder
                // dialog is shown.
                sp.edit().putBoolean(KEY_IS_AUTO,checkBox.isChecked()).apply();
                isAuto = checkBox.isChecked();
                if(checkBox.isChecked()){
                    DialogUtil.showDialog(getActivity(),getString(R.string.dialog_title_warm_reminder),
                            getString(R.string.dialog_message_tts),getString(R.string.dialog_button_know));
                }
                break;
        }
    }

    private void next() {
        // Increment first, then undo on overflow: with 10 chapters, index 9 becomes 10, is clamped
        // back to 9, and nothing loads.
        index++;
        if (index >= mContext.chapterList.size()) {
            Toast.makeText(getActivity(), "没有下一章了。", Toast.LENGTH_SHORT).show();
            index = mContext.chapterList.size()-1;
            return;
        }
        setStatus();
        // When the novel is shelved, the new index is passed to addShelf before the load starts.
        if (mContext.isShelf) {
            mContext.addShelf(index, false);
        }
        getData();
    }

    private void previous() {
        // Mirror of next: a value below 0 is clamped back to 0, with a notice.
        index--;
        if (index < 0) {
            Toast.makeText(getActivity(), "没有上一张了！", Toast.LENGTH_SHORT).show();
            index=0;
            return;
        }
        setStatus();
        if (mContext.isShelf) {
            mContext.addShelf(index, false);
        }
        getData();
    }

    /**
     * Disables previous at the first chapter and next at the last. With a single chapter, index 0
     * hits both checks, so both are disabled.
     */
    private void setStatus(){
        if (index <= 0) {
            previous.setEnabled(false);
        } else {
            previous.setEnabled(true);
        }
        if (index >= mContext.chapterList.size() - 1) {
            next.setEnabled(false);
        } else {
            next.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Stops speech so it does not continue after the fragment is destroyed.
        if (speech != null) {
            speech.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the title from the arguments; getData's callback later replaces it with the
        // loaded chapter name.
        getActivity().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_content, container, false);

        content = (TextView) view.findViewById(R.id.novelContent_textview_content);

        contentContainer=(ScrollView)view.findViewById(R.id.novel_content_text);
        contentList=(ListView)view.findViewById(R.id.novel_content_list);
        if(isListMode){
            contentList.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        }else{
            contentContainer.setVisibility(View.VISIBLE);
            contentList.setVisibility(View.GONE);
        }
        CheckBox checkBox=(CheckBox)view.findViewById(R.id.novelContent_checkbox_auto);
        checkBox.setOnClickListener(this);
        checkBox.setChecked(isAuto);

        previous = (Button) view.findViewById(R.id.novelContent_button_previous);
        previous.setOnClickListener(this);
        next = (Button) view.findViewById(R.id.novelContent_button_next);
        next.setOnClickListener(this);
        read = (Button) view.findViewById(R.id.novelContent_button_read);
        read.setOnClickListener(this);

        view.findViewById(R.id.novelContent_button_copy).setOnClickListener(this);
        view.findViewById(R.id.novelContent_button_copy).setOnClickListener(this);
        view.findViewById(R.id.novelContent_button_copy).setOnClickListener(this);

        // If the view is rebuilt while a load is running, the connecting notice is shown.
        // Otherwise any existing currentText is reused without refetching, and only an empty one
        // triggers getData.
        if (connecting) {
            currentText=getString(R.string.list_view_connecting);
            if(isListMode){
                ToolUtil.showListView(getActivity(),contentList,new String[]{currentText});
            }else{
                content.setText(currentText);
            }
        } else {
            if (!TextUtils.isEmpty(currentText)) {
                if(isListMode){
                    ToolUtil.showListView(getActivity(),contentList,ToolUtil.splitSentence(currentText));
                }else{
                    content.setText(currentText);
                }
            } else {
                getData();
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext stays null for any other host activity, and getData then does nothing.
        if(context instanceof NovelChapterActivity){
            mContext=(NovelChapterActivity)context;
        }
    }

    @Override
    public void onDetach() {
        mContext=null;
        super.onDetach();
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * Loads the chapter at index. The id comes from that entry's value key, or stays empty when
     * the list is null or empty, and is set on the shared novel object before content is
     * requested.
     */
    public void getData() {
        if (mContext == null) {
            return;
        }
        if (connecting) {
            return;
        }
        // The activity creates the novel object lazily on first use.
        if (mContext.novel == null) {
            mContext.initialNovel();
        }
        String id = "";
        if (mContext.chapterList != null && !mContext.chapterList.isEmpty()) {
            id = mContext.chapterList.get(index).get("value");
        }
        mContext.novel.setId(id);
        if (content != null && contentList != null) {
            // Shows the connecting notice right away when the views exist.
            currentText=getString(R.string.list_view_connecting);
            if(isListMode){
                ToolUtil.showListView(getActivity(),contentList,new String[]{currentText});
            }else{
                content.setText(currentText);
            }
        }
        connecting = true;
        mContext.novel.content(getActivity(),new Module2.ResultListener() {
            @Override
            public void onFinish(int what, String result) {
                // The result can arrive after the fragment has been removed; in that case no view
                // or activity is touched.
                if (!isAdded()) {
                    return;
                }
                // Resets the label so a following speak call starts the new text rather than
                // pausing.
                if (read != null) {
                    read.setText(getString(R.string.button_read));
                }
                // what 0 means success. A null content map then shows the empty notice, and any
                // other code shows result itself as the text. In all three branches the shown text
                // is spoken when auto reading is on.
                if (what == 0) {
                    HashMap<String, String> map = mContext.novel.getContentData();
                    if (map != null) {
                        getActivity().setTitle(map.get("name"));
                        currentText = map.get("content");
                        if (content != null && contentList != null) {
                            if(isListMode){
                                ToolUtil.showListView(getActivity(),contentList,ToolUtil.splitSentence(currentText));
                            }else{
                                content.setText(currentText);
                            }
                        }
                        isSpeak = false;
                        if (isAuto) {
                            speak(getActivity().getTitle().toString() + currentText);
                        }
                    } else {
                        currentText=getString(R.string.novel_content_empty);
                        if (content != null && contentList != null) {
                            if(isListMode){
                                ToolUtil.showListView(getActivity(),contentList,new String[]{currentText});
                            }else{
                                content.setText(currentText);
                            }
                        }
                        isSpeak = false;
                        if (isAuto) {
                            speak(getActivity().getTitle().toString() + currentText);
                        }
                    }
                } else {
                    currentText = result;
                    if (content != null && contentList != null) {
                        if(isListMode){
                            ToolUtil.showListView(getActivity(),contentList,new String[]{currentText});
                        }else{
                            content.setText(currentText);
                        }
                    }
                    isSpeak = false;
                    if (isAuto) {
                        speak(getActivity().getTitle().toString() + currentText);
                    }
                }
                // Cleared only after rendering; from here getData accepts a new request.
                connecting = false;
            }
        });
    }

    private void speak(String text) {
        // The button label is the play state: the read label starts or resumes, and the stop label
        // pauses. Any other label does nothing.
        String temp = read.getText().toString();
        if (temp.equals(getString(R.string.button_read))) {
            // A false isSpeak means no text is loaded in the engine, so the given text is started.
            // Otherwise the paused text resumes and the argument is ignored.
            if (!isSpeak) {
                speech.speaking(text);
                isSpeak = true;
            } else {
                speech.resume();
            }
            read.setText(getString(R.string.button_stop));
        } else if (temp.equals(getString(R.string.button_stop))) {
            speech.pause();
            read.setText(getString(R.string.button_read));
        }
    }

    /**
     * Splits text into display chunks of at most ONE_SCREEN_STRING_COUNT characters each; text no
     * longer than that comes back as a single element.
     */
    private ArrayList<String> textToList(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text.length() <= ONE_SCREEN_STRING_COUNT) {
            list.add(text);
            return list;
        }
        int count = 0;
        // The count rounds up: 12000 characters give 12000 / 5000 = 2 with a remainder, so 3
        // chunks, while exactly 10000 gives 2.
        if (text.length() % ONE_SCREEN_STRING_COUNT == 0) {
            count = text.length() / ONE_SCREEN_STRING_COUNT;
        } else {
            count = text.length() / ONE_SCREEN_STRING_COUNT + 1;
        }
        int end = ONE_SCREEN_STRING_COUNT - 1;
        int start = 0;
        for (int i = 0; i < count; i++) {
            list.add(text.substring(start, end));
            start = end + 1;
            end = end + ONE_SCREEN_STRING_COUNT;
            if (end > text.length() - 1) {
                end = text.length() - 1;
            }
        }
        return list;
    }

    /**
     * Reads the display mode from the default preferences. If none was ever chosen, it asks with a
     * dialog where the first option means plain text and any other means list, then stores the
     * choice and applies it to the views and current text.
     */
    private void checkDisplay(){
        final SharedPreferences tempSp=PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!tempSp.contains("novel_content_list")) {
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_display_content), getResources().getStringArray(R.array.display_content), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        tempSp.edit().putBoolean("novel_content_list", false).apply();
                        isListMode=false;
                    } else {
                        tempSp.edit().putBoolean("novel_content_list", true).apply();
                        isListMode=true;
                    }
                    // Switches visibility and re-renders currentText so the chosen mode takes
                    // effect without a reload.
                    if(isListMode){
                        contentList.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                    }else{
                        contentContainer.setVisibility(View.VISIBLE);
                        contentList.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(currentText)) {
                        if(isListMode){
                            ToolUtil.showListView(getActivity(),contentList,ToolUtil.splitSentence(currentText));
                        }else{
                            content.setText(currentText);
                        }
                    }
                }
            });
        } else {
            // A stored choice skips the dialog entirely.
            isListMode = tempSp.getBoolean("novel_content_list", false);
        }
    }
}
