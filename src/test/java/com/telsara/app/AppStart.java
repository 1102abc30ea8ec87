package com.telsara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.LivePlayerManager;
import app.db.tasks.ContentRepository;
import app.db.tasks.ContentRepositoryQueriesKt;
import com.telsara.stubs.StandInServer;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start: does the host's part. It starts the stand-ins, launches the manifest's
 * launcher activity under Robolectric, follows each activity that it starts, and writes a
 * screenshot of each screen to the folder named by -Dscreens (default target/screens).
 * What a user would do on a screen is given as steps: -Dsteps=btn_english,et_activation_code=1234,btn_activate
 * taps each named view (or types the text after '=' into it) on the screen that holds it.
 * Run with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Android's VM name: Retrofit then delivers callbacks on the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        if (!"off".equals(System.getProperty("standins"))) {
            StandInServer.start();
        }
        File folder = new File(System.getProperty("screens", "target/screens"));
        folder.mkdirs();
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("steps", "").split(",")));
        steps.remove("");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent next = settle(activity);
            while (next == null && !steps.isEmpty() && step(activity, steps.get(0))) {
                steps.remove(0);
                next = settle(activity);
            }
            File file = new File(folder, screen + "-" + type.getSimpleName() + ".png");
            screenshot(activity, file);
            System.out.println("screen " + screen + ": " + type.getName() + " -> " + file);
            intent = next;
        }
    }

    /** Taps the view that the step names, or types its text; false when this screen lacks it. */
    static boolean step(Activity activity, String step) {
        String[] parts = step.split("=", 2);
        int id = activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            return false;
        }
        if (parts.length == 2) {
            ((TextView) view).setText(parts[1]);
        } else {
            view.performClick();
        }
        System.out.println("step: " + step);
        return true;
    }

    /** Runs the main looper until the activity starts another one, or for a few seconds. */
    static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The main screen as the app shows it after its start: the stand-ins up, the config fetched. */
    static MainActivity startMain() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, done) -> app.channels.ConfigManager.INSTANCE.fetchConfig(RuntimeEnvironment.getApplication(), done));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(main);
        return main;
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Live TV from the bottom bar, with its News category chosen: the Live screen. */
    static Fragment openNews(MainActivity main) throws Exception {
        settle(main);
        main.bottomNav.setSelectedItemId(R.id.navigation_live);
        settle(main);
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment live = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        row(live.requireView().findViewById(R.id.rv_category_tabs), "News").performClick();
        settle(main);
        return live;
    }

    /**
     * No shared player, as when the app starts (the tests share one JVM, and a player that another
     * test left mid-way misses the messages that the reset main looper dropped).
     */
    static void noPlayer() {
        LivePlayerManager.INSTANCE.stopAll();
        if (LivePlayerManager.INSTANCE.getMainPlayer() != null) {
            LivePlayerManager.INSTANCE.getMainPlayer().release();
            LivePlayerManager.INSTANCE.setMainPlayer(null);
        }
    }

    /** Whether the title or channel key stands in My List. */
    static boolean listed(ContentRepository repository, String key) {
        try {
            return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, c) -> ContentRepositoryQueriesKt.isFavorite(repository, key, c));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment that the main screen shows. */
    static Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The row of the list that shows the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** The texts that the view and its children show. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Runs the main looper, the clock moving, until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
