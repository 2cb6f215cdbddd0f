import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.*;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.classloader.*;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet (WPT2) in-process inside MicroEmulator 2.0.4, headless.
 *
 * Put @RunWith(MidletHost.class) on a test class. Each test method then runs on a copy of the test
 * class loaded by a fresh MicroEmulator MIDlet class loader, the one that loads the app: tests use
 * MainCanvas, WPT2, ... directly (package-private and protected members too), with fresh app
 * statics per test. In a test: MidletHost.start(props), then MainCanvas.instance, press, frames,
 * platformRequests, destroyed. The MIDlet is stopped after each test. @BeforeClass/@AfterClass run
 * on the original, not reloaded, class: keep app state out of them. No parallel tests in one JVM.
 */
public class MidletHost extends BlockJUnit4ClassRunner {
    static Loader loader;            // the loader of the running test method
    static MIDletContext context;    // the running MIDlet
    /**
     * A Vector, because the app's threads may add requests while the test thread reads them.
     */
    static final List<String> requests = new Vector<String>();
    /**
     * Volatile, because it is set on the canvas thread and polled by the test thread.
     */
    static volatile boolean destroyed;
    /** false (default): repaint() never reaches paint(), only frames() paints. true: MicroEmulator's
     *  event thread paints on every repaint(), as org.microemu.app.Headless does. Set before start. */
    public static boolean autoPaint;
    static Image image;                // the offscreen frame, made once per test

    public MidletHost(Class<?> testClass) throws InitializationError { super(testClass); }

