import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
            Display.getDisplay(midlet).callSerially(handled::countDown);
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
        try {
            Field field = target.getClass().getDeclaredField(name);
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
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the current screen is of the given class. */
    static <T> T screen(Class<T> type) throws InterruptedException
    {
        return type.cast(waitFor(() -> type.isInstance(current()) ? current() : null));
    }
}
