/*
 * Robolectric tests of the launcher screen. They start the activity through the package's launch
 * intent and check the view tree, the link buttons, the server web panel's load states and its
 * 30-second reload, the button layout by screen width, and the client integrity check. The static
 * helpers launch, find, text and button are also used by UpdateEngineTest. They locate views by
 * walking the decor view and matching text prefixes rather than by id.
 */
package com.nordera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** Starts the activity that the manifest's launcher intent names, as the home screen does. */
    static ActivityController<GameBootstrapActivity> launch() {
        // Asserting the component's class checks that the manifest's launcher entry names
        // GameBootstrapActivity before setup drives the activity to resumed.
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.nordera.client");
        assertEquals(GameBootstrapActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(GameBootstrapActivity.class, main).setup();
    }

    /**
     * Depth-first walk that includes the root itself; results keep layout order, which tests rely
     * on when they pick the second WebView or the first ProgressBar.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static TextView text(View root, String prefix) {
        // Returns the first match in layout order; Buttons are TextViews, so this finds buttons by
        // label as well.
        for (TextView view : find(root, TextView.class)) if (view.getText().toString().startsWith(prefix)) return view;
        throw new AssertionError("no text " + prefix);
    }

    static Button button(View root, String label) {
        // The cast throws if the first view starting with the label is a plain TextView rather
        // than a Button.
        return (Button) text(root, label);
    }

    @Test
    public void launcherShowsTitlePanelsAndLockedFooter() {
        GameBootstrapActivity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        text(root, "NORDHAVEN — LAUNCHER");
        text(root, "NOTÍCIAS");
        text(root, "SERVIDOR — ");
        // Index 1 of this list is the server panel, as the later tests use it.
        assertEquals(2, find(root, WebView.class).size());
        assertEquals(0, find(root, ProgressBar.class).get(0).getProgress());
        text(root, "0%");
        // JOGAR starts disabled; UpdateEngineTest shows that only a finished update enables it.
        assertFalse(button(root, "JOGAR").isEnabled());
        for (String label : new String[] {"CADASTRO", "SITE", "DISCORD", "RANKING"}) assertTrue(button(root, label).isEnabled());
        // The status dots move while the launcher works.
        TextView status = (TextView) ((ViewGroup) text(root, "0%").getParent()).getChildAt(0);
        String before = status.getText().toString();
        // Advancing the main looper's clock by 450 ms runs the callbacks due in that time, and the
        // status text must have changed by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertNotEquals(before, status.getText().toString());
    }

    @Test
    public void linksOpenInAViewerOrAskToBeConfigured() {
        GameBootstrapActivity activity = launch().get();
        button(activity.getWindow().getDecorView(), "DISCORD").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected address is the one the test build's link settings give this button.
        assertEquals(Uri.parse("https://portal.example/discord"), view.getData());

        // The listener is called with a null view, so it must open its own URL without touching
        // the view; an http address is accepted as well as https.
        new VexLinkClickListener(activity, "http://portal.example/ranking").onClick(null);
        assertEquals(Uri.parse("http://portal.example/ranking"), shadowOf(activity).getNextStartedActivity().getData());

        // A blank or non-http link shows the configure hint, a null one the generic failure, and
        // the last assertion checks that none of the three starts an activity.
        VexLinkClick.open(activity, "");
        assertEquals("Configure este link em nordera_launcher.properties", ShadowToast.getTextOfLatestToast());
        VexLinkClick.open(activity, "ftp://portal.example/");
        assertEquals("Configure este link em nordera_launcher.properties", ShadowToast.getTextOfLatestToast());
        VexLinkClick.open(activity, null);
        assertEquals("Não foi possível abrir o link", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serverPanelShowsLoadStateAndReplacesFailedPages() {
        GameBootstrapActivity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        WebView server = find(root, WebView.class).get(1);
        ShadowWebView shadow = shadowOf(server);
        TextView heading = text(root, "SERVIDOR — ");
        // The panel's client is taken from the shadow so its callbacks can be driven directly,
        // without loading real pages.
        assertTrue(shadow.getWebViewClient() instanceof VexPanelClient);
        VexPanelClient client = (VexPanelClient) shadow.getWebViewClient();

        String page = "https://portal.example/launcher/servidor.php";
        client.onPageStarted(server, page, null);
        assertEquals("SERVIDOR — CARREGANDO…", heading.getText().toString());
        client.onPageFinished(server, page);
        // After a finished load, the heading shows the read time as two-digit hours, minutes and
        // seconds.
        assertTrue(heading.getText().toString().matches("SERVIDOR — LEITURA \\d\\d:\\d\\d:\\d\\d"));

        client.onPageStarted(server, page, null);
        // Any received main-page error must swap in an inline error page and mark the server
        // unavailable.
        client.onReceivedError(server, -2, "host", page);
        assertEquals("SERVIDOR — INDISPONÍVEL", heading.getText().toString());
        // Loaded with a base URL, so the '#' in the page's colours doesn't cut off the message.
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.matches("<html>.*#0d0e0e.*Falha ao carregar.*</html>"));
        // The error page finishing, and the failed page finishing, keep the unavailable heading.
        client.onPageFinished(server, "about:blank");
        client.onPageFinished(server, page);
        assertEquals("SERVIDOR — INDISPONÍVEL", heading.getText().toString());

        client.onPageStarted(server, page, null);
        // An error on a request that isn't for the main frame keeps the loading heading; only a
        // main-frame error replaces the page.
        client.onReceivedHttpError(server, request(false), null);
        assertEquals("SERVIDOR — CARREGANDO…", heading.getText().toString());
        client.onReceivedHttpError(server, request(true), null);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("erro HTTP"));

        // SslErrorHandler has no public constructor, so reflection builds one; the client must
        // cancel the load rather than proceed, and show a certificate message.
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(server, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Certificado HTTPS"));

        // Returning true keeps the panel from navigating; the link opens in an external viewer
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(server, "https://portal.example/evento"));
        assertEquals(Uri.parse("https://portal.example/evento"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Minimal request in which only isForMainFrame varies; the other getters return fixed values.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://portal.example/x"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void serverPanelReloadsEvery30SecondsOnlyWhileResumed() {
        ActivityController<GameBootstrapActivity> controller = launch();
        WebView server = find(controller.get().getWindow().getDecorView(), WebView.class).get(1);
        // Loading a blank page first makes the 30-second reload visible as a change of the last
        // loaded URL.
        server.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("https://portal.example/launcher/servidor.php", shadowOf(server).getLastLoadedUrl());

        // While paused, 60 seconds pass with no reload, so the timer must not run unless the
        // activity is resumed.
        controller.pause();
        server.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("about:blank", shadowOf(server).getLastLoadedUrl());
    }

    @Test
    public void buttonsShareOneRowWhenWideAndRowsOfThreeBelow600dp() {
        // The qualifiers set the screen width in dp that adaptButtons reads; 600dp keeps a single
        // horizontal row.
        RuntimeEnvironment.setQualifiers("w600dp-h400dp");
        LinearLayout wide = row(5);
        VexInterface.adaptButtons(wide);
        assertEquals(LinearLayout.HORIZONTAL, wide.getOrientation());
        assertEquals(5, wide.getChildCount());
        assertEquals(48, wide.getChildAt(4).getLayoutParams().height);

        RuntimeEnvironment.setQualifiers("w599dp-h400dp");
        // At 599dp the five buttons become a vertical stack of rows of three: 3 in the first row
        // and the remaining 2 in the second.
        LinearLayout narrow = row(5);
        VexInterface.adaptButtons(narrow);
        assertEquals(LinearLayout.VERTICAL, narrow.getOrientation());
        assertEquals(2, narrow.getChildCount());
        assertEquals(3, ((ViewGroup) narrow.getChildAt(0)).getChildCount());
        assertEquals(2, ((ViewGroup) narrow.getChildAt(1)).getChildCount());
    }

    private static LinearLayout row(int buttons) {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < buttons; i++) row.addView(new Button(RuntimeEnvironment.getApplication()));
        return row;
    }

    @Test
    public void integrityRefusesDebuggableBuildsAndChangedLibraries() throws Exception {
        GameBootstrapActivity activity = launch().get();
        ApplicationInfo info = activity.getApplicationInfo();
        // A normal test launch passes the check; each change below must make it fail.
        assertTrue(VexSecurity.integrity(activity));

        File libs = new File(activity.getFilesDir(), "lib");
        libs.mkdirs();
        // A three-byte file under the native library's name, with nativeLibraryDir pointed at its
        // folder, must fail the library check.
        try (FileOutputStream out = new FileOutputStream(new File(libs, "libmuonline.so"))) {
            out.write(new byte[] {1, 2, 3});
        }
        info.nativeLibraryDir = libs.getPath();
        assertFalse(VexSecurity.integrity(activity));
        // Reset so the debuggable case below is tested on its own.
        info.nativeLibraryDir = null;

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(VexSecurity.integrity(activity));
        // A debuggable build refuses at launch: the fatal message, and JOGAR stays locked.
        View root = launch().get().getWindow().getDecorView();
        text(root, "Falha de integridade do cliente.");
        assertFalse(button(root, "JOGAR").isEnabled());
    }
}
