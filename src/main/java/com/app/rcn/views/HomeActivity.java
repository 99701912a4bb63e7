package com.app.rcn.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.IBinder;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.adapter.SliderMenuAdapter;
import com.app.rcn.views.fragments.CameraFragment;
import com.app.rcn.views.fragments.ChatFragment;
import com.app.rcn.views.fragments.ChatTabFragment;
import com.app.rcn.views.fragments.ContactFragment;
import com.app.rcn.views.fragments.CurrencyFragment;
import com.app.rcn.views.fragments.GroupFragment;
import com.app.rcn.views.fragments.HomeWalletFragment;
import com.app.rcn.views.fragments.ListStoriesFragment;
import com.app.rcn.views.fragments.ListUsersMediaFragment;
import com.app.rcn.views.fragments.TransactionFragment;
import com.app.rcn.views.models.RavnUpdatesModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synebex.stellarwallet.fragments.WalletFragment;
import com.synebex.stellarwallet.utils.GlobalGraphHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen that every unlock reaches. A side menu switches the screen in the container
 * between the wallet with the recent chats, groups, contacts, stories, media and the camera, and
 * opens the settings, profile, upgrade, updates and logs screens.
 */
public class HomeActivity extends BaseActivity implements SliderMenuAdapter.ClickedMenuOption,
        CurrencyFragment.OnFragmentInteractionListener, TransactionFragment.OnTransactionFragmentInteractionListener {

    private static final String TAG = "HomeActivity";

    /**
     * Menu positions. GroupFragment and ContactFragment compare selectedMenuIndex with 1 and 2,
     * GroupFragment goes back to 0 for the wallet, and SliderMenuAdapter shows row 10 only while
     * logs are enabled.
     */
    static final int MENU_WALLET = 0;
    static final int MENU_GROUPS = 1;
    static final int MENU_CONTACTS = 2;
    static final int MENU_STORIES = 3;
    static final int MENU_MEDIA = 4;
    static final int MENU_CAMERA = 5;
    static final int MENU_SETTINGS = 6;
    static final int MENU_PROFILE = 7;
    static final int MENU_UPGRADE = 8;
    static final int MENU_UPDATES = 9;
    static final int MENU_LOGS = 10;

    private static final String MENU_FRAGMENT_TAG = "home_menu_fragment";

    // Bound by HomeActivity_ViewBinding
    RelativeLayout topBarLayout;
    RelativeLayout shareTopBar;
    RelativeLayout editBar;
    ImageView backBtn;
    TextView tvSend;
    ImageView addMedia;
    ImageView search;
    public TextView tvTitle;
    LinearLayout linearLayout_search;

    /**
     * The screen shown in the container; menu rows that open another activity leave it as it is.
     */
    public int selectedMenuIndex = MENU_WALLET;
    public SliderMenuAdapter sliderMenuAdapter;
    public ImageView menuFab;
    public TabLayout tabsStories;
    /**
     * Set by FriendsStoriesFragment before showCameraIntent("story"), so the camera result is
     * kept for sending as a story.
     */
    public boolean isStoriesCameraIntent;
    /**
     * The delete button of the edit bar; the delete-chats dialog hides the keyboard through it.
     */
    View textDelete;

    private DrawerLayout drawerLayout;
    private TextView textViewEdit;
    private ImageView imageViewAddStory;
    private SearchView searchView;
    private ChatTabFragment chatTabFragment;
    private String[] menuLabels;
    /**
     * The camera result (imagePath, IMAGE_FILE_NAME, IMAGE_FILE_PATH, from) waiting on the share
     * bar to be sent as a story.
     */
    private Intent storyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuFab = (ImageView) findViewById(R.id.menu_fab);
        tabsStories = (TabLayout) findViewById(R.id.tabs_stories);
        textDelete = findViewById(R.id.textDelete);
        textViewEdit = (TextView) findViewById(R.id.textView_edit);
        imageViewAddStory = (ImageView) findViewById(R.id.imageView_add_story);
        searchView = (SearchView) findViewById(R.id.search_view);

        findViewById(R.id.imageView_menu).setOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));
        menuFab.setOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));
        textViewEdit.setOnClickListener(view -> editChats(true));
        findViewById(R.id.textView_cancel_edit).setOnClickListener(view -> editChats(false));
        textDelete.setOnClickListener(view -> showDeleteChatsDialog());

        menuLabels = new String[]{
                getString(R.string.wallet),
                getString(R.string.label_groups),
                getString(R.string.label_contacts),
                getString(R.string.stories),
                getString(R.string.media),
                getString(R.string.label_camera),
                getString(R.string.action_settings),
                getString(R.string.label_my_profile),
                getString(R.string.label_upgrade),
                getString(R.string.label_updates),
                getString(R.string.label_logs)};
        int[] menuIcons = {
                R.drawable.ph_icon,
                R.drawable.ic_action_group,
                R.drawable.user,
                R.drawable.ic_pic,
                R.drawable.ic_dcim,
                R.drawable.ic_screenshot,
                R.drawable.ph_icon,
                R.drawable.user,
                R.drawable.ph_icon,
                R.drawable.ph_icon,
                R.drawable.ph_icon};

        // A notification about a story opens the stories screen instead of the wallet.
        if (getIntent().getBooleanExtra("isStory", false)) {
            selectedMenuIndex = MENU_STORIES;
        }
        sliderMenuAdapter = new SliderMenuAdapter(this, this, menuLabels, menuIcons, false, selectedMenuIndex);
        ((ListView) findViewById(R.id.listView_slider_menu)).setAdapter(sliderMenuAdapter);

        showMenuScreen(selectedMenuIndex);

        // Reached with kill from a decoy change in the settings: the app closes so that the new
        // launcher icon takes over.
        if (getIntent().getBooleanExtra("kill", false)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity stamps the time the app went to the background only while this is set.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("at_home_app_time", true).apply();
        // Back from creating or recovering a wallet: the wallet replaces its setup screen.
        Fragment walletFrame = getSupportFragmentManager().findFragmentByTag(getString(R.string.crypto));
        if (walletFrame instanceof HomeWalletFragment && GlobalGraphHelper.Companion.isExistingWallet()) {
            showWallet(WalletFragment.Companion.newInstance());
        }
    }

    /**
     * A tap on a side menu row, or a fragment moving the screen (GroupFragment goes back to the
     * wallet).
     */
    @Override
    public void clickedIndex(int position) {
        Log.d(TAG, "clickedIndex: " + position);
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (position) {
            case MENU_WALLET:
            case MENU_GROUPS:
            case MENU_CONTACTS:
            case MENU_STORIES:
            case MENU_MEDIA:
            case MENU_CAMERA:
                selectedMenuIndex = position;
                showMenuScreen(position);
                // The screens fill their lists when told that the user sees them, as a pager tells
                // its pages (ContactFragment, GroupFragment); their views exist once the change ran.
                getSupportFragmentManager().executePendingTransactions();
                getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG).setUserVisibleHint(true);
                return;
            case MENU_SETTINGS:
                startActivity(new Intent(this, AccountSettingsActivity.class));
                break;
            case MENU_PROFILE:
                startActivity(new Intent(this, MyProfileActivity.class));
                break;
            case MENU_UPGRADE:
                startActivity(new Intent(this, InAppPurchaseActivity.class));
                break;
            case MENU_UPDATES:
                loadUpdates();
                break;
            case MENU_LOGS:
                startActivity(new Intent(this, LogActivity.class));
                break;
        }
        // The highlight goes back to the screen still shown here.
        sliderMenuAdapter.updateClick(selectedMenuIndex);
    }

    /**
     * Puts the screen of the menu position in the container and sets the bars it uses. The
     * fragments read selectedMenuIndex and the bar views when their views are created.
     */
    private void showMenuScreen(int position) {
        tvTitle.setText(menuLabels[position]);
        topBarLayout.setVisibility(View.VISIBLE);
        editBar.setVisibility(View.GONE);
        shareTopBar.setVisibility(View.GONE);
        search.setVisibility(View.GONE);
        menuFab.setVisibility(View.GONE);
        linearLayout_search.setVisibility(View.GONE);
        tabsStories.setVisibility(View.GONE);
        imageViewAddStory.setVisibility(View.GONE);
        textViewEdit.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(null);
        searchView.setOnCloseListener(null);
        searchView.setQuery("", false);
        chatTabFragment = null;

        Fragment fragment;
        switch (position) {
            case MENU_GROUPS:
                fragment = new GroupFragment();
                break;
            case MENU_CONTACTS:
                fragment = new ContactFragment();
                break;
            case MENU_STORIES:
                tabsStories.setVisibility(View.VISIBLE);
                imageViewAddStory.setVisibility(View.VISIBLE);
                fragment = new ListStoriesFragment();
                break;
            case MENU_MEDIA:
                fragment = new ListUsersMediaFragment();
                break;
            case MENU_CAMERA:
                fragment = new CameraFragment();
                break;
            default:
                chatTabFragment = new ChatTabFragment();
                textViewEdit.setVisibility(View.VISIBLE);
                showRecentsSearch();
                fragment = chatTabFragment;
                break;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The wallet frame lives inside ChatTabFragment's view, so its fragment goes with it.
        Fragment walletFragment = fragmentManager.findFragmentByTag(getString(R.string.crypto));
        if (walletFragment != null) {
            fragmentTransaction.remove(walletFragment);
        }
        fragmentTransaction.replace(R.id.container, fragment, MENU_FRAGMENT_TAG);
        fragmentTransaction.commit();

        if (position == MENU_CAMERA) {
            isStoriesCameraIntent = true;
            showCameraIntent("story");
        }
    }

    /**
     * On the wallet screen the search box filters the recent chats.
     */
    private void showRecentsSearch() {
        linearLayout_search.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!TextUtils.isEmpty(query)) {
                    filterRecents(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!TextUtils.isEmpty(newText)) {
                    filterRecents(newText);
                } else {
                    clearRecentsFilter();
                    hiddenKeyboard(searchView);
                }
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hiddenKeyboard(searchView);
                clearRecentsFilter();
                return false;
            }
        });
    }

    /**
     * The recents list of the wallet screen, or null while ChatTabFragment has not added it.
     */
    private ChatFragment getChatFragment() {
        if (chatTabFragment == null || !chatTabFragment.isAdded()) {
            return null;
        }
        for (Fragment fragment : chatTabFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        return null;
    }

    private void filterRecents(String text) {
        ChatFragment chatFragment = getChatFragment();
        if (chatFragment != null) {
            chatFragment.filter(text);
        }
    }

    private void clearRecentsFilter() {
        ChatFragment chatFragment = getChatFragment();
        if (chatFragment != null) {
            chatFragment.clearFilter();
        }
    }

    /**
     * Shows the wallet in the wallet frame of ChatTabFragment in place of the setup screen.
     */
    public void showWallet(Fragment walletFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fm_chats, walletFragment, getString(R.string.crypto));
        fragmentTransaction.commit();
    }

    /**
     * Shows a screen of the wallet (its transactions, the display currency) over Home; back returns
     * to the wallet.
     */
    public void showWalletDetail(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A display currency was chosen: back to the wallet, which shows its balance in it.
     */
    @Override
    public void onFragmentInteraction() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onTransactionFragmentInteraction() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Edit mode of the recent chats: the edit bar with cancel and delete replaces the top bar.
     */
    private void editChats(boolean visible) {
        topBarLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        editBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (chatTabFragment != null) {
            chatTabFragment.editChats(visible);
        }
    }

    private void showDeleteChatsDialog() {
        HashMap<String, IBinder> selectedChats = chatTabFragment.getSelectedChats();
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(AppController.getInstance().getAppName());
        alertDialog.setMessage(getString(R.string.delete_chat_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DeleteChatsClickListener(this, alertDialog, selectedChats));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DeleteChatsDismissListener(this, alertDialog));
        alertDialog.show();
    }

    /**
     * Deletes the local messages of each selected chat (a contact or a group), leaves edit mode
     * and reloads the recent chats.
     */
    void deleteSelectedChats(HashMap<String, IBinder> selectedChats) {
        for (Map.Entry<String, IBinder> entry : selectedChats.entrySet()) {
            IBinder chat = entry.getValue();
            String number = entry.getKey();
            if (chat instanceof DBRavnUser) {
                number = ((DBRavnUser) chat).getPhoneNumber();
            } else if (chat instanceof DBGroupInfo) {
                number = ((DBGroupInfo) chat).getGroupId();
            }
            Log.d(TAG, "deleteSelectedChats: " + number);
            DBMessage.deleteAllMessageofNumber(this, number);
        }
        editBar.setVisibility(View.GONE);
        showMenuScreen(MENU_WALLET);
    }

    public void hideKeyBoard() {
        hiddenKeyboard(getWindow().getDecorView());
    }

    /**
     * Opens the app's camera for a story ("story") or a chat picture ("chat"); the picture comes
     * back in onActivityResult.
     */
    public void showCameraIntent(String from) {
        setIsKeepAliveInBackground(true);
        Intent intent = new Intent(this, CustomCameraActivity.class);
        intent.putExtra("path", FileUtils.getFullPathOnly(this));
        intent.putExtra("name", FileUtils.getImageFileName("jpg"));
        intent.putExtra("from", from);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && isStoriesCameraIntent) {
            isStoriesCameraIntent = false;
            // The camera answers RESULT_OK without imagePath when the editor gave no picture.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("imagePath")) {
                storyResult = data;
                topBarLayout.setVisibility(View.GONE);
                editBar.setVisibility(View.GONE);
                shareTopBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back arrow of the share bar: the picture is not sent.
     */
    void onBackClick() {
        storyResult = null;
        shareTopBar.setVisibility(View.GONE);
        topBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the picture on the share bar as a story to every friend, with a caption typed next
     * (the editor already offered the chosen friends and lists).
     */
    void onSendClick() {
        Intent intent = new Intent(this, StoryImageWithCaptionActivity.class);
        intent.putExtras(storyResult);
        startActivity(intent);
        onBackClick();
    }

    /**
     * Takes another picture in place of the one on the share bar.
     */
    void onAddMedia() {
        isStoriesCameraIntent = true;
        showCameraIntent("story");
    }

    /**
     * Fetches the app updates and shows them in RavnUpdates.
     */
    private void loadUpdates() {
        showProgressDialog();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String userId = preferences.getString("ravn_jid", "");
        String deviceToken = preferences.getString("ravn_gcm_token", "");
        APIHandler.shared().ravnUpdatesApi(this, userId, deviceToken, new APIListener() {
            @Override
            public void success(Object object) {
                hideProgressDialog();
                try {
                    JSONObject response = new JSONObject(String.valueOf(object));
                    ArrayList<RavnUpdatesModel> updates = new ArrayList<>();
                    if (response.optInt("status") == 1) {
                        updates = new Gson().fromJson(response.getJSONArray("data").toString(),
                                new TypeToken<ArrayList<RavnUpdatesModel>>() {
                                }.getType());
                    }
                    Intent intent = new Intent(HomeActivity.this, RavnUpdates.class);
                    intent.putParcelableArrayListExtra("data", updates);
                    startActivity(intent);
                } catch (JSONException e) {
                    Utils.reportException(e);
                    Toast.makeText(HomeActivity.this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(Object object) {
                hideProgressDialog();
                Log.e(TAG, "ravnUpdatesApi: " + object);
                Toast.makeText(HomeActivity.this, R.string.some_problem_occured, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (editBar.getVisibility() == View.VISIBLE) {
            editChats(false);
        } else if (shareTopBar.getVisibility() == View.VISIBLE) {
            onBackClick();
        } else {
            super.onBackPressed();
        }
    }
}
