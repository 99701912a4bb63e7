/*
 * Drives each decoy feed screen end to end against a local ApiServer on port 8089. A test
 * publishes items on the server, picks a decoy by its launcher alias with chooseDecoy, launches
 * the app and checks which activity opens. It then uses texts and shown to lay the window out and
 * poll its texts until a published headline appears. Long-pressing a marked view must hand over to
 * PasscodeActivity while the decoy finishes. Other tests open an article in
 * FakeScreenDetailsActivity, and stop the server to check that the sports and finance feeds come
 * back from what the app saved earlier.
 */
package com.app.rcn.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import com.app.rcn.R;
import com.app.rcn.Screens;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Prefs;
import com.app.rcn.views.fakescreen.CryptoNews;
import com.app.rcn.views.fakescreen.EntertainmentNews;
import com.app.rcn.views.fakescreen.FakeScreenDetailsActivity;
import com.app.rcn.views.fakescreen.Finance;
import com.app.rcn.views.fakescreen.GamerNews;
import com.app.rcn.views.fakescreen.News;
import com.app.rcn.views.fakescreen.PictureOfTheDay;
import com.app.rcn.views.fakescreen.SpanishOne;
import com.app.rcn.views.fakescreen.SpanishTwo;
import com.app.rcn.views.fakescreen.Sports;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.ApiServer;
import server.Feeds;

/** The decoy feed screens from their launcher aliases, and their articles. */
@RunWith(RobolectricTestRunner.class)
public class DecoyFeedsTest {

    /**
     * Passcode of the account each test signs in with.
     */
    private static final String PASSCODE = "123456";

