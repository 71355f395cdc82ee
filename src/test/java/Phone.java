import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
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

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != midlet;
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
