package com.app.rcn.xmpp;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.app.rcn.R;
import com.app.rcn.database.DBEncryptedProfileImage;
import com.app.rcn.database.DBFile;
import com.app.rcn.database.DBFileEncrypt;
import com.app.rcn.database.DBFileThumb;
import com.app.rcn.database.DBGroupInfo;
import com.app.rcn.database.DBGroupInfoAdmins;
import com.app.rcn.database.DBGroupInfoNickName;
import com.app.rcn.database.DBGroupMuteNotifications;
import com.app.rcn.database.DBMessage;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.encryption.AESEncrypt;
import com.app.rcn.events.GroupAddRemoveEvent;
import com.app.rcn.events.GroupCreatedEvent;
import com.app.rcn.handler.DownloadS3GroupProfileImageService;
import com.app.rcn.handler.DownloadService;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.utils.Constants.TransactionModes;
import com.app.rcn.utils.FileUtils;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.Utils;
import com.app.rcn.views.models.WalletData;
import com.app.rcn.xmpp.extensions.AESExtension;
import com.app.rcn.xmpp.extensions.AudioExtension;
import com.app.rcn.xmpp.extensions.DocumentExtension;
import com.app.rcn.xmpp.extensions.GifExtension;
import com.app.rcn.xmpp.extensions.ImageExtension;
import com.app.rcn.xmpp.extensions.LocationExtension;
import com.app.rcn.xmpp.extensions.QuoteExtension;
import com.app.rcn.xmpp.extensions.StoryExtension;
import com.app.rcn.xmpp.extensions.VideoExtension;
import com.app.rcn.xmpp.extensions.WelcomeExtension;
import com.app.rcn.xmpp.muc.MucGroup;
import com.app.rcn.xmpp.muc.SubscribeListener;
import com.app.rcn.xmpp.xep22.SendDeliverdMessage;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.MessageEventNotificationListener;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomConfiguration;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class SmackConnection implements ConnectionListener, RosterListener, MessageEventNotificationListener,
    SubscribeListener, org.jivesoftware.smack.roster.SubscribeListener {

  private Context context;
  private String groupId;

  public static XMPPTCPConnection xmppTcpConnection;

  private static boolean isInsideFolder(File file, String folder) {
    try {
      String base = new File(folder).getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  class ProcessMessage extends Thread {
    boolean isCarbonMessage;
    Message message;

    @Override
    public void run() {
      super.run();
      try {
        if (message.getType() == Message.Type.error) {
          DBMessage.updateChatFileStatus(message.getStanzaId(), Constants.MessageDeliveryStatus.NotSent);
          return;
        }

        if (message.getStanzaId() != null) {

          List<DBMessage> messageList = DBMessage.getMessageFromMessageId(message.getStanzaId());
          if (messageList != null && messageList.size() > 0) {
            return;
          }
        }

        Date stamp;
        if (message.getStanzaId() != null && checkIfGroupReadReceipt(message)) {
          onGroupChatReadSent(message);
          return;
        } else if (message.getStanzaId() != null && checkIfImageUpdateMessage(message)) {
          String ravnJid = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);
          Resourcepart resourcepart = message.getFrom().getResourceOrEmpty();
          if (resourcepart != null && resourcepart.toString().equalsIgnoreCase(ravnJid + "@203.0.113.10")) {
            return;
          }
          String body = message.getBody();
          if (TextUtils.isEmpty(body)) {
            return;
          }
          try {
            JSONObject object = new JSONObject(body);
            String thumPath = object.optString("thumbPath");
            String encPath = object.optString("encPath");
            String phoneNumber = object.optString("phoneNumber");
            boolean isGroup = message.getType() == Message.Type.groupchat;
            if (!thumPath.contains(".thumbs")) {
              thumPath = "/storage/emulated/0/ravn/.thumbs/" + thumPath;
            }
            if (!encPath.contains("folder/images")) {
              encPath = "/storage/emulated/0/ravn/folder/images/" + encPath;
            }

            File thumbFile = new File(thumPath);
            File encFile = new File(encPath);
            Utils.showDebugLog((isGroup ? "Group" : "User") + ", thumb=" + thumbFile.getPath() + ", enc=" + encFile.getPath());
            if (thumbFile.exists() && isInsideFolder(thumbFile, "/storage/emulated/0/ravn/.thumbs")) {
              thumbFile.delete();
            }
            if (encFile.exists() && isInsideFolder(encFile, "/storage/emulated/0/ravn/folder/images")) {
              encFile.delete();
            }

            if (isGroup) {
              String filename = DBFileEncrypt.findFileId(phoneNumber.split(".jpg")[0].replace("GP_", ""));
              int size = (int) context.getResources().getDimension(R.dimen._200jdp);
              AppController.getInstance().getBitmapCache().remove(key(filename, size));
              DBFileEncrypt.updateImagePaths(phoneNumber.split(".jpg")[0].replace("GP_", ""), "", "");
              broadcastUpdateGroupImage();
            } else {
              int size = (int) context.getResources().getDimension(R.dimen._200jdp);
              AppController.getInstance().getBitmapCache().remove(key(phoneNumber, size));

              DBEncryptedProfileImage.updateImagePaths(phoneNumber + "@" + "203.0.113.10", "", "");
              broadcastUpdatedUserImage();
            }
          } catch (Exception e) {

          }
          return;
        } else if (message.getStanzaId() != null && checkIfNameUpdateMessage(message)) {
          String body = message.getBody();
          if (TextUtils.isEmpty(body)) {
            return;
          }
          try {
            JSONObject object = new JSONObject(body);
            String name = object.optString("name");
            String phoneNumber = object.optString("phoneNumber");
            if (!TextUtils.isEmpty(phoneNumber)) {
              DBRavnUser dbRavnUser = DBRavnUser.ravnUserOfUserName(phoneNumber);
              if (dbRavnUser != null) {
                DBRavnUser.updateUserName(dbRavnUser.getPhoneNumber(), name);
              }
            }
          } catch (Exception e) {

          }
          return;
        } else if (message.getStanzaId() != null && checkIfGroupJoinedMessage(message)) {
          String body = message.getBody();
          if (TextUtils.isEmpty(body)) {
            return;
          }
          try {
            JSONObject object = new JSONObject(body);
            String groupId = object.optString("groupId");

            List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);

            if (xmppTcpConnection == null) {
              return;
            }
            if (!xmppTcpConnection.isConnected()) {
              return;
            }

            MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
            MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                .getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupId + "@muclight.203.0.113.10")));
            MUCLightRoomConfiguration configuration = multiUserChatLight.getConfiguration();
            String description = configuration.getSubject();
            String roomName = configuration.getRoomName();
            if (!groupId.equals(context.getResources().getString(R.string.ravn_community))
                && !groupId.equals(context.getResources().getString(R.string.crypto_talk))
                && !groupId.equals(context.getResources().getString(R.string.ensegundos))) {
              HashMap<Jid, MUCLightAffiliation> members = multiUserChatLight.getAffiliations();
              Set<Jid> jids = members.keySet();
              Iterator<Jid> mucOccupants = jids.iterator();
              JSONArray resultArray = new JSONArray();

              while (mucOccupants.hasNext()) {
                Jid occupant = mucOccupants.next();
                MUCLightAffiliation affiliation = members.get(occupant);
                if (affiliation.equals(MUCLightAffiliation.owner)) {
                  String admin = occupant.getLocalpartOrNull().toString();
                  if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                    resultArray.put(occupant.getLocalpartOrNull().toString());
                } else {
                  if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                    resultArray.put(occupant.getLocalpartOrNull().toString());
                }
              }

              if (groupInfoList.size() > 0) {
                DBGroupInfo groupInfo = groupInfoList.get(0);
                DBGroupInfo.updateGroupMembers(groupInfo.getGroupId(), resultArray.toString());
              } else {
                if (DBGroupInfo.getGroupInfo(groupId) != null) {
                  DBGroupInfo.updateGroupImageUpdateTime(groupId,
                      "https://storage.example/files/GP_" + groupId + ".jpg");
                  DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                }
              }
            }

          } catch (Exception e) {

          }
          return;
        } else if (hasDelayInformation(message)) {
          DelayInformation delayInformation = (DelayInformation) message.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
          stamp = delayInformation.getStamp();
        } else {
          stamp = new Date();
        }

        long timedif = PreferenceManager.getDefaultSharedPreferences(context).getLong("com.app.rcn.offlinetimedelta", 0);
        if (timedif < 0)
          PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.app.rcn.offlinetime", System.currentTimeMillis() - timedif)
              .apply();
        else
          PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.app.rcn.offlinetime", System.currentTimeMillis() + timedif)
              .apply();

        if (message.getType() != Message.Type.chat && !message.getType().equals(Message.Type.normal)) {

          if (message.getType() == Message.Type.groupchat) {

            String email = PreferenceManager.getDefaultSharedPreferences(context).getString("ravn_jid", null);

            if (message.getBody() != null) {

              String fileName = null;
              String fileId = null;
              String fileSize = null;
              String mimeType = "";
              DBFileThumb fileThumb = new DBFileThumb();
              DBMessage dbmsg = new DBMessage();
              dbmsg.setSent(Constants.MessageDeliveryStatus.Sent);
              dbmsg.setSeen(false);
              dbmsg.setMyMsg(false);
              dbmsg.setDate(stamp);
              dbmsg.setGroup(true);
              dbmsg.setFromId("");
              dbmsg.setMessageId(message.getStanzaId());
              if (message.getFrom() == null)
                return;
              Jid from = message.getFrom();
              try {
                if (from.getResourceOrNull() != null)
                  dbmsg.setFromId(JidCreate.bareFrom(from.getResourceOrNull() + "").getLocalpartOrNull().toString());
              } catch (XmppStringprepException e) {
                Utils.reportException(e);
              }
              if (from.getLocalpartOrNull() != null)
                dbmsg.setNumber(from.getLocalpartOrNull().toString());

              // Handle changed group settings
              if (message.hasExtension("x", "urn:xmpp:muclight:0#configuration")) {
                MUCLightElements.ConfigurationsChangeExtension extension = MUCLightElements.ConfigurationsChangeExtension
                    .from(message);
                String roomName = extension.getRoomName();

                String description = extension.getSubject();
                if (!TextUtils.isEmpty(roomName) && !TextUtils.isEmpty(dbmsg.getNumber())) {
                  DBGroupInfo.updateGroupName(dbmsg.getNumber(), roomName);
                }

                if (!TextUtils.isEmpty(description) && !TextUtils.isEmpty(dbmsg.getNumber())) {
                  DBGroupInfo.updateGroupLastMessageTime(dbmsg.getNumber(), description);
                }
                String packetId = message.getFrom() + "_" + System.currentTimeMillis();

                sendLoadRoomBroadcast(dbmsg.getNumber(), packetId);
              } else if (message.hasExtension("x", "urn:xmpp:muclight:0#affiliations")) {
                MUCLightElements.AffiliationsChangeExtension extension = MUCLightElements.AffiliationsChangeExtension.from(message);

                String groupId = dbmsg.getNumber();

                List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                if (groupInfoList.size() == 0) {
                  // Group not known yet: load its configuration and members and fetch its image
                  try {
                    if (xmppTcpConnection == null) {
                      return;
                    }
                    if (!xmppTcpConnection.isConnected()) {
                      return;
                    }
                    MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                    MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                        .getMultiUserChatLight(JidCreate.entityBareFrom(JidCreate.entityBareFrom(groupId + "@muclight.203.0.113.10")));
                    MUCLightRoomConfiguration configuration = multiUserChatLight.getConfiguration();
                    String description = configuration.getSubject();
                    String roomName = configuration.getRoomName();
                    JSONArray resultArray = new JSONArray();
                    String groupAdmin = "";
                    if (!groupId.equals(context.getResources().getString(R.string.ravn_community))
                        && !groupId.equals(context.getResources().getString(R.string.crypto_talk))
                        && !groupId.equals(context.getResources().getString(R.string.ensegundos))) {
                      HashMap<Jid, MUCLightAffiliation> members = multiUserChatLight.getAffiliations();
                      for (Jid occupant : members.keySet()) {
                        if (members.get(occupant).equals(MUCLightAffiliation.owner)) {
                          groupAdmin = occupant.getLocalpartOrNull().toString();
                          if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                            resultArray.put(occupant.getLocalpartOrNull().toString());
                        } else {
                          if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                            resultArray.put(occupant.getLocalpartOrNull().toString());
                        }
                      }
                    } else {
                      resultArray.put("ravnadmin");
                      groupAdmin = "ravnadmin";
                    }
                    if (groupInfoList.size() > 0) {
                      DBGroupInfo.updateGroupMembers(groupId, resultArray.toString());
                      EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                    } else {
                      if (DBGroupInfo.getGroupInfo(groupId) != null && DBGroupInfo.getGroupInfo(groupId).size() != 0) {
                        DBGroupInfo.updateGroupImageUpdateTime(groupId,
                            "https://storage.example/files/GP_" + groupId + ".jpg");
                        DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                      } else if (DBGroupInfo.getGroupInfo(groupId) != null && DBGroupInfo.getGroupInfo(groupId).size() == 0) {
                        DBGroupInfo group_info = new DBGroupInfo(roomName, resultArray.toString(), groupAdmin, groupId, description);
                        group_info.setLastMessageTime(TextUtils.isEmpty(description) ? "" : description);
                        group_info.save();
                        new DBGroupMuteNotifications(groupId, 0).save();
                        new DBGroupInfoNickName(groupId, roomName).save();
                      }
                      DBFileEncrypt encrypt = new DBFileEncrypt();
                      encrypt.setMessageID(groupId);
                      encrypt.setStory(false);
                      encrypt.setCreatedDate(String.valueOf(stamp.getTime()));
                      encrypt.setFileType("jpg");
                      encrypt.setThumbPath("Downloading");
                      encrypt.setEncryptedFilePath("Downloading");
                      encrypt.save();
                      Intent intent = new Intent(context, DownloadS3GroupProfileImageService.class);
                      intent.putExtra("filename", "GP_" + groupId + ".jpg");
                      intent.putExtra("message_id", Long.parseLong(groupId));
                      intent.putExtra("isGroup", true);
                      intent.putExtra("isStory", false);
                      intent.putExtra("encryptFileExists", false);
                      context.startService(intent);
                    }
                    String packetId = message.getFrom() + "_" + System.currentTimeMillis();
                    sendLoadRoomBroadcast(groupId, packetId);
                    EventBus.getDefault().post(new GroupCreatedEvent(groupId));
                  } catch (Exception e) {
                  }
                  return;
                } else {
                  HashMap<Jid, MUCLightAffiliation> map = extension.getAffiliations();
                  Set<Jid> set = map.keySet();
                  Iterator<Jid> mucmembers = set.iterator();
                  if (set.size() >= 1) {
                    while (mucmembers.hasNext()) {
                      DBGroupInfo dbGroupInfo = DBGroupInfo.getGroupInfo(groupId).get(0);
                      Jid occupants = mucmembers.next();
                      MUCLightAffiliation affiliation = map.get(occupants);
                      String mucMember = occupants.getLocalpartOrNull().toString();
                      if (affiliation.equals(MUCLightAffiliation.none)) {
                        String memberGroupId = dbGroupInfo.getGroupMembers();
                        try {
                          JSONArray jsonArray = new JSONArray(memberGroupId);
                          for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.get(i).toString().equalsIgnoreCase(mucMember)) {
                              jsonArray.remove(i);
                              DBGroupInfo.updateGroupMembers(groupId, jsonArray.toString());
                              break;
                            }
                          }
                          EventBus.getDefault().post(new GroupAddRemoveEvent(false, groupId));

                          new Thread(new Runnable() {
                            @Override
                            public void run() {
                              getAffiliation(groupId);
                            }
                          }).start();

                        } catch (JSONException e) {
                        }

                      } else if (affiliation.equals(MUCLightAffiliation.member)) {
                        // member added to the group
                        String memberGroupId = dbGroupInfo.getGroupMembers();
                        try {
                          JSONArray jsonArray = new JSONArray(memberGroupId);
                          if (!jsonArray.toString().contains(mucMember))
                            jsonArray.put(mucMember);
                          DBGroupInfo.updateGroupMembers(groupId, jsonArray.toString());
                          EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                          new Thread(new Runnable() {
                            @Override
                            public void run() {
                              MucGroup group = new MucGroup();
                              group.loadRoomsWhenAffiliationChanged(SmackConnection.this, groupId);
                            }
                          }).start();
                        } catch (JSONException e) {
                          Utils.reportException(e);
                        }
                      }
                    }
                  } else {
                    try {
                      String sGroupId = dbmsg.getNumber();
                      String bareGroupJid = sGroupId + "@muclight.203.0.113.10";
                      if (xmppTcpConnection == null) {
                        return;
                      }

                      if (!xmppTcpConnection.isConnected()) {
                        return;
                      }
                      MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                      MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                          .getMultiUserChatLight(JidCreate.entityBareFrom(bareGroupJid));
                      MUCLightRoomInfo info = multiUserChatLight.getFullInfo();
                      String roomName = info.getConfiguration().getRoomName();
                      String description = info.getConfiguration().getSubject();

                      HashMap<Jid, MUCLightAffiliation> members = info.getOccupants();
                      Set<Jid> jids = members.keySet();
                      Iterator<Jid> mucOccupants = jids.iterator();
                      JSONArray resultArray = new JSONArray();
                      String groupAdmin = "";

                      while (mucOccupants.hasNext()) {
                        Jid occupant = mucOccupants.next();
                        MUCLightAffiliation affiliation = members.get(occupant);
                        if (affiliation.equals(MUCLightAffiliation.owner)) {
                          groupAdmin = occupant.getLocalpartOrNull().toString();
                          if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                            resultArray.put(occupant.getLocalpartOrNull().toString());
                        } else {
                          if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                            resultArray.put(occupant.getLocalpartOrNull().toString());
                        }
                      }

                      DBGroupInfo.updateGroupAdmin(groupId, groupAdmin);
                      DBGroupInfo.updateGroupName(groupId, roomName);
                      DBGroupInfo.updateGroupLastMessageTime(groupId, description);
                      DBGroupInfo.updateGroupMembers(groupId, resultArray.toString());
                      DBGroupInfo.updateGroupDesc(groupId, description);

                      EventBus.getDefault().post(new GroupAddRemoveEvent(true, groupId));
                    } catch (Exception e) {
                      Utils.reportException(e);
                    }
                  }
                }
                return;
              }

              if (email == null)
                return;

              if (dbmsg.getFromId().equals(email))
                return;

              if (message.getBody() != null && !message.getBody().equals("")) {
                String msgBody = message.getBody();
                if (message.hasExtension("aesencryption", "jabber:AES")) {
                  AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                  try {
                    AESExtension el = (AESExtension) message.getExtension("aesencryption", "jabber:AES");
                    String isEncyption = el.isEncryptionOn();
                    if (isEncyption.equals("1")) {
                      String text = el.getText();
                      msgBody = aes.decrypt(text);
                    }
                  } catch (ClassCastException e) {
                    StandardExtensionElement el = (StandardExtensionElement) message.getExtension("aesencryption", "jabber:AES");
                    String isEncyption = el.getFirstElement("isEncryptionOn").getText();
                    if (isEncyption.equals("1")) {
                      String text = el.getText();
                      msgBody = aes.decrypt(text);
                    }
                  } catch (Exception e) {
                    msgBody = aes.decrypt(message.getBody());
                  }
                }

                if (msgBody.contains("has banned from this group")) {
                  String[] split = msgBody.split(" ");
                  String user = split[0];
                  if (!TextUtils.isEmpty(user)) {
                    DBRavnUser ravnUser = DBRavnUser.ravnUserByUserName(user);
                    if (ravnUser != null) {
                      DBMessage.deleteAllStaticGroupMessageofNumber(AppController.getInstance(), ravnUser.getPhoneNumber(), dbmsg.getNumber());
                      setBanMessage(dbmsg.getNumber(), msgBody);
                      return;
                    } else {
                      setBanMessage(dbmsg.getNumber(), msgBody);
                      return;
                    }
                  }
                }
                if (msgBody.contains("added as sub admin by")) {
                  String[] split = msgBody.split(" ");
                  String user = split[0];
                  if (!TextUtils.isEmpty(user)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(user);
                    stringBuilder.append(",");
                    String group_id = message.getFrom().getLocalpartOrNull().toString();
                    if (DBGroupInfoAdmins.getGroupInfo(group_id) != null) {
                      DBGroupInfoAdmins.updateGroupAdmins(group_id, stringBuilder.toString());
                    } else {
                      DBGroupInfoAdmins dbGroupInfoAdmins = new DBGroupInfoAdmins(group_id, stringBuilder.toString());
                      dbGroupInfoAdmins.save();
                    }
                    String fromResource = message.getFrom().getResourceOrEmpty().toString();
                    String admin = Utils.getPlainJid(fromResource);
                    setAdminMessage(group_id, msgBody, admin);
                    sendBroadcastGroupAdmin(user);
                    return;
                  }
                }
                if (msgBody.contains("has removed from this group")) {
                  String[] split = msgBody.split(" ");
                  String user = split[0];
                  if (!TextUtils.isEmpty(user)) {
                    String groupId = message.getFrom().getLocalpartOrNull().toString();
                    List<DBGroupInfo> groupInfoList = DBGroupInfo.getGroupInfo(groupId);
                    DBGroupInfoAdmins dbGroupInfoAdmins = DBGroupInfoAdmins.getGroupInfo(groupId);
                    List<String> adminList = null;

                    if (dbGroupInfoAdmins != null) {
                      String[] admins = dbGroupInfoAdmins.getAdmins().replace("\"", "").replace(",", ", ").split("\\s*,\\s*");
                      adminList = new LinkedList<>(Arrays.asList(admins));

                      for (int i = 0; i < adminList.size(); i++) {
                        if (user.equalsIgnoreCase((String) adminList.get(i))) {
                          adminList.remove(i);
                          break;
                        }
                      }
                      DBGroupInfoAdmins.updateGroupAdmins(groupId, adminList.toString());
                    }

                    if (groupInfoList != null) {
                      DBGroupInfo dbGroupInfo = groupInfoList.get(0);
                      String groupMembers = dbGroupInfo.getGroupMembers();
                      String[] members = groupMembers.replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ").split("\\s*,\\s*");
                      List<String> memberList = new LinkedList<>(Arrays.asList(members));
                      for (int i = 0; i < memberList.size(); i++) {
                        if (user.equalsIgnoreCase((String) memberList.get(i))) {
                          memberList.remove(i);
                          break;
                        }
                      }
                      Log.e("size", memberList.toString());
                      DBGroupInfo.updateGroupMembers(groupId, memberList.toString());
                    }
                  }
                }

                if (message.hasExtension("location", "jabber:location")) {
                  AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                  LocationExtension el = (LocationExtension) message.getExtension("location", "jabber:location");

                  String latitude = el.getLat();
                  String longitude = el.getLng();
                  String address = el.getAddress();

                  latitude = aes.decrypt(latitude);

                  longitude = aes.decrypt(longitude);

                  address = aes.decrypt(address);

                  JSONObject locationObject = new JSONObject();
                  locationObject.accumulate("lat", latitude);
                  locationObject.accumulate("lng", longitude);
                  locationObject.accumulate("locAddress", address);
                  dbmsg.setMsg(locationObject.toString());
                  mimeType = "location";
                  dbmsg.setMimeType("location");
                } else if (message.hasExtension("image", "jabber:image")) {
                  mimeType = "jpg";
                  ImageExtension el = (ImageExtension) message.getExtension("image", "jabber:image");
                  fileId = el.getToken();

                  String localUri = el.getUrl();
                  String thumbData = el.getThumb();
                  String msg = el.getMessage();

                  dbmsg.setMsg(localUri);

                  fileThumb.setThumbData(thumbData);
                  fileName = new File(localUri).getName();
                } else if (message.hasExtension("gif", "jabber:gif")) {
                  mimeType = "gif";
                  GifExtension el = (GifExtension) message.getExtension("gif", "jabber:gif");
                  fileId = el.getToken();

                  String localUri = el.getUrl();
                  String thumbData = el.getThumb();
                  String msg = el.getMessage();

                  dbmsg.setMsg(localUri);
                  dbmsg.setMimeType("gif");

                  fileThumb.setThumbData(thumbData);
                  fileName = new File(localUri).getName();
                } else if (message.hasExtension("video", "jabber:video")) {
                  mimeType = "mp4";
                  VideoExtension el = (VideoExtension) message.getExtension("video", "jabber:video");
                  fileId = el.getToken();

                  String localUri = el.getUrl();
                  String msg = el.getMessage();

                  dbmsg.setMsg(localUri);

                  fileName = new File(localUri).getName();

                  fileThumb.setThumbData(el.getThumbnail());
                } else if (message.hasExtension("audio", "jabber:audio")) {
                  mimeType = "3gp";
                  AudioExtension el = (AudioExtension) message.getExtension("audio", "jabber:audio");
                  fileId = el.getToken();

                  String localUri = el.getUrl();
                  fileSize = el.getSize();
                  dbmsg.setMsg(localUri);

                  fileName = FileUtils.getAudioFileName();

                } else if (message.hasExtension("document", "jabber:document")) {
                  mimeType = "pdf";
                  DocumentExtension el = (DocumentExtension) message.getExtension("document", "jabber:document");
                  fileId = el.getToken();

                  String localUri = el.getUrl();
                  String msg = el.getMessage();
                  fileSize = el.getSize();
                  dbmsg.setMsg(localUri);

                  fileName = FileUtils.getImageFileName(mimeType);
                } else if (message.hasExtension("welcomeencryption", "jabber:welcome")) {
                  WelcomeExtension el = (WelcomeExtension) message.getExtension("welcomeencryption", "jabber:welcome");
                  String text = el.getText();

                  AESEncrypt aes = AppController.getInstance().getAesEncrypt();
                  try {
                    if (el.isEncryptionOn().equals("1")) {
                      String decryptv = aes.decrypt(text);
                      String[] splitv = decryptv.split("~~~~~");
                      String lastString = splitv[splitv.length - 1];
                      dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                    } else {
                      String[] splitv = text.split("~~~~~");
                      String lastString = splitv[splitv.length - 1];
                      dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                    }
                  } catch (Exception e) {
                    String decryptv = aes.decrypt(text);
                    String[] splitv = decryptv.split("~~~~~");
                    String lastString = splitv[splitv.length - 1];
                    dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : null);
                  }
                  mimeType = "info";
                  dbmsg.setMimeType("info");
                  dbmsg.setSeen(true);
                  dbmsg.setSent(Constants.MessageDeliveryStatus.Sent);
                } else if (message.hasExtension("quote", "jabber:quote")) {
                  QuoteExtension el = (QuoteExtension) message.getExtension("quote", "jabber:quote");
                  el.getUrl();
                  String quotedMessage = el.getMessage();
                  String quotedMessageId = el.getMessageId();
                  String quotedMessageType = el.getMimeType();
                  AESEncrypt aes = AppController.getInstance().getAesEncrypt();

                  try {
                    if (el.getIsEncryptionOn().equals("1")) {
                      quotedMessage = aes.decrypt(quotedMessage);
                      dbmsg.setMsg(quotedMessage);
                    } else {
                      dbmsg.setMsg(quotedMessage);
                    }
                  } catch (Exception e) {
                    quotedMessage = aes.decrypt(quotedMessage);
                    dbmsg.setMsg(quotedMessage);
                  }
                  dbmsg.setMimeType("quote");
                } else if (msgBody.startsWith("!!!IMAGE!!!")) {
                  mimeType = "jpg";
                  String json = msgBody.substring(11);

                  try {
                    JSONObject jsonObject = new JSONObject(json);
                    fileId = jsonObject.getString("token");
                    dbmsg.setMsg(jsonObject.getString("message"));

                    fileName = FileUtils.getImageFileName(mimeType);

                  } catch (JSONException e) {
                    Utils.reportException(e);
                  }
                } else if (msgBody.startsWith("!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!")) {
                  mimeType = "jpg";
                  String json = msgBody.substring(39);

                  try {
                    JSONObject jsonObject = new JSONObject(json);
                    fileId = jsonObject.getString("token");
                    String message = jsonObject.getString("message");
                    String decryptv = message;
                    String[] splitv = decryptv.split("~~~~~");
                    String lastString = splitv[splitv.length - 1];
                    dbmsg.setMsg(splitv.length >= 2 ? splitv[splitv.length - 2] : message);

                    fileName = FileUtils.getImageFileName(mimeType);

                  } catch (JSONException e) {
                    Utils.reportException(e);
                  }
                } else if (msgBody.startsWith("!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!")) {
                  mimeType = "mp4";
                  String json = msgBody.substring(40);

                  try {
                    JSONObject jsonObject = new JSONObject(json);
                    fileId = jsonObject.getString("token");
                    String message = jsonObject.getString("message");
                    String[] splitv = message.split("~~~~~");
                    String lastString = splitv[splitv.length - 1];
                    if (splitv.length >= 2) {
                      message = splitv[splitv.length - 2];
                    }
                    dbmsg.setMsg(message);

                    fileName = new File(message).getName();
                  } catch (JSONException e) {
                    Utils.reportException(e);
                  }
                } else if (msgBody.startsWith("!!!PDF!!!")) {
                  mimeType = "pdf";
                  String json = msgBody.substring(9);
                  try {
                    JSONObject jsonObject = new JSONObject(json);
                    fileId = jsonObject.getString("token");
                    dbmsg.setMsg(jsonObject.getString("message"));

                    fileName = FileUtils.getImageFileName(mimeType);

                  } catch (JSONException e) {
                    Utils.reportException(e);
                  }
                } else if (msgBody.startsWith("!!!AUDIO!!!")) {
                  mimeType = "3gp";
                  String json = msgBody.substring(11);
                  try {
                    JSONObject jsonObject = new JSONObject(json);
                    fileId = jsonObject.getString("token");
                    dbmsg.setMsg(jsonObject.getString("message"));

                    fileName = FileUtils.getAudioFileName();

                  } catch (JSONException e) {
                    Utils.reportException(e);
                  }
                } else if (msgBody.startsWith("!!!QUOTE!!!")) {
                  String convertRoomMessage = "";
                  mimeType = "quote";
                  String[] split = msgBody.split("~~~~~");

                  convertRoomMessage = split[split.length - 1];
                  String finalBody = split.length >= 2 ? split[split.length - 1] : msgBody;
                  dbmsg.setMsg(finalBody);
                  dbmsg.setMimeType("quote");
                } else {
                  String convertRoomMessage = "";
                  String[] split = msgBody.split("~~~~~");

                  convertRoomMessage = split[split.length - 1];

                  String finalBody = split.length >= 2 ? split[split.length - 2] : msgBody;
                  dbmsg.setMsg(finalBody);
                  if (message.getSubject("en") != null && message.getSubject("en").equals("!!!GBOARD!!!")) {
                    dbmsg.setMimeType("gboard");
                  }
                  if (message.getSubject("en") != null && message.getSubject("en").equals("!!!STORY_REPLY!!!")) {
                    dbmsg.setMimeType("story_mime");
                  }

                  if (!TextUtils.isEmpty(message.getSubject("msgId"))) {
                    dbmsg.setBroadcastMessageId(message.getSubject("msgId"));
                  }
                }

                if (fileName != null && fileId != null) {
                  DBFile file = new DBFile();
                  file.setFolder(dbmsg.getNumber());
                  file.setToken(fileId);
                  file.setMimeType(mimeType);
                  file.setName(dbmsg.getMsg());
                  if (!TextUtils.isEmpty(fileSize))
                    file.setFileSize(fileSize);

                  if (stamp != null)
                    file.setDateInMillis(String.valueOf(stamp.getTime()));
                  else
                    file.setDateInMillis(String.valueOf(System.currentTimeMillis()));
                  file.save();
                  dbmsg.setFileId(file.getId());
                }

                if (!msgBody.startsWith("!!!AUDIO!!!")) {
                  fileThumb.setFileId(String.valueOf(dbmsg.getFileId()));
                  fileThumb.setMessageID(String.valueOf(dbmsg.getMessageId()));
                  fileThumb.save();
                }

                try {

                  String bareGroupJid = dbmsg.getNumber() + "@muclight.203.0.113.10";
                  if (xmppTcpConnection == null) {
                    return;
                  }

                  if (!xmppTcpConnection.isConnected()) {
                    return;
                  }
                  MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(xmppTcpConnection);
                  MultiUserChatLight multiUserChatLight = multiUserChatLightManager
                      .getMultiUserChatLight(JidCreate.entityBareFrom(bareGroupJid));
                  MUCLightRoomInfo info = multiUserChatLight.getFullInfo();
                  String eventBody = multiUserChatLight.getConfiguration().getSubject();

                  String dbName = info.getConfiguration().getRoomName();

                  HashMap<Jid, MUCLightAffiliation> members = info.getOccupants();
                  Set<Jid> jids = members.keySet();
                  Iterator<Jid> mucOccupants = jids.iterator();
                  JSONArray resultArray = new JSONArray();
                  String groupAdmin = "";

                  while (mucOccupants.hasNext()) {
                    Jid occupant = mucOccupants.next();
                    MUCLightAffiliation affiliation = members.get(occupant);
                    if (affiliation.equals(MUCLightAffiliation.owner)) {
                      groupAdmin = occupant.getLocalpartOrNull().toString();
                      if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                        resultArray.put(occupant.getLocalpartOrNull().toString());
                    } else {
                      if (!occupant.getLocalpartOrNull().toString().contains("admin"))
                        resultArray.put(occupant.getLocalpartOrNull().toString());
                    }
                  }

                  if (com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()) != null
                      && com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).size() == 0) {
                    DBGroupInfo group_info = new DBGroupInfo(dbName, resultArray.toString(), groupAdmin, dbmsg.getNumber(), eventBody);

                    group_info.setLastMessageTime(TextUtils.isEmpty(eventBody) ? "" : eventBody);
                    group_info.save();

                    DBGroupMuteNotifications dbGroupMuteNotifications = new DBGroupMuteNotifications(dbmsg.getNumber(), 0);
                    dbGroupMuteNotifications.save();

                    DBGroupInfoNickName dbGroupInfoNickName = new DBGroupInfoNickName(dbmsg.getNumber(), dbName);
                    dbGroupInfoNickName.save();
                  }
                  dbmsg.save();

                  if (com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).size() > 0) {
                    if (!dbmsg.isMyMsg() && !dbmsg.isDelivered()) {
                      com.app.rcn.database.DBGroupInfo groupInfo = com.app.rcn.database.DBGroupInfo.getGroupInfo(dbmsg.getNumber()).get(0);
                      sendGroupChatDeliveryStatus(groupInfo.getName(), groupInfo.getGroupId() + "@muclight.203.0.113.10", 5,
                          String.valueOf(dbmsg.getMessageId()), message.getStanzaId());
                    }
                  }

                  DBMessage.updateDeliveredStatus(dbmsg.getMessageId());
                  if (fileName != null && fileId != null) {
                    if (!msgBody.startsWith("!!!STORY_IMAGE!!!")) {
                      DBFileEncrypt encrypt = new DBFileEncrypt();
                      encrypt.setFileId(String.valueOf(dbmsg.getFileId()));
                      encrypt.setMessageID(String.valueOf(dbmsg.getMessageId()));
                      encrypt.setEncryptedFilePath("Downloading");
                      encrypt.setThumbPath("Downloading");
                      encrypt.setCreatedDate(String.valueOf(dbmsg.getDate().getTime()));
                      encrypt.setFileType(mimeType);
                      encrypt.setStory(false);
                      encrypt.save();
                      broadcastReceivedGroupMessage(dbmsg.getId(), dbmsg.getNumber());
                    }

                    Intent intent = new Intent(AppController.getInstance(), DownloadService.class);
                    if (!msgBody.startsWith("!!!AUDIO!!!")) {
                      final String thumbStrig = DBFileThumb.getThumbFromFileId(String.valueOf(dbmsg.getFileId()));
                      if (!TextUtils.isEmpty(thumbStrig) && !thumbStrig.toLowerCase().contains("null"))
                        intent.putExtra("thumb", thumbStrig.substring(dbmsg.getMsg().lastIndexOf("/") + 1));
                    }

                    intent.putExtra("filename", dbmsg.getMsg().substring(dbmsg.getMsg().lastIndexOf("/") + 1));
                    intent.putExtra("message_id", dbmsg.getId());
                    intent.putExtra("isGroup", true);
                    intent.putExtra("isStory", false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                      if (Utils.isApplicationBroughtToBackground(AppController.getInstance())) {
                        DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                      } else
                        AppController.getInstance().startService(intent);
                    } else {
                      AppController.getInstance().startService(intent);
                    }
                    showNotificationForMessage(dbmsg);
                    return;
                  }
                  broadcastReceivedGroupMessage(dbmsg.getId(), dbmsg.getNumber());
                  showNotificationForMessage(dbmsg);
                } catch (Exception e) {
                  Utils.reportException(e);
                }
              }
            }
          }
          return;
        }

        MessageEvent event = null;

        if (message.getBody() != null) {

          if (message.getBody().equals("accepted_request_via_link")) {

            approveRoster(message.getFrom().getLocalpartOrNull().toString(), "", true);
            return;
          } else {
            String num = "";
            String fileName = null;
            String fileId = null;
            String fileSize = null;
            String mimeType = "";
            DBFileThumb fileThumb = new DBFileThumb();

            DBMessage dbmsh = new DBMessage();
            dbmsh.setSent(Constants.MessageDeliveryStatus.Sent);
            dbmsh.setSeen(false);
            dbmsh.setMyMsg(isCarbonMessage);
            dbmsh.setDate(stamp);
            dbmsh.setDelivered(false);
            dbmsh.setMessageId(message.getStanzaId());

            String sTo = "";
            if (isCarbonMessage) {
              sTo = message.getTo().toString();
            } else {
              sTo = message.getFrom().toString();
            }
            if (sTo.contains("@")) {
              String[] splitId = sTo.split("@");
              num = splitId[0];
            }
            String sFrom = message.getFrom().toString();
            String sKeyTo = message.getTo().toString();

            Log.e("ProcessMessage", sFrom + " -> " + sKeyTo);


            DBRavnUser ravnUser = null;
            if (sFrom.equals(sKeyTo)) {

              return;
            }

            String stanzaid = message.getStanzaId();

            dbmsh.setNumber(num);
            dbmsh.setFromId(num);
            dbmsh.setIsStory(false);

            new SendDeliverdMessage(stanzaid, sTo).sendMessage();
            String messageFromXMPPMessage = message.getBody();

            if ("wallet@203.0.113.10".equals(sFrom)) {
              if (TextUtils.isEmpty(messageFromXMPPMessage)) {
                return;
              }
              JSONObject jsonObject;
              try {
                jsonObject = new JSONObject(messageFromXMPPMessage);
                JSONObject walletObject = jsonObject.getJSONObject("wallet");
                WalletData walletData = new Gson().fromJson(walletObject.toString(), WalletData.class);
                if (walletData != null) {
                  String message_id = walletData.getMessage_id();
                  String currency = walletData.getCurrency();
                  String amount = walletData.getAmount();
                  String invoice_link = walletData.getInvoice_link();
                  String sender_jid = walletData.getSender_jid();
                  String transaction_id = walletData.getTransaction_id();
                  String transaction_type = walletData.getTransaction_type();
                  String remarks = walletData.getRemarks();
                  String receiver_jid = walletData.getReceiver_jid();
                  String receiver_mobile_number = walletData.getReceiver_mobile_number();
                  String transcation_time = walletData.getTranscation_time();
                  dbmsh.setMessageId(message_id);
                  if (transaction_type.equals(String.valueOf(TransactionModes.SEND_MONEY.ordinal()))) {
                    mimeType = "money";
                    sender_jid = StringUtils.removeDomain(sender_jid);
                    receiver_jid = StringUtils.removeDomain(receiver_jid);
                    if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                      dbmsh.setMyMsg(true);
                    }
                    dbmsh.setFromId(sender_jid);
                    dbmsh.setNumber(receiver_jid);
                    dbmsh.setMimeType("money");
                  } else if (transaction_type.equals(String.valueOf(TransactionModes.REQUEST_MONEY.ordinal()))) {
                    mimeType = "money";
                    sender_jid = StringUtils.removeDomain(sender_jid);
                    receiver_jid = StringUtils.removeDomain(receiver_jid);
                    if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                      dbmsh.setMyMsg(true);
                    }
                    dbmsh.setFromId(sender_jid);
                    dbmsh.setNumber(receiver_jid);
                    dbmsh.setMimeType("money");
                  } else if (transaction_type.equals(String.valueOf(TransactionModes.REQUESTED.ordinal()))) {
                    mimeType = "money";
                    sender_jid = StringUtils.removeDomain(sender_jid);
                    receiver_jid = StringUtils.removeDomain(receiver_jid);
                    if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                      dbmsh.setMyMsg(true);
                    }
                    dbmsh.setFromId(sender_jid);
                    receiver_jid = "wallet@203.0.113.10".equals(sender_jid) ? receiver_jid : sender_jid;
                    dbmsh.setNumber(receiver_jid);
                    dbmsh.setMimeType("money");

                  } else if (transaction_type.equals(String.valueOf(TransactionModes.RECEIVED_MONEY.ordinal()))) {

                    if (!TextUtils.isEmpty(message_id)) {
                      sender_jid = StringUtils.removeDomain(sender_jid);
                      receiver_jid = StringUtils.removeDomain(receiver_jid);
                      DBMessage dbMessage = DBMessage.getMessageByMessageId(message_id);
                      if (dbMessage != null) {
                        DBMessage.deleteMessage(String.valueOf(dbMessage.getId()));
                        String uniqueId = StringUtils.removeDomain(receiver_jid) + "_" + System.currentTimeMillis();
                        dbmsh.setMessageId(uniqueId);
                      }
                      if (sender_jid.equals(AppController.getInstance().getMyUserId())) {
                        dbmsh.setMyMsg(true);
                      }
                      dbmsh.setFromId(receiver_jid);
                      dbmsh.setNumber(sender_jid);
                      dbmsh.setMimeType("money");
                      mimeType = "money";
                    }
                  } else if (transaction_type.equals(String.valueOf(TransactionModes.CANCELLED.ordinal()))) {
                    DBMessage dbMessage = DBMessage.getMessageByMessageId(dbmsh.getMessageId());
                    try {
                      JSONObject object = new JSONObject(dbMessage.getMsg());
                      JSONObject walletObj = object.getJSONObject("wallet");
                      walletObj.put("transaction_type", "4");
                      String walletJsonString = object.toString();
                      DBMessage.updateWalletMessage(dbMessage.getMessageId(), walletJsonString);
                    } catch (JSONException e) {
                    }
                    Intent intent = new Intent();
                    intent.setAction("rcn.xmpp.updatewalletmessage");
                    intent.putExtra("b_message_id", dbMessage.getId());
                    context.sendBroadcast(intent);
                    return;
                  } else if (transaction_type.equals(String.valueOf(TransactionModes.DECLINED.ordinal()))) {
                    DBMessage dbMessage = DBMessage.getMessageByMessageId(dbmsh.getMessageId());
                    try {
                      JSONObject object = new JSONObject(dbMessage.getMsg());
                      JSONObject walletObj = object.getJSONObject("wallet");
                      walletObj.put("transaction_type", "5");
                      String walletJsonString = object.toString();
                      DBMessage.updateWalletMessage(dbMessage.getMessageId(), walletJsonString);
                    } catch (JSONException e) {
                    }
                    Intent intent = new Intent();
                    intent.setAction("rcn.xmpp.updatewalletmessage");
                    intent.putExtra("b_message_id", dbMessage.getId());
                    context.sendBroadcast(intent);
                    return;
                  }
                }
              } catch (JSONException e) {
                return;
              }
            }

            if (message.hasExtension("aesencryption", "jabber:AES")) {
              AESEncrypt aes = AppController.getInstance().getAesEncrypt();

              try {
                AESExtension el = (AESExtension) message.getExtension("aesencryption", "jabber:AES");
                String isEncyption = el.isEncryptionOn();
                if (isEncyption.equals("1")) {
                  String text = el.getText();
                  messageFromXMPPMessage = aes.decrypt(text);
                }
              } catch (ClassCastException e) {
                StandardExtensionElement el = (StandardExtensionElement) message.getExtension("aesencryption", "jabber:AES");
                String isEncyption = el.getFirstElement("isEncryptionOn").getText();
                if (isEncyption.equals("1")) {
                  String text = el.getText();
                  if (!TextUtils.isEmpty(text))
                    messageFromXMPPMessage = aes.decrypt(text);
                }

              } catch (Exception e) {
                messageFromXMPPMessage = aes.decrypt(message.getBody());
              }
            }

            if (message.hasExtension("location", "jabber:location")) {

              LocationExtension el = (LocationExtension) message.getExtension("location", "jabber:location");
              String latitude = el.getLat();
              String longitude = el.getLng();
              String address = el.getAddress();
              AESEncrypt aes = AppController.getInstance().getAesEncrypt();
              latitude = aes.decrypt(latitude);
              longitude = aes.decrypt(longitude);
              address = aes.decrypt(address);

              JSONObject locationObject = new JSONObject();
              locationObject.accumulate("lat", latitude);
              locationObject.accumulate("lng", longitude);
              locationObject.accumulate("locAddress", address);
              dbmsh.setMsg(locationObject.toString());
              mimeType = "location";
              dbmsh.setMimeType("location");

            } else if (message.hasExtension("image", "jabber:image")) {
              mimeType = "jpg";
              ImageExtension el = (ImageExtension) message.getExtension("image", "jabber:image");
              fileId = el.getToken();

              String localUri = el.getUrl();
              String thumbData = el.getThumb();
              dbmsh.setMsg(localUri);
              fileThumb.setThumbData(thumbData);
              fileName = new File(localUri).getName();
            } else if (message.hasExtension("gif", "jabber:gif")) {
              mimeType = "gif";
              GifExtension el = (GifExtension) message.getExtension("gif", "jabber:gif");
              fileId = el.getToken();

              String localUri = el.getUrl();
              String thumbData = el.getThumb();
              dbmsh.setMsg(localUri);
              dbmsh.setMimeType("gif");
              fileThumb.setThumbData(thumbData);
              fileName = new File(localUri).getName();
            } else if (message.hasExtension("video", "jabber:video")) {
              mimeType = "mp4";
              VideoExtension el = (VideoExtension) message.getExtension("video", "jabber:video");
              fileId = el.getToken();
              String localUri = el.getUrl();
              dbmsh.setMsg(localUri);
              fileName = new File(localUri).getName();
              fileThumb.setThumbData(el.getThumbnail());
            } else if (message.hasExtension("audio", "jabber:audio")) {
              mimeType = "3gp";
              AudioExtension el = (AudioExtension) message.getExtension("audio", "jabber:audio");
              fileId = el.getToken();

              String localUri = el.getUrl();
              fileSize = el.getSize();
              dbmsh.setMsg(localUri);

              fileName = new File(localUri).getName();
            } else if (message.hasExtension("document", "jabber:document")) {
              mimeType = "pdf";
              DocumentExtension el = (DocumentExtension) message.getExtension("document", "jabber:document");
              fileId = el.getToken();

              String localUri = el.getUrl();
              fileSize = el.getSize();
              dbmsh.setMsg(localUri);

              fileName = FileUtils.getImageFileName(mimeType);
            } else if (message.hasExtension("story", "jabber:story")) {
              mimeType = "jpg";
              StoryExtension el = (StoryExtension) message.getExtension("story", "jabber:story");
              fileId = el.getToken();

              String localUri = el.getUrl();
              dbmsh.setMsg(localUri);
              dbmsh.setIsStory(true);

              fileName = FileUtils.getImageFileName(mimeType);
            } else if (message.hasExtension("wallet", "jabber:wallet:money")) {

              String textMessage = messageFromXMPPMessage;
              String[] split = textMessage.split("~~~~~");

              String finalBodys = split.length >= 2 ? split[0] : textMessage;
              dbmsh.setMsg(finalBodys);
              dbmsh.setMimeType("money");

            } else if (message.hasExtension("quote", "jabber:quote")) {
              QuoteExtension el = (QuoteExtension) message.getExtension("quote", "jabber:quote");
              if (messageFromXMPPMessage.startsWith("!!!QUOTE!!!")) {
                String[] split = messageFromXMPPMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 1] : messageFromXMPPMessage;
                dbmsh.setMsg(finalBodys);
                dbmsh.setMimeType("quote");
              }
            }

            else if (messageFromXMPPMessage.startsWith("!!!IMAGE!!!")) {

              String json = messageFromXMPPMessage.substring(11);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");

                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");
                String lastString = split[split.length - 1];

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                fileName = FileUtils.getImageFileName("jpg");
                mimeType = "jpg";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            }

            else if (messageFromXMPPMessage.startsWith("!!!ENCRYPTED FILE, UPDATE APP TO SEE!!!")) {

              String json = messageFromXMPPMessage.substring(39);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");

                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                fileName = new File(finalBodys).getName();
                mimeType = "jpg";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            } else if (messageFromXMPPMessage.startsWith("!!!ENCRYPTED VIDEO, UPDATE APP TO SEE!!!")) {

              String json = messageFromXMPPMessage.substring(40);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");
                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                fileName = new File(finalBodys).getName();
                mimeType = "mp4";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            } else if (messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {

              String json = messageFromXMPPMessage.substring(17);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");

                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                dbmsh.setIsStory(true);
                fileName = FileUtils.getImageFileName("jpg");
                mimeType = "jpg";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            } else if (messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {

              String json = messageFromXMPPMessage.substring(11);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");
                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                fileName = new File(finalBodys).getName();
                mimeType = "3gp";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            } else if (messageFromXMPPMessage.startsWith("!!!PDF!!!")) {

              String json = messageFromXMPPMessage.substring(9);
              try {
                JSONObject jsonObject = new JSONObject(json);
                fileId = jsonObject.getString("token");
                String textMessage = jsonObject.getString("message");
                String[] split = textMessage.split("~~~~~");

                String finalBodys = split.length >= 2 ? split[split.length - 2] : textMessage;
                dbmsh.setMsg(finalBodys);
                fileName = FileUtils.getImageFileName("pdf");
                mimeType = "pdf";
              } catch (JSONException e) {
                Utils.reportException(e);
              }
            } else if (messageFromXMPPMessage.startsWith("!!!QUOTE!!!")) {

              String[] split = messageFromXMPPMessage.split("~~~~~");

              String finalBody = split.length >= 2 ? split[split.length - 1] : messageFromXMPPMessage;
              dbmsh.setMsg(finalBody);
              dbmsh.setMimeType("quote");
            } else {

              String[] split = messageFromXMPPMessage.split("~~~~~");

              String finalBody = split.length >= 2 ? split[split.length - 2] : messageFromXMPPMessage;
              dbmsh.setMsg(finalBody);
              if (message.getSubject("en") != null && message.getSubject("en").equals("!!!GBOARD!!!")) {
                dbmsh.setMimeType("gboard");
              }
              if (message.getSubject("en") != null && message.getSubject("en").equals("!!!STORY_REPLY!!!")) {
                dbmsh.setMimeType("story_mime");
              }

              if (!TextUtils.isEmpty(message.getSubject("msgId"))) {
                dbmsh.setBroadcastMessageId(message.getSubject("msgId"));
              }
            }

            if (fileName != null && fileId != null) {
              DBFile file = new DBFile();
              file.setFolder(dbmsh.getNumber());
              file.setIsStory(dbmsh.isStory());
              file.setToken(fileId);
              file.setMimeType(mimeType);
              file.setName(dbmsh.getMsg());
              if (!TextUtils.isEmpty(fileSize))
                file.setFileSize(fileSize);

              if (stamp != null)
                file.setDateInMillis(String.valueOf(stamp.getTime()));
              else
                file.setDateInMillis(String.valueOf(System.currentTimeMillis()));
              file.save();
              dbmsh.setFileId(file.getId());
            }

            dbmsh.save();

            if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
              fileThumb.setFileId(String.valueOf(dbmsh.getFileId()));
              fileThumb.setMessageID(String.valueOf(dbmsh.getMessageId()));
              fileThumb.save();
            }

            ravnUser = DBRavnUser.ravnUserOfUserName(dbmsh.getNumber());
            if (ravnUser == null) {
              ravnUser = new DBRavnUser(dbmsh.getNumber(), dbmsh.getNumber());
              ravnUser.save();
            }

            if (fileName != null && fileId != null) {
              if (!messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {

                DBFileEncrypt encrypt = new DBFileEncrypt();
                encrypt.setFileId(String.valueOf(dbmsh.getFileId()));
                encrypt.setMessageID(String.valueOf(dbmsh.getMessageId()));
                encrypt.setEncryptedFilePath("Downloading");
                if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
                  encrypt.setThumbPath("Downloading");
                }
                encrypt.setCreatedDate(String.valueOf(dbmsh.getDate().getTime()));
                encrypt.setFileType(mimeType);
                encrypt.setStory(dbmsh.isStory());
                encrypt.save();

                broadcastReceivedMessage(dbmsh.getId(), num);
              }

              Intent intent = new Intent(AppController.getInstance(), DownloadService.class);
              if (!messageFromXMPPMessage.startsWith("!!!AUDIO!!!")) {
                final String thumbStrig = DBFileThumb.getThumbFromFileId(String.valueOf(dbmsh.getFileId()));
                if (!TextUtils.isEmpty(thumbStrig) && !thumbStrig.toLowerCase().contains("null"))
                  intent.putExtra("thumb", thumbStrig.substring(dbmsh.getMsg().lastIndexOf("/") + 1));
              }

              intent.putExtra("filename", dbmsh.getMsg().substring(dbmsh.getMsg().lastIndexOf("/") + 1));
              intent.putExtra("message_id", dbmsh.getId());
              intent.putExtra("should_not_delete", message.hasExtension("x", "jabber:x:broadcast"));

              if (messageFromXMPPMessage.startsWith("!!!STORY_IMAGE!!!")) {
                intent.putExtra("isStory", true);
                intent.putExtra("isGroup", false);
              }

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Utils.isApplicationBroughtToBackground(context)) {
                  DBFileEncrypt.updateBlankImagePaths("Paused", "Paused");
                } else
                  AppController.getInstance().startService(intent);
              } else {
                AppController.getInstance().startService(intent);
              }
            } else {
              broadcastReceivedMessage(dbmsh.getId(), num);
            }

            if (dbmsh.isMyMsg()) {
              return;
            }
            if (!dbmsh.isStory()) {
              showNotificationForMessage(dbmsh, ravnUser);
            }
          }
        } else if ((event = (MessageEvent) message.getExtension("jabber:x:event")) != null) {
          if (event.isComposing()) {
            composingNotification(message.getFrom().toString(), event.getPacketID());
          } else if (event.isDelivered()) {

            deliveredNotification(message.getFrom().toString(), event.getPacketID());
          } else if (event.isDisplayed()) {

            displayedNotification(message.getFrom().toString(), event.getPacketID());
          }
        }
      } catch (Exception e) {
        Utils.reportException(e);
      }

    }
  }

}
