package com.bralador.ams.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralador.ams.notifier.gui.GetAlarmsWorker;
import com.bralador.ams.notifier.gui.LanguageSelectActivity;
import com.bralador.ams.notifier.gui.NotificationList;
import com.bralador.ams.notifier.service.NotificationService;
import com.bralador.ams.notifier.net.URLBuilderVcAlarm;
import com.bralador.ams.notifier.notification.NotificationHandler;
import com.bralador.ams.notifier.settings.LanguageHelper;
import com.bralador.ams.notifier.settings.Settings;
import com.bralador.ams.notifier.start.LinqSystem;
import com.bralador.ams.notifier.start.Startup;
import com.bralador.ams.notifier.translation.Translations;
import com.bralador.android.http.Server;
import com.bralador.android.http.ServerResponse;
import com.bralador.android.tool.DateTime;
import com.bralador.android.tool.PreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part for the app under Robolectric: a fresh app for each test, the activity stack
 * (starts what the app asks for, hands results back), the bound NotificationService, the barcode
 * scanner app, the main looper, and the alarm server stand-in's data dir.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    public static final String SCANNER = "com.google.zxing.client.android";
    public static final Path SERVER_DIR = Paths.get(System.getProperty("server.dir", "target/alarm-server"));

    protected Application app;
    protected final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** The last intent sent to an app outside this one (the scanner); its caller stays on top of the stack. */
    protected ShadowActivity.IntentForResult external;

    static {
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
    }

    /**
     * Android's platform SAX parser reports local names (namespaces on by default); the JDK's one,
     * which the app gets under Robolectric, does so only when asked.
     */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            jdk.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return jdk.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jdk.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jdk.getFeature(name);
        }
    }

    @BeforeClass
    public static void waitForServer() throws Exception {
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the alarm server stand-in is not up");
    }

    /**
     * The app keeps its state in static fields, which outlive Robolectric's new Application for
     * each test: each test starts as a new process of the app would.
     */
    @Before
    public void freshApp() throws IOException {
        Files.copy(Paths.get("stubs/server/data/alarms.txt"), SERVER_DIR.resolve("alarms.txt"),
                StandardCopyOption.REPLACE_EXISTING);
        GetAlarmsWorker old = ReflectionHelpers.getStaticField(NotificationList.class, "alarmsWorker");
        ReflectionHelpers.setField(old, "shouldBeRunning", false);
        old.forceUpdate();
        reset(NotificationList.class, "alarmsWorker", new GetAlarmsWorker());
        reset(NotificationList.class, "alarms", new ArrayList<>());
        reset(NotificationList.class, "adapter", null);
        reset(NotifierApplication.class, "context", null);
        reset(NotifierApplication.class, "activeActivities", new HashMap<>());
        NotifierApplication.GOOGLE_SVC_EXISTS = true;
        NotifierApplication.REMOTE_LOGGING = false;
        NotifierApplication.inCall = false;
        reset(PreferenceManager.class, "sharedPreferences", null);
        reset(Settings.class, "preferenceManager", null);
        reset(Settings.class, "lastAlarm", 0);
        reset(LanguageHelper.class, "translationResources", new Hashtable<>());
        reset(Translations.class, "alarmTextList", null);
        reset(LanguageSelectActivity.class, "selectedIndex", -1);
        reset(LinqSystem.class, "instructionText", null);
        Startup.ExitOnNextActivityResult = false;
        Class<?> handler = NotificationHandler.class;
        reset(handler, "notificationManager", null);
        reset(handler, "vibrator", null);
        reset(handler, "noiseMaker", null);
        reset(handler, "lastPlayIndex", -1L);
        reset(handler, "isVibrating", false);
        reset(handler, "handler", new Handler(Looper.getMainLooper()));
        reset(DateTime.class, "localDateFormat", null);
        reset(DateTime.class, "localTimeFormat", null);
        reset(PhoneStateBroadcastReceiver.class, "phoneStateListener", null);
        FirebaseInstanceId.getInstance().setToken(null);

        app = RuntimeEnvironment.getApplication();
        app.onCreate();

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        ComponentName name = new ComponentName(app, NotificationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));

        Uri sound = Uri.parse("android.resource://com.bralador.ams.notifier/" + R.raw.notification);
        // The tone as the host plays it: an hour long, since Robolectric's looping playback spins.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = SCANNER;
        scanner.activityInfo.name = SCANNER + ".CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SCANNER + ".SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    private static void reset(Class<?> type, String field, Object value) {
        ReflectionHelpers.setStaticField(type, field, value);
    }

    /** A user who chose English earlier: the language and its alarm texts are stored. */
    protected static void englishChosen() throws IOException {
        Settings.setSetting(Settings.Setting.Language, "English");
        Settings.setSetting(Settings.Setting.translationXML,
                Files.readString(SERVER_DIR.resolve("languagefiles/english.xml")));
    }

    /** A user who chose English and paired the phone with the farm (through the stand-in). */
    protected static void pairedWithEnglish() throws IOException {
        englishChosen();
        ServerResponse paired = new ServerResponse(Server.Query(
                URLBuilderVcAlarm.getValidateAuthorizationCodeURL("_FARMCODE000001_LINK_", "")));
        Settings.setSetting(Settings.Setting.id, paired.get("id"));
        Settings.setSetting(Settings.Setting.seed, paired.get("seed"));
    }

    /** Starts an activity the way the launcher does, and runs until the app settles. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch(Class<T> type) {
        push(new Intent(app, type), -1);
        T launched = (T) top();
        settle();
        return launched;
    }

    protected Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void push(Intent intent, int requestCode) {
        if (!stack.isEmpty()) stack.peek().pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty()) stack.peek().stop();
        stack.push(next);
        requestCodes.push(requestCode);
    }

    /** One step of the host: runs the looper, then starts or finishes what the app asked for. */
    protected boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return false;
        Activity top = top();
        ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started != null) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                push(started.intent, started.requestCode);
            } else {
                external = started;
                stack.peek().pause().stop();
            }
            return true;
        }
        if (top.isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.pop();
            done.pause();
            if (!stack.isEmpty()) {
                stack.peek().restart();
                shadowOf(top()).callOnActivityResult(requestCode,
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                stack.peek().resume();
            }
            done.stop().destroy();
            return true;
        }
        return false;
    }

    /** Runs the host until nothing is left to do. */
    protected void settle() {
        while (step()) {
        }
    }

    /** Runs the host until the condition holds (background threads and the server take time). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The host's answer from an outside app (the scanner) to the activity that asked for it. As on
     * Android, the result comes after onStart and just before onResume, where the caller registers
     * the receivers that a server answer to it needs.
     */
    protected void answerExternal(int resultCode, Intent data) {
        ActivityController<? extends Activity> caller = stack.peek().restart();
        shadowOf(caller.get()).callOnActivityResult(external.requestCode, resultCode, data);
        external = null;
        caller.resume();
        settle();
    }

    /** Every text shown on the activity's screen, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** A data file of the stand-in server, as it holds it now. */
    protected static String serverFile(String name) {
        try {
            Path file = SERVER_DIR.resolve(name);
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The farm raises an alarm on the stand-in (a line of its alarms.txt). */
    protected static void raiseAlarm(String line) throws IOException {
        Files.writeString(SERVER_DIR.resolve("alarms.txt"), line + "\n", StandardOpenOption.APPEND);
    }
}
