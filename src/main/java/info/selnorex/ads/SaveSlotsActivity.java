/*
 * Shows ten fixed save-slot files for one game and returns the slot the user picks. The save
 * directory comes from GameConfig using the "apkid" string extra, and the boolean EXTRA_MODE extra
 * chooses save or load mode. The adapter creates its File objects once, then checks on every row
 * draw whether each file exists, showing its modification time and a screenshot read from inside
 * the save file. A tap finishes the activity with the slot's file Uri as the result. A long press
 * on an existing slot offers delete, which removes the file and redraws the list.
 */
package info.selnorex.ads;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratix.slammasters.R;

import info.selnorex.GameConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SaveSlotsActivity extends ListActivity {
    private static final String TAG = "SaveSlotsActivity";

    /**
     * Intent extra key for the mode; true means save mode, and a missing extra falls back to load
     * mode.
     */
    public static final String EXTRA_MODE = "extra_mode";

    private static final int MENU_ITEM_DELETE = 0;

    private boolean isSaveMode;
    private SaveSlotAdapter mSaveSlotAdapter;
    private LayoutInflater mInflater;
    private String mApkId;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The list items are the adapter's File objects, one per slot position from 0 to 9.
        File file = (File) l.getItemAtPosition(position);
        // In load mode an empty slot has nothing to load, so the tap is ignored and the list stays
        // open. In save mode any slot is returned, including one whose file does not exist yet, so
        // the caller can write to it.
        if (!isSaveMode && !file.exists()) return;

        Intent intent = new Intent();
        Uri uri = Uri.fromFile(file);
        // The caller gets the chosen slot through the result intent's data as a file Uri.
        intent.setData(uri);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // The header uses the same 1-based label as the rows, so position 2 shows slot 3.
        menu.setHeaderTitle(getSlotName(position));

        ListView listView = getListView();
        File file = (File) listView.getItemAtPosition(position);
        // Delete is offered only for a slot whose file exists, so an empty slot gets a menu with a
        // header and no items.
        if (file.exists()) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                // info.position indexes the same ten-entry array the list shows.
                mSaveSlotAdapter.delete(info.position);
                consumed = true;
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();
        isSaveMode = intent.getBooleanExtra(EXTRA_MODE, false);
        mApkId = intent.getStringExtra("apkid");

        if (isSaveMode) {
            setTitle(R.string.save);
        } else {
            setTitle(R.string.load);
        }

        // Registering the activity lets a long press on a row reach onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        String dir = GameConfig.getDefaultZZCSDir(mApkId);
        mSaveSlotAdapter = new SaveSlotAdapter(dir);
        setListAdapter(mSaveSlotAdapter);
    }

    /**
     * Reads the save file as a zip and decodes the entry named screenshot.png into a Bitmap.
     * Returns null when the file cannot be opened, cannot be read as a zip, or has no such entry.
     * Read errors are swallowed.
     */
    private static Bitmap getScreenshot(File file) {
        Bitmap bitmap = null;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            zis = new ZipInputStream(bis);

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (entryName != null && entryName.equals("screenshot.png")) {
                    DataInputStream is = new DataInputStream(zis);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            ;
        } finally {
            // Each stream is closed in its own try, so a failed close does not stop the others
            // from being closed.
            if (zis != null)
                try {
                    zis.close();
                } catch (IOException ioe) {
                }
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException ioe) {
                }
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ioe) {
                }
        }

        return bitmap;
    }

    public static String getSlotFileName(String gameFile, int slot) {
        // For example, "save" and slot 3 give "save.sv3".
        return gameFile + ".sv" + slot;
    }

    private String getSlotName(int index) {
        String s = getString(R.string.slot_nth);
        // The string resource holds a "%1" placeholder, which is replaced by the 1-based slot
        // number, so index 0 shows as 1.
        return s.replace("%1", String.valueOf(index + 1));
    }

    private class SaveSlotAdapter extends BaseAdapter {
        private static final String GAME_FILE_NAME = "save";

        /**
         * The slot count stays fixed at ten. Deleting removes only the file on disk, and the File
         * object remains in the array.
         */
        private File files[] = new File[10];

        /**
         * Builds the paths save.sv0 to save.sv9 inside dir without creating any files.
         */
        public SaveSlotAdapter(String dir) {
            for (int i = 0; i < 10; ++i) {
                String name = getSlotFileName(GAME_FILE_NAME, i);
                files[i] = new File(dir, name);
            }
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row view when one is given and inflates a new one otherwise.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.save_slot_item, null);
            } else {
                v = convertView;
            }
            TextView nameView = (TextView) v.findViewById(R.id.name);
            nameView.setText(getSlotName(position));

            TextView detailView = (TextView) v.findViewById(R.id.detail);
            ImageView screenshotView = (ImageView) v.findViewById(R.id.screenshot);

            File file = (File) getItem(position);
            // Existence is checked on every draw, so a deleted or newly written slot appears
            // correctly after the list refreshes.
            if (file.exists()) {
                // get save file's modified time
                long time = file.lastModified();
                CharSequence timeStr = DateFormat.format("yyyy-MM-dd kk:mm:ss", time);
                nameView.setText("Successful save file ");
                detailView.setText(timeStr);

                // The screenshot is unzipped and decoded on each draw of a filled row.
                Bitmap bitmap = getScreenshot(file);
                if (bitmap != null) {
                    screenshotView.setImageBitmap(bitmap);
                } else {

                    screenshotView.setImageDrawable(getResources().getDrawable(R.drawable.no_savescreenshot));
                }
            } else {
                detailView.setText(getString(R.string.slot_empty));
                // Recycled rows may still hold another slot's screenshot, so an empty slot clears
                // the image explicitly.
                screenshotView.setImageBitmap(null);
            }

            return v;
        }

        public void delete(int index) {
            File file = (File) getItem(index);
            // The list refreshes only when the delete succeeds. On failure the file and the
            // display are left as they were.
            if (file.delete()) {
                notifyDataSetChanged();
            }
        }
    }

}