    @Override protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() { public void evaluate() throws Throwable {
            // A new loader per test method gives fresh app statics. Loading the test class through
            // it makes its references to MainCanvas and the rest resolve to the same classes the
            // MIDlet uses.
            loader = new Loader(getTestClass().getJavaClass());
            try {
                Class<?> copy = loader.loadClass(getTestClass().getName());
                // Copy runs the reloaded method with that class's own @Before, @After and rules.
                new Copy(copy).block(copy.getMethod(method.getName())).evaluate();
            } finally { stop(); }
        }};
    }

    static class Copy extends BlockJUnit4ClassRunner {   // runs @Before, @After, rules, timeouts
        Copy(Class<?> c) throws InitializationError { super(c); }
        /**
         * methodBlock is protected, so this exposes it to the outer runner.
         */
        Statement block(Method m) { return methodBlock(new FrameworkMethod(m)); }
    }

    /** Starts WPT2 with these JAD properties, e.g. {{"HO-LangList", "en-GB,fr-FR"}}, on an empty
     *  in-memory record store and a 240x320 screen; returns once startApp() has shown a screen. */
    public static MIDlet start(String[][] props) throws Exception {
        final Map<String, String> app = new HashMap<String, String>();
        // A key that is given twice keeps its last value.
        for (String[] kv : props) app.put(kv[0], kv[1]);
        // MidletHost is never reloaded (see findClass), so its statics outlive each test and are
        // reset here.
        requests.clear();
        destroyed = false;
        Common emulator = new Common(new Context()) {
            public String getAppProperty(String key) {
                // Properties that are not given fall back to MicroEmulator's own.
                return app.containsKey(key) ? app.get(key) : super.getAppProperty(key);
            }
            // In MIDP, false tells the MIDlet it need not exit for the request to be carried out.
            public boolean platformRequest(String url) { requests.add(url); return false; }
            // Record only: MicroEmulator would call destroyApp(true) and start its launcher.
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
        };
        // A new empty store per start, so no profile survives from an earlier test.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Common.startMidlet (private) does what the phone does: new WPT2(), then startApp().
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        context = (MIDletContext) start.invoke(emulator, loader.loadClass("WPT2"), MIDletBridge.getMIDletAccess());
        if (context == null) throw new IllegalStateException("MIDlet did not start (see log above)");
        // Display.setCurrent is carried out on MicroEmulator's event thread: wait for it (max 2 s).
        for (int i = 0; i < 200 && current() == null; i++) Thread.sleep(10);
        return context.getMIDlet();
    }

    /** The Displayable shown by the MIDlet (cast it to MainCanvas in the test). */
    public static Displayable current() { return Display.getDisplay(context.getMIDlet()).getCurrent(); }

    /** keyPressed + keyReleased on the current canvas, synchronously on the test thread. */
    public static void press(int keyCode) throws Exception {
        call("keyPressed", int.class, keyCode);
        call("keyReleased", int.class, keyCode);
    }

    /** Calls the canvas's paint(Graphics) n times on an offscreen 240x320 image; returns the image. */
    public static Image frames(int n) throws Exception {
        if (image == null) image = Image.createImage(240, 320);
        // paint runs on the test thread, so each call completes one frame before frames() returns.
        for (int i = 0; i < n; i++) call("paint", Graphics.class, image.getGraphics());
        return image;
    }

    /** URLs passed to MIDlet.platformRequest, in order; whether the MIDlet called notifyDestroyed. */
    public static List<String> platformRequests() { return new ArrayList<String>(requests); }
    public static boolean destroyed() { return destroyed; }

    /** destroyApp(true), then end the MIDlet's threads. Runs after each test; may run earlier. */
    public static void stop() {
        // Returns here when stop already ran earlier in the test.
        if (context == null) return;
        try { context.getMIDletAccess().destroyApp(true); } catch (Throwable e) { /* as a phone */ }
        MIDletBridge.destroyMIDletContext(context);   // MicroEmulator asks the MIDlet's threads to end
        context = null;
        image = null;
        // autoPaint goes back to its default for the next test.
        autoPaint = false;
        // The app's threads are MIDletThreads (instrumented "new Thread"): end any that go on.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MIDletThread) try {
            t.interrupt();
            t.join(500);
            if (t.isAlive()) { t.stop(); t.join(500); }   // stop() still works on Java 17
        } catch (InterruptedException e) { /* go on */ }
    }

    /** Canvas methods are protected: the host (another loader) calls them by reflection. */
    private static void call(String name, Class<?> type, Object arg) throws Exception {
        // The lookup is on Canvas from the parent loader, since MainCanvas is a class of the test
        // loader. invoke still reaches MainCanvas's override.
        Method m = Canvas.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(current(), arg);
    }

    /** MicroEmulator's MIDlet loader over target/classes, instrumented (Runtime.getRuntime()
     *  .getClass().getResourceAsStream finds app resources; threads become MIDletThreads). Test
     *  classes are defined here as compiled; MidletHost, JUnit, MicroEmulator come from the parent. */
    static class Loader extends MIDletClassLoader {
        final File app, tests;

        Loader(Class<?> testClass) throws Exception {
            // JUnit, MicroEmulator and MidletHost stay shared through this parent.
            super(MidletHost.class.getClassLoader());
            tests = dirOf(testClass);
            // WPT2 is loaded by the parent, without initializing it, only to find the app's class
            // directory.
            app = dirOf(Class.forName("WPT2", false, getParent()));
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("delegating");   // what findClass refuses comes from the parent
            config.addAppClassPath(app.getPath());
            configure(config, true);
            MIDletResourceLoader.classLoader = this;   // as Common does
        }

        static File dirOf(Class<?> c) throws Exception {   // target/classes or target/test-classes
            return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        }

        protected Class<?> findClass(String name) throws ClassNotFoundException {
            String path = name.replace('.', '/') + ".class";
            // App classes go through MIDletClassLoader, which instruments them.
            if (new File(app, path).isFile()) return super.findClass(name);   // instrumented
            File test = new File(tests, path);
            // Names starting with MidletHost, including its nested classes, are refused so that
            // they come from the parent with their statics shared with the runner.
            if (!test.isFile() || name.startsWith("MidletHost")) throw new ClassNotFoundException(name);
            try {
                byte[] b = Files.readAllBytes(test.toPath());
                return defineClass(name, b, 0, b.length);   // test class, as compiled
            } catch (IOException e) { throw new ClassNotFoundException(name, e); }
        }
    }

    /** Headless device context, as org.microemu.app.Headless builds it. */
    static class Context implements EmulatorContext {
        /**
         * autoPaint is read when the context is built, so it must be set before start().
         */
        final DisplayComponent screen = autoPaint ? new NoUiDisplayComponent() : new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {}
            public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
            public MutableImage getDisplayImage() { return null; }
            public void repaintRequest(int x, int y, int w, int h) {}   // drop: only frames() paints
        };
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        /**
         * Resources are looked up through the current MIDlet's class, which the app loader serves.
         */
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }   // Common's override records
    }
}
