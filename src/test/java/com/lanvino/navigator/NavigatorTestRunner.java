package com.lanvino.navigator;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric leaves every class under "javax." and "com.sun." to the JVM's class loader, outside
 * its Android sandbox. The app's own J2ME bridge (javax.microedition) and toolkit (com.sun.lwuit)
 * live there, and would then see other android.* classes than the app: storing an activity in
 * MIDlet.DEFAULT_ACTIVITY fails with a loader constraint violation. This runner loads them in
 * the sandbox too. Tests of app code that reaches those packages run with it.
 */
public class NavigatorTestRunner extends RobolectricTestRunner {

    private static final String[] APP_PACKAGES = {"javax.microedition.", "com.sun.lwuit."};

    public NavigatorTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new AppConfiguration(super.createClassLoaderConfig(method));
    }

    private static class AppConfiguration extends InstrumentationConfiguration {

        @SuppressWarnings("unchecked")
        AppConfiguration(InstrumentationConfiguration base) {
            super(base.classNameTranslations(), base.methodsToIntercept(),
                    (Collection<String>) field(base, "instrumentedPackages"),
                    (Collection<String>) field(base, "instrumentedClasses"),
                    (Collection<String>) field(base, "classesToNotAcquire"),
                    (Collection<String>) field(base, "packagesToNotAcquire"),
                    (Collection<String>) field(base, "classesToNotInstrument"),
                    (Collection<String>) field(base, "packagesToNotInstrument"),
                    (String) field(base, "classesToNotInstrumentRegex"));
        }

        private static Object field(InstrumentationConfiguration base, String name) {
            try {
                Field f = InstrumentationConfiguration.class.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(base);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean shouldAcquire(String name) {
            // the Android platform's own javax.microedition.khronos stays as Robolectric has it
            if (!name.startsWith("javax.microedition.khronos.")) {
                for (String p : APP_PACKAGES) {
                    if (name.startsWith(p)) {
                        return true;
                    }
                }
            }
            return super.shouldAcquire(name);
        }

        // Sandboxes are cached by configuration: keep this one apart from the plain one.
        @Override
        public boolean equals(Object o) {
            return o instanceof AppConfiguration && super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + 1;
        }
    }
}
