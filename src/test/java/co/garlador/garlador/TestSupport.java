/*
 * Shared setup for the Robolectric tests. registry resets the state that the tests touch and
 * points the app's API URL meta-data at the given server. Only then does it build a CodecRegistry,
 * so each test starts with a new manager. The other helpers install share targets and wait for
 * background work.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: a fresh registry pointed at the API stand-in, installed share targets, waits. */
final class TestSupport {
    private TestSupport() {
    }

    static CodecRegistry registry(String apiUrl) throws ReflectiveOperationException {
        // FileProvider caches each authority's roots, and every test has a new files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Robolectric may leave the meta-data null, so the Bundle is created before the URL goes
        // in.
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("co.garlador.garlador.API_URL", apiUrl);
        // Nulling the singleton makes getInstance build a new registry that reads the new URL.
        // Clearing the in-progress guard removes any share a previous test left open.
        CodecRegistry.instance = null;
        SharingManager.clearShareInProgress();
        return CodecRegistry.getInstance(app);
    }

    /** Installs a package whose activity takes ACTION_SEND of images. */
    static void installTarget(String packageName, String activityName, String versionName) throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = versionName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, activityName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Waits until what was posted to the handler so far has run. */
    static void drain(Handler handler) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // A handler runs its posts in order, so the latch fires only after everything posted
        // before it. Work posted later with a delay is not waited for. The assertion fails after
        // 10 s.
        handler.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms up to 500 times, about 10 s in all. It then checks once more, so a
        // condition that turns true at the last moment still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
