/*
 * Keeps one process-wide list of file handles that backs both the recent-items view and the
 * documents view, told apart by each handle's item type: TYPE_FILE entries appear only as recents,
 * TYPE_PDF only as documents, and TYPE_CPD in both. The list is loaded once when the class
 * initialises, from a legacy serialized file if one exists or else from a JSON string in shared
 * preferences. The public static methods are synchronized on the class and delegate to the single
 * instance. Each change queues a rewrite of the whole list on one background thread, and
 * addHandle, removeDocuments and remapAll also notify the registered MainActivity observers.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import app.viewer.TypeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecentFiles extends Observable {

    private static RecentFiles instance = new RecentFiles();

    /**
     * Index 0 is shown first; addOrMove reuses an entry with the same path instead of adding a
     * second one.
     */
    private List<LocalFileHandle> list = new ArrayList<>();

    /**
     * Saves run one at a time, in the order they were taken, so the last change is the one kept.
     */
    private static final ExecutorService saver = Executors.newSingleThreadExecutor();

    static {
        // This block must stay after saver's declaration: static initialisers run in textual
        // order, and loadRecent can call saveRecent, which submits work to saver.
        instance.loadInitial();
    }

    /**
     * head true puts the handle at the front; false appends a new handle or leaves an existing one
     * at its index.
     */
    public static synchronized void addHandle(LocalFileHandle handle, boolean head) {
        instance.addOrMove(handle, head, false);
        instance.setChanged();
        instance.notifyObservers();
    }

    private void insertHandle(LocalFileHandle handle, boolean head) {
        if (head) {
            list.add(0, handle);
        } else {
            list.add(handle);
        }
    }

    public static synchronized void addListener(MainActivity listener) {
        instance.addObserver(listener);
    }

    public static synchronized void removeListener(MainActivity listener) {
        instance.deleteObserver(listener);
    }

    /**
     * A new handle keeps its own type only when force is set; otherwise it becomes TYPE_FILE. For
     * an existing path, addHandle passing a TYPE_PDF handle upgrades the stored entry to TYPE_CPD,
     * and addRecentHandle passing a TYPE_FILE handle does the same, so a file seen both ways ends
     * up listed in both views.
     */
    private synchronized void addOrMove(LocalFileHandle handle, boolean head, boolean force) {
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (handle.hasSamePath(list.get(i))) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            // 新規追加の場合、最近開いたファイルのアイテム種別はファイルが設定される
            if (! force) {
                handle.setItemType(LocalFileHandle.TYPE_FILE);
            }
            insertHandle(handle, head);
        } else {
            list.get(idx).setContentName(handle.getContentName());
            if (force) {
                // 最近開いたファイルのアイテム種別がファイルならCPDに変更する
                if (handle.getItemType() == LocalFileHandle.TYPE_FILE) {
                    list.get(idx).setItemType(LocalFileHandle.TYPE_CPD);
                }
            } else {
                // アイテム種別がPDFならCPDに変更する
                if (handle.getItemType() == LocalFileHandle.TYPE_PDF) {
                    list.get(idx).setItemType(LocalFileHandle.TYPE_CPD);
                }
            }
            moveHandle(idx, head);
        }
        saveRecentSafely();
    }

    /**
     * Recent results stop at 100 matches: once that is reached the first condition fails and the
     * else-if does not match RECENT_ITEMS, so later entries are skipped. Documents have no cap,
     * and any other list type yields an empty array.
     */
    private LocalFileHandle[] filterByType(MainActivity.HandleListType what) {
        List<LocalFileHandle> matching = new ArrayList<>();
        for (LocalFileHandle handle : list) {
            if (what == MainActivity.HandleListType.RECENT_ITEMS && matching.size() < 100) {
                // 履歴の場合、アイテム種別がファイルかCPDの場合のみ抽出
                if (handle.getItemType() == LocalFileHandle.TYPE_FILE || handle.getItemType() == LocalFileHandle.TYPE_CPD) {
                    matching.add(handle);
                }
            } else if (what == MainActivity.HandleListType.DOCUMENTS) {
                // ドキュメントの場合、アイテム種別がPDFかCPDの場合のみ抽出
                if (handle.getItemType() == LocalFileHandle.TYPE_PDF || handle.getItemType() == LocalFileHandle.TYPE_CPD) {
                    matching.add(handle);
                }
            }
        }
        return matching.toArray(new LocalFileHandle[matching.size()]);
    }

    /**
     * Only the filtered view is searched, so a path stored with a type outside that view gives
     * null; paths are compared by exact string equality.
     */
    private LocalFileHandle findByPath(String path, MainActivity.HandleListType what) {
        for (LocalFileHandle handle : filterByType(what)) {
            if (path.equals(handle.getPath())) {
                return handle;
            }
        }
        return null;
    }

    /**
     * On the legacy path, each File from the serialized list becomes a TYPE_FILE handle; the
     * result is written to preferences and the file deleted, so this migration runs once.
     * Otherwise the preferences JSON is read, and an empty string means nothing was saved.
     */
    private void loadRecent() throws IOException, ClassNotFoundException {
        Context context = ApplicationImpl.getInstance();
        File file = context.getFileStreamPath(RECENT_SERIALIZED_FILENAME);
        if (file.exists()) {
            ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(context.openFileInput(RECENT_SERIALIZED_FILENAME)));
            try {
                @SuppressWarnings("unchecked")
                List<File> files = TypeUtils.identity(stream.readObject());
                for (File each : files) {
                    list.add(LocalFileHandle.fromFile(each).withItemType(LocalFileHandle.TYPE_FILE).build());
                }
            } finally {
                stream.close();
            }
            saveRecent();
            file.delete();
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(PREFS_ITEMS_KEY, "");
            if (json.isEmpty()) {
                return;
            }
            // 既存バージョンは JSON キーが1文字だったので修正
            if (json.startsWith("[{\"a\":")) {
                json = json.replace("{\"a\":", "{\"mPath\":");
                json = json.replace(",\"b\":", ",\"mName\":");
                json = json.replace(",\"c\":", ",\"mFileSize\":");
            }
            LocalFileHandle.BaseInfo[] baseinfos = new Gson().fromJson(json, LocalFileHandle.BaseInfo[].class);
            // A null result from Gson leaves the list empty.
            if (baseinfos == null) {
                return;
            }
            for (LocalFileHandle.BaseInfo baseinfo: baseinfos) {
                // Entries saved without a type are given TYPE_FILE, so they appear as recents.
                if (baseinfo.getItemType() == LocalFileHandle.TYPE_NONE) {
                    baseinfo.setItemType(LocalFileHandle.TYPE_FILE);
                }
                list.add(LocalFileHandle.fromInfo(baseinfo).build());
            }
        }
    }

    /**
     * Every request is matched against every entry, and matches are replaced in place so list
     * order is kept. It returns true for any non-empty collection even when nothing matched, so
     * remapAll notifies observers anyway.
     */
    private synchronized boolean remapHandles(Collection<MoveFileDialog.HandlePair> requests, boolean cypherguard) {
        if (requests.isEmpty()) {
            return false;
        }
        for (MoveFileDialog.HandlePair request : requests) {
            ListIterator<LocalFileHandle> it = list.listIterator();
            while (it.hasNext()) {
                LocalFileHandle handle = it.next();
                LocalFileHandle newHandle = mapHandle(handle, request);
                if (newHandle != null) {
                    if ( cypherguard ) {
                        newHandle.setItemType(LocalFileHandle.TYPE_CPD);
                    } else {
                        newHandle.setItemType(handle.getItemType());
                    }
                    it.set(newHandle);
                    // One save is queued per replaced entry; the executor runs them in order, so
                    // the last snapshot is the one that stays.
                    saveRecentSafely();
                }
            }
        }
        return true;
    }

    /**
     * Entries are matched by hasSamePath. Removing a TYPE_CPD entry from recents turns it into
     * TYPE_PDF so it stays in the documents view, while a documents removal drops an entry of any
     * type. One save runs at the end, and no observers are notified here.
     */
    private synchronized void removeHandles(Collection<LocalFileHandle> handles, MainActivity.HandleListType what) {
        if (handles.isEmpty()) {
            return;
        }
        Iterator<LocalFileHandle> itToRemove = handles.iterator();
        while (itToRemove.hasNext()) {
            LocalFileHandle removing = itToRemove.next();
            for ( int i = 0; i < list.size(); i++ ) {
                if ( removing.hasSamePath(list.get(i)) ) {
                    if ( what == MainActivity.HandleListType.RECENT_ITEMS ) {
                        // 履歴の場合、アイテム種別がファイルの場合のみ削除
                        if ( list.get(i).getItemType() == LocalFileHandle.TYPE_FILE ) {
                            list.remove(list.indexOf(list.get(i)));
                        } else if ( list.get(i).getItemType() == LocalFileHandle.TYPE_CPD ) {
                            // アイテム種別がCPDの場合、アイテム種別をPDFに変更
                            list.get(i).setItemType(LocalFileHandle.TYPE_PDF);
                        }
                    } else if ( what == MainActivity.HandleListType.DOCUMENTS ) {
                        // ドキュメントの場合、パスが一致した場合のみ削除
                        list.remove(list.indexOf(list.get(i)));
                    }
                }
            }
        }
        saveRecentSafely();
    }

    /**
     * The whole prefs file is cleared and rewritten on the saving thread each time. commit blocks
     * only that thread.
     */
    private void saveRecent() {
        // 配列に保存 (on the caller's thread, which holds the lock, so no change can come between)
        final ArrayList<LocalFileHandle.BaseInfo> baseinfo = new ArrayList<>();
        for (LocalFileHandle each : list) {
            baseinfo.add(each.getInfo());

        }
        saver.execute(new Runnable() {
            @Override
            public void run() {
                Context context = ApplicationImpl.getInstance();
                // JSON 化
                String json = new Gson().toJson(baseinfo);
                // JSON文字列を保存
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.putString(PREFS_ITEMS_KEY, json);
                editor.commit();
            }
        });
    }

    public static synchronized LocalFileHandle findDocument(String path) {
        return instance.findByPath(path, MainActivity.HandleListType.DOCUMENTS);
    }

    public static synchronized LocalFileHandle findRecent(String path) {
        return instance.findByPath(path, MainActivity.HandleListType.RECENT_ITEMS);
    }

    public static synchronized LocalFileHandle[] getRecentHandles() {
        return instance.filterByType(MainActivity.HandleListType.RECENT_ITEMS);
    }

    /**
     * FileNotFoundException means there is nothing to load; other failures are only printed, and
     * any entries added before the failure stay in the list.
     */
    private void loadInitial() {
        try {
            loadRecent();
        } catch (FileNotFoundException e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An exact path match returns request.copy itself. Otherwise the source is treated as a
     * directory: with source "/docs/a" and copy "/docs/b", the entry "/docs/a/sub/x.pdf" matches
     * the prefix "/docs/a/" and becomes new File("/docs/b", "sub/x.pdf"), while "/docs/ab.pdf"
     * does not match because of the appended separator.
     */
    private static LocalFileHandle mapHandle(LocalFileHandle original, MoveFileDialog.HandlePair request) {
        if ( request.source.hasSamePath(original) ) {
            return request.copy;
        }

        if ( ! request.source.hasFile() ) {
            return null;
        }
        String oldPath = request.source.getPath();
        if (oldPath.charAt(oldPath.length() - 1) != File.separatorChar) {
            oldPath += File.separatorChar;
        }
        String originalPath = original.getPath();
        if ( originalPath.startsWith(oldPath) ) {
            return LocalFileHandle.fromFile(new File(request.copy.getFile(), originalPath.substring(oldPath.length()))).build();
        } else {
            return null;
        }
    }

    public static synchronized void remapAll(Collection<MoveFileDialog.HandlePair> requests, boolean cypherguard) {
        if ( instance.remapHandles(requests, cypherguard) ) {
            instance.setChanged();
            instance.notifyObservers();
        }
    }

    /**
     * With head false the entry is removed and put back at the same index, so it does not move.
     */
    private void moveHandle(int idx, boolean head) {
        if (head) {
            list.add(0, list.remove(idx));
        } else {
            list.add(idx, list.remove(idx));
        }
    }

    /**
     * Observers are not notified on this path.
     */
    public static synchronized void addRecentHandle(LocalFileHandle handle) {
        instance.addOrMove(handle, false, true);
    }

    public static synchronized void removeDocuments(Collection<LocalFileHandle> files) {
        instance.removeHandles(files, MainActivity.HandleListType.DOCUMENTS);
        instance.setChanged();
        instance.notifyObservers();
    }

    /**
     * No observers are notified here; RecentFilesFragment refreshes itself after calling this.
     */
    public static synchronized void removeRecents(Collection<LocalFileHandle> files) {
        instance.removeHandles(files, MainActivity.HandleListType.RECENT_ITEMS);
    }

    /**
     * Failures are only printed, so a save error never undoes a list change that has already been
     * made.
     */
    private void saveRecentSafely() {
        try {
            saveRecent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String RECENT_SERIALIZED_FILENAME = "recent_items.ser";
    private static final String PREFS_NAME = "recent_items";
    private static final String PREFS_ITEMS_KEY = "items_json";
}
