/*
 * Lists local audio files through a MediaBrowser connected to MediaService, with the player bar
 * below. The browser connects in onStart and disconnects in onStop. onConnected calls getData,
 * which subscribes to mId, and onChildrenLoaded unsubscribes at once and fills the list, so each
 * getData gives exactly one load. A search result changes mId to a search id, and a tap hands the
 * displayed list to MediaService and plays the chosen item through the media controller.
 */
package com.galdevia.android.secretary.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐界面
 * 通过媒体服务列出下载目录中的音频文件，可搜索，点击播放，下方带播放控制条
 */
public class LocalMusicActivity extends BasePlayerActivity1 implements AdapterView.OnItemClickListener {

    private static final String EXTRA_TYPE = "com.galdevia.android.secretary.localmusicactivity.type";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final int SEARCH_REQUEST = 105;

    private MediaBrowser mMediaBrowser;
    private ListView listView;
    /**
     * Always kept non-null and in step with the rows on screen, because onItemClick uses its
     * positions.
     */
    private List<MediaBrowser.MediaItem> listData = new ArrayList<>();
    // 当前显示的媒体id（目录或搜索）
    private String mId;
    private String mTitle;

    private final MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            getData();
        }
    };

    private final MediaBrowser.SubscriptionCallback mSubscriptionCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
            // Unsubscribing right away turns the subscription into a single load; refresh and
            // search subscribe again through getData.
            mMediaBrowser.unsubscribe(parentId);
            listData = children;
            if (listData == null || listData.isEmpty()) {
                // Null or empty children become an empty list, so a tap on the one message row
                // fails the position check in onItemClick.
                listData = new ArrayList<>();
                ToolUtil.showListView(LocalMusicActivity.this, listView, getString(R.string.musicList_empty));
                return;
            }
            // 错误项保留在列表中，点击后重新获取
            if (MediaIdHelper.isErrorMessage(listData)) {
                ToolUtil.showListView(LocalMusicActivity.this, listView,
                        MediaIdHelper.getErrorMessage(listData) + getString(R.string.click_refresh));
                Toast.makeText(LocalMusicActivity.this, MediaIdHelper.getErrorMessage(listData), Toast.LENGTH_SHORT).show();
                return;
            }
            String[] titles = new String[listData.size()];
            for (int i = 0; i < listData.size(); i++) {
                titles[i] = listData.get(i).getDescription().getTitle().toString();
            }
            ToolUtil.showListView(LocalMusicActivity.this, listView, titles);
        }
    };

    /**
     * 得到Intent
     * @param type 0:音乐下载目录 1:听吧下载目录
     * @return Intent
     */
    public static Intent newIntent(Context context, int type) {
        Intent intent = new Intent(context, LocalMusicActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // 本界面不使用碎片，列表直接放在碎片区域中
        return null;
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        // 下载目录与下载服务保存文件的目录相同，按路径前缀获取其中的歌曲
        String dir = getString(type == 1 ? R.string.title_activity_listen : R.string.title_activity_music);
        // The default id points to the folder named after the screen's title string, under the
        // app's old folder on external storage. Saved state then restores the id, so a search
        // result survives recreation.
        mId = MediaIdHelper.generateChildId(MediaIdHelper.LOCAL_ROOT_ID, MediaIdHelper.CATEGORY_ID,
                Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_old_name) + "/" + dir, "");
        mTitle = getString(type == 1 ? R.string.local_listen_title : R.string.local_music_title);
        if (savedInstanceState != null) {
            mId = savedInstanceState.getString(KEY_ID, mId);
            mTitle = savedInstanceState.getString(KEY_TITLE, mTitle);
        }

        // Only created here; it connects in onStart, and getData does nothing until onConnected
        // has run.
        mMediaBrowser = new MediaBrowser(this, new ComponentName(this, MediaService.class), mConnectionCallback, null);

        super.initial(savedInstanceState);

        // The list view is added after super.initial, which must already have set up the layout
        // that holds fragment_container, or findViewById would find nothing.
        listView = new ListView(this);
        ((ViewGroup) findViewById(R.id.fragment_container)).addView(listView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(this);
        ToolUtil.initialListView(this, listView);
        setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ID, mId);
        outState.putString(KEY_TITLE, mTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_and_refresh, menu);
    }

    @Override
    protected boolean searchOption() {
        // SEARCH_REQUEST links this launch to the result handled in onActivityResult.
        startActivityForResult(SearchActivity.newIntent(this, SearchActivity.TYPE_LOCAL_MUSIC), SEARCH_REQUEST);
        return true;
    }

    @Override
    protected void refresh() {
        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK && data != null) {
            String keyword = SearchActivity.getKeyword(data);
            // An empty or missing keyword keeps the current list and title.
            if (keyword == null || keyword.equals("")) {
                return;
            }
            // 按曲名搜索全部本地音频
            mId = MediaIdHelper.generateChildId(MediaIdHelper.LOCAL_ROOT_ID, MediaIdHelper.SEARCH_ID, keyword, "");
            mTitle = getString(R.string.search_button_search) + keyword;
            setTitle(mTitle);
            // 未连接时在连接后获取
            getData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows such as the single empty-list message have no matching item, so a tap on them does
        // nothing.
        if (position >= listData.size()) {
            return;
        }
        MediaBrowser.MediaItem item = listData.get(position);
        if (MediaIdHelper.isErrorItem(item)) {
            getData();
            return;
        }
        // 使用播放控制条连接后设置的控制器播放
        MediaController controller = getMediaController();
        if (controller != null) {
            // The whole displayed list is handed to MediaService before the chosen id is played.
            // With no controller the tap does nothing.
            MediaService.addCurrentList(listData);
            controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
        }
    }

    private void getData() {
        // Calls made before the connection are dropped; onConnected calls this again and loads
        // whatever mId holds by then.
        if (mMediaBrowser == null || !mMediaBrowser.isConnected()) {
            return;
        }
        ToolUtil.connectListView(this, listView);
        // Any earlier subscription on the same id is removed first, so only the new callback is
        // registered for it.
        mMediaBrowser.unsubscribe(mId);
        mMediaBrowser.subscribe(mId, mSubscriptionCallback);
    }
}
