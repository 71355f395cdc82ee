/*
 * Draws a full-screen menu for one downloaded image response and routes choices to the registered
 * CommandListener. onContent turns numbered Text/Uri/Type/Priority/Target headers into
 * LinkCommands kept in ascending priority order, sets the title, and decodes the body as the
 * background image. paint draws the centred image, a title bar, and either the open numbered menu
 * or a "Menu" tab. keyPressed opens or closes the menu, moves the selection, and calls activate,
 * which sends the command to the listener and closes the menu.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas
    extends Canvas
    implements ContentHandler
{
    // ------------------------------------------------------------------------
    //                                                                     State
    // ------------------------------------------------------------------------

    private CommandListener listener;

    /**
     * Holds only LinkCommands, sorted by ascending priority; the list index is the menu position,
     * and number key n picks index n-1.
     */
    private Vector commands = new Vector();
    private Image image;
    private boolean menuOpen;
    private int selected;
    private String title;


    // ------------------------------------------------------------------------
    //                                                             Constructors
    // ------------------------------------------------------------------------

    public MenuCanvas(AdContentActivity app)
    {
        // Full screen mode hides the system title and soft-key bar, which is why the title and
        // menu are drawn by hand in paint.
        setFullScreenMode(true);
    }


    // ------------------------------------------------------------------------
    //                                                              Public Methods
    // ------------------------------------------------------------------------

    public final void addCommand(Command cmd)
    {
        // Overrides Displayable.addCommand without calling super, so other Command types are
        // dropped and never reach the system menu.
        if (cmd instanceof LinkCommand) {
            LinkCommand lc = (LinkCommand)cmd;
            for (int i = 0; i < commands.size(); i++) {
                LinkCommand lc2 = (LinkCommand)commands.elementAt(i);
                // Inserts before the first strictly higher priority, so equal priorities keep
                // arrival order. For example, adding priority 2 to [1, 3] places it at index 1.
                if (lc2.getPriority() > lc.getPriority()) {
                    commands.insertElementAt(lc, i);
                    return;
                }
            }
            commands.addElement(lc);
        }
    }

    private void activate(int index)
    {
        // Only acts while the menu is open and the index is valid; this also rejects the -1 that
        // selected can reach when the list is empty.
        if (menuOpen && listener != null && index >= 0 && index < commands.size()) {
            LinkCommand lc = (LinkCommand)commands.elementAt(index);
            listener.commandAction(lc, this);
            menuOpen = false;
            repaint();
        }
    }

    public final void onContent(Hashtable headers, String contentType, long contentLength, InputStream is)
    {
        // Only image responses set up the menu; other content types are ignored.
        if (contentType.startsWith("image")) {
            // Reads at most ten entries, Text0 to Text9, and stops at the first index that lacks
            // Text or Uri.
            for (int i = 0; i < 10; i++) {
                String text = (String)headers.get(new StringBuffer("Text").append(i).toString());
                String uri = (String)headers.get(new StringBuffer("Uri").append(i).toString());
                if (text == null || uri == null) {
                    break;
                }
                int type = AdContentActivity.parseInt(
                    (String)headers.get(new StringBuffer("Type").append(i).toString()), -1);
                // Unknown or out-of-range types become Command.ITEM, the highest standard type;
                // for example, "Type3" = "12" gives ITEM, and a missing header gives -1, which
                // also becomes ITEM.
                if (type <= 0 || type > Command.ITEM) {
                    type = Command.ITEM;
                }
                int priority = AdContentActivity.parseInt(
                    (String)headers.get(new StringBuffer("Priority").append(i).toString()), 0);
                addCommand(new LinkCommand(null, type, priority, uri,
                                           (String)headers.get(new StringBuffer("Target").append(i).toString()), text));
            }
            setTitle((String)headers.get("Title"));
            try {
                // The image is decoded from the rest of the stream; if decoding fails, the
                // previous image (initially null) is kept.
                image = Image.createImage(is);
            } catch (final Exception ex) {
            }
        }
    }

    public final void onEnd()
    {
    }

    public final void onStart()
    {
    }


    // ------------------------------------------------------------------------
    //                                                              Overrides Canvas
    // ------------------------------------------------------------------------


    protected final void keyPressed(int keyCode)
    {
        int index;

        /* Number keys pick a menu option while the menu is open */

        if (menuOpen && keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM1 to KEY_NUM9 are consecutive key codes, so key 3 gives index 2, the third
            // entry.
            index = keyCode - Canvas.KEY_NUM1;
            if (index >= 0 && index < commands.size()) {
                activate(index);
                return;
            }
        }

        /* Detect game actions */

        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            --selected;
            if (selected < 0) {
                selected = 0;
            }
            repaint();
            return;

        case Canvas.DOWN:
            ++selected;
            // With no commands this leaves selected at -1, which activate then ignores.
            if (selected >= commands.size()) {
                selected = commands.size() - 1;
            }
            repaint();
            return;

        case Canvas.FIRE:
            activate(selected);
            return;

        case Canvas.LEFT:
        case Canvas.RIGHT:
            return;
        }

        switch (keyCode) {
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            // Digit keys that did not pick an entry are ignored, so they never toggle the menu.
            return;

        default:

            /* Any other key toggles the menu */

            menuOpen = !menuOpen;
            repaint();
        }
    }

    protected final void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        Font font = g.getFont();
        // The bar is the font height plus 6 pixels, and text is drawn 3 pixels down to centre it
        // vertically.
        int barHeight = font.getHeight() + 6;

        g.setColor(0); // black
        g.fillRect(0, 0, width, height);

        if (image != null) {
            int x = (width - image.getWidth()) / 2;
            int y = (height - image.getHeight()) / 2;
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if (title != null) {
            g.setColor(0x333333);
            g.fillRect(0, 0, width, barHeight);
            int titleLen = font.stringWidth(title);
            g.setColor(0xffffff);
            g.drawString(title, (width - titleLen) / 2, 3, Graphics.LEFT | Graphics.TOP);
        }

        /* Draw the menu */

        if (menuOpen) {
            int m = 0;
            int ph = font.getHeight() + 6;
            // First pass finds the widest "n.  label" string so every row gets the same width.
            for (int i = 0; i < commands.size(); i++) {
                Command c = (LinkCommand)commands.elementAt(i);
                String cs = new StringBuffer().append(i + 1).append(".  ").append(c.getLabel()).toString();
                int w = font.stringWidth(cs);
                if (w > m) {
                    m = w;
                }
            }
            // Rows are stacked upward from the bottom edge. For example, with a font height of 14
            // each row is 20 pixels, and 4 commands start at height - 80.
            int y = height - commands.size() * ph;
            for (int i = 0; i < commands.size(); i++) {
                Command c = (LinkCommand)commands.elementAt(i);
                String s = new StringBuffer().append(i + 1).append(".  ").append(c.getLabel()).toString();
                int bg = selected == i ? 0xdddddd : 0xffffff;
                g.setColor(bg);
                // Rows are m + 10 wide, giving the text drawn at x = 5 five pixels of margin on
                // each side.
                g.fillRect(0, y, m + 10, ph);
                int fg = selected == i ? 0xff0000 : 0x888888;
                g.setColor(fg);
                g.drawRect(0, y, m + 10, ph - 1);
                bg = selected == i ? 0x000000 : 0x0;
                g.setColor(bg);
                g.drawString(s, 5, y + 3, Graphics.LEFT | Graphics.TOP);
                y += ph;
            }
            // While the menu is open, the "Menu" tab below is not drawn.
            return;
        }

        /* Draw the "Menu" button */

        g.setColor(0);
        g.fillRect(0, height - barHeight, width, barHeight);
        int tw = font.stringWidth("Menu");
        g.setColor(0x333333);
        g.fillRect(0, height - barHeight, tw + 10, barHeight);
        // Adds a 20 pixel slanted edge to the right of the tab.
        g.fillTriangle(tw + 10, height - barHeight, tw + 10, height, tw + 30, height);
        g.setColor(0xffffff);
        g.drawString("Menu", 5, height - barHeight + 3, Graphics.LEFT | Graphics.TOP);
    }


    public final void setCommandListener(CommandListener l)
    {
        super.setCommandListener(l);
        listener = l;
    }

    public final void setTitle(String title)
    {
        this.title = title;
        // Keeps the system title empty so that only the bar drawn in paint shows the title.
        super.setTitle(null);
    }
}
