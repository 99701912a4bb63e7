/*
 * Shows friends' stories in two places: a vertical list fed by DBRavnUser.getStoriesWithFriends,
 * and a cover-flow carousel whose first card holds the user's own stories from the last six days
 * and whose later cards each group one friend's stories, newest first. updateData rebuilds both
 * from the local database when the view is created, on any of three story broadcasts, and after an
 * OK result from the single-story viewer. The allStory map backs the carousel, and its click
 * handlers read it by position, so a card's index must match the map's key order. Three
 * create-story entry points run the same camera-permission check and friend filter before asking
 * HomeActivity to open the camera. Card images come from an encrypted file, a local path or stored
 * bytes, and a missing file starts DownloadService for that story's message.
 */
package com.app.rcn.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.app.rcn.R;
import com.app.rcn.RavnGlide;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.CacheHelper;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.DecryptFiles;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.MarshMallowPermission;
import com.app.rcn.utils.Prefs;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.HomeActivity;
import com.app.rcn.views.ViewAllStoryActivity;
import com.app.rcn.views.ViewStoryActivity;
import com.app.rcn.views.adapter.ListStoriesAdapter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import tgio.rncryptor.RNCryptorNative;

/**
 * This fragment is used to display all new stories and viewed stories of all friends.
 */
public class FriendsStoriesFragment extends Fragment implements ListStoriesAdapter.CallBackStoryClick {

    @BindView(R.id.fancyCoverFlowRecent)
    FancyCoverFlow fancyCoverFlowRecent;

    /**
     * Receives a new LinearLayoutManager and ListStoriesAdapter on every updateData call.
     */
    @BindView(R.id.recyclerViewRecent)
    RecyclerView recyclerRecent;

    @BindView(R.id.recyclerViewViewed)
    RecyclerView recyclerViewed;

    @BindView(R.id.mystoryImg)
    ImageView mystoryImg;

    @BindView(R.id.textView_recent)
    TextView textViewRecent;

    @BindView(R.id.textView_viewed)
    TextView textViewViewed;

    @BindView(R.id.imgbtnCreate)
    ImageButton imgbtnCreate;

    @BindView(R.id.tvEmptyRecent)
    TextView tvEmptyRecent;

    @BindView(R.id.tvEmptyViewed)
    TextView tvEmptyViewed;

    /**
     * Bound but never configured here; only fancyCoverFlowRecent gets an adapter.
     */
    @BindView(R.id.fancyCoverFlowViewed)
    FancyCoverFlow fancyCoverFlowViewed;

    @BindView(R.id.rlCreateStory)
    RelativeLayout rlCreateStory;

    private ArrayList<IBinder> friends;
    /**
     * Replaced by a new list on every updateData, so each adapter keeps the list it was built with
     * rather than a shared, mutated one.
     */
    private ArrayList<IBinder> friendsStories;
    /**
     * Created and registered in onCreateView and unregistered in onDestroyView, so each view
     * lifetime owns exactly one receiver.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set by casting the host activity, so the fragment works only inside HomeActivity; any other
     * host throws ClassCastException in onCreateView.
     */
    private HomeActivity homeActivity;

    /**
     * Stored for setUserVisibleHint; nothing else reads it.
     */
    private boolean mIsVisibleToUser;

    private int OPERATE_PIC = 1000;

    /**
     * Request code for the single-story viewer started in onClickStory; onActivityResult refreshes
     * the data only for this code.
     */
    private static final int REQUEST_CODE_VIEWSTORY = 1001;

    /**
     * Insertion-ordered map behind the carousel: key "0" (own stories) is always put first, then
     * friend names in the order their newest story appears. Card position i is the i-th key, which
     * the click handlers rely on when they index keySet().toArray().
     */
    LinkedHashMap<String, ArrayList<DBMessage>> allStory;

    int hashIndex = 0;

