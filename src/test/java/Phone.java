import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs a MIDlet of the suite in MicroEmulator's headless mode, as the phone would.
 */
final class Phone
{
    /** The emulator's key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static MIDlet midlet;
    /** What the emulator told the user, platformRequest's URLs among it. */
    static final Vector<String> messages = new Vector<String>();

    static MIDlet start(String midletClass, String... jadLines) throws Exception
    {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: WordGame, , " + midletClass + "\nMIDlet-Name: WordGame\n"
                + "MIDlet-Vendor: WordGame\nMIDlet-Version: 1.0\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), midletClass});
        midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet());
        return midlet;
    }

    /** Starts the portal's stand-in on a free port, then WRAPPER with its gateway there. */
    static void startPortal(String... jadLines) throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/PortalServer.java", Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(new File("target/portal-" + port + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        String[] lines = Arrays.copyOf(jadLines, jadLines.length + 1);
        lines[jadLines.length] = "Gateway: http://localhost:" + port + "/Gateway.ashx";
        start("WRAPPER", lines);
    }

    /** Waits until the MIDlet has asked the phone to handle this URL. */
    static void requested(String url) throws InterruptedException
    {
        waitFor(() -> messages.contains("MIDlet requests that the device handle the following URL: " + url));
    }

    /** Logs in from the start menu and waits for the portal's page. */
    static void login() throws InterruptedException
    {
        choose("Login");
        item("Welcome, YOUR_APP_ID@0");
    }

    /** Waits for the image ad with this title, opens its menu and picks the numbered entry. */
    static void adMenu(String title, char number) throws InterruptedException
    {
        waitFor(() -> current() instanceof MenuCanvas && title.equals(get(current(), "title")));
        keys(SOFT1, number);
    }

    /** Logs in, starts, and steps through the downloaded ads to the sponsor's page. */
    static void startWithAds() throws Exception
    {
        startPortal();
        login();
        click(item("Start"));
        adMenu("Ad st", '1');
        adMenu("Ad mx", '1');
        item("Start menu");
    }

    /** Waits for a list and gives its entries. */
    static String[] labels() throws InterruptedException
    {
        List list = screen(List.class);
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getString(i);
        }
        return labels;
    }

    /** Waits for the word game's menu and chooses its exit. */
    static void exitGame() throws InterruptedException
    {
        WordGameCanvas game = screen(WordGameCanvas.class);
        waitFor(() -> game.state == 0);
        keys(UP, FIRE);
    }

    /** Chooses the entry of the current list with this label. */
    static void choose(String label) throws InterruptedException
    {
        List list = screen(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                ((CommandListener)call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no " + label + " in the list");
    }

    /** Waits for the current screen to offer the command with this label, then gives it to its listener. */
    static void command(String label) throws InterruptedException
    {
        Command command = waitFor(() -> {
            for (Object each : (Vector<?>)call(current(), "getCommands")) {
                if (((Command)each).getLabel().equals(label)) {
                    return (Command)each;
                }
            }
            return null;
        });
        ((CommandListener)call(current(), "getCommandListener")).commandAction(command, current());
    }

    /** Waits for a form that shows this text, and for its loader to be done, and returns its item. */
    static Item item(String text) throws InterruptedException
    {
        Item found = waitFor(() -> {
            if (current() instanceof Form) {
                Form form = (Form)current();
                for (int i = 0; i < form.size(); i++) {
                    if (form.get(i) instanceof StringItem && text.equals(((StringItem)form.get(i)).getText())) {
                        return form.get(i);
                    }
                }
            }
            return null;
        });
        waitFor(() -> {
            Thread loader = (Thread)get(current(), "loaderThread");
            return loader == null || !loader.isAlive();
        });
        return found;
    }

    /** Clicks an item as the phone does for a focused item: its default command to its listener. */
    static void click(Item item)
    {
        Field command = field(Item.class, "defaultCommand");
        Field listener = field(Item.class, "commandListener");
        try {
            ((ItemCommandListener)listener.get(item)).commandAction((Command)command.get(item), item);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Object call(Displayable screen, String method)
    {
        try {
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(screen);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Starts the word game alone and waits for its menu. */
    static WordGameCanvas startGame() throws Exception
    {
        start("Midlet");
        WordGameCanvas game = screen(WordGameCanvas.class);
        waitFor(() -> game.state == 0);
        return game;
    }

    /** Presses the keys one by one as the phone delivers them, each after the last was handled. */
    static void keys(int... codes) throws InterruptedException
    {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            CountDownLatch handled = new CountDownLatch(1);
            try {
                Display.getDisplay(midlet).callSerially(handled::countDown);
            } catch (NullPointerException ended) {
                return; // the key ended the MIDlet: its display is gone
            }
            handled.await(2, TimeUnit.SECONDS);
            Thread.sleep(30);
        }
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** A private field of the program's object, as the test needs to read or set it. */
    static Object get(Object target, String name)
    {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Field field(Object target, String name)
    {
        return field(target.getClass(), name);
    }

    private static Field field(Class<?> type, String name)
    {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits up to 20 s for a value that is not null and not false, and returns it. */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException
    {
        for (int i = 0; i < 400; i++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting, showing " + (midlet == null ? null : current()));
    }

    /** Waits until the current screen is of the given class. */
    static <T> T screen(Class<T> type) throws InterruptedException
    {
        return type.cast(waitFor(() -> type.isInstance(current()) ? current() : null));
    }
}
