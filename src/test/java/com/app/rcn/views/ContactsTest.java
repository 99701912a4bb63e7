package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.database.DBRavnUser;
import com.app.rcn.utils.Constants.Constants;
import com.app.rcn.views.fragments.ContactFragment;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.ApiServer;

/** Jobs 15 to 24 from Home's contacts tab, against ejabberd and the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static final String PASSCODE = "123456";

    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @After
    public void offline() throws Exception {
        Accounts.chatOffline();
        for (XMPPTCPConnection other : others) {
            other.disconnect();
        }
    }

    /** A user name no other run or test has taken. */
    private static String unique(String name) {
        return name + Long.toString(System.nanoTime(), 36);
    }

    /** The user, registered, logged in to the chat server from their own device. */
    private XMPPTCPConnection otherSide(String user) throws Exception {
        XMPPTCPConnection connection = Accounts.otherDevice(user, PASSCODE);
        others.add(connection);
        return connection;
    }

    /** Signs in on this device, gets the chat session online, unlocks and opens the contacts tab. */
    private static ContactFragment contacts(String me) throws Exception {
        Accounts.chatOnline();
        HomeActivity home = Accounts.home(PASSCODE);
        Screens.click(home.findViewById(R.id.imageView_menu));
        Screens.frames(home);
        ListView menu = home.findViewById(R.id.listView_slider_menu);
        Screens.click(menu.getChildAt(HomeActivity.MENU_CONTACTS).findViewById(R.id.rl_row));
        Fragment screen = home.getSupportFragmentManager().findFragmentByTag("home_menu_fragment");
        return (ContactFragment) screen;
    }

    /** The contact list, laid out at a phone's size. */
    private static RecyclerView list(ContactFragment contacts) {
        RecyclerView list = contacts.getView().findViewById(R.id.recyclerView_contactList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The names on the contact rows, top first. */
    private static List<String> names(ContactFragment contacts) {
        RecyclerView list = list(contacts);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvFriendName)).getText().toString());
        }
        return names;
    }

    private static View row(ContactFragment contacts, String name) {
        int position = names(contacts).indexOf(name);
        assertTrue(name + " is not listed", position >= 0);
        return list(contacts).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void contactsShowFriendsPresenceAndRequests() throws Exception {
        String me = unique("cm");
        String alice = unique("ca");
        String bob = unique("cb");
        String carol = unique("cc");
        Accounts.signIn(me, PASSCODE);
        Accounts.registerOnServer(alice, PASSCODE);
        Accounts.registerOnServer(bob, PASSCODE);
        Accounts.registerOnServer(carol, PASSCODE);
        Accounts.befriend(alice, me);
        Accounts.subscription(bob, me, "subscribe");
        Accounts.subscription(me, carol, "subscribe");
        otherSide(alice);

        ContactFragment contacts = contacts(me);
        Screens.waitFor(() -> names(contacts).size() == 3
                && DBRavnUser.getUserInfo(alice).getUserStatus() == Constants.UserStatus.Available);
        assertEquals(List.of(bob, carol, alice), names(contacts));
        assertEquals(Constants.UserStatus.PendingRequest, DBRavnUser.getUserInfo(bob).getUserStatus());
        assertEquals(Constants.UserStatus.SentRequest, DBRavnUser.getUserInfo(carol).getUserStatus());
        assertEquals(Constants.UserStatus.Available, DBRavnUser.getUserInfo(alice).getUserStatus());
        assertTrue(row(contacts, bob).findViewById(R.id.imgApproveBtn).isShown());
        assertFalse(row(contacts, alice).findViewById(R.id.imgApproveBtn).isShown());
        assertEquals(R.drawable.online_drawable, shadowOf(row(contacts, alice).findViewById(R.id.profile_pic).getBackground()).getCreatedFromResId());
        assertEquals(me, ((TextView) contacts.getView().findViewById(R.id.textView_username_myself)).getText().toString());
    }
}
