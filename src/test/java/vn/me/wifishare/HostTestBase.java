package vn.me.wifishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import com.facebook.Session;

import stubserver.FacebookServicesServer;
import stubserver.MoboPortalServer;
import stubserver.WifiShareServer;
import vn.me.mesdk.Mobo;
import vn.me.mesdk.Preference;
import vn.me.wifishare.adapter.HotspotAdapter;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.util.CipherUtil;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.Utilities;
import vn.me.wifishare.util.WifiUtil;

/**
 * The host's part for tests and the start command: the replacement servers on 127.0.0.1 with the
 * app's settings pointed at them, the started services run (Robolectric does not run them by
 * itself), and waits that idle the main looper until background work has landed. Each test's
 * application starts as in a new process: Robolectric keeps the classes loaded between tests, so
 * the app's and the SDK's process-wide statics are cleared before the application is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostTestBase {

	protected static WifiShareServer server;
	protected static MoboPortalServer portal;
	protected static FacebookServicesServer facebook;

	@BeforeClass
	public static void startServers() throws Exception {
		if (server == null) {
			server = WifiShareServer.start(0);
			portal = MoboPortalServer.start(0);
			facebook = FacebookServicesServer.start(0);
		}
		System.setProperty("wifishare.server.url", server.url());
		System.setProperty("mobo.appdomain", portal.appDomain());
		for (String base : new String[] { "mobo.api.url", "mobo.upload.url", "facebook.graph.url" }) {
			System.setProperty(base, facebook.baseUrl() + "/");
		}
	}

	@Before
	public void freshProcess() throws Exception {
		clear(WifiUtil.class, "isScanReceiverRegistered", false);
		clear(WifiUtil.class, "isConnectionReceiverRegistered", false);
		clear(CipherUtil.class, "isInit", false);
		clear(WifiPreference.class, "instance", null);
		clear(WifiPreference.class, "mContext", null);
		clear(WifiConnectionReceiver.class, "callbacks", null);
		clear(WifiConnectionReceiver.class, "instance", null);
		clear(WifiScanReceiver.class, "instance", null);
		clear(HotspotAdapter.class, "instance", null);
		clear(DialogUtil.class, "dialogs", new ArrayList<Object>());
		clear(Preference.class, "instance", null);
		clear(Mobo.class, "notificationSender", null);
		clear(Mobo.class, "webDialog", null);
		WifiScanResult.connectingWifiBSSID = WifiScanResult.connectingWifiSSID = null;
		WifiShareApplication.currentActivity = null;
		Session.setActiveSession(null);
		app();
	}

	private static void clear(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper and runs every service started so far, as the device would. */
	protected static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(service.getComponent().getClassName())
					.asSubclass(Service.class), service).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles until the condition holds, or fails after ten seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for WifiShareApplication's start-up work: database open, device registered, keys stored. */
	protected static void waitForStartUp() throws Exception {
		waitFor("start-up", () -> WifiShareApplication.databaseHandler != null
				&& WifiShareApplication.databaseHandler.isOpen()
				&& !Utilities.isNullOrEmpty(WifiShareApplication.databaseHandler.getSecretKey())
				&& !Utilities.isNullOrEmpty(WifiShareApplication.databaseHandler.getEncryptionKey()));
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	protected static Activity launch() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launch);
	}

	/** Builds, creates, starts and resumes the activity that the intent names. */
	protected static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}
}