    /**
     * Runs before every test, so each test gets its own server and, through the System.nanoTime
     * suffix, a user name no earlier test has used.
     */
    @Before
    public void startServer() throws Exception {
        ApiServer.start(8089);
        Accounts.signedIn("decoy" + System.nanoTime(), PASSCODE, true);
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** The decoy chosen as the settings do, then the app sent to the background, which swaps the launcher alias. */
    private static void chooseDecoy(String alias) {
        AppController app = AppController.getInstance();
        // The new alias is created first and the previous one removed after, the same order as
        // choosing in settings and then leaving the app.
        app.createFakeScreen(RuntimeEnvironment.getApplication(), alias);
        app.removePreviousFakeScreen(RuntimeEnvironment.getApplication());
    }

    /** Lays the screen out at a phone's size and returns the texts it shows. */
    private static List<String> texts(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // Lists create their rows only during measure and layout, so without this exact 1080x1920
        // pass the rows' texts would be missing from the result.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return Screens.texts(root);
    }

    /** Waits until the screen shows the text (its feed has come in) and returns what it shows. */
    private static List<String> shown(Activity screen, String text) throws Exception {
        // Feeds arrive from the server after launch, so this polls; the texts are read again
        // afterwards so the caller gets the state at the moment the text showed up.
        Screens.waitFor(() -> texts(screen).contains(text));
        return texts(screen);
    }

    private static String get(String url) throws Exception {
        // Fetches a page from the local server as UTF-8 text, so the tests can check the HTML a
        // WebView was given.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void eachDecoyOpensFromItsAliasWithItsFeedAndLeavesForThePasscode() throws Exception {
        // Feed names are the server's categories. Sports and business each get two items, so a
        // test can check that both rows appear and not only the lead one. The finance body carries
        // HTML markup.
        Feeds.publish("general", "Harbour bridge reopens", "Traffic flows again.");
        Feeds.publish("sports", "Relay team sets record", "Under a minute.");
        Feeds.publish("sports", "Cup final goes to penalties", "A long night.");
        Feeds.publish("finance", "Rates hold steady", "<b>No change</b> this month.");
        Feeds.publish("mundo", "Elecciones en la capital", "Resultados.");
        Feeds.publish("mundo_deportes", "Gana el equipo local", "Tres a uno.");
        Feeds.publish("entertainment", "Festival lineup announced", "Tickets on sale.");
        Feeds.publish("technology", "Gaming handheld sells out", "Stock by spring.");
        Feeds.publish("business", "Crypto miners move north", "Cheap power.");
        Feeds.publish("business", "Crypto exchange opens office", "Forty jobs.");
        Feeds.publishPicture("Dunes at dawn", png(7, 5));

        // Columns are the alias, the activity that alias must launch, a headline to wait for, and
        // the id of the view whose long press leaves for the passcode. The picture of the day has
        // no headline, so its wait is skipped.
        Object[][] decoys = {
                {"com.app.rcn.alias.news", News.class, "Harbour bridge reopens", R.id.tvTitle},
                {"com.app.rcn.alias.sports", Sports.class, "Cup final goes to penalties", R.id.myquotes},
                {"com.app.rcn.alias.finance", Finance.class, "Rates hold steady", R.id.tvTitle},
                {"com.app.rcn.alias.spanishone", SpanishOne.class, "Elecciones en la capital", R.id.myquotes},
                {"com.app.rcn.alias.spanishtwo", SpanishTwo.class, "Gana el equipo local", R.id.myquotes},
                {"com.app.rcn.alias.entertainment", EntertainmentNews.class, "Festival lineup announced", R.id.tvTitle},
                {"com.app.rcn.alias.gamer", GamerNews.class, "Gaming handheld sells out", R.id.tvTitle},
                {"com.app.rcn.alias.crypto", CryptoNews.class, "Crypto exchange opens office", R.id.tvTitle},
                {"com.app.rcn.alias.pictureoftheday", PictureOfTheDay.class, null, R.id.myquotes},
        };
        for (Object[] decoy : decoys) {
            chooseDecoy((String) decoy[0]);
            Activity screen = Screens.launch();
            // An exact class match proves the alias chosen just before is the one that launched.
            assertEquals(decoy[1], screen.getClass());
            if (decoy[2] != null) {
                List<String> texts = shown(screen, (String) decoy[2]);
                assertTrue(decoy[1] + " shows " + texts, texts.contains(decoy[2]));
            }
            // The decoy itself must be finishing, as well as opening PasscodeActivity.
            screen.findViewById((Integer) decoy[3]).performLongClick();
            assertEquals(PasscodeActivity.class.getName(), Screens.opened(screen).getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }

        // The picture of the day is the image the server holds.
        PictureOfTheDay picture = (PictureOfTheDay) Screens.launch();
        ImageView image = picture.findViewById(R.id.thumbnail);
        Screens.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // The crypto feed shows its chart page above the articles.
        chooseDecoy("com.app.rcn.alias.crypto");
        CryptoNews crypto = (CryptoNews) Screens.launch();
        // Each article has its row, the oldest too.
        assertTrue(shown(crypto, "Crypto exchange opens office").contains("Crypto miners move north"));
        WebView chart = crypto.findViewById(R.id.webView_graph);
        // getLastLoadedUrl only records the URL, so the next line also opens the asset to prove
        // graph.html is packaged.
        assertEquals("file:///android_asset/graph.html", shadowOf(chart).getLastLoadedUrl());
        assertNotNull(crypto.getAssets().open("graph.html"));

        // Starter (where the emergency exit and a restart land) opens the chosen decoy for a registered user.
        chooseDecoy("com.app.rcn.alias.sports");
        // Starter is started directly, and the activity it opens is followed. With sports chosen,
        // that must be Sports showing both sports headlines.
        Activity starter = Screens.follow(Screens.start(new Intent(RuntimeEnvironment.getApplication(), Starter.class)));
        assertEquals(Sports.class, starter.getClass());
        assertTrue(shown(starter, "Cup final goes to penalties").contains("Relay team sets record"));
    }

    @Test
    public void articlesOpenInsideTheDetailsScreen() throws Exception {
        Feeds.publish("general", "Library extends hours", "Open till nine.");
        Feeds.publish("general", "Harbour bridge reopens", "Traffic flows again.");
        chooseDecoy("com.app.rcn.alias.news");
        News news = (News) Screens.launch();
        // Waits for the item published first; the shown call has also laid out the list, so its
        // view holders exist.
        shown(news, "Library extends hours");
        // Row 0 is the lead article, row 1 the next one.
        RecyclerView list = news.findViewById(R.id.listView2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = Screens.opened(news);
        assertEquals(news.getString(R.string.news_detail), open.getStringExtra("key_strHeader"));
        FakeScreenDetailsActivity details = (FakeScreenDetailsActivity) Screens.start(open);
        WebView page = details.findViewById(R.id.webView);
        String link = shadowOf(page).getLastLoadedUrl();
        // The WebView loads exactly the link the intent carried.
        assertEquals(open.getStringExtra("link"), link);
        assertTrue(get(link).contains("<h1>Library extends hours</h1>"));
        assertTrue(Screens.texts(details.getWindow().getDecorView()).contains(news.getString(R.string.news_detail)));
        // A link tapped on the page opens in the same view.
        String next = link.substring(0, link.lastIndexOf('/') + 1) + "1";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        assertEquals(next, shadowOf(page).getLastLoadedUrl());

        // The app's own feeds hand the whole item over; its link is what opens.
        Feeds.publish("finance", "Rates hold steady", "<b>No change</b> this month.");
        chooseDecoy("com.app.rcn.alias.finance");
        Finance finance = (Finance) Screens.launch();
        shown(finance, "Rates hold steady");
        ListView rows = finance.findViewById(R.id.listView2);
        // Finance uses a ListView, whose children exist here only because shown has already laid
        // the screen out.
        rows.getChildAt(0).performClick();
        details = (FakeScreenDetailsActivity) Screens.start(Screens.opened(finance));
        link = shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(get(link).contains("<h1>Rates hold steady</h1>"));
    }

    @Test
    public void feedsShowTheirCachedCopyWhenTheServerIsDown() throws Exception {
        Feeds.publish("sports", "Relay team sets record", "Under a minute.");
        Feeds.publish("sports", "Cup final goes to penalties", "A long night.");
        Feeds.publish("finance", "Rates hold steady", "No change this month.");
        chooseDecoy("com.app.rcn.alias.sports");
        Activity sports = Screens.launch();
        shown(sports, "Cup final goes to penalties");
        assertTrue(Prefs.getPreferenceValue(sports, "ravn_sports_key").contains("Cup final goes to penalties"));
        // Each decoy is finished before the next alias is chosen, so only one of them is live at a
        // time.
        sports.finish();
        chooseDecoy("com.app.rcn.alias.finance");
        Activity finance = Screens.launch();
        shown(finance, "Rates hold steady");
        finance.finish();

        // From here on the server is down, and each screen is read once without waiting. The
        // headlines must come from the stored copies by the time the launched screen is laid out.
        ApiServer.stop();
        chooseDecoy("com.app.rcn.alias.sports");
        List<String> cached = texts(Screens.launch());
        assertTrue(cached.contains("Cup final goes to penalties"));
        assertTrue(cached.contains("Relay team sets record"));
        chooseDecoy("com.app.rcn.alias.finance");
        assertTrue(texts(Screens.launch()).contains("Rates hold steady"));
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes; the size is what tests later check
     * on the decoded bitmap.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
