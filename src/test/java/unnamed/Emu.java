package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.internal.runners.statements.Fail;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet on MicroEmulator 2.0.4's own MIDP implementation, headless, in the test JVM. Set-up as
 * org.microemu.app.Headless (J2SE device, no-UI display) with the options
 * {@code --resizableDevice 240 320 --appclasspath <classes>:<test-classes> --appclassloader delegating}: the game and
 * the test classes are loaded by MicroEmulator's MIDletClassLoader, which rewrites their calls as it does for any
 * MIDlet (Class.getResourceAsStream reads the MIDlet's resources, new Thread makes a MIDletThread, System.out goes
 * to its log, System.getProperty answers only what a phone answers). Nothing of MIDP is mocked.
 *
 * <p>Use: annotate the test class with {@code @RunWith(Emu.Runner.class)}; tests are then in the game's runtime
 * package and reach package-private members. In a test: {@code Emu emu = Emu.boot();} then startApp(), or
 * StartTest.canvas(emu) (behind the start check); StartTest holds the steps that the tests share. Emu itself is
 * loaded by the system class loader (one emulator per JVM, and surefire gives every test class a new JVM); every
 * test method gets a new MIDlet class loader, so the game's static fields start fresh in each test. Every boot
 * gets a new, empty record store folder; MIDlets booted in a test are shut down after it. Call Emu.boot() before
 * touching a game class (their static initializers need the device).
 */
public final class Emu {
   public static final int WIDTH = 240;
   public static final int HEIGHT = 320;

   /** Key codes of MicroEmulator's device: MIDP's digit and # codes, and the device's own negative codes. */
   public static final int KEY_NUM0 = Canvas.KEY_NUM0, KEY_NUM2 = Canvas.KEY_NUM2, KEY_NUM4 = Canvas.KEY_NUM4,
         KEY_NUM5 = Canvas.KEY_NUM5, KEY_NUM6 = Canvas.KEY_NUM6, KEY_NUM8 = Canvas.KEY_NUM8,
         KEY_POUND = Canvas.KEY_POUND;
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

   /**
    * common is created once per JVM; booted holds the Emus of the running test, which InLoader
    * shuts down.
    */
   private static Common common;
   private static Loader current;
   private static final List booted = new ArrayList();

   /** The MIDlet under test. */
   public final MIDlet midlet;
   private final MIDletContext context;

   private Emu(MIDlet midlet, MIDletContext context) {
      this.midlet = midlet;
      this.context = context;
   }

   /**
    * JUnit runner: loads the test class through MicroEmulator's MIDletClassLoader, a new loader for every test method,
    * so each test starts with the game's static fields as fresh as at MIDlet start. Emus booted in a test are shut
    * down after it. (@BeforeClass/@AfterClass run in a loader of their own.)
    */
   public static final class Runner extends BlockJUnit4ClassRunner {
      public Runner(Class klass) throws InitializationError {
         // Package-private access needs the same class loader. The test class is therefore loaded
         // by the MIDlet loader, which also loads the game.
         super(reload(klass));
      }

      private static Class reload(Class klass) throws InitializationError {
         try {
            return Class.forName(klass.getName(), false, newLoader(klass));
         } catch (Exception e) {
            throw new InitializationError(e);
         }
      }

      protected Statement classBlock(RunNotifier notifier) {
         // @BeforeClass and @AfterClass run in the loader made for the runner's own copy of the
         // class.
         return new InLoader((Loader) getTestClass().getJavaClass().getClassLoader(), super.classBlock(notifier));
      }

      protected Statement methodBlock(FrameworkMethod method) {
         try {
            Class klass = getTestClass().getJavaClass();
            Loader l = newLoader(klass);
            Class fresh = Class.forName(klass.getName(), false, l);
            // Test methods are looked up with no parameters, so each must be public and take no
            // arguments.
            FrameworkMethod m = new FrameworkMethod(fresh.getMethod(method.getName(), new Class[0]));
            return new InLoader(l, new Fresh(fresh).block(m));
         } catch (Throwable e) {
            // A set-up failure is reported for this test alone; the other tests still run.
            return new Fail(e);
         }
      }
   }

   /** Runs one test method of a freshly loaded test class the standard way (befores, afters, rules, timeout). */
   static final class Fresh extends BlockJUnit4ClassRunner {
      Fresh(Class klass) throws InitializationError {
         super(klass);
      }

      Statement block(FrameworkMethod m) {
         return methodBlock(m);
      }
   }

   /** Makes a loader the current one around a statement (context class loader, MIDlet resources). */
   static final class InLoader extends Statement {
      private final Loader loader;
      private final Statement next;

      InLoader(Loader loader, Statement next) {
         this.loader = loader;
         this.next = next;
      }

