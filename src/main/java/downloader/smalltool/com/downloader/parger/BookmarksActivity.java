/*
 * Reads bookmarks from FavoritesManager by position and shows each as one row of a simple
 * ArrayAdapter, so a list position and a bookmark index are the same number. A tap returns the
 * chosen URL under the extra BookmarkUrl with RESULT_OK and finishes. A confirmed delete removes
 * the bookmark, asks for it to be saved and rebuilds the list.
 */
package downloader.smalltool.com.downloader.parger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.downloader.BaseActivity;
import com.downloader.FavoritesManager;
import com.downloader.TaskRecord;

import downloader.smalltool.com.downloader.R;

import java.util.ArrayList;

/**
 * Lists the bookmarks; a tap hands the URL back to the browser (request code 2), a long press
 * deletes the bookmark after asking.
 */
public class BookmarksActivity extends BaseActivity {
    private FavoritesManager favorites;
    private ListView listView;

    /**
     * Started for a result so that the answer reaches the calling activity's onActivityResult with
     * request code 2.
     */
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, BookmarksActivity.class), 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        favorites = FavoritesManager.getInstance(this);
        listView = (ListView) findViewById(R.id.lv_bookmarks);
        // The ListView shows this view instead of rows when the adapter is empty.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to the bookmark index because refresh adds one title
                // per bookmark, in order.
                TaskRecord record = favorites.getBookmark(position);
                setResult(RESULT_OK, new Intent().putExtra("BookmarkUrl", record.getUrl()));
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(favorites.getBookmark(position));
                // Returning true consumes the long press, so no tap is handled after it.
                return true;
            }
        });
        refresh();
    }

    private void confirmDelete(final TaskRecord record) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_sure)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes, then requests a save, then rebuilds the adapter, so that the
                        // rows match the new indexes.
                        favorites.removeBookmark(record);
                        favorites.requestSaveBookmarks();
                        refresh();
                    }
                }).show();
    }

    /**
     * A bookmark saved without a title shows its URL.
     */
    private void refresh() {
        ArrayList<String> titles = new ArrayList<>();
        int count = favorites.getBookmarkCount();
        for (int i = 0; i < count; i++) {
            TaskRecord record = favorites.getBookmark(i);
            // TextUtils.isEmpty treats a null title and an empty title alike.
            titles.add(TextUtils.isEmpty(record.getTitle()) ? record.getUrl() : record.getTitle());
        }
        // A new adapter is set each time, so the whole list is redrawn after every change.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
