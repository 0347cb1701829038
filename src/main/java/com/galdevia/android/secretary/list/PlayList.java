/*
 * Holds the process-wide play queue and decides which entry plays next. The list, cursor index,
 * cached currentItem/address and play Style are all static, so each PlayList from getInstance is
 * only a view onto that shared state. lastInternal and nextInternal move the cursor according to
 * the style, and currentInternal resolves the current entry through the iterator that
 * checkIterator picks. getResultInternal caches what that lookup returns so single-cycle playback
 * can replay it. update forwards credentials to the current entry's iterator, and
 * saveList/resumeList persist the queue on new threads.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import com.galdevia.android.secretary.tool.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayList extends AbsList {

    public enum Style {
        STYLE_ORDER,    //顺序播放
        STYLE_SINGLE,   //单曲播放
        STYLE_SINGLE_CYCLE, //单曲循环
        STYLE_RANDOM, //随机播放
        STYLE_CYCLE;  //列表循环

        /**
         * Maps a stored ordinal back to a Style, e.g. 3 gives STYLE_RANDOM; any value outside 0 to
         * 4 falls back to STYLE_ORDER.
         */
        public static Style getInstance(int index) {
            for(Style style: Style.values()) {
                if(index == style.ordinal()) {
                    return style;
                }
            }
            return STYLE_ORDER;
        }
    }

    public static final String KEY_PLAY_STYLE = "playstyle";

    protected static List<DataItem> list = new ArrayList<>();

    protected static int index = INVALID_INDEX;
    /**
     * Last item and address delivered through getResultInternal. next and last clear both, so the
     * following current call must look the entry up again.
     */
    protected static DataItem currentItem = null;
    protected static Uri address = null;

    private static Style style;
    private static final String PLAYLIST_SAVE_PATH = "";

    private PlayList() {
    }

    public static PlayList getInstance() {
        return new PlayList();
    }

    public static PlayList getInstance(int index) {
        PlayList instance = PlayList.getInstance();
        instance.setIndex(index);
        return instance;
    }

    public DataItem currentItem() {
        return currentItem;
    }

    public Uri currentAddress() {
        return address;
    }

    @Override
    protected void lastInternal() {
        if(!isLast()) {
            return;
        }
        if(list == null || list.isEmpty()) {
            index = INVALID_INDEX;
            return;
        }
        // The cached result is dropped before moving, so currentInternal cannot replay the
        // previous entry.
        currentItem = null;
        address = null;
        // STYLE_ORDER stops at the start, so index 0 becomes INVALID_INDEX. The single,
        // single-cycle and cycle styles wrap, e.g. with 4 entries index 0 goes to 3.
        switch (style) {
            case STYLE_ORDER://顺序播放(到头就停下)
                index--;
                if (index < 0 || index >= list.size()) {
                    index = INVALID_INDEX;
                }
                break;
            case STYLE_RANDOM:
                index = random();
                break;
            default:
                index--;
                if (index < 0) {
                    index = list.size() - 1;
                }
                if (index >= list.size()) {
                    index = 0;
                }
                break;
        }
    }

    @Override
    protected void nextInternal() {
        if(!isNext()) {
            return;
        }
        if(list == null || list.isEmpty()) {
            index = INVALID_INDEX;
            return;
        }
        currentItem = null;
        address = null;
        // STYLE_ORDER running past the end gives INVALID_INDEX. The other non-random styles wrap,
        // e.g. with 4 entries index 3 becomes 0.
        switch (style) {
            case STYLE_ORDER://顺序播放(到头就停下)
                index++;
                if (index < 0 || index >= list.size()) {
                    index = INVALID_INDEX;
                }
                break;
            case STYLE_RANDOM:
                index = random();
                break;
            default:
                index++;
                if (index >= list.size()) {
                    index = 0;
                }
                if (index < 0) {
                    index = list.size() - 1;
                }
                break;
        }
    }

    @Override
    protected void currentInternal() {
        // In single-cycle mode, a cached result is replayed without another iterator lookup.
        if (style == Style.STYLE_SINGLE_CYCLE &&
                currentItem != null && address != null) { //单个循环直接返回当前数据
            feedback(currentItem, address);
            return;
        }
        // Any negative index counts as no selection.
        if(list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            index = INVALID_INDEX;
            feedback(null, null);
            return;
        }
        DataItem dataItem = list.get(index);
        if(dataItem == null) {
            feedback(dataItem, null);
            return;
        }
        checkIterator(dataItem);
        iterator.get(dataItem, myCallback);
    }

    @Override
    public void addInternal(DataItem object) {
        if (object == null) {
            return;
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(object);
        if (index == INVALID_INDEX) {
            index = 0;
        }
    }

    @Override
    public void addInternal(List<DataItem> objects) {
        if(objects == null || objects.isEmpty()) {
            return;
        }
        if(list == null) {
            list = new ArrayList<>();
        }
        list.addAll(objects);
        if(index == INVALID_INDEX) {
            setIndex(0);
        }
    }

    @Override
    public void removeInternal(int index) {
        if(list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            return;
        }
        list.remove(index);
        // Removing the current entry leaves the cursor on the same position, which now holds the
        // following entry. Removing an earlier entry shifts the cursor down to stay on its item,
        // e.g. index 3 becomes 2 after removing position 1.
        if(PlayList.index == index) { //删除的是当前播放的
            address = null;
        } else if(index < PlayList.index) {
            PlayList.index--;
        }
        // If the current entry was the last one, the cursor is pulled back onto the new last
        // position.
        if(PlayList.index >= list.size()) {
            PlayList.index = list.size() - 1;
        }
        if(list.isEmpty()) {
            address = null;
            PlayList.index = INVALID_INDEX;
        }
    }

    @Override
    public void removeAllInternal() {
        if(list == null || list.isEmpty()) {
            return;
        }
        list.clear();
        index = INVALID_INDEX;
        address = null;
    }

    @Override
    public int getIndexInternal() {
        return index;
    }

    @Override
    public void setIndexInternal(int index) {
        // Unlike DownloadList, a non-empty list stores the value without clamping; currentInternal
        // later treats an out-of-range cursor as no selection.
        if(list == null || list.isEmpty()) {
            PlayList.index = INVALID_INDEX;
            return;
        }
        PlayList.index = index;
    }

    @Override
    public DataItem getInternal(int index) {
        if(list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    @Override
    public int sizeInternal() {
        if(list == null) {
            return 0;
        }
        return list.size();
    }

    public void update(String username, String userId, String password) {
        updateInternal(username, userId, password);
    }

    private void updateInternal(String username, String userId, String password) {
        if(list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            return;
        }
        // Needs a password plus at least one of username or user id before the current entry's
        // iterator is asked to record it.
        if(password == null || password.equals("") ||
                ((username == null || username.equals("")) &&
                        (userId == null || userId.equals("")))) {
            return;
        }
        DataItem dataItem = list.get(index);
        if(dataItem == null) {
            return;
        }
        checkIterator(dataItem);
        iterator.update(dataItem, username, userId, password);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        PlayList.style = style;
    }

    /**
     * 随机算法, 至多重新算3次
     * @return 下一个曲目位置
     */
    private int random() {
        // The generator is seeded from the clock on every call, and each draw lands in [0, size).
        // A one-entry list always ends at 0, even after the redraws.
        Random random = new Random(System.currentTimeMillis());
        int i = Math.abs(random.nextInt()) % list.size();
        for (int j = 0; j < 3 && i == index; j++) {
            i = Math.abs(random.nextInt()) % list.size();
        }
        return i;
    }

    @Override
    protected boolean isLastInternal() {
        if(list == null || list.isEmpty()) {
            return false;
        }
        // Only STYLE_ORDER can refuse to go back, when the cursor is at 0 or below; on a non-empty
        // list every other style allows it.
        switch (style) {
            case STYLE_ORDER:
                if(index <= 0) {
                    return false;
                }
                break;
            case STYLE_SINGLE:
                break;
            case STYLE_SINGLE_CYCLE:

                break;
            case STYLE_RANDOM:
                break;
            case STYLE_CYCLE:
                break;
        }
        return true;
    }

    @Override
    protected boolean isNextInternal() {
        if(list == null || list.isEmpty()) {
            return false;
        }
        // Only STYLE_ORDER blocks at the last position; on a non-empty list the other styles
        // always report a next entry.
        switch (style) {
            case STYLE_ORDER:
                if(index >= list.size() - 1) {
                    return false;
                }
                break;
            case STYLE_SINGLE:
                break;
            case STYLE_SINGLE_CYCLE:
                break;
            case STYLE_RANDOM:
                break;
            case STYLE_CYCLE:
                break;
        }
        return true;
    }

    @Override
    protected void feedback() {
        if(list == null || list.isEmpty()) {
            feedback(null, null);
            return;
        }
        // Reports the entry under the cursor directly with no address, without running an
        // iterator.
        feedback(list.get(index), null);
    }

    @Override
    protected void getResultInternal(DataItem dataItem, Uri address) {
        // Caches the resolved pair before passing it on; this is the pair currentInternal replays
        // in single-cycle mode.
        currentItem = dataItem;
        PlayList.address = address;
        super.getResultInternal(dataItem, address);
    }

    public void saveList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (PlayList.list) {
                    FileUtil.putObjectData(PlayList.PLAYLIST_SAVE_PATH, PlayList.list);
                }
            }
        }.start();
    }

    /**
     * Reads the stored queue on a new thread and passes it to add, so it joins the current entries
     * and sets index 0 only if no entry was selected.
     */
    public void resumeList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (PlayList.list) {
                    add((ArrayList<DataItem>) FileUtil.getObjectData(PlayList.PLAYLIST_SAVE_PATH));
                }
            }
        }.start();
    }
}
