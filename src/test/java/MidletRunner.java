import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator (headless) and runs the test class inside the MIDlet's own class
 * loader, so the test sees the same GameCanvas as the running game and resources load as on a device.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    public MidletRunner(Class test) throws InitializationError {
        // JUnit builds the test from the class loaded inside the MIDlet, not from the one it was
        // handed.
        super(load(test));
    }

    private static final String[] SHARED = {"org.junit.Test", "org.junit.Assert", "org.junit.runner.RunWith",
        "org.junit.Before", "org.junit.After", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters",
        "org.microemu.cldc.sms.SmsConnection"};

    private static Class load(Class test) throws InitializationError {
        try {
            Headless.main(new String[] {"GameMidlet"});
            // Waits up to 20 s for the MIDlet. If it never appears, the null result makes the next
            // lines throw, and the test is reported as an InitializationError.
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            URLClassLoader urls = (URLClassLoader) loader;
            // The test classes' location is added to the MIDlet's loader, so they can be found
            // there next to the game classes.
            urls.getClass().getMethod("addURL", new Class[] {java.net.URL.class})
                    .invoke(urls, new Object[] {test.getProtectionDomain().getCodeSource().getLocation()});
            // JUnit's classes and the billing stand-in stay the runner's: the same ones the game and MicroEmulator use
            for (int i = 0; i < SHARED.length; i++) {
                // Each shared class is excluded from the loader's preprocessing.
                urls.getClass().getMethod("disableClassPreporcessing", new Class[] {String.class})
                        .invoke(urls, new Object[] {SHARED[i]});
            }
            // Loaded by name through the MIDlet's loader, so static fields such as
            // GameCanvas.instance are the running game's.
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
