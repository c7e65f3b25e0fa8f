package org.daldanex.ncd.anm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/**
 * The README's start command (mvn -o -B test -Dtest=StartDriver): the host's part of a start and
 * no more. Starts the stand-in server and points the app at it, launches the manifest's launcher
 * activity (SplashActivity), follows the activity it starts (MainActivity), and shows each screen
 * of a first start: the language picker, the login, and after a first registration of the seed's
 * ASHA (role 9) the role's home (51). Each is printed (its texts, and a dialog's over it) and saved to
 * target/start-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        System.setProperty("ncd.server", server.url());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            if (launchers.isEmpty()) {
                throw new AssertionError("The manifest names no launcher activity");
            }
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class)).setup().get();
            System.out.println("[start] " + activity.getClass().getName());
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                System.out.println("[start] " + activity.getClass().getName());
            }
            show(activity, "language");
            android.app.AlertDialog time = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (time != null && time.isShowing()) {
                time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            activity.findViewById(org.daldanex.ncd.anm.staging.R.id.languageNext).performClick();
            show(activity, "login");
            // The ASHA of the stand-in's seed registers with the OTP from its log; the download's
            // work chain runs on WorkManager's test executor.
            androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                    new androidx.work.Configuration.Builder().setExecutor(new androidx.work.testing.SynchronousExecutor()).build());
            new StartJourneysTest().registerOn((MainActivity) activity, "700002");
            show(activity, "home");
        } finally {
            System.clearProperty("ncd.server");
            server.stop();
        }
    }

    /** Prints the texts of the screen shown (and of a dialog open over it) and saves it to target/start-NAME.png. */
    private static void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        assertNotNull(root);
        System.out.println("[start] screen " + name);
        printTexts(root);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog]");
            printTexts(dialog.getWindow().getDecorView());
        }
        save(root, new File("target/start-" + name + ".png"));
        System.out.println("[start] screenshot: target/start-" + name + ".png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("[screen] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
