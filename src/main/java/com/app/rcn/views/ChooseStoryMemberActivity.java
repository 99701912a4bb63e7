/*
 * Lets the user pick who receives a story image and then sends it. The preview comes from intent
 * extras, and the broadcast lists are shown with checkboxes. On send, the phone numbers of the
 * selected lists are merged, or all friends are used if no list is picked. The image is compressed
 * into internal storage and recorded as a DBFile, then uploaded to S3 on a background task. When
 * the upload completes, the listener encrypts the file and its thumbnail, saves one DBMessage per
 * recipient and sends each over XMPP. sendMultimediaMessage, sendFile and uploadFileToServer hand
 * destinationFile, fildto, jArrMem and dfile to the listener through fields, so only one send can
 * be in flight at a time.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBBroadcast;
import com.app.rcn.database.DBBroadcastDesc;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.RavnHandler;
import com.app.rcn.io.UploadListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Base64Utils;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.CommonProgressDialog;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.EncryptFiles;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.fragments.SendStoryToBroadcastFragment;
import com.app.rcn.views.fragments.SendStoryToFriendsFragment;
import com.app.rcn.xmpp.SmackConnection;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class ChooseStoryMemberActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = ChooseStoryMemberActivity.class.getSimpleName();
    /**
     * Path of the image as first selected, read from the "imagePath" extra and handed back to
     * PhotoEditorActivity when the user goes back.
     */
    private String imagePath = null;
    ImageView iconMenu, imageViewPro, search;
    /**
     * Every friend from DBRavnUser.getAllFriends. registerAdapter flags each one selected, so a
     * send with no broadcast list chosen goes to all of them.
     */
    public List<IBinder> chattedUsers;
    @BindView(R.id.contact_list)
    ListView contact_list;
    @BindView(R.id.imageView_story)
    ImageView imageViewStory;
    @BindView(R.id.rlBottomView)
    RelativeLayout rlBottomView;
    private TextView tabFriends, tabBroadcasts;
    /**
     * Recipient phone numbers stored by sendFile and read by uploadSuccess to create one message
     * per recipient.
     */
    private JSONArray jArrMem;
    private DBMessage msg;
    private String from = null;
    private String jid;
    private String imageFileName;
    /**
     * Either a full image path, recognised by a .jpg, .jpeg or .png substring, or a directory that
     * must be joined with imageFileName.
     */
    private String imageFilePath;
    /**
     * Compressed copy in internal storage. It is written by sendMultimediaMessage, read by
     * uploadSuccess to build the thumbnail and encrypted file, and deleted once the messages are
     * sent.
     */
    private File destinationFile;
    private SendStoryToFriendsFragment friendsFragment;
    private SendStoryToBroadcastFragment broadcastFragment;
    /**
     * Set by sendFile and read by the upload listener. sendMultimediaMessage declares a local of
     * the same name and passes it in through sendFile.
     */
    private DBFile fildto;
    /**
     * File handed to AsyncUploader. It is read on the background thread and in the transfer
     * callbacks, so it must be set before the task starts.
     */
    private File dfile;
    private AWSCredentialsProvider awsCredentials;
    RelativeLayout rlSelectAll;
    CheckBox checkBox;
    /**
     * Phone numbers merged from the selected broadcast lists, without repeats. It is rebuilt on
     * each send and emptied by registerAdapter.
     */
    JSONArray membersArray = new JSONArray();
    /**
     * Selected broadcast lists keyed by adapter position plus one, as text; tapping row 0 stores
     * key "1". The value is that list's parsed array of member user names.
     */
    HashMap<String, JSONArray> mHashBroadcast = new HashMap<>();
    private List<DBBroadcast> broadcasts;
    private BroadcastAdapter mBroadcastAdapter;
    /**
     * Request code for CreateBroadcastActivity; a RESULT_OK reply with this code reloads the
     * broadcast lists.
     */
    private int CREATE_NEW_LIST = 1000;


    /**
     * Caches the child views of one broadcast row so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView broadcastName;
        public TextView broadcastMembers;
        public CheckBox cbCheckedBroadList;
        public ImageView info;
        public TextView type;
        public RelativeLayout rl_root;
    }

    /**
     * Binds one row per entry of broadcasts. getItem and getItemId return constants, so row data
     * is always read from broadcasts by position.
     */
    class BroadcastAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return broadcasts.size();
        }

        @Override
        public Object getItem(int pos) {
            return "";
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Reuses convertView when given, otherwise inflates a row and tags it with a new
            // holder. Any exception while binding, such as bad member JSON, is swallowed, and the
            // row is returned partly bound.
            ViewHolder holder = null;
            try {
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_broadcast_list_item, null, true);
                    holder = new ViewHolder();
                    holder.broadcastMembers = (TextView) convertView.findViewById(R.id.broadcastMembers);
                    holder.broadcastName = (TextView) convertView.findViewById(R.id.broadcastName);
                    holder.info = (ImageView) convertView.findViewById(R.id.info);
                    holder.cbCheckedBroadList = (CheckBox) convertView.findViewById(R.id.cbCheckedBroadList);
                    holder.rl_root = (RelativeLayout) convertView.findViewById(R.id.rl_root);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.info.setVisibility(View.GONE);
                holder.cbCheckedBroadList.setVisibility(View.VISIBLE);
                DBBroadcast broadcast = broadcasts.get(pos);
                // The checkbox is set from the model every time, because a recycled row still
                // shows the previous row's state.
                if (broadcast.isSelected()) {
                    holder.cbCheckedBroadList.setChecked(true);
                } else {
                    holder.cbCheckedBroadList.setChecked(false);
                }

                String m = broadcast.getMembers();
                // Members are stored as a JSON array string of user names; a parse failure jumps
                // to the catch below.
                final JSONArray members = new JSONArray(m);
                if (broadcast.getName() != null && !broadcast.getName().equals("")) {
                    holder.broadcastName.setText(broadcasts.get(pos).getName());
                } else {
                    holder.broadcastName.setText(broadcasts.get(pos).getName());
                }
                JSONArray myArray = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    if (broadcast.getName() != null && !broadcast.getName().equals("")) {
                        myArray.put(DBRavnUser.ravnUserOfUserName(members.getString(i)).getName());
                    } else {
                        myArray.put(DBRavnUser.ravnUserOfUserName(members.getString(i)).getPhoneNumber());
                    }
                }

                // The description lookup is skipped when the list has no id, which leaves the
                // subtitle empty.
                List<DBBroadcastDesc> broadcastDescList = null;
                if (broadcast.getBroadcastId() != null) {
                    broadcastDescList = DBBroadcastDesc.getBroadcastInfo(broadcast.getBroadcastId());
                }

                // Shows the first description found, or an empty string when there is none.
                holder.broadcastMembers.setText(broadcastDescList == null || broadcastDescList.size() <= 0 ? "" : broadcastDescList.get(0).getDescription());
                // Effectively final copy of the holder so the click listener can capture it.
                ViewHolder finalHolder = holder;
                // Tapping anywhere on the row toggles the list. The selection is kept both on the
                // DBBroadcast and in mHashBroadcast under key pos+1; for example, selecting the
                // third row (pos 2) adds key "3" with that row's members.
                holder.rl_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finalHolder.cbCheckedBroadList.isChecked()) {
                            finalHolder.cbCheckedBroadList.setChecked(false);
                            broadcasts.get(pos).setSelected(false);
                            notifyDataSetChanged();
                            // The loop stops right after remove, so the entry-set iterator is
                            // never advanced over a changed map, which would throw
                            // ConcurrentModificationException.
                            for (Map.Entry<String, JSONArray> m : mHashBroadcast.entrySet()) {
                                if (m.getKey().equals("" + (pos + 1))) {
                                    mHashBroadcast.remove(m.getKey());
                                    break;
                                }
                            }
                        } else {
                            broadcasts.get(pos).setSelected(true);
                            finalHolder.cbCheckedBroadList.setChecked(true);
                            // Stores the members array parsed when this row was bound; onClickSend
                            // resolves these user names to phone numbers.
                            mHashBroadcast.put("" + (pos + 1), members);
                            notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception ex) {
            }
            return convertView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_story_member);
        // Views must be bound before getStringExtra, because setUpImage draws into imageViewStory.
        ButterKnife.bind(this);
        getStringExtra();
        initView();
    }


    /**
     * Reads the four extras and shows the preview. The IMAGE_FILE_PATH extra must be present,
     * because contains is called on it. For example, "/data/x/cache" with name "a.jpg" has no
     * extension, so "/data/x/cache/a.jpg" is loaded.
     */
    void getStringExtra() {
        imageFilePath = getIntent().getStringExtra("IMAGE_FILE_PATH");
        imageFileName = getIntent().getStringExtra("IMAGE_FILE_NAME");
        from = getIntent().getStringExtra("from");
        imagePath = getIntent().getStringExtra("imagePath");
        if (imageFilePath.contains(".jpg") || imageFilePath.contains(".jpeg") || imageFilePath.contains(".png")) {
            setUpImage(imageViewStory, imageFilePath);
        } else {
            setUpImage(imageViewStory, imageFilePath + "/" + imageFileName);
        }
    }

    /**
     * Loads the image with Glide, centre-cropped, with a placeholder while decoding. An empty or
     * null path clears the view instead.
     */
    private void setUpImage(ImageView imageViewDummy, String path) {
        if (!TextUtils.isEmpty(path)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // getMaxHeight exists only from API 16, hence the version check.
                imageViewDummy.setMinimumHeight(imageViewDummy.getMaxHeight()); // setting min
            }
            // Both the disk and memory caches are skipped, so the file is decoded from its path
            // each time.
            RavnGlide.with(imageViewDummy.getContext()).asBitmap().load(path)
                    .centerCrop().placeholder(R.drawable.korrax_place_holder).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageViewDummy);
        } else {

            imageViewDummy.setImageDrawable(null);
        }
    }


    @OnClick(R.id.imageViewBack)
    void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Finishes this screen and opens PhotoEditorActivity with the original and current image
     * paths, so the user returns to editing the same story.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(ChooseStoryMemberActivity.this, PhotoEditorActivity.class);
        i.putExtra("from", "addedstory");
        i.putExtra("fromScreen", "story");
        i.putExtra("selectedImagePath", imagePath);
        i.putExtra("path", imageFilePath);
        i.putExtra("name", imageFileName);

        startActivityForResult(i, 1000);
    }

    /**
     * Opens CreateBroadcastActivity; its result is handled in onActivityResult with
     * CREATE_NEW_LIST.
     */
    @OnClick(R.id.new_list)
    void onClickNewList() {
        Intent intent = new Intent(ChooseStoryMemberActivity.this, CreateBroadcastActivity.class);
        intent.putExtra("from", "Story");
        startActivityForResult(intent, CREATE_NEW_LIST);
    }


    /**
     * Needs a network connection. If any broadcast list is selected, its members' phone numbers
     * are sent to; otherwise every friend flagged selected is. The image goes out as "jpg" with
     * size "0", after a thumbnail is saved to the thumb directory. An empty recipient set only
     * shows a toast.
     */
    @OnClick(R.id.sendStoryButton)
    void onClickSend(View view) {
        if (Utils.isNetworkAvailable(this)) {
            //send multimedia to selected Members
            if (mHashBroadcast != null && mHashBroadcast.size() > 0) {
                Set<String> key = mHashBroadcast.keySet();
                // Cleared on each send so lists deselected since the last attempt are not
                // included.
                membersArray = new JSONArray();
                for (String k : key) {
                    JSONArray broadcastValueKey = mHashBroadcast.get(k);
                    for (int i = 0; i < broadcastValueKey.length(); i++) {
                        try {
                            // A number is added only when its text does not already appear in the
                            // array's JSON text, so someone in two selected lists is sent to once.
                            if (!membersArray.toString().contains("" + DBRavnUser.ravnUserOfUserName(broadcastValueKey.getString(i)).getPhoneNumber())) {
                                membersArray.put(DBRavnUser.ravnUserOfUserName(broadcastValueKey.getString(i)).getPhoneNumber());
                            }
                        } catch (JSONException ex) {
                            Utils.reportException(ex);
                        }
                    }
                }
                if (membersArray.length() > 0) {
                    showPd();
                    // Uses the same extension test as getStringExtra to decide whether
                    // imageFilePath is already the full path or needs the file name joined to it.
                    if (imageFilePath.contains(".jpg") || imageFilePath.contains(".jpeg") || imageFilePath.contains(".png")) {
                        File tempFile = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), imageFileName, Utils.getThumb(imageFilePath));
                        sendMultimediaMessage(membersArray, imageFilePath, imageFileName, "jpg", "0", tempFile.getAbsolutePath());
                    } else {
                        File tempFile = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), imageFileName, Utils.getThumb(imageFilePath + "/" + imageFileName));
                        sendMultimediaMessage(membersArray, imageFilePath + "/" + imageFileName, imageFileName, "jpg", "0", tempFile.getAbsolutePath());
                    }
                } else {
                    Toast.makeText(this, R.string.broadcast_participant_msg_Story, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Fallback when no broadcast list is chosen: uses friends whose selected flag is
                // set, which registerAdapter sets for all of them.
                JSONArray memberArray = new JSONArray();
                for (IBinder c : chattedUsers) {
                    DBRavnUser ravnUser = (DBRavnUser) c;
                    boolean selectRavn = ravnUser.isSelected();
                    if (selectRavn) {
                        memberArray.put(ravnUser.getPhoneNumber());
                    }
                }
                //send multimedia to selected Members
                if (memberArray.length() > 0) {
                    showPd();
                    if (imageFilePath.contains(".jpg") || imageFilePath.contains(".jpeg") || imageFilePath.contains(".png")) {
                        File tempFile = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), imageFileName, Utils.getThumb(imageFilePath));
                        sendMultimediaMessage(memberArray, imageFilePath, imageFileName, "jpg", "0", tempFile.getAbsolutePath());
                    } else {
                        File tempFile = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), imageFileName, Utils.getThumb(imageFilePath + "/" + imageFileName));
                        sendMultimediaMessage(memberArray, imageFilePath + "/" + imageFileName, imageFileName, "jpg", "0", tempFile.getAbsolutePath());
                    }
                } else {
                    Toast.makeText(this, R.string.broadcast_participant_msg_Story, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A successful new-list result reloads every broadcast from the database with selections
     * cleared, then rebuilds the adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CREATE_NEW_LIST) {
                //Refresh List
                broadcasts = DBBroadcast.getBroadcasts();
                for (DBBroadcast broadcast : broadcasts) {
                    broadcast.setSelected(false);
                }
                registerAdapter();
            }
        }
    }

    /**
     * Hides search and menu, then loads friends with the stealth flag read from prefs and all
     * broadcast lists, starting with every list deselected. The adapter is set up last, once
     * chattedUsers and broadcasts exist.
     */
    private void initView() {
        rlSelectAll = (RelativeLayout) findViewById(R.id.rl_select_all);
        imageViewPro = (ImageView) findViewById(R.id.imageView_pro);
        checkBox = (CheckBox) rlSelectAll.findViewById(R.id.cbCheckedAll);
        iconMenu = (ImageView) findViewById(R.id.icon_menu);
        search = (ImageView) findViewById(R.id.search);
        search.setVisibility(View.GONE);
        iconMenu.setVisibility(View.GONE);
        boolean stealthMode = Prefs.getPreferenceValueBoolean(this, "prefs_user_secured_authenticated");
        List<DBRavnUser> ravnUsers = DBRavnUser.getAllFriends(stealthMode);
        chattedUsers = new ArrayList<>();
        chattedUsers.addAll(ravnUsers);
        //fetch broadcast
        broadcasts = DBBroadcast.getBroadcasts();
        for (DBBroadcast broadcast : broadcasts) {
            broadcast.setSelected(false);
        }
        registerAdapter();
    }

    /**
     * Resets selection state: empties membersArray and mHashBroadcast, deselects every list and
     * marks every friend selected. It then installs a fresh adapter.
     */
    private void registerAdapter() {
        try {
            StringBuilder names = new StringBuilder();
            if (membersArray.length() > 0) {
                membersArray = new JSONArray();
            }
            for (DBBroadcast broadcast : broadcasts) {
                broadcast.setSelected(false);
            }
            if (mHashBroadcast != null && mHashBroadcast.size() > 0) {
                mHashBroadcast.clear();
            }
            if (mBroadcastAdapter != null) {
                mBroadcastAdapter.notifyDataSetChanged();
            }

            // Every friend becomes selected, so a send with no broadcast list picked reaches all
            // friends.
            for (int i = 0; i < chattedUsers.size(); i++) {
                ((DBRavnUser) chattedUsers.get(i)).setSelected(true);
            }
        } catch (Exception ex) {
            Utils.reportException(ex);
        }
        // The adapter is built outside the try so the list is bound even if the reset threw.
        mBroadcastAdapter = new BroadcastAdapter();
        contact_list.setAdapter(mBroadcastAdapter);
    }


    /**
     * Writes the source into internal storage under fileName: compressed when the type is "jpg",
     * copied when it is "pdf". It saves a DBFile holding the last recipient's number as folder,
     * the base64 image data, the story flag, size and time. It logs an event, deletes the source
     * if it sits in the app cache, and passes everything to sendFile. Any exception reports, hides
     * the progress dialog and shows a toast.
     */
    public void sendMultimediaMessage(JSONArray memberArray, String imagePath, String fileName, String file, String size, String thumbPath) {
        try {
            Log.e(TAG, "--------------------Sending Multimedia Message--------------------");
            //send chat multimedia message
            File file1 = new File(imagePath);
            destinationFile = new File(FileUtils.getFullInternalPath(this, fileName));

            if (file.equalsIgnoreCase("jpg")) {
                ImageUtils.compressAndSaveImage(this, file1, destinationFile);
            }

            if (file.equalsIgnoreCase("pdf")) {
                try {
                    org.apache.commons.io.FileUtils.copyFile(file1, destinationFile);
                } catch (IOException e) {
                    Utils.reportException(e);
                }
            }

            //set in db user database
            DBFile fildto = new DBFile();
            fildto.setName(destinationFile.getName());
            fildto.setMimeType(file);
            // An empty recipient array makes getString(-1) throw JSONException, which lands in the
            // outer catch.
            fildto.setFolder(memberArray.getString(memberArray.length() - 1));
            if (file.equalsIgnoreCase("jpg")) {
                fildto.setImageData(Base64Utils.encodeToByteArray(destinationFile));
            }
            fildto.setIsStory(true);
            fildto.setFileSize(size);
            fildto.setDateInMillis(String.valueOf(System.currentTimeMillis()));
            // The file must be saved before sendFile so that fildto has the id used later by
            // DBFileEncrypt and DBMessage.
            fildto.save();

            if (file.equalsIgnoreCase("jpg")) {
                trackEvent("SENT_CHAT_PICTURE_EVENT");
            } else {
                trackEvent("SENT_CHAT_PDF_EVENT");
            }

            String filePath = destinationFile.getAbsolutePath();

            // The source is deleted only when its path contains the app's cache directory; files
            // elsewhere are left in place.
            if (file1.exists() && file1.getAbsolutePath().contains("com.app.rcn/cache")) {
                file1.delete();
            } else if (file1.getAbsolutePath().contains("com.app.rcn/cache")) {
                file1.delete();
            }

            sendFile(memberArray, fildto, "", filePath);
        } catch (Exception ex) {
            Utils.reportException(ex);
            hidePd();
            Toast.makeText(ChooseStoryMemberActivity.this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes every file in the CacheHelper.getThumbsDir directory whose path lacks ".enc".
     * Encrypted thumbnails, which DBFileEncrypt rows point at, are kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        String path = CacheHelper.getThumbsDir();
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    File temp = new File(dir, children[i]);
                    if (!temp.getAbsolutePath().contains(".enc")) {
                        temp.delete();
                    }
                }
            }
        }
    }


    /**
     * Stores recipients and file record in fields before starting the upload, because the upload
     * listener reads them when the transfer completes. A null filePath starts no upload.
     */
    public void sendFile(JSONArray jArrMem, DBFile fildto, String oldFilePath, String filePath) {
        this.jArrMem = jArrMem;
        this.fildto = fildto;
        if (filePath != null) {
            uploadFileToServer(new File(filePath));
        }
    }

    /**
     * Blocking dialog shown from the start of a send until fileUploaded or uploadFailed hides it.
     */
    public void showPd() {
        CommonProgressDialog.showDialog(this, getString(R.string.sending_story));
    }

    public void hidePd() {
        CommonProgressDialog.dismissDialog();
    }

    /**
     * Reconnects the chat server when it is down, because fileUploaded sends through it and
     * uploadSuccess marks messages NotSent when it is not connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!Utils.isChatServerConnected()) {
            RavnHandler.shared().connectChatServer(this);
        }
        showProIcon();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showProIcon();
    }

    /**
     * After a 500 ms delay, enables the list, gives it a white background and hides imageViewPro.
     * It runs from both onPostCreate and onResume.
     */
    private void showProIcon() {
        imageViewPro.postDelayed(new Runnable() {
            @Override
            public void run() {
                //------------------List Behaviour-------------------
                contact_list.setEnabled(true);
                contact_list.setBackgroundColor(getResources().getColor(R.color.white));
                imageViewPro.setVisibility(View.GONE);
                //------------------List Behaviour-------------------
            }
        }, 500);
    }


    /**
     * On a background thread, builds an S3 client from the app's credentials and endpoint, and
     * starts a TransferUtility upload of dfile into the configured bucket. doInBackground returns
     * as soon as the upload is queued; the result arrives later through the listener, which relays
     * to mUploadListener.
     */
    class AsyncUploader extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.e(TAG, "Uploading in Async");
            awsCredentials = AppController.getInstance().getCredentialsProvider();

            AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
            s3Client.setEndpoint(AppController.getInstance().getApplicationContext().getString(R.string.s3_endpoint));

            TransferUtility transferUtility = new TransferUtility(s3Client, AppController.getInstance());
            // The object key is the file's name, so an upload with the same name replaces the
            // earlier object.
            final TransferObserver observer = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket), dfile.getName(),  dfile);
            // The object URL is worked out up front so that each callback can pass it on; it
            // becomes the message body sent to recipients.
            final URL url = s3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), dfile.getName());
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED triggers the success path; other non-error states are
                    // ignored.
                    if (state.equals(TransferState.COMPLETED)) {
                        mUploadListener.uploadSuccess(dfile.getName(), url.toString(), "");
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // The bytesCurrent > 0 check keeps the division from hitting zero on the first
                    // progress event.
                    if (bytesCurrent > 0)
                        mUploadListener.onProgressChanged("Uploading....", dfile.getName(), url.toString(), (int) (bytesTotal / bytesCurrent) * 100);
                }

                @Override
                public void onError(int id, Exception ex) {
                    mUploadListener.uploadFailed(dfile.getName(), url.toString());
                }
            });
            return null;
        }
    }

    /**
     * Sets dfile before execute, because doInBackground reads it. A failure to start is only
     * reported, so the progress dialog stays up.
     */
    public void uploadFileToServer(final File f) {
        try {
            final String filePath = f.getAbsolutePath();
            final File file = new File(filePath);
            dfile = f;
            AsyncUploader au = new AsyncUploader();
            au.execute();

        } catch (Exception e) {
            Utils.reportException(e);
        }
    }

    /**
     * Receives upload results; progress events are ignored.
     */
    UploadListener mUploadListener = new UploadListener() {
        @Override
        public void onProgressChanged(String id, String fileName, String url, int percentage) {

        }

        // Builds the token as nextInt(20000) + 10000, so it lies between 10000 and 29999; a draw
        // of 5 gives 10005. It then encrypts the file and thumbnail, records them in DBFileEncrypt
        // and sends one message per recipient, all sharing that token.
        @Override
        public void uploadSuccess(String id, final String url, String err) {

            final int token = new Random(System.currentTimeMillis()).nextInt(20000) + 10000;

            // The thumbnail is made from destinationFile, which must still exist here; it is
            // deleted only at the end of this method.
            File thumbPath = Utils.saveBitmap(CacheHelper.getThumbDir().getAbsolutePath(), destinationFile.getName(), Utils.getThumb(destinationFile.getPath()));

            //encrypt file
            String encryptedPath = EncryptFiles.encrypt(destinationFile.getAbsolutePath(), getResources().getString(R.string.kms_cmk_id), "jpg", false);

            //encrypt thumb
            File encryptedThumbFile = new File(thumbPath.getAbsoluteFile() + ".enc");
            try {
                RNCryptorNative.encryptFile(thumbPath, encryptedThumbFile, getString(R.string.key));
            } catch (IOException e) {
                Utils.reportException(e);
            }

            // The plain thumbnail is removed once the encrypted copy has been attempted.
            if (thumbPath.exists()) {
                thumbPath.delete();
            }

            DBFileEncrypt fileEncrypt = new DBFileEncrypt();
            // Links the encrypted paths to the DBFile saved in sendMultimediaMessage through its
            // id.
            fileEncrypt.setFileId(String.valueOf(fildto.getId()));
            if (encryptedPath != null)
                fileEncrypt.setEncryptedFilePath(encryptedPath);
            fileEncrypt.setThumbPath(encryptedThumbFile.getAbsolutePath());
            fileEncrypt.setFileType("jpg");
            fileEncrypt.setStory(true);
            fileEncrypt.save();

            // One DBMessage per recipient; a bad entry is reported and skipped, and the others are
            // still sent.
            for (int i = 0; i < jArrMem.length(); i++) {
                try {
                    String number = jArrMem.getString(i);
                    DBMessage msg = new DBMessage();
                    msg.setMsg(url);
                    msg.setFileId(fildto.getId());
                    msg.setDate(new Date());
                    msg.setSeen(true);
                    msg.setDelivered(false);
                    msg.setIsStory(true);
                    msg.setMyMsg(true);
                    msg.setNumber(number);

                    // Status is Sending when both the chat server and the network are up,
                    // otherwise NotSent.
                    if (Utils.isChatServerConnected() && Utils.isNetworkAvailable(ChooseStoryMemberActivity.this)) {
                        msg.setSent(Constants.MessageDeliveryStatus.Sending);
                        msg.save();
                    } else {
                        msg.setSent(Constants.MessageDeliveryStatus.NotSent);
                        msg.save();
                    }

                    fileUploaded(msg, String.valueOf(token), fildto, fildto.getMimeType());

                } catch (JSONException e) {
                    Utils.reportException(e);
                }
            }

            // Cleanup comes last, because the thumbnail and encryption steps read destinationFile.
            // dfile was built from the same absolute path, so the second delete usually finds
            // nothing left.
            if (destinationFile != null && destinationFile.exists()) {
                destinationFile.delete();
            }

            if (dfile != null && dfile.exists())
                dfile.delete();
        }

        // Posted to the UI thread because the dialog and toast must be touched there.
        @Override
        public void uploadFailed(String id, String err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hidePd();
                    Toast.makeText(ChooseStoryMemberActivity.this, R.string.story_sending_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Marks the message NotSent in memory without saving it.
     */
    public void fileSentFailed(DBMessage msg) {
        msg.setSent(Constants.MessageDeliveryStatus.NotSent);
    }

    /**
     * Sends one recipient's story over XMPP. It makes the recipient the active user and builds the
     * JID and a message id of JID + "_" + current millis. For non-PDF types it reloads the DBFile
     * by the message's file id, stamps the token and status 1, and saves both records. The payload
     * is a category prefix followed by JSON with keys token and message; for "jpg" it starts with
     * "!!!STORY_IMAGE!!!". It then hides the dialog, broadcasts "rcn.xmpp.newmystory" and goes
     * home, and it runs once per recipient.
     */
    private void fileUploaded(DBMessage msg, String token, DBFile fildto, String fileType) {
        AppController appController = AppController.getInstance();
        appController.setActiveUser(msg.getNumber());
        jid = AppController.getInstance().getActiveUser() + "@203.0.113.10";
        DBFile f;
        String messageId = jid + "_" + System.currentTimeMillis();
        msg.setMessageId(messageId);
        if (fileType.equals("pdf")) {
            f = fildto;
        } else {
            f = DBFile.findById(DBFile.class, msg.getFileId());
        }
        f.setToken(token);
        f.setStatus(1);
        f.save();
        msg.save();
        String categoryType = "";
        String mimeType = f.getMimeType();
        // Unknown mime types get an empty prefix, so only the JSON is sent.
        switch (mimeType) {
            case "jpg":
                categoryType = "!!!STORY_IMAGE!!!";
                break;

            case "3gp":
                categoryType = "!!!AUDIO!!!";
                break;

            case "pdf":
                categoryType = "!!!PDF!!!";
                break;

            default:
                categoryType = "";
                break;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("message", msg.getMsg());

            String sendStr = "";
            //send xmmp message
            sendStr = categoryType + jsonObject.toString();
            SmackConnection smackConnection = SmackConnection.getInstance(this);

            smackConnection.sendMessage(msg.getId(), sendStr, jid, messageId, false, false, f.getMimeType(), token, msg.getMsg(), f.getFileSize(), true, "");

            hidePd();

            // notify that a new story was sent
            Intent intent = new Intent();
            intent.setAction("rcn.xmpp.newmystory");
            sendBroadcast(intent);

            Utils.home(ChooseStoryMemberActivity.this);

        } catch (JSONException e) {
            Utils.reportException(e);
        }
    }

    /**
     * Inflates the two tab labels; friends is coloured white and broadcasts with the selected-tab
     * colour.
     */
    public void setupHeaderTabIcons() {
        tabFriends = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_account, null);
        tabFriends.setText(getResources().getString(R.string.friends));
        tabFriends.setTextColor(getResources().getColor(R.color.white));

        tabBroadcasts = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_stealth, null);
        tabBroadcasts.setText(getResources().getString(R.string.broadcastlist));
        tabBroadcasts.setTextColor(getResources().getColor(R.color.selected_tab_color));
    }

    /**
     * The two fragments are created only once and reused if this runs again, with friends at page
     * 0 and broadcasts at page 1.
     */
    private void addFragmentsToViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        if (friendsFragment == null) {
            friendsFragment = new SendStoryToFriendsFragment();
        }
        if (broadcastFragment == null) {
            broadcastFragment = new SendStoryToBroadcastFragment();
        }

        adapter.addFrag(friendsFragment, getResources().getString(R.string.friends));
        adapter.addFrag(broadcastFragment, getResources().getString(R.string.broadcastlist));
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFrag appends to both so that one index
     * names the same page in each.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Flips the button back to the opposite of isChecked and sets every friend's selection to that
     * opposite value: checking deselects all friends, unchecking selects all.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setChecked(false);
            for (int i = 0; i < chattedUsers.size(); i++) {
                ((DBRavnUser) chattedUsers.get(i)).setSelected(false);
            }
        } else {
            buttonView.setChecked(true);
            for (int i = 0; i < chattedUsers.size(); i++) {
                ((DBRavnUser) chattedUsers.get(i)).setSelected(true);
            }
        }
    }
}
