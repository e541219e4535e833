import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: the Lukkari MIDlet started in MicroEmulator inside the test JVM, headless, the way
// org.microemu.app.Headless starts it, and worked as a user does: keys and commands go through the
// host's event queue, and each call waits until the host has handled them.
class Phone {

    final Common emulator;
    final Lukkari app;

    // rms: the record stores of an earlier start, or null for new empty ones
    Phone(RecordStoreManager rms) throws Exception {
        // a new start ends the MIDlet before it, which then saves into its own record stores
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null)
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the class path of the running MIDlet's class.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // False: the host never has to end the MIDlet to serve a request.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // Relative to the working directory, so the project must be built and the tests run from
        // its folder.
        String suiteAttributes = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
        // With in-memory record stores each start has empty ones unless earlier ones are handed
        // in.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", suiteAttributes, "Lukkari")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Must come before initMIDlet, so that the app reads these stores while it starts.
        if (rms != null)
            emulator.setRecordStoreManager(rms);
        emulator.initMIDlet(true);
        app = (Lukkari) MIDletBridge.getCurrentMIDlet();
        // Lets the start's queued work finish before the first call looks at the screen.
        sync();
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    Display display() {
        return Display.getDisplay(app);
    }

    // runs this on the host's event thread, as the host runs the app, and waits for it
    private void onEventThread(final Runnable job) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the job after the events already queued; countDown sits in finally so
        // a failing job still ends the wait.
        display().callSerially(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        // A stuck host fails the test after 10 seconds instead of hanging it.
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("the host did not answer");
    }

    // waits until the host has handled all that was queued before
    void sync() throws InterruptedException {
        onEventThread(() -> { });
    }

    Displayable current() throws InterruptedException {
        // Without this wait a screen change queued by the previous call could not yet show.
        sync();
        return display().getCurrent();
    }

    TimetableCanvas canvas() throws InterruptedException {
        return (TimetableCanvas) current();
    }

    // a phone key (Canvas.KEY_NUM1, KEY_STAR, ...)
    void key(int keyCode) throws InterruptedException {
        // Press and release both, as a real key gives them, and then wait for their handling.
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
        sync();
    }

    // an arrow or the centre key (Canvas.LEFT, ..., Canvas.FIRE)
    void action(int gameAction) throws InterruptedException {
        // getKeyCode turns the game action into this device's key code; the current screen must be
        // a Canvas.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    // the command with this label on the current screen, as picked from its soft keys or menu
    void command(String label) throws Exception {
        final Displayable screen = current();
        // MIDP has no public getter for a screen's commands, so the emulator's declared
        // getCommands is called.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            final Command c = (Command) commands.elementAt(i);
            // The first command with exactly this label wins, so labels must match the app's
            // texts.
            if (c.getLabel().equals(label)) {
                fire(c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    // picks entry i of the current list
    void select(int i) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        // The same command an implicit list sends when an entry is picked.
        fire(List.SELECT_COMMAND, list);
    }

    // picks the entry with this text in the current list
    void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                select(i);
                return;
            }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    // moves the selection with the arrow keys
    void goTo(int day, int hour) throws InterruptedException {
        // Relies on the selection wrapping round at the edges; a day or hour the grid never
        // selects loops forever.
        while (canvas().getSelectedDay() != day)
            action(Canvas.RIGHT);
        while (canvas().getSelectedHour() != hour)
            action(Canvas.DOWN);
    }

    // picks a menu entry that asks for a text, types the text and presses OK
    void enter(String menu, String text) throws Exception {
        command(menu);
        type(text);
        command("OK");
    }

    // replaces the timetable with this text
    void edit(String text) throws Exception {
        enter("Изменить исх. код", text);
    }

    // the timetable in the text format
    String text() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LessonStorage.writeListText(app, out);
        return out.toString();
    }

    // the codes of the lessons in a cell, in order
    String cell(int day, int hour) {
        String codes = "";
        Vector cell = app.getCell(day, hour);
        for (int i = 0; i < cell.size(); i++)
            codes += (i > 0 ? "," : "") + ((Lesson) cell.elementAt(i)).getCode();
        return codes;
    }

    // types text into the current TextBox
    void type(String text) throws Exception {
        ((TextBox) current()).setString(text);
    }

    private void fire(Command c, Displayable screen) throws InterruptedException {
        onEventThread(() -> access().commandAction(c, screen));
    }

    // the toast that the timetable shows now, "" when none
    String toast() throws Exception {
        sync();
        // Reads private fields by reflection, so renaming toast or text breaks this.
        Field toastField = TimetableCanvas.class.getDeclaredField("toast");
        toastField.setAccessible(true);
        Object toast = toastField.get(canvas());
        Field text = Toast.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(toast);
    }

    RecordStoreManager recordStores() {
        // Hand these to a new Phone to start again with the same saved data.
        return emulator.getRecordStoreManager();
    }
}
