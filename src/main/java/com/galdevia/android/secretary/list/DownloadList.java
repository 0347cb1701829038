/*
 * Keeps two process-wide queues of DataItem entries: a pending list with a cursor, and a done
 * list. Both sit in static fields, so every object returned by getInstance sees the same data. The
 * Internal overrides move, clamp or reset the cursor mIndex as entries are added, removed or
 * stepped over. currentInternal resolves the entry under the cursor through the iterator chosen by
 * checkIterator, whose answer arrives through myCallback. moveToDownload carries an entry from the
 * done list back to the pending list, and the save/resume methods write or read each list on a new
 * thread while holding that list's monitor.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import com.galdevia.android.secretary.tool.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadList extends AbsList {

    /**
     * Static, so the pending entries are shared by every instance; getInstance builds a new
     * wrapper on each call rather than reusing one.
     */
    protected static List<DataItem> list = new ArrayList<>();
    protected static List<DataItem> doneList = new ArrayList<>();
    private static final String DOWNLOADLIST_SAVE_PATH = "";
    private static final String DONELIST_SAVE_PATH = "";

    /**
     * Cursor into list, where INVALID_INDEX means no current entry. It is static like the lists,
     * so moving it through one instance moves it for all.
     */
    private static int mIndex = INVALID_INDEX;

    private DownloadList() {
    }

    public static DownloadList getInstance() {
        return new DownloadList();
    }

    /**
     * The index goes through setIndex; setIndexInternal clamps it into range, e.g. 5 on a 3-entry
     * list becomes 2.
     */
    public static DownloadList getInstance(int index) {
        DownloadList instance = DownloadList.getInstance();
        instance.setIndex(index);
        return instance;
    }

    @Override
    protected void nextInternal() {
        if (!isNext()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            mIndex = INVALID_INDEX;
            return;
        }
        // Steps forward without wrapping: with 3 entries, mIndex 2 becomes 3 and is then reset to
        // INVALID_INDEX.
        mIndex++;
        if (mIndex >= list.size()) {
            mIndex = INVALID_INDEX;
        }
    }

    @Override
    protected void lastInternal() {
    }

    @Override
    protected void currentInternal() {
        // Any out-of-range cursor is reset and reported as an empty result, with a null item and a
        // null address.
        if (list == null || list.isEmpty() || mIndex < 0 || mIndex >= list.size()) {
            mIndex = INVALID_INDEX;
            feedback(null, null);
            return;
        }
        DataItem dataItem = list.get(mIndex);
        if (dataItem == null) {
            feedback(dataItem, null);
            return;
        }
        // The iterator is chosen for this entry before the lookup starts; the result reaches
        // listeners through myCallback, not through a return value.
        checkIterator(dataItem);
        iterator.get(dataItem, myCallback);
    }

    @Override
    protected void addInternal(DataItem object) {
        if (object == null) {
            return;
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(object);
        // The first entry added to an empty queue becomes current.
        if (mIndex == INVALID_INDEX) {
            mIndex = 0;
        }
    }

    @Override
    protected void addInternal(List<DataItem> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        list.addAll(objects);
        if (mIndex == INVALID_INDEX) {
            setIndex(0);
        }
    }

    @Override
    protected void removeInternal(int index) {
        if (list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            return;
        }
        list.remove(index);
        // Only removing the current entry moves the cursor back one; removals elsewhere leave
        // mIndex unchanged.
        if (mIndex == index) {
            mIndex--;
        }
        if (list.isEmpty()) {
            mIndex = INVALID_INDEX;
        }
    }

    @Override
    protected void removeAllInternal() {
        if (list == null || list.isEmpty()) {
            return;
        }
        list.clear();
        mIndex = INVALID_INDEX;
    }

    @Override
    protected int getIndexInternal() {
        return mIndex;
    }

    @Override
    protected void setIndexInternal(int index) {
        // Clamps into range: a negative value goes to 0 and a too-large one to the last position,
        // e.g. 7 on a 3-entry list gives 2. An empty list forces INVALID_INDEX.
        if (list == null || list.isEmpty()) {
            mIndex = INVALID_INDEX;
            return;
        }
        if (index < 0) {
            mIndex = 0;
            return;
        }
        if (index >= list.size()) {
            mIndex = list.size() - 1;
            return;
        }
        mIndex = index;
    }

    @Override
    protected DataItem getInternal(int index) {
        if (list == null || list.isEmpty() || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    @Override
    protected int sizeInternal() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Reports the entry under the cursor directly with no address, without running an iterator.
     */
    @Override
    protected void feedback() {
        if (list == null || list.isEmpty()) {
            feedback(null, null);
            return;
        }
        if (list.get(mIndex) == null) {
            feedback(null, null);
            return;
        }
        feedback(list.get(mIndex), null);
    }

    @Override
    protected boolean isNextInternal() {
        // A next entry exists only while the cursor sits before the last position, e.g. with 4
        // entries mIndex 0 to 2 gives true and 3 gives false.
        if (list == null || list.isEmpty() || mIndex == INVALID_INDEX) {
            return false;
        }
        if (mIndex < -1) {
            return false;
        }
        return mIndex < list.size() - 1;
    }

    @Override
    protected void getResultInternal(DataItem dataItem, Uri address) {
        super.getResultInternal(dataItem, address);
    }


    public void addDone(DataItem object) {
        // doneList is created even when the object is null; a null object is then dropped.
        if(doneList == null) {
            doneList = new ArrayList<>();
        }
        if(object == null) {
            return;
        }
        doneList.add(object);
    }

    public void addDone(ArrayList<DataItem> objects) {
        if(objects == null || objects.isEmpty()) {
            return;
        }
        if(doneList == null) {
            doneList = new ArrayList<>();
        }
        doneList.addAll(objects);
    }

    public void removeDone(int index) {
        if(doneList == null || doneList.isEmpty() || index < 0 || index >= doneList.size()) {
            return;
        }
        doneList.remove(index);
    }

    public void removeAllDone() {
        if(doneList == null || doneList.isEmpty()) {
            return;
        }
        doneList.clear();
    }

    public int sizeDone() {
        if(doneList == null) {
            return 0;
        }
        return doneList.size();
    }

    public DataItem getDone(int index) {
        if(doneList == null || doneList.isEmpty() || index < 0 || index >= doneList.size()) {
            return null;
        }
        return doneList.get(index);
    }

    public List<DataItem> getList() {
        return list;
    }

    public List<DataItem> getDoneList() {
        return doneList;
    }

    public void moveToDownload(int index) {
        if(doneList == null || doneList.isEmpty() || index < 0 || index >= doneList.size()) {
            return;
        }
        if(list == null) {
            list = new ArrayList<>();
        }
        // The done entry is read and appended before it is removed, because the removal shifts
        // every later entry down by one.
        list.add(doneList.get(index));
        doneList.remove(index);
        if (mIndex == INVALID_INDEX) {
            mIndex = 0;
        }
    }

    /**
     * Serializes the pending list through FileUtil on a new thread, holding the list's monitor
     * while it writes; the call returns before the write finishes.
     */
    public void saveList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (DownloadList.list) {
                    FileUtil.putObjectData(DownloadList.DOWNLOADLIST_SAVE_PATH, DownloadList.list);
                }
            }
        }.start();
    }

    /**
     * Reads the stored list back on a new thread and passes it to add, so restored entries join
     * any already queued rather than replacing them.
     */
    public void resumeList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (DownloadList.list) {
                    add((ArrayList<DataItem>) FileUtil.getObjectData(DownloadList.DOWNLOADLIST_SAVE_PATH));
                }
            }
        }.start();
    }

    /**
     * Same pattern as saveList, applied to the done list with its own path and monitor.
     */
    public void saveDownList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (DownloadList.doneList) {
                    FileUtil.putObjectData(DownloadList.DONELIST_SAVE_PATH, DownloadList.doneList);
                }
            }
        }.start();
    }

    public void resumeDownList() {
        new Thread() {
            @Override
            public void run() {
                synchronized (DownloadList.doneList) {
                    addDone((ArrayList<DataItem>) FileUtil.getObjectData(DownloadList.DONELIST_SAVE_PATH));
                }
            }
        }.start();
    }
}