      public void evaluate() throws Throwable {
         Thread t = Thread.currentThread();
         ClassLoader oldContext = t.getContextClassLoader();
         Loader oldLoader = current;
         use(loader);
         t.setContextClassLoader(loader);
         try {
            next.evaluate();
         } finally {
            // Locks Emu.class, as boot does, so no Emu is added to booted while the list is shut
            // down and cleared.
            synchronized (Emu.class) {
               for (int i = 0; i < booted.size(); i++) {
                  ((Emu) booted.get(i)).shutdown();
               }
               booted.clear();
            }
            t.setContextClassLoader(oldContext);
            use(oldLoader);
         }
      }
   }

   private static synchronized void use(Loader l) {
      current = l;
      if (l != null) {
         // MIDletResourceLoader.classLoader is one static field, so only the current loader serves
         // MIDlet resources. A null loader leaves it unchanged.
         MIDletResourceLoader.classLoader = l;
      }
   }

   /** Sets up the emulator once (as Headless + Common.initParams), then makes a new MIDlet class loader. */
   static synchronized Loader newLoader(Class testClass) throws Exception {
      if (common == null) {
         // Headless must be set before AWT is first used.
         System.setProperty("java.awt.headless", "true");
         common = new Common(new Context());
         List params = new ArrayList();
         params.add("--resizableDevice");
         params.add(String.valueOf(WIDTH));
         params.add(String.valueOf(HEIGHT));
         // The record store manager must be set before initParams sets up the device.
         common.setRecordStoreManager(new Rms());
         common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
               true, false), J2SEDevice.class);
      }
      // The app class path is the game's class root plus the test's class root, joined with the
      // platform separator.
      String cp = root(ClassLoader.getSystemResource("game/Main.class"), "game/Main.class") + File.pathSeparator
            + root(testClass.getResource(testClass.getSimpleName() + ".class"),
                  testClass.getName().replace('.', '/') + ".class");
      // As Common.createMIDletClassLoader for "--appclasspath <cp> --appclassloader delegating".
      MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
      config.addAppClassPath(cp);
      config.setDelegationType("delegating");
      Loader l = new Loader(Emu.class.getClassLoader());
      l.configure(config, false);
      // These MicroEmulator classes are left out of the call rewriting.
      l.disableClassPreporcessing(Injected.class);
      l.disableClassPreporcessing(MIDletThread.class);
      l.disableClassPreporcessing(MIDletTimer.class);
      l.disableClassPreporcessing(MIDletTimerTask.class);
      MIDletResourceLoader.classLoader = l;
      return l;
   }

   private static String root(URL url, String resource) {
      if (url == null) {
         throw new IllegalStateException("not on the class path: " + resource);
      }
      String s = url.toExternalForm();
      try {
         // Strips the resource path from the URL, so file:/a/classes/game/Main.class becomes
         // /a/classes. Only a file URL gives a File; a jar: URL throws.
         return new File(new java.net.URI(s.substring(0, s.length() - resource.length()))).getAbsolutePath();
      } catch (java.net.URISyntaxException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Creates game.Main as MicroEmulator's Common.startMidlet does; startApp is not called. */
   public static synchronized Emu boot() throws Exception {
      Loader loader = current;
      if (loader == null || Thread.currentThread().getContextClassLoader() != loader) {
         throw new IllegalStateException("run the test class with @RunWith(Emu.Runner.class)");
      }
      // A temp file is made and deleted to get a fresh name, and a folder is created under that
      // name.
      File rms = File.createTempFile("emu-rms", "");
      rms.delete();
      rms.mkdirs();
      ((Rms) common.getRecordStoreManager()).folder = rms;
      MIDletContext context = new MIDletContext();
      // The MIDlet's constructor binds to the thread's context, which the check below confirms.
      MIDletBridge.setThreadMIDletContext(context);
      try {
         MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
         MIDlet m = (MIDlet) Class.forName("game.Main", true, loader).newInstance();
         if (context.getMIDlet() != m) {
            throw new IllegalStateException("MIDlet context corrupted");
         }
         MIDletBridge.setCurrentMIDlet(m);
         Emu emu = new Emu(m, context);
         booted.add(emu);
         return emu;
      } finally {
         // The context is cleared even on failure, so later MIDlets on this thread are not bound
         // to it.
         MIDletBridge.setThreadMIDletContext(null);
      }
   }

   /** Calls startApp as the emulator does; what it throws is thrown here (the emulator would report "Unable to start MIDlet"). */
   public void startApp() throws Exception {
      MIDletBridge.setThreadMIDletContext(context);
      try {
         context.getMIDletAccess().startApp();
      } finally {
         MIDletBridge.setThreadMIDletContext(null);
      }
   }

   /** True once the MIDlet called notifyDestroyed (MIDlet's own flag). */
   private boolean isDestroyed() {
      try {
         // Reads MIDlet's private destroyed field through reflection.
         Field f = MIDlet.class.getDeclaredField("destroyed");
         f.setAccessible(true);
         return f.getBoolean(midlet);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** Waits up to ms for notifyDestroyed; returns whether it came. */
   public boolean awaitDestroyed(long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while (!isDestroyed() && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      return isDestroyed();
   }

   /** The MIDlet's Display, or null once the emulator has dropped the MIDlet (destroyed). */
   private Display display() {
      DisplayAccess da = displayAccessOrNull();
      return da == null ? null : da.getDisplay();
   }

   private DisplayAccess displayAccessOrNull() {
      MIDletContext c = MIDletBridge.getMIDletContext(midlet);
      return c == null ? null : c.getMIDletAccess().getDisplayAccess();
   }

   private DisplayAccess displayAccess() {
      DisplayAccess da = displayAccessOrNull();
      if (da == null) {
         throw new IllegalStateException("the MIDlet has no Display (destroyed, or nothing shown yet)");
      }
      return da;
   }

   /** Display.getCurrent() once the events queued so far have run (setCurrent is queued too). */
   public Displayable current() throws InterruptedException {
      if (display() == null) {
         return null;
      }
      // setCurrent is queued, so getCurrent is only read after the queue has run.
      sync();
      return display() == null ? null : display().getCurrent();
   }

   /** Waits up to ms until the current Displayable is an instance of type; returns it, or null. */
   public Displayable awaitCurrent(Class type, long ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      do {
         Displayable d = current();
         if (d != null && type.isInstance(d)) {
            return d;
         }
         Thread.sleep(10);
      } while (System.currentTimeMillis() < end);
      return null;
   }

   /** Waits until the Display's event thread has run everything queued before this call. */
   private void sync() throws InterruptedException {
      Display d = display();
      if (d != null) {
         // A call with no method is only a marker: once it runs, everything queued before it has
         // run.
         Call call = new Call(null, null, null);
         d.callSerially(call);
         call.await(5000);
      }
   }

   /** Key press through MicroEmulator's input path (DisplayAccess, then the event thread); returns once delivered. */
   public void keyPressed(int keyCode) throws InterruptedException {
      displayAccess().keyPressed(keyCode);
      sync();
   }

   public void keyReleased(int keyCode) throws InterruptedException {
      displayAccess().keyReleased(keyCode);
      sync();
   }

   /** Presses keyCode, holds it holdMs (the game samples keys once a frame, about 50 ms), releases it. */
   public void press(int keyCode, int holdMs) throws InterruptedException {
      keyPressed(keyCode);
      // A hold of 0 releases at once, which the game may sample as no press at all.
      if (holdMs > 0) {
         Thread.sleep(holdMs);
      }
      keyReleased(keyCode);
   }

   /**
    * Paints the current Displayable into a new 240x320 mutable Image on the event thread and returns it; what paint
    * throws is thrown here (MicroEmulator's own repaint would only print it).
    */
   public Image paint() throws Exception {
      Displayable d = current();
      if (d == null) {
         throw new IllegalStateException("nothing is shown");
      }
      Image img = Image.createImage(WIDTH, HEIGHT);
      // method finds the first paint with one parameter in d's class or a superclass.
      Call call = new Call(method(d.getClass(), "paint", 1), d, img.getGraphics());
      display().callSerially(call);
      call.await(10000);
      return img;
   }

   /** An Image's pixels as a BufferedImage. */
   public static BufferedImage toBufferedImage(Image img) {
      int w = img.getWidth(), h = img.getHeight();
      int[] rgb = new int[w * h];
      img.getRGB(rgb, 0, w, 0, 0, w, h);
      BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, w, h, rgb, 0, w);
      return out;
   }

   /**
    * Calls a method of any access by name and argument count, on the calling thread (target is the Class for a
    * static one), e.g. call(emu.midlet, "createCanvas", new Object[0]).
    */
   public static Object call(Object target, String name, Object[] args) throws Exception {
      boolean isStatic = target instanceof Class;
      // With overloads of the same argument count, whichever getDeclaredMethods lists first is
      // called.
      Method m = method(isStatic ? (Class) target : target.getClass(), name, args.length);
      try {
         return m.invoke(isStatic ? null : target, args);
      } catch (InvocationTargetException e) {
         // The target's own exception is thrown, not the reflection wrapper.
         throw rethrow(e.getCause());
      }
   }

   /** A condition that until polls. */
   public interface Cond {
      boolean ok() throws Exception;
   }

   /** Polls cond every 20 ms until it holds; fails with what after ms. */
   public static void until(String what, long ms, Cond cond) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!cond.ok()) {
         if (System.currentTimeMillis() >= end) {
            throw new AssertionError(what);
         }
         Thread.sleep(20);
      }
   }

   /** Sets a static field of any access, e.g. Emu.setStatic(GameCanvas.class, "decodeStage", new Integer(1)). */
   public static void setStatic(Class c, String name, Object value) throws Exception {
      field(c, name).set(null, value);
   }

   /** Reads an instance field of any access. */
   public static Object get(Object o, String name) throws Exception {
      return field(o.getClass(), name).get(o);
   }

   /** destroyApp(true), as the emulator does on exit, unless the MIDlet is gone already. */
   public void shutdown() {
      MIDletContext c = MIDletBridge.getMIDletContext(midlet);
      if (c != null) {
         try {
            c.getMIDletAccess().destroyApp(true);
         } catch (Throwable e) {
            // as the emulator: reported, not raised
            e.printStackTrace();
         }
      }
   }

   private static Field field(Class c, String name) throws NoSuchFieldException {
      // Walks up the superclasses, so inherited private fields are found too.
      for (Class k = c; k != null; k = k.getSuperclass()) {
         try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(c.getName() + "." + name);
   }

   /** The first method of c or a superclass with this name and argument count, made accessible. */
   private static Method method(Class c, String name, int argCount) throws NoSuchMethodException {
      for (Class k = c; k != null; k = k.getSuperclass()) {
         Method[] ms = k.getDeclaredMethods();
         for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == argCount) {
               ms[i].setAccessible(true);
               return ms[i];
            }
         }
      }
      throw new NoSuchMethodException(c.getName() + "." + name);
   }

   /**
    * Exceptions are returned for the caller to throw, Errors are thrown at once, and any other
    * Throwable is wrapped.
    */
   private static Exception rethrow(Throwable t) {
      if (t instanceof Exception) {
         return (Exception) t;
      }
      if (t instanceof Error) {
         throw (Error) t;
      }
      return new RuntimeException(t);
   }

   /** A call run on the event thread (or just a marker when method is null); await() waits for it and rethrows. */
   static final class Call implements Runnable {
      private final Method method;
      private final Object target;
      private final Object arg;
      private boolean done;
      private Throwable failure;

      Call(Method method, Object target, Object arg) {
         this.method = method;
         this.target = target;
         this.arg = arg;
      }

      /**
       * failure is written before done is set under the lock, so await sees it once done is true.
       */
      public void run() {
         try {
            if (method != null) {
               method.invoke(target, new Object[]{arg});
            }
         } catch (InvocationTargetException e) {
            failure = e.getCause();
         } catch (Throwable e) {
            failure = e;
         }
         synchronized (this) {
            done = true;
            notifyAll();
         }
      }

      synchronized void await(long ms) throws InterruptedException {
         long end = System.currentTimeMillis() + ms;
         while (!done && System.currentTimeMillis() < end) {
            // The timed wait re-checks the clock even when no notify comes.
            wait(20);
         }
         if (!done) {
            throw new IllegalStateException("the event thread did not run the call within " + ms + " ms");
         }
         if (failure != null) {
            try {
               // await declares only InterruptedException, so any other checked exception is
               // wrapped in a RuntimeException.
               throw rethrow(failure);
            } catch (InterruptedException e) {
               throw e;
            } catch (RuntimeException e) {
               throw e;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * MicroEmulator's MIDletClassLoader that takes from its parent every class not in the app class path (JUnit,
    * MicroEmulator) and Emu itself, so that they exist once; "delegating" alone would load them again.
    */
   static final class Loader extends MIDletClassLoader {
      Loader(ClassLoader parent) {
         super(parent);
      }

      public boolean classLoadByParent(String name) {
         // Emu, its nested classes and every class missing from the app class path come from the
         // parent, so JUnit and MicroEmulator exist once.
         return super.classLoadByParent(name) || name.equals(Emu.class.getName())
               || name.startsWith(Emu.class.getName() + "$") || findResource(getClassResourceName(name)) == null;
      }
   }

   /** MicroEmulator's file record store, kept in a new temporary folder per boot. */
   static final class Rms extends FileRecordStoreManager {
      File folder;

      /**
       * folder is replaced by boot, one new folder per MIDlet.
       */
      protected File getSuiteFolder() {
         return folder;
      }
   }

   /** The same parts as org.microemu.app.Headless's context. */
   static final class Context implements org.microemu.EmulatorContext {
      private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public org.microemu.DisplayComponent getDisplayComponent() {
         return displayComponent;
      }

      public InputMethod getDeviceInputMethod() {
         return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
         return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
         return fontManager;
      }

      public java.io.InputStream getResourceAsStream(String name) {
         // Resources are read through the class of the current MIDlet, and so through its loader.
         return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
         // Platform requests are always refused.
         return false;
      }
   }
}
