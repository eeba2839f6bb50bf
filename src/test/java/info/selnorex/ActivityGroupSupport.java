package info.selnorex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Test helper: lets an ActivityGroup (LocalActivityManager) start its embedded activity under
 * Robolectric on SDK 35. ActivityThread.performLaunchActivity there asks the package manager for
 * the SDK sandbox's package when the aconfig flag sandbox_activity_sdk_based_context is on, and
 * Robolectric's package manager does not answer that; this turns the flag off in the sandbox.
 */
public final class ActivityGroupSupport {

	private ActivityGroupSupport() {
	}

	public static void enable() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		final Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		final Object real = field.get(null);
		if (real != null && Proxy.isProxyClass(real.getClass())) return;
		field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("sandboxActivitySdkBasedContext")) return false;
						return method.invoke(real, args);
					}
				}));
	}
}