    /**
     * Request code for ViewAllStoryActivity launches from the carousel; onActivityResult has no
     * case for it, so returning from that screen does not trigger updateData.
     */
    private int STORY_VIEWED = 1002;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friends_stories_layout, container, false);
        // Views must be bound before updateData runs in onViewCreated, which dereferences the
        // recycler, labels and carousel.
        ButterKnife.bind(this, rootView);
        // Registering here rather than in onCreate pairs it with the unregister in onDestroyView;
        // broadcasts are delivered on the main thread after this method returns, by which point
        // homeActivity is set.
        registerBroadcastReciver();
        homeActivity = (HomeActivity) getActivity();

        // Applies the stored language to the host before any strings are read for this screen.
        Utils.loadPrefereedLanguage(homeActivity);

        // This button lives in the activity's layout, not the fragment's, so the listener is
        // attached through homeActivity and is replaced each time the view is recreated.
        homeActivity.findViewById(R.id.imageView_add_story).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is handled in onRequestPermissionsResult
                if (Constants.CURRENT_API_VERSION >= Build.VERSION_CODES.M) {
                    if (!MarshMallowPermission.isCameraAllowed(homeActivity, 0)) {
                        MarshMallowPermission.cameraAllowInMarshMallow(homeActivity, 0);
                        return;
                    }
                }
                // Loads all friends, passing the stored secured-authentication flag as the
                // DBRavnUser query's argument.
                List<DBRavnUser> ravnUsers = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"));
                ArrayList<IBinder> newUsers = new ArrayList<>();
                newUsers.addAll(ravnUsers);
                JSONArray jsonArray = new JSONArray();
                // Collects the phone number of every friend whose status is neither PendingRequest
                // nor SentRequest; the array is used only for its length.
                for (IBinder user : newUsers) {
                    // Skip users whose friend request is still open
                    if (((DBRavnUser) user).getUserStatus() == Constants.UserStatus.PendingRequest || ((DBRavnUser) user).getUserStatus() == Constants.UserStatus.SentRequest) {
                        continue;
                    } else {
                        jsonArray.put(((DBRavnUser) user).getPhoneNumber());
                    }
                }
                // Creation needs at least one accepted friend. For example, friends A (accepted)
                // and B (pending) give an array of length 1 and the camera opens; with only B the
                // length is 0 and the error toast shows instead.
                if (jsonArray.length() > 0) {
                    // The flag is set before showCameraIntent so the host knows the capture is
                    // meant for a story.
                    homeActivity.isStoriesCameraIntent = true;
                    homeActivity.showCameraIntent("story");
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_story_create), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Same gate as the toolbar button: camera permission first (request code 0, finished in
     * onRequestPermissionsResult), then at least one friend whose request is not still open.
     */
    @OnClick(R.id.rlCreateStory)
    void onClickCreateStory(View view) {
        if (Constants.CURRENT_API_VERSION >= Build.VERSION_CODES.M) {
            if (!MarshMallowPermission.isCameraAllowed(homeActivity, 0)) {
                MarshMallowPermission.cameraAllowInMarshMallow(homeActivity, 0);
                return;
            }
        }
        List<DBRavnUser> ravnUsers = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"));
        ArrayList<IBinder> newUsers = new ArrayList<>();
        newUsers.addAll(ravnUsers);
        JSONArray jsonArray = new JSONArray();
        for (IBinder user : newUsers) {
            if (((DBRavnUser) user).getUserStatus() == Constants.UserStatus.PendingRequest || ((DBRavnUser) user).getUserStatus() == Constants.UserStatus.SentRequest) {
                continue;
            } else {
                jsonArray.put(((DBRavnUser) user).getPhoneNumber());
            }
        }
        if (jsonArray.length() > 0) {
            homeActivity.isStoriesCameraIntent = true;
            homeActivity.showCameraIntent("story");
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_story_create), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisibleToUser = isVisibleToUser;
        // With more than one entry, index 1 is the first friend card. Re-selecting it whenever the
        // page becomes visible centres that card instead of the own-story card.
        if (isResumed() && mIsVisibleToUser && fancyCoverFlowRecent != null && allStory.size() > 1) {
            fancyCoverFlowRecent.setSelection(1);
        }
    }

    /**
     * Third create-story entry point, bound to the own-story image; it follows the same permission
     * and friend checks as the other two.
     */
    @OnClick(R.id.mystoryImg)
    void onClickCreateStoryImg(View view) {
        if (Constants.CURRENT_API_VERSION >= Build.VERSION_CODES.M) {
            if (!MarshMallowPermission.isCameraAllowed(homeActivity, 0)) {
                MarshMallowPermission.cameraAllowInMarshMallow(homeActivity, 0);
                return;
            }
        }
        List<DBRavnUser> ravnUsers = DBRavnUser.getAllFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"));
        ArrayList<IBinder> newUsers = new ArrayList<>();
        newUsers.addAll(ravnUsers);
        JSONArray jsonArray = new JSONArray();
        for (IBinder user : newUsers) {
            if (((DBRavnUser) user).getUserStatus() == Constants.UserStatus.PendingRequest || ((DBRavnUser) user).getUserStatus() == Constants.UserStatus.SentRequest) {
                continue;
            } else {
                jsonArray.put(((DBRavnUser) user).getPhoneNumber());
            }
        }
        if (jsonArray.length() > 0) {
            homeActivity.isStoriesCameraIntent = true;
            homeActivity.showCameraIntent("story");
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_story_create), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes the work of onCreateView: it unregisters the receiver, then clears decrypted
     * thumbnails before the view goes away.
     */
    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps that from stopping the cleanup below.
        try {
            if (getActivity() != null) {
                if (broadcastReceiver != null) {
                    getActivity().unregisterReceiver(broadcastReceiver);
                }
            }
        } catch (Exception e) {
            // receiver may already be unregistered
        }
        // Remove decrypted thumbnails, keep the encrypted ones
        File thumbDir = new File(CacheHelper.getThumbsDir());
        if (thumbDir.isDirectory()) {
            // list() returns null for an unreadable directory, so that case and an empty directory
            // both skip the loop.
            String[] children = thumbDir.list();
            if (children != null && children.length > 0) {
                for (String child : children) {
                    File toBeDeleted = new File(thumbDir, child);
                    String path = toBeDeleted.getAbsolutePath();
                    // Keeps any file whose absolute path contains ".enc" anywhere. For example,
                    // "a.jpg.enc" stays and "a.jpg" is deleted, leaving only the encrypted copies
                    // on disk.
                    if (!path.contains(".enc")) {
                        toBeDeleted.delete();
                    }
                }
            }
        }
        // Called last so the cleanup above still runs while the activity is attached.
        super.onDestroyView();
    }

    /**
     * This method is used to register BroadcastReciver to listen for new stories of perticular friends
     */
    private void registerBroadcastReciver() {
        // All three story actions lead to the same full rebuild through updateData, with no
        // partial updates.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A switch on a null String throws NullPointerException, so an intent without an
                // action is ignored first.
                if (action == null) return;
                switch (action) {
                    case "rcn.xmpp.newmystory":
                    case "rcn.xmpp.update.newstory":
                    case "rcn.xmpp.newstory":
                        updateData();
                        break;
                }
            }
        };
        // The filter lists exactly the three actions the switch handles, so the switch never sees
        // any other action.
        IntentFilter filter = new IntentFilter("rcn.xmpp.newstory");
        filter.addAction("rcn.xmpp.newmystory");
        filter.addAction("rcn.xmpp.update.newstory");
        // Registered on the activity's context, which is why onDestroyView must unregister through
        // getActivity() as well.
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * this method is used to set updated data of new story and viewed story
     */
    void updateData() {
        // Both collections are rebuilt from scratch, so stories removed from the database vanish
        // from the screen on the next call.
        friendsStories = new ArrayList<>();
        allStory = new LinkedHashMap<>();
        // Rows for the vertical list. The three boolean arguments are passed straight to the
        // DBRavnUser query, and the adapter is built with this fragment as its click callback,
        // which leads to onClickStory.
        List<IBinder> stories = DBRavnUser.getStoriesWithFriends(Prefs.getPreferenceValueBoolean(getActivity(), "prefs_user_secured_authenticated"), false, true, false);
        friendsStories.addAll(stories);
        recyclerRecent.setLayoutManager(new LinearLayoutManager(homeActivity));
        recyclerRecent.setAdapter(new ListStoriesAdapter(this, friendsStories, false));

        // Raises both labels in their parents' z-order so the lists and carousels drawn next to
        // them do not cover them.
        textViewRecent.bringToFront();
        textViewViewed.bringToFront();

        // Cutoff for the user's own stories: now minus six calendar days. For example, Friday
        // 10:00 gives the previous Saturday at 10:00, and that time in millis is passed to
        // lastWeekStories as a string.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // go back six days
        cal.add(Calendar.DAY_OF_YEAR, -6);
        cal.getTime();

        // key "0" holds the current user's own stories
        ArrayList<DBMessage> todayStories = (ArrayList<DBMessage>) DBMessage.lastWeekStories("" + cal.getTimeInMillis());
        allStory.put("0", todayStories);
        // Every story message is sorted newest first by CustomComparator before grouping, so each
        // friend's list below is also newest first.
        ArrayList<DBMessage> all = (ArrayList<DBMessage>) DBMessage.getAllStoryMessages();
        Collections.sort(all, new CustomComparator());

        // Groups messages by the sender's display name. A message whose number has no matching
        // DBRavnUser is skipped. Example: Ann 9:00, Bob 8:00, Ann 7:00 become keys "0", "Ann"
        // [9:00, 7:00], "Bob" [8:00], so Ann's card comes before Bob's.
        for (DBMessage storyMessage : all) {
            DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(storyMessage.getNumber());
            if (ravnUser != null) {
                ArrayList<DBMessage> messages;
                if (allStory.containsKey(ravnUser.getName())) {
                    messages = allStory.get(ravnUser.getName());
                    messages.add(storyMessage);
                } else {
                    messages = new ArrayList<>();
                    messages.add(storyMessage);
                    allStory.put(ravnUser.getName(), messages);
                }
            }
        }

        // Reflection is switched off; the ratio and gap set next only matter if it is switched
        // back on.
        fancyCoverFlowRecent.setReflectionEnabled(false);
        fancyCoverFlowRecent.setReflectionRatio(.3f);
        fancyCoverFlowRecent.setReflectionGap(0);
        // A new adapter on every rebuild reads the new allStory map passed in here.
        ViewGroupAdapter viewGroupAdapter = new ViewGroupAdapter(getActivity(), allStory);
        fancyCoverFlowRecent.setAdapter(viewGroupAdapter);
        // Centres the first friend card, as setUserVisibleHint does; when only the own-story entry
        // exists, the default selection stays at 0.
        if (allStory.size() > 1) {
            fancyCoverFlowRecent.setSelection(1);
        }
        // Position 0 opens ViewAllStoryActivity with no extras. Any later position looks up the
        // user by its name key and passes it with isViewed true. The launch uses STORY_VIEWED,
        // which onActivityResult does not handle.
        fancyCoverFlowRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ViewAllStoryActivity.class);
                if (position > 0) {
                    Bundle bundle = new Bundle();
                    DBRavnUser dbRavnUser = DBRavnUser.ravnUserByUserName(allStory.keySet().toArray()[position] + "");
                    bundle.putSerializable("user", dbRavnUser);
                    bundle.putBoolean("isViewed", true);
                    intent.putExtras(bundle);
                }
                startActivityForResult(intent, STORY_VIEWED);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 matches the camera request made by the three create-story entry points. Only the
        // first grant result is checked, and a denial does nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    homeActivity.isStoriesCameraIntent = true;
                    homeActivity.showCameraIntent("story");
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        updateData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only when the result is RESULT_OK and the request was REQUEST_CODE_VIEWSTORY;
        // cancelled results and the STORY_VIEWED code are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_CODE_VIEWSTORY:
                        updateData();
                }
                break;
        }
    }

    @Override
    public void onClickStory(String user, boolean isViewed) {
        Intent i = new Intent(homeActivity, ViewStoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putBoolean("isViewed", isViewed);
        bundle.putBoolean("isReply", true);
        // The story the row shows.
        DBMessage story = isViewed ? DBMessage.lastStoryMessageViewed(user) : DBMessage.lastStoryMessage(user);
        // When no message is found the messageId extra is left out entirely, and the viewer
        // receives only user, isViewed and isReply.
        if (story != null) {
            bundle.putLong("messageId", story.getId());
        }
        i.putExtras(bundle);
        startActivityForResult(i, REQUEST_CODE_VIEWSTORY);
    }

    /**
     * Builds one card per allStory entry. Position i maps to the i-th key of the map, and the list
     * under that key supplies the card's image, name and "+N more" count.
     */
    private class ViewGroupAdapter extends FancyCoverFlowAdapter {

        Context mContext;
        Map<String, ArrayList<DBMessage>> mapMessage;

        public ViewGroupAdapter(Context context, Map<String, ArrayList<DBMessage>> mapA) {
            this.mContext = context;
            this.mapMessage = mapA;
        }

        @Override
        public int getCount() {
            // updateData always puts key "0", so the carousel has at least one card.
            return mapMessage.size();
        }

        @Override
        public Integer getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses the card view for position i. A new view gets the own-story layout only
         * when position is 0 and its list is null; otherwise it gets the friend card layout. The
         * layout chosen at creation is kept on reuse.
         */
        @Override
        public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
            CustomViewGroup customViewGroup = null;
            final int position = i;
            if (reuseableView != null) {
                customViewGroup = (CustomViewGroup) reuseableView;
            } else {
                if (position == 0 && mapMessage.get(mapMessage.keySet().toArray()[i]) == null) {
                    customViewGroup = new CustomViewGroup(viewGroup.getContext(), true);
                } else {
                    customViewGroup = new CustomViewGroup(viewGroup.getContext(), false);
                }
                // Cards are five sixths of the display width and fill the carousel's height. For
                // example, a 1080 px wide display gives 900 px cards.
                customViewGroup.setLayoutParams(new FancyCoverFlow.LayoutParams(getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth() * 5 / 6, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // An own-story card with a null list keeps the inflated layout as it is; no fields are
            // bound.
            if (position == 0 && mapMessage.get(mapMessage.keySet().toArray()[i]) == null) {

            } else {
                TextView tvName = (TextView) customViewGroup.findViewById(R.id.textView_name);
                ImageView imageViewCiruclar = (ImageView) customViewGroup.findViewById(R.id.ivCircular);
                ImageView imageViewBG = (ImageView) customViewGroup.findViewById(R.id.image);
                LinearLayout linearBottomView = (LinearLayout) customViewGroup.findViewById(R.id.linearLayout);
                TextView tvStoryCount = (TextView) customViewGroup.findViewById(R.id.textView_more);

                // Own-story card: a fixed title, the current user's avatar, and the first of the
                // user's recent stories as the background.
                if (position == 0) {
                    linearBottomView.setWeightSum(4.0f);

                    tvName.setText("My Stories");
                    DBRavnUser myUser = DBRavnUser.ravnUserOfUserName(AppController.getInstance().getMyUserId());
                    // Without a profile image, the avatar is a drawn circle showing the first
                    // letter of the user's name, upper-cased, with a border.
                    if (myUser != null && myUser.isEmptyProfileImageData()) {
                        String initials = myUser.getName().substring(0, 1).toUpperCase();
                        imageViewCiruclar.setImageBitmap(
                                Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(
                                        Color.parseColor("#EBEBEB"), 50, initials), 2, Color.parseColor("#6A23A8")));
                    } else {
                        ImageUtils.setProfileImage(mContext, imageViewCiruclar, DBRavnUser.ravnUserOfUserName(AppController.getInstance().getMyUserId()));
                    }

                    // The background comes from the first message's file. When no DBFile matches
                    // that id, the background is left as it is.
                    DBFile dbFileModel = DBFile.findById(DBFile.class, mapMessage.get(mapMessage.keySet().toArray()[position]).get(0).getFileId());
                    if (dbFileModel != null) {
                        DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbFileModel.getId()));
                        // Image sources in order of preference: the encrypted file if recorded,
                        // then a name starting with "/data" used as a local path, then stored
                        // image bytes, then unencrypted bytes, and finally the name used as a path
                        // anyway.
                        if (dbFileEncrypt != null) {
                            setUpEncryptImage(imageViewBG, dbFileEncrypt.getEncryptedFilePath(), dbFileModel.getId());
                        } else {
                            if (dbFileModel != null) {
                                if (dbFileModel.getName() != null && !dbFileModel.getName().isEmpty() && dbFileModel.getName().startsWith("/data")) {
                                    setUpMainImage(imageViewBG, dbFileModel.getName(), dbFileModel.getId());
                                } else if (!dbFileModel.isImageDataEmpty() && dbFileModel.getImageData().length > 0)
                                    setUpMainImage(imageViewBG, dbFileModel.getImageData());
                                else if (dbFileModel.getUnencryptedData() != null && dbFileModel.getUnencryptedData().length > 0) {
                                    setUpMainImage(imageViewBG, dbFileModel.getUnencryptedData());
                                } else {
                                    setUpMainImage(imageViewBG, dbFileModel.getName(), dbFileModel.getId());
                                }
                            }
                        }
                    }

                    // Shows how many stories there are besides the one on the card. For example, 3
                    // stories gives "+2" and "more" on the next line; a single story hides the
                    // label.
                    if (mapMessage.get(mapMessage.keySet().toArray()[i]).size() > 1) {
                        tvStoryCount.setText("+" + (mapMessage.get(mapMessage.keySet().toArray()[i]).size() - 1) + "\nmore".toLowerCase());
                    } else {
                        tvStoryCount.setVisibility(View.GONE);
                    }

                    // position is 0 in this branch, so the position > 0 test fails and
                    // ViewAllStoryActivity opens without a user.
                    tvStoryCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ViewAllStoryActivity.class);
                            if (position > 0) {
                                Bundle bundle = new Bundle();
                                DBRavnUser dbRavnUser = DBRavnUser.ravnUserByUserName(allStory.keySet().toArray()[position] + "");
                                bundle.putSerializable("user", dbRavnUser);
                                bundle.putBoolean("isViewed", true);
                                intent.putExtras(bundle);
                            }
                            startActivityForResult(intent, STORY_VIEWED);
                        }
                    });


                } else if (mapMessage.get(mapMessage.keySet().toArray()[position]) != null) {
                    linearBottomView.setWeightSum(4.0f);
                    setupProfileImage2(imageViewCiruclar, mapMessage.get(mapMessage.keySet().toArray()[position]).get(0).getFromId(), true);

                    tvName.setText("" + mapMessage.keySet().toArray()[position].toString());
                    // For friend cards the first message is the newest, because updateData grouped
                    // an already sorted list.
                    DBFile dbFileModel = DBFile.findById(DBFile.class, mapMessage.get(mapMessage.keySet().toArray()[position]).get(0).getFileId());

                    if (dbFileModel != null) {
                        DBFileEncrypt dbFileEncrypt = DBFileEncrypt.findFileById(String.valueOf(dbFileModel.getId()));
                        if (dbFileEncrypt != null) {
                            setUpEncryptImage(imageViewBG, dbFileEncrypt.getEncryptedFilePath(), dbFileModel.getId());
                        } else {
                            if (dbFileModel != null) {
                                if (dbFileModel.getName() != null && !dbFileModel.getName().isEmpty() && dbFileModel.getName().startsWith("/data")) {
                                    setUpMainImage(imageViewBG, dbFileModel.getName(), dbFileModel.getId());
                                } else if (!dbFileModel.isImageDataEmpty() && dbFileModel.getImageData().length > 0)
                                    setUpMainImage(imageViewBG, dbFileModel.getImageData());
                                else if (dbFileModel.getUnencryptedData() != null && dbFileModel.getUnencryptedData().length > 0) {
                                    setUpMainImage(imageViewBG, dbFileModel.getUnencryptedData());
                                } else {
                                    setUpMainImage(imageViewBG, dbFileModel.getName(), dbFileModel.getId());
                                }
                            }
                        }
                    }

                    if (mapMessage.get(mapMessage.keySet().toArray()[i]).size() > 1) {
                        tvStoryCount.setText("+" + (mapMessage.get(mapMessage.keySet().toArray()[i]).size() - 1) + "\nmore".toLowerCase());
                    } else {
                        tvStoryCount.setVisibility(View.GONE);
                    }
                    // position is at least 1 here, so the tap passes this card's user, found
                    // through its name key, with isViewed true.
                    tvStoryCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ViewAllStoryActivity.class);
                            if (position > 0) {
                                Bundle bundle = new Bundle();
                                DBRavnUser dbRavnUser = DBRavnUser.ravnUserByUserName(allStory.keySet().toArray()[position] + "");
                                bundle.putSerializable("user", dbRavnUser);
                                bundle.putBoolean("isViewed", true);
                                intent.putExtras(bundle);
                            }
                            startActivityForResult(intent, STORY_VIEWED);
                        }
                    });
                }
            }

            return customViewGroup;
        }

        /**
         * Asks the API for a friend's details and writes the string response into textView when it
         * arrives. On failure the text is left unchanged.
         */
        public void setGetUserDetail(String userName, final TextView textView) {
            APIHandler.shared().getFriendDetails(getActivity(), userName, new APIListener() {
                @Override
                public void success(Object object) {
                    String response = (String) object;
                    textView.setText(response);
                }

                @Override
                public void failure(Object object) {
                    String message = (String) object;
                }
            });
        }

        /**
         * Sets the avatar for the user with this number. If no record exists, one is created and
         * saved with the number as both constructor arguments. The initials case reads the name
         * again from the database and uses its first letter. A null number leaves the view
         * unchanged.
         */
        private void setupProfileImage2(ImageView imageView, String number, boolean showInitials) {
            if (number != null) {
                DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(number);
                if (ravnUser == null) {
                    ravnUser = new DBRavnUser(number, number);
                    ravnUser.save();
                }
                // The flag is set on this in-memory object only; it is not saved, and the checks
                // below reload the user from the database.
                ravnUser.setIsCurrentUser(true);
                if (DBRavnUser.ravnUserOfUserName(number).isEmptyProfileImageData()) {
                    String initials = DBRavnUser.ravnUserOfUserName(number).getName().substring(0, 1).toUpperCase();
                    imageView.setImageBitmap(
                            Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(
                                    Color.parseColor("#EBEBEB"), 50, initials), 2, Color.parseColor("#6A23A8")));
                } else ImageUtils.setProfileImage(getActivity(), imageView, DBRavnUser.ravnUserOfUserName(number));
            }
        }

        /**
         * Like setupProfileImage2, but showInitials decides the style: false always uses the LARGE
         * profile image, while true falls back to the first character of the phone number when
         * there is no profile image.
         */
        private void setupProfileImage(ImageView imageView, String number, boolean showInitials) {
            if (number != null) {
                DBRavnUser ravnUser = DBRavnUser.ravnUserOfUserName(number);
                if (ravnUser == null) {
                    ravnUser = new DBRavnUser(number, number);
                    ravnUser.save();
                }
                ravnUser.setIsCurrentUser(true);
                if (showInitials) {
                    if (!ravnUser.isEmptyProfileImageData()) {
                        ImageUtils.setProfileImage(getActivity(), imageView, ravnUser, Constants.ProfileImageSize.LARGE);
                    } else {
                        String initials = ravnUser.getPhoneNumber().substring(0, 1).toUpperCase();
                        imageView.setImageBitmap(
                                Utils.addBorderToCircularBitmap(Utils.generateCircleBitmap(
                                        Color.parseColor("#EBEBEB"), 50, initials), 2, Color.parseColor("#6A23A8")));
                    }
                } else ImageUtils.setProfileImage(getActivity(), imageView, ravnUser, Constants.ProfileImageSize.LARGE);
            }
        }
    }

    /**
     * Vertical wrapper around one inflated card. Inflating with a null parent drops the root's
     * layout params, so the card's size comes from the LayoutParams the adapter sets.
     */
    private class CustomViewGroup extends LinearLayout {

        private CustomViewGroup(Context context, boolean isFirst) {
            super(context);
            this.setOrientation(VERTICAL);
            LayoutInflater inflater = getLayoutInflater();
            View view;
            if (isFirst) {
                view = inflater.inflate(R.layout.my_story_card, null);
            } else {
                view = inflater.inflate(R.layout.new_story_card_view, null);
            }
            addView(view);
        }

    }

    /**
     * Sorts newest first by comparing o2's date to o1's. For example, messages dated 8:00 and 9:00
     * come out as 9:00, 8:00.
     */
    public class CustomComparator implements Comparator<DBMessage> {
        @Override
        public int compare(DBMessage o1, DBMessage o2) {
            // newest first
            return (o2.getDate()).compareTo(o1.getDate());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("", "");
    }

    /**
     * Loads a story image from a file path. An empty path clears the view, a missing file starts a
     * re-download instead of loading, and an existing file is loaded through RavnGlide.
     */
    private void setUpMainImage(ImageView imageViewProfilePic, String strProfilePath, long fileId) {
        if (!TextUtils.isEmpty(strProfilePath)) {
            Object url;
            File fileProfile = new File(strProfilePath);
            if (Build.VERSION.SDK_INT >= 16) {

                // Makes the minimum height equal the maximum height before loading, so the card
                // keeps its height while the placeholder is shown.
                imageViewProfilePic.setMinimumHeight(imageViewProfilePic.getMaxHeight());
            }
            // The file is gone from disk, so the story message linked to this file id is fetched
            // again. If no message exists, nothing happens and the view keeps its current image.
            if (!fileProfile.exists()) {
                // Local file is missing, download it again
                List<DBMessage> dbMessage = DBMessage.findStoryMessage(fileId);
                if (dbMessage != null && dbMessage.size() > 0 && dbMessage.get(0) != null) {
                    Intent i = new Intent(getActivity(), DownloadService.class);
                    i.putExtra("filename", fileProfile.getName());
                    i.putExtra("message_id", dbMessage.get(0).getId());
                    i.putExtra("should_not_delete", false);
                    i.putExtra("isStory", true);
                    i.putExtra("isGroup", false);
                    // From Android O, starting a service while the app is in the background throws
                    // IllegalStateException. In that case the code calls
                    // DBFileEncrypt.updateBlankImagePaths("Paused", "Paused") instead of starting
                    // the download.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        if (Utils.isApplicationBroughtToBackground(getActivity())) {
                            DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                        } else {
                            getActivity().startService(i);
                        }
                    } else {
                        getActivity().startService(i);
                    }
                }
            } else {
                // Strings starting with "http" are loaded as URLs; anything else is loaded as the
                // File checked above.
                if (strProfilePath.startsWith("http")) {
                    url = strProfilePath;
                } else {
                    url = fileProfile;
                }

                RavnGlide.with(imageViewProfilePic.getContext()).load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.korrax_place_holder)
                        .placeholder(R.drawable.korrax_place_holder).centerCrop().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // If any root cause is FileNotFoundException, one download is requested
                        // for the file named by the failed model, and the loop stops there.
                        // Returning false lets Glide show the error drawable.
                        for (int i = 0; i < e.getRootCauses().size(); i++) {
                            if (e.getRootCauses().get(i) instanceof FileNotFoundException) {
                                List<DBMessage> dbMessage = DBMessage.findStoryMessage(fileId);
                                if (dbMessage != null && dbMessage.size() > 0 && dbMessage.get(0) != null) {
                                    Intent i2 = new Intent(getActivity(), DownloadService.class);
                                    i2.putExtra("filename", new File(String.valueOf(model)).getName());
                                    i2.putExtra("message_id", dbMessage.get(0).getId());
                                    i2.putExtra("should_not_delete", false);
                                    i2.putExtra("isStory", true);
                                    i2.putExtra("isGroup", false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        if (Utils.isApplicationBroughtToBackground(getActivity())) {
                                            DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                                        } else {
                                            getActivity().startService(i2);
                                        }
                                    } else {
                                        getActivity().startService(i2);
                                    }
                                }
                                break;
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide place the loaded drawable into the view
                        // itself.
                        return false;
                    }
                }).into(imageViewProfilePic);
            }
        } else {
            imageViewProfilePic.setImageDrawable(null);
        }
    }

    /**
     * Same loading as setUpMainImage with no existence check and no download fallback: a missing
     * file simply shows the error drawable.
     */
    private void setUpImage(ImageView imageViewProfilePic, String strProfilePath) {
        if (!TextUtils.isEmpty(strProfilePath)) {
            Object url;
            if (Build.VERSION.SDK_INT >= 16) {
                imageViewProfilePic.setMinimumHeight(imageViewProfilePic.getMaxHeight());
            }
            if (strProfilePath.startsWith("http")) {
                url = strProfilePath;
            } else {
                url = new File(strProfilePath);
            }
            RavnGlide.with(imageViewProfilePic.getContext()).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.korrax_place_holder).placeholder(R.drawable.korrax_place_holder).centerCrop().into(imageViewProfilePic);
        } else {
            imageViewProfilePic.setImageDrawable(null);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptThumbImage(ImageView imageViewProfilePic, String thumbEncryptedPath, String thumbDecryptedPath, String encryptedPath) {
        if (!TextUtils.isEmpty(thumbEncryptedPath)) {

            // split takes a regular expression, so the dot in ".enc" matches any character, and
            // the path is cut at the first match. For example, "/t/a.jpg.enc" becomes "/t/a.jpg".
            File thumbnail = new File(thumbEncryptedPath.split(".enc")[0]);
            try {
                // On failure the exception is reported and loading still goes ahead; if the
                // decrypted file is absent, the error drawable shows.
                RNCryptorNative.decryptFile(new File(thumbEncryptedPath), thumbnail, getString(R.string.key));
            } catch (IOException e) {
                Utils.reportException(e);
            }

            imageViewProfilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageViewProfilePic.setMinimumHeight(imageViewProfilePic.getMaxHeight());
            }
            RavnGlide.with(imageViewProfilePic.getContext()).asBitmap().load(thumbnail)
                    .centerCrop().error(R.drawable.korrax_place_holder).placeholder(R.drawable.korrax_place_holder)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageViewProfilePic);
        } else {
            imageViewProfilePic.setImageDrawable(null);
        }
    }


    @SuppressLint("ObsoleteSdkInt")
    private void setUpEncryptImage(ImageView imageViewProfilePic, String strEncrptedPath, long fileId) {
        if (!TextUtils.isEmpty(strEncrptedPath)) {

            File encrptedImage = new File(strEncrptedPath.replace(".crypt",""));
            String outputPath = CacheHelper.getDecryptedDir(encrptedImage.getName()).getAbsolutePath();
            // Decryption runs on the calling thread before the existence check below; Glide loads
            // the path string it returns.
            String decrypted = DecryptFiles.decrypt(strEncrptedPath, getActivity().getResources().getString(R.string.kms_cmk_id), outputPath);
            File decryptedImage = new File(strEncrptedPath);

            // Existence is checked on the encrypted path as given. If that file is missing, the
            // download request uses the name without ".crypt".
            if (!decryptedImage.exists()) {
                List<DBMessage> dbMessage = DBMessage.findStoryMessage(fileId);
                if (dbMessage != null && dbMessage.size() > 0 && dbMessage.get(0) != null) {
                    Intent i = new Intent(getActivity(), DownloadService.class);
                    i.putExtra("filename", decryptedImage.getName().contains(".crypt") ? decryptedImage.getName().replace(".crypt", "") : decryptedImage.getName());
                    i.putExtra("message_id", dbMessage.get(0).getId());
                    i.putExtra("should_not_delete", false);
                    i.putExtra("isStory", true);
                    i.putExtra("isGroup", false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (Utils.isApplicationBroughtToBackground(getActivity())) {
                            DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                        } else {
                            getActivity().startService(i);
                        }
                    } else {
                        getActivity().startService(i);
                    }
                }
            } else {
                RavnGlide.with(imageViewProfilePic.getContext())
                        .load(decrypted)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.korrax_place_holder).placeholder(R.drawable.korrax_place_holder).
                        centerCrop().listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Same recovery as in setUpMainImage: the first FileNotFoundException
                        // among the root causes requests one download of the failed model's file
                        // name.
                        for (int i = 0; i < e.getRootCauses().size(); i++) {
                            if (e.getRootCauses().get(i) instanceof FileNotFoundException) {
                                List<DBMessage> dbMessage = DBMessage.findStoryMessage(fileId);
                                if (dbMessage != null && dbMessage.size() > 0 && dbMessage.get(0) != null) {
                                    Intent i2 = new Intent(getActivity(), DownloadService.class);
                                    i2.putExtra("filename", new File(String.valueOf(model)).getName());
                                    i2.putExtra("message_id", dbMessage.get(0).getId());
                                    i2.putExtra("should_not_delete", false);
                                    i2.putExtra("isStory", true);
                                    i2.putExtra("isGroup", false);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        if (Utils.isApplicationBroughtToBackground(getActivity())) {
                                            DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                                        } else {
                                            getActivity().startService(i2);
                                        }
                                    } else {
                                        getActivity().startService(i2);
                                    }
                                }
                                break;
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(imageViewProfilePic);
            }
        } else {
            imageViewProfilePic.setImageDrawable(null);
        }
    }

    /**
     * Decodes the bytes on the calling thread. decodeByteArray returns null for undecodable data,
     * which leaves the view with no image.
     */
    private void setUpImage(ImageView imageView, byte[] img) {
        if (img == null) return;
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
    }

    /**
     * Sets the ImageView bitmap from encoded image bytes.
     */
    private void setUpMainImage(ImageView imageViewProfilePic, byte[] byteImage) {
        // The adapter's callers already require non-empty arrays; this guard covers null only.
        if (byteImage == null) return;
        imageViewProfilePic.setImageBitmap(BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length));
    }

}
