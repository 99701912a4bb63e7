/*
 * Scans external storage recursively for files with a handful of document extensions, lists them
 * oldest-modified first, and returns the chosen file's absolute path to the calling activity. On
 * each start, onStart builds a fresh list through searchDir, which fills the shared al_Files field
 * and stamps each entry with a Date from getDateFromString. It then sorts the list with
 * CustomComparator and hands that same list to FilePickerListAdapter. The back icon and the system
 * back key both end the activity with RESULT_CANCELED.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.rcn.R;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.models.FileModel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FilePicker extends AppCompatActivity implements View.OnClickListener {

    private static final String DEFAULT_INITIAL_DIRECTORY = "sdcard/";
    protected File Directory;
    protected ArrayList<FileModel> al_Files;
    protected FilePickerListAdapter Adapter;
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
    public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = ".pdf";
    protected boolean ShowHiddenFiles = false;
    protected String[] acceptedFileExtensions;
    ListView listView_pdf_files;
    String TAG = "FilePicker.this";
    ImageView imageView_pdf_files_back;
    TextView textView_noFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        init();
    }

    public void init() {
        listView_pdf_files = (ListView) findViewById(R.id.listView_pdf_files);
        imageView_pdf_files_back = (ImageView) findViewById(R.id.imageView_pdf_files_back);
        imageView_pdf_files_back.setOnClickListener(this);
        textView_noFiles = (TextView) findViewById(R.id.textView_noFiles);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new list on every start keeps entries from piling up in duplicate each time the
        // activity comes back to the foreground.
        al_Files = new ArrayList<>();
        searchDir(Environment.getExternalStorageDirectory());
        // Ascending by last-modified date, so a file changed earlier appears above one changed
        // later.
        Collections.sort(al_Files, new CustomComparator());
        listView_pdf_files.setAdapter(new FilePickerListAdapter(FilePicker.this, al_Files));
        listView_pdf_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent returnIntent = new Intent();
                // Position i indexes al_Files directly because the adapter was built on this same
                // list in this same sorted order.
                returnIntent.putExtra(FilePicker.EXTRA_FILE_PATH, al_Files.get(i).getFilePath());
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any other view id that reaches this listener is ignored.
        if (id == R.id.imageView_pdf_files_back) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    // Recursively collects document files below the given directory
    public void searchDir(File dir) {
        // listFiles gives null for a path that is not a readable directory, and such a branch then
        // adds nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (int count = 0; count < children.length; count++) {
                if (children[count].isDirectory()) {
                    // Depth-first: a subdirectory's matches are appended before the siblings after
                    // it, though the later sort reorders everything.
                    searchDir(children[count]);
                } else {
                    // Matching is a case-sensitive suffix check on the name, so "report.PDF" is
                    // skipped while "report.pdf" is kept.
                    if (children[count].getName().endsWith(".pdf") || children[count].getName().endsWith(".doc")||children[count].getName().endsWith(".docx")||children[count].getName().endsWith(".txt")||children[count].getName().endsWith(".xls")||children[count].getName().endsWith(".xlsx")||children[count].getName().endsWith(".html")) {
                        FileModel fileModel = new FileModel();
                        fileModel.setFileName(children[count].getName());
                        fileModel.setFilePath(children[count].getAbsolutePath());
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(children[count].lastModified());
                        // The modification time is formatted and parsed back with the same
                        // millisecond pattern in the default time zone, so a time such as
                        // 12:00:00.250 keeps its 250 ms.
                        fileModel.setLastModified(getDateFromString(sdf.format(calendar.getTime())));
                        al_Files.add(fileModel);
                    }
                }
            }
        }
    }

    public Date getDateFromString(String str_date) {
        Date date = null;
        if (str_date != null) {
            try {
                date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").parse(str_date);
                date = new Date(date.getTime());
            } catch (ParseException e) {
                // After reporting, null is returned, as it is for null input.
                Utils.reportException(e);
            }
        }
        return date;
    }

    /**
     * Fills each row of list_item with the file name and an icon that Utils.getFileIcon picks from
     * that name.
     */
    public class FilePickerListAdapter extends ArrayAdapter<FileModel> {

        private List<FileModel> mObjects;

        public FilePickerListAdapter(Context context, ArrayList<FileModel> objects) {
            super(context, R.layout.list_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;

            // A recycled row is reused, and its text and icon are always overwritten below, so
            // nothing from the previous item stays visible.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item, parent, false);
            } else {
                view = convertView;
            }

            FileModel fileModel = mObjects.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.file_picker_image);
            TextView textView = (TextView) view.findViewById(R.id.file_picker_text);
            textView.setSingleLine(true);
            textView.setText(fileModel.getFileName());
            imageView.setImageResource(Utils.getFileIcon(fileModel.getFileName()));
            return view;
        }
    }

    /**
     * Orders entries by getLastModified, oldest first, and two files with equal times compare as
     * equal.
     */
    public class CustomComparator implements Comparator<FileModel> {
        @Override
        public int compare(FileModel file1, FileModel file2) {
            return file1.getLastModified().compareTo(file2.getLastModified());
        }
    }
}
