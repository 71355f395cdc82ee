/*
 * Shows the labels of the given link commands as an implicit list. A selection is passed to the
 * app's commandAction as the matching LinkCommand, with this list as the displayable.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List of link commands; choosing one hands it to the app.
 */
final class CommandMenu
    extends List
    implements CommandListener
{
    private final AdContentActivity app;
    private final LinkCommand[] commands;

    public CommandMenu(AdContentActivity app, LinkCommand[] commands)
    {
        super(null, List.IMPLICIT);
        this.app = app;
        this.commands = commands;
        // Entries are appended in array order, so a list index is also an index into commands.
        for (int i = 0; i < commands.length; i++) {
            append(commands[i].getLabel(), null);
        }
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Only the list's select action is passed on; any other command is ignored.
        if (command == List.SELECT_COMMAND) {
            app.commandAction(commands[getSelectedIndex()], this);
        }
    }
}
