/*
 * Stand-in for a phone (the device itself is not rebuilt): it gives the Robolectric device what a
 * phone has, the Play services package, the Play Store with its billing service bound for its
 * intent, the INTERNET permission granted at install, and the app's signing certificate where
 * Robolectric leaves it out. Used by the start and by the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import java.io.FileInputStream;
import java.security.KeyStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class Device {
	public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** A phone with Play services and the Play Store; the store's billing service is fresh. */
	public static PlayStore prepare() throws Exception {
		return prepare(true);
	}

	public static PlayStore prepare(boolean playServices) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		PackageInfo own = pm.getInternalMutablePackageInfo(app.getPackageName());
		if (own.signatures == null || own.signatures.length == 0) {
			own.signatures = new Signature[] { new Signature(signingCertificate()) };
		}
		if (!playServices) {
			return null;
		}

		install(pm, "com.google.android.gms");
		install(pm, "com.android.vending");
		PlayStore store = new PlayStore(app);
		Intent billing = new Intent(BILLING_BIND).setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		pm.addResolveInfoForIntent(billing, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
		return store;
	}

	static void install(ShadowPackageManager pm, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		pm.installPackage(info);
	}

	/** The certificate the build made with keytool stands for the app's signing certificate. */
	static byte[] signingCertificate() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			store.load(in, "changeit".toCharArray());
		}
		return store.getCertificate("stubs").getEncoded();
	}
}
