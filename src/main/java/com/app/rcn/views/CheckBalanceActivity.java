/*
 * Shows the signed-in user's token balances, a recent list, their alias and their profile image,
 * and lets them add a trust line or trigger a credit payoff. onCreate runs initialization, which
 * binds the views, starts the balance request and sets up the profile image. A successful balance
 * response is parsed into BalanceInfo objects and shown through a new TokensListAdapter. A
 * successful add-tokens call fetches the balances again. Every server call takes its user name
 * from the "ravn_jid_alias" preference. The profile image comes from the user's record, a
 * decrypted local thumbnail, or a download started through DownloadS3UserImageService.
 */
package com.app.rcn.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.handler.APIHandler;
import com.app.rcn.handler.APIListener;
import com.app.rcn.handler.DownloadS3UserImageService;
import com.app.rcn.utils.Constants.ServiceConstants;
import com.app.rcn.utils.Utils;
import com.app.rcn.utils.utilsImage.ImageUtils;
import com.app.rcn.views.adapter.RecentAdapter;
import com.app.rcn.views.adapter.TokensListAdapter;
import com.app.rcn.views.models.BalanceInfo;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class CheckBalanceActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView rvTokens, rvRecent;
    private ImageView imgUser;
    private TextView tvAddTokens, tvUserNameBalance, tvTotalBalance;
    private RelativeLayout rlRequestMoney, rlSendMoney;
    /**
     * Created in initialization and used only by addTokens. It is non-cancelable, so the user
     * cannot dismiss it while the trust-line request is still running.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new list on each successful balance response and handed to a new adapter, so
     * old entries never mix with new ones.
     */
    private ArrayList<BalanceInfo> arTokenBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_balance);
        initialization();
    }

    /**
     * The balance request starts before most views are bound. This works because its callback
     * touches only rvTokens, and rvTokens already has its layout manager by then.
     */
    private void initialization() {
        rvTokens = findViewById(R.id.rvTokens);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvTokens.setLayoutManager(mLayoutManager);
        rvTokens.setItemAnimator(new DefaultItemAnimator());
        getCheckBalanceApi();

        rvRecent = findViewById(R.id.rvRecent);
        RecentAdapter pikasoAdapter = new RecentAdapter(CheckBalanceActivity.this);
        RecyclerView.LayoutManager mLayoutManager1 = new LinearLayoutManager(getApplicationContext());
        rvRecent.setLayoutManager(mLayoutManager1);
        rvRecent.setItemAnimator(new DefaultItemAnimator());
        rvRecent.setAdapter(pikasoAdapter);

        imgUser = findViewById(R.id.imgUser);
        tvUserNameBalance = findViewById(R.id.tvUserNameBalance);
        tvTotalBalance = findViewById(R.id.tvTotalBalance);
        tvAddTokens = findViewById(R.id.tvAddTokens);
        tvAddTokens.setOnClickListener(this);
        String strUserName = "";

        // The alias is only displayed here. If the preference is missing, the empty default leaves
        // the name blank.
        strUserName = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid_alias", "");
        tvUserNameBalance.setText(strUserName);
        // If "ravn_jid" is absent this is null, setupProfileImage does nothing, and the image view
        // keeps its layout default.
        String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid", null);

        setupProfileImage(imgUser, userName);
        rlSendMoney = (RelativeLayout) findViewById(R.id.rlSendMoney);
        rlSendMoney.setOnClickListener(this);
        rlRequestMoney = findViewById(R.id.rlRequestMoney);

        progressDialog = new ProgressDialog(CheckBalanceActivity.this);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
    }

    /**
     * Each call rebuilds the token list from scratch. It is called on start and again after a
     * successful addTokens.
     */
    private void getCheckBalanceApi() {
        String strUserName = "";

        strUserName = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid_alias", "");
        // The alias is appended straight onto the endpoint. An empty alias requests the bare
        // endpoint.
        String strURL = ServiceConstants.CHECK_BALANCE + strUserName;
        APIHandler.shared().getCheckBalance(this, strURL, new APIListener() {
            @Override
            public void success(Object json) {
                arTokenBalance = new ArrayList<>();
                try {
                    // The success payload is expected to be a JSONArray with one object per token.
                    // Any other type throws ClassCastException, which is not caught here.
                    JSONArray jData = (JSONArray) json;
                    for (int i = 0; i <jData.length(); i++) {
                        JSONObject Jo = jData.getJSONObject(i);
                        BalanceInfo data = new BalanceInfo();

                        // getString throws if a field is missing, and that aborts the whole loop.
                        // An empty IssuerPublicKey leaves the issuer key unset instead of storing
                        // "".
                        if (!Jo.getString("IssuerPublicKey").equalsIgnoreCase("")) {
                            data.setIssuerPublicKey(Jo.getString("IssuerPublicKey"));
                        }
                        data.setAssetType(Jo.getString("assetType"));
                        data.setAssetName(Jo.getString("assetName"));
                        data.setAssetImageUrl(Jo.getString("assetImageUrl"));
                        data.setBalance(Jo.getString("balance"));
                        arTokenBalance.add(data);
                    }

                    // The adapter is set only after every element parses. On a JSONException the
                    // list keeps its previous adapter, or stays empty on first load.
                    TokensListAdapter pikasoAdapter = new TokensListAdapter(CheckBalanceActivity.this, arTokenBalance);
                    rvTokens.setAdapter(pikasoAdapter);
                } catch (JSONException ex) {
                    Utils.reportException(ex);
                }

            }

            @Override
            public void failure(Object error) {
                Toast.makeText(CheckBalanceActivity.this, error.toString(), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the add-tokens text and the send-money layout have listeners. Any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.tvAddTokens:
                addTokens();
                break;
            case R.id.rlSendMoney:
                sendMoney();
                break;
        }
    }


    /**
     * Adds a trust line for asset "Ast1" from a fixed issuer key, for the current alias, then
     * refreshes the balances.
     */
    private void addTokens() {
        // The dialog is shown only when a network is available. dismiss in both callbacks is still
        // safe, because dismissing a dialog that is not showing has no effect.
        if (Utils.isNetworkAvailable(CheckBalanceActivity.this)) {
            progressDialog.show();
        }
        String strUserName = "";

        strUserName = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid_alias", "");
        String strPublicKey = PreferenceManager.getDefaultSharedPreferences(this).getString("wallet_publicKey", "");
        APIHandler.shared().ravnTrusTLineByIssuerKey(this, strUserName, "Ast1", "GA6KB7YHBSNBYKI5GE4MIZ2ISVPZOOQFPOSX3FX2NLLCMQEJVQWENN7I", new APIListener() {
            @Override
            public void success(Object json) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(json.toString());
                    Toast.makeText(CheckBalanceActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    // Refreshing only on success means the token list picks up the new asset. A
                    // failure leaves the list as it was.
                    getCheckBalanceApi();
                } catch (JSONException ex) {
                    Utils.reportException(ex);
                }

            }

            @Override
            public void failure(Object error) {
                progressDialog.dismiss();
                Toast.makeText(CheckBalanceActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Asks the server to pay off credit for the current alias and shows the server's "message".
     * Unlike addTokens, it shows no progress dialog and refreshes nothing.
     */
    private void sendMoney() {
        String strUserName = "";

        strUserName = PreferenceManager.getDefaultSharedPreferences(this).getString("ravn_jid_alias", "");
        APIHandler.shared().ravnCreditPayoff(this, strUserName, new APIListener() {
            @Override
            public void success(Object json) {
                try {
                    JSONObject jsonObject = new JSONObject(json.toString());
                    Toast.makeText(CheckBalanceActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException ex) {
                    Utils.reportException(ex);
                }

            }

            @Override
            public void failure(Object error) {
                Toast.makeText(CheckBalanceActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Makes sure a local DBRavnUser exists for userName. If the user has stored image data, that
     * image is shown. Otherwise the encrypted-thumbnail record is checked. Its thumb path holds
     * either a real file path or a marker: "Failed", "Downloading" or "Paused". Depending on that,
     * the method decrypts and loads the thumbnail, shows a letter placeholder, or starts a
     * download.
     */
    private void setupProfileImage(ImageView imageView, String userName) {
        if(userName != null){
            DBRavnUser user = DBRavnUser.ravnUserOfUserName(userName);
            // A missing user is created and saved with userName as both constructor arguments, so
            // the lookups below always have a record.
            if(user == null){
                user = new DBRavnUser(userName, userName);
                user.save();
            }

            user.setIsCurrentUser(true);

            Bitmap defaultImage = null;
            String phoneNumber = user.getPhoneNumber();
            // The placeholder is the first character of the phone number, upper-cased, drawn on a
            // light grey circle of size 50. For "5551234" the letter is "5". Numbers of length 0
            // or 1 get no placeholder, so defaultImage stays null.
            if(phoneNumber.length() > 1){
                String digit = phoneNumber.substring(0, 1).toUpperCase();
                defaultImage = Utils.generateCircleBitmap(Color.parseColor("#EBEBEB"), 50, digit);
            }
            if (user.isEmptyProfileImageData()) {

                // The image record is keyed by userName followed by a fixed host suffix, and the
                // same JID string is reused for every update and service extra below.
                DBEncryptedProfileImage imageFile = DBEncryptedProfileImage.findFileByJID(userName+"@203.0.113.20");
                if (imageFile != null) {
                    if (!TextUtils.isEmpty(imageFile.getThumbPath())) {
                        // "Failed" starts no new download, so the view is left with the
                        // placeholder when one exists.
                        if (imageFile.getThumbPath().equalsIgnoreCase("Failed")) {
                            if (!user.isEmptyProfileImageData()) {
                                ImageUtils.setProfileImage(this, imageView, user);
                            } else if (defaultImage != null) {
                                imageView.setImageBitmap(defaultImage);
                            }

                        } else if (imageFile.getThumbPath().equalsIgnoreCase("Downloading")) {
                            if (defaultImage != null) {
                                imageView.setImageBitmap(defaultImage);
                            }
                            //Wait Downloading
                        } else {
                            // A non-marker thumb path is treated as the encrypted thumbnail file
                            // on disk.
                            File thumbImageFile = new File(imageFile.getThumbPath());
                            if (thumbImageFile.exists()) {
                                String filePath = imageFile.getThumbPath();
                                // The decrypted copy goes to the same path with the ".enc" part
                                // split off. For example, "/p/u.jpg.enc" becomes "/p/u.jpg".
                                String[] destinationFilePath = filePath.split(".enc");
                                File decryptedImgFile = new File(destinationFilePath[0]);
                                try {
                                    // Decryption uses the app's string resource key. An
                                    // IOException is only reported, and Picasso still tries the
                                    // destination file, which may be missing or stale.
                                    RNCryptorNative.decryptFile(thumbImageFile, decryptedImgFile, getString(R.string.key));
                                } catch (IOException ex) {
                                    Utils.reportException(ex);
                                }
                                BitmapDrawable ob = new BitmapDrawable(defaultImage);
                                // NO_CACHE makes Picasso read the freshly decrypted file each time
                                // instead of a cached bitmap for the same path.
                                Picasso.get().load(decryptedImgFile)
                                        .placeholder(ob)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(imageView);
                            } else {
                                if (TextUtils.isEmpty(imageFile.getEncryptedFilePath()) || imageFile.getThumbPath().equalsIgnoreCase("Paused")) {
                                    // The record is marked "Downloading" before the service
                                    // starts. Later calls then take the "Downloading" branch
                                    // instead of starting a second download.
                                    DBEncryptedProfileImage.updateImagePaths(userName+"@203.0.113.20", "Downloading", "Downloading");
                                    Intent intent = new Intent(this, DownloadS3UserImageService.class);
                                    // The requested file name is the thumb path's file name with
                                    // ".enc" removed. For "/p/u.jpg.enc" that gives "u.jpg".
                                    intent.putExtra("filename", new File(imageFile.getThumbPath().split(".enc")[0]).getName());
                                    intent.putExtra("jid", userName+"@203.0.113.20");
                                    intent.putExtra("userid", userName);
                                    intent.putExtra("number", userName);
                                    intent.putExtra("isGroup", false);
                                    intent.putExtra("isStory", false);
                                    intent.putExtra("isProfileImage", true);
                                    intent.putExtra("encryptFileExists", false);
                                    startService(intent);
                                }
                            }
                        }
                    } else {
                        // With an empty thumb path there is no local name to reuse, so the
                        // requested file is userName plus ".jpg".
                        if (TextUtils.isEmpty(imageFile.getEncryptedFilePath()) || "Paused".equalsIgnoreCase(imageFile.getThumbPath())) {
                            DBEncryptedProfileImage.updateImagePaths(userName+"@203.0.113.20", "Downloading", "Downloading");
                            Intent intent = new Intent(this, DownloadS3UserImageService.class);
                            intent.putExtra("filename", userName + ".jpg");
                            intent.putExtra("jid", userName+"@203.0.113.20");
                            intent.putExtra("userid", userName);
                            intent.putExtra("number", userName);
                            intent.putExtra("isGroup", false);
                            intent.putExtra("isStory", false);
                            intent.putExtra("isProfileImage", true);
                            intent.putExtra("encryptFileExists", false);
                            startService(intent);
                        }
                    }
                } else {
                    // No record exists yet. One is created already marked "Downloading" with an
                    // empty encrypted path, so other screens see a download in progress.
                    DBEncryptedProfileImage newProfileImageFile = new DBEncryptedProfileImage();
                    newProfileImageFile.setUserID(userName);
                    newProfileImageFile.setjID(userName+"@203.0.113.20");
                    newProfileImageFile.setNumber(userName);
                    newProfileImageFile.setCreatedDate(String.valueOf(System.currentTimeMillis()));
                    newProfileImageFile.setGroup(false);
                    newProfileImageFile.setEncryptedFilePath("");
                    newProfileImageFile.setThumbPath("Downloading");
                    newProfileImageFile.save();

                    // The encrypted path was just set to empty, so this check always passes and
                    // the download starts at once.
                    if (TextUtils.isEmpty(newProfileImageFile.getEncryptedFilePath()) || newProfileImageFile.getThumbPath().equalsIgnoreCase("Paused")) {
                        DBEncryptedProfileImage.updateImagePaths(userName+"@203.0.113.20", "Downloading", "Downloading");
                        Intent intent = new Intent(this, DownloadS3UserImageService.class);
                        intent.putExtra("filename", userName + ".jpg");
                        intent.putExtra("jid", userName+"@203.0.113.20");
                        intent.putExtra("userid", userName);
                        intent.putExtra("number", userName);
                        intent.putExtra("isGroup", false);
                        intent.putExtra("isStory", false);
                        intent.putExtra("isProfileImage", true);
                        intent.putExtra("encryptFileExists", false);
                        startService(intent);
                    }
                }
            } else {
                // Stored profile image data takes priority over any encrypted thumbnail.
                ImageUtils.setProfileImage(this, imageView, user);
            }
        }
    }
}
