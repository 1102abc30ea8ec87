package com.telsara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telsara.app.ui.home.HomeFragment;
import com.telsara.stubs.StandInServer;
import com.telsara.stubs.UpdateApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** The update check at start, against the update stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK_URL = "https://live.stand-in.example/update/telsara-4.1.0.apk";
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void noStoredUpdateState() {
        RuntimeEnvironment.getApplication().getSharedPreferences("update_state", 0).edit().clear().commit();
    }

    @After
    public void close() {
        System.clearProperty("standin.update");
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
    }

    @Test
    public void noNewerVersionStartsNormally() throws Exception {
        MainActivity main = start();
        assertTrue(UpdateApi.requests().contains("/update"));
        assertNull(dialogTitled(main.getString(R.string.update_title), Collections.emptySet()));
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(HomeFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }

    @Test
    public void optionalUpdateCanBeDismissed() throws Exception {
        serve("{\"versionCode\":60,\"versionName\":\"4.1.0\",\"required\":false,\"url\":\"" + APK_URL + "\"}");
        MainActivity main = start();
        AlertDialog dialog = dialogTitled(main.getString(R.string.update_title), Collections.emptySet());
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * A required update: its dialog can't be dismissed; Update downloads the stand-in's package,
     * which goes to the installer when this app's signer signed it, and is refused otherwise.
     */
    @Test
    public void requiredUpdateCannotBeDismissedAndInstallsOnlyThePublishersPackage() throws Exception {
        serve("{\"versionCode\":60,\"versionName\":\"4.1.0\",\"required\":true,\"url\":\"" + APK_URL + "\","
                + "\"release_notes\":\"Faster start.\"}");
        File data = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();
        KeyStore standIn = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            standIn.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        byte[][] appSigners = {
            Files.readAllBytes(new File(data, "data/update/publisher.cer").toPath()),
            standIn.getCertificate(standIn.aliases().nextElement()).getEncoded(),
        };
        for (byte[] appSigner : appSigners) {
            noStoredUpdateState();
            Set<Dialog> earlier = new HashSet<>(ShadowDialog.getShownDialogs());
            MainActivity main = start();
            AlertDialog dialog = dialogTitled(main.getString(R.string.update_title), earlier);
            assertNotNull(dialog);
            assertEquals("v4.1.0\n\nFaster start.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The Update button hands the stand-in's package to the system's download service.
            DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = -1;
            try (Cursor queued = downloads.query(new DownloadManager.Query())) {
                while (queued.moveToNext()) {
                    id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                }
            }
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
            assertEquals(APK_URL, request.getUri().toString());
            File apk = new File(request.getDestination().getPath());
            assertTrue(apk.getPath().endsWith("/Download/update_4.0.3.apk"));
            assertTrue(main.getSharedPreferences("update_state", 0).getBoolean("required_update", false));

            // What the system's download service does: the file fetched into the destination, done.
            byte[] bytes;
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                bytes = in.readAllBytes();
            }
            apk.getParentFile().mkdirs();
            Files.write(apk.toPath(), bytes);
            request.setTotalSize(bytes.length);
            request.setBytesSoFar(bytes.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // What the package service knows: this app with its signer, and the archive as its
            // parser reads it, with the signers of the archive's own JAR signature.
            PackageManager packages = main.getPackageManager();
            shadowOf(packages).getInternalMutablePackageInfo(main.getPackageName()).signingInfo =
                    signingInfo(new Signature(appSigner));
            PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), 0);
            assertEquals(main.getPackageName(), archive.packageName);
            archive.signingInfo = signingInfo(jarSigners(apk));
            shadowOf(packages).setPackageArchiveInfo(apk.getPath(), archive);

            // The progress poll finds the download done and checks the signer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent install = shadowOf(main).getNextStartedActivity();
            if (appSigner == appSigners[0]) {
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("content://com.telsara.app.provider/update_downloads/update_4.0.3.apk", install.getData().toString());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                assertTrue(apk.exists());
            } else {
                assertNull(install);
                assertFalse(apk.exists());
                assertNotNull(dialogTitled(main.getString(R.string.error_title), earlier));
            }
        }
    }

    /**
     * A blocked build and one the server flags as fake: a dialog that can't be dismissed at start,
     * and again at the next start, from the stored state (the gate that runs when MainActivity is
     * created).
     */
    @Test
    public void blockedAndFakeBuildsStayBlockedAtEveryStart() throws Exception {
        String[][] branches = {
            {"\"blocked\":true", "\uD83D\uDD12 App Unavailable"},
            {"\"isFakeDetected\":true", "\u26A0\uFE0F Unauthorized App"},
        };
        for (String[] branch : branches) {
            noStoredUpdateState();
            serve("{\"versionCode\":59,\"versionName\":\"4.0.3\",\"url\":\"" + APK_URL + "\","
                    + branch[0] + ",\"blockedMessage\":\"Not for this build.\"}");
            for (int start = 1; start <= 2; start++) {
                Set<Dialog> earlier = new HashSet<>(ShadowDialog.getShownDialogs());
                start();
                AlertDialog dialog = dialogTitled(branch[1], earlier);
                assertNotNull(branch[1] + ", start " + start, dialog);
                assertEquals("Not for this build.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                dialog.onBackPressed();
                assertTrue(dialog.isShowing());
            }
        }
    }

    /** Has the update stand-in answer with this data. */
    private static void serve(String json) throws Exception {
        File data = File.createTempFile("update", ".json");
        data.deleteOnExit();
        Files.writeString(data.toPath(), json);
        System.setProperty("standin.update", data.getPath());
    }

    private MainActivity start() throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        StandInServer.start();
        // The splash fetches the remote config, which names the live API.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        opened.add(splash);
        splash.get().findViewById(R.id.btn_english).performClick();
        AppStart.settle(splash.get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        AppStart.settle(main.get());
        return main.get();
    }

    /** A shown dialog with this title that is not one of the earlier ones, or null. */
    private static AlertDialog dialogTitled(String title, Set<Dialog> earlier) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (!earlier.contains(dialog) && dialog.isShowing() && shown != null && title.contentEquals(shown.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** The certificates that sign every entry of the archive (none when an entry is unsigned). */
    private static Signature[] jarSigners(File apk) throws Exception {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getCertificates() == null) {
                    return new Signature[0];
                }
                for (Certificate certificate : entry.getCertificates()) {
                    signers.add(new Signature(certificate.getEncoded()));
                }
            }
        }
        return signers.toArray(new Signature[0]);
    }
}
