import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// starts MailMan once a JVM in the headless emulator and drives its screens
class TestSupport {
    static MailMan start() {
        if (MailMan.instance == null) {
            System.setProperty("microedition.profiles", "MIDP-2.0");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MailMan"});
        }
        return MailMan.instance;
    }

    // the current screen, once the emulator's event queue has shown it
    static Displayable current() {
        try {
            for (int i = 0; i < 50 && MailMan.display.getCurrent() == null; ++i) Thread.sleep(20);
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        return MailMan.display.getCurrent();
    }

    // waits until a screen of that class is current
    static <T> T await(Class<T> type) {
        for (int i = 0; i < 500; ++i) {
            Displayable screen = MailMan.display.getCurrent();
            if (type.isInstance(screen)) return type.cast(screen);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        throw new AssertionError("no " + type.getName() + " shown, but " + MailMan.display.getCurrent());
    }

    // the listener that the screen hands its commands to
    static CommandListener listener(Displayable screen) {
        try {
            java.lang.reflect.Method get = Displayable.class.getDeclaredMethod("getCommandListener");
            get.setAccessible(true);
            return (CommandListener)get.invoke(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // presses the command of that priority on the screen
    static void press(Displayable screen, int priority) {
        listener(screen).commandAction(new Command("", Command.SCREEN, priority), screen);
    }

    // selects a row of an IMPLICIT list
    static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    // opens a main menu entry by its label key
    static Displayable openMenu(String key) {
        List menu = start().mainList;
        for (int i = 0; i < menu.size(); ++i)
            if (menu.getString(i).equals(MailMan.localize(key))) select(menu, i);
        return current();
    }
}
