/*
 * Draws a weekly timetable grid on a MIDP canvas and runs the application's whole menu flow around
 * it. paint lays out day columns and period rows using the metrics from initLayout, colours each
 * cell's lessons and lists the selected cell's lessons in a footer. Key handling moves the
 * selection and edits cells through the midlet's getCell and setCell. commandAction is the one
 * listener for the canvas and for every List, TextBox, form and alert built here, and it
 * dispatches by comparing the current screen with the fields that hold them. pushScreen records
 * the previous screen on a history stack that goBack pops, and refreshContent refills list screens
 * each time they appear.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TimetableCanvas extends Canvas implements CommandListener {
    /**
     * Runs a RefreshTask every 60 seconds, starting at once, as scheduled in the constructor.
     */
    private Timer refreshTimer = new Timer();
    /**
     * Time snapshot that paint reads to highlight today and the current hour; it is replaced only
     * in updateToday and repaintChanged, so the highlight follows the last refresh.
     */
    private Calendar calendar = Calendar.getInstance();
    private Lukkari midlet = null;
    private Toast toast = null;
    /**
     * Zero-based column and row of the cursor; column 0 is the day whose DAY_OF_WEEK minus 2 is 0,
     * i.e. Monday.
     */
    private int selectedDay = 0;
    private int selectedHour = 0;
    /**
     * Set as a side effect of paint to the selected cell's vector, which the footer then lists.
     */
    private Vector selectedLessons = null;
    /**
     * Filled by key 1 and pasted by key 3; cleared after a stored timetable is opened.
     */
    private Vector clipboard = null;
    boolean keyUsed = false;
    private List addList = null;
    private List cellList = null;
    private List lessonCatalog = null;
    private List openList = null;
    private List deleteList = null;
    private List fileList = null;
    private LessonForm lessonForm = null;
    private TextBox titleBox = null;
    private TextBox downloadBox = null;
    private TextBox uploadBox = null;
    private TextBox sourceBox = null;
    /**
     * True when the screen is under 90 px tall; the footer then overlays the grid and the left
     * hour margin is dropped.
     */
    private boolean compact = false;
    private Font normalFont = null;
    private Font boldFont = null;
    private int headerHeight = 0;
    private int footerHeight = 0;
    private int leftMargin = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int gridLine = 0;

    /**
     * Screens to return to, pushed by pushScreen and popped by goBack.
     */
    private Stack history = new Stack();
    /**
     * DAY_OF_WEEK and HOUR_OF_DAY at the last full repaint from repaintChanged; starting at 0
     * guarantees the first call repaints everything, since DAY_OF_WEEK is never 0.
     */
    int lastDay = 0;
    int lastHour = 0;

    private Command exitCommand = new Command(StringTable.getText(StringTable.TEXT_0), Command.EXIT, 1);
    private Command backCommand = new Command(StringTable.getText(StringTable.TEXT_1), Command.BACK, 1);
    private Command closeCommand = new Command(StringTable.getText(StringTable.TEXT_2), Command.SCREEN, 1);
    /**
     * Despite its STOP type this is the confirm command, and the FIRE key on the canvas also
     * triggers it.
     */
    private Command okCommand = new Command(StringTable.getText(StringTable.TEXT_3), Command.STOP, 1);

    /**
     * The priority numbers below set the menu order of the canvas commands.
     */
    private Command selectCommand = new Command(StringTable.getText(StringTable.TEXT_4), Command.OK, 1);
    private Command newCommand = new Command(StringTable.getText(StringTable.TEXT_5), Command.SCREEN, 1);
    private Command copyCommand = new Command(StringTable.getText(StringTable.TEXT_51), Command.SCREEN, 2);
    private Command deleteCommand = new Command(StringTable.getText(StringTable.TEXT_6), Command.SCREEN, 3);
    private Command listCommand = new Command(StringTable.getText(StringTable.TEXT_7), Command.SCREEN, 1);
    private Command saveCommand = new Command(StringTable.getText(StringTable.TEXT_8), Command.SCREEN, 5);
    private Command openCommand = new Command(StringTable.getText(StringTable.TEXT_9), Command.SCREEN, 6);
    private Command downloadCommand = new Command(StringTable.getText(StringTable.TEXT_10), Command.SCREEN, 7);
    private Command uploadCommand = new Command(StringTable.getText(StringTable.TEXT_11), Command.SCREEN, 8);
    private Command sourceCommand = new Command(StringTable.getText(StringTable.TEXT_48), Command.SCREEN, 9);

    private Command deleteTimetableCommand = new Command(StringTable.getText(StringTable.TEXT_12), Command.SCREEN, 10);
    private Command editCommand = new Command(StringTable.getText(StringTable.TEXT_13), Command.SCREEN, 11);
    private Command aboutCommand = new Command(StringTable.getText(StringTable.TEXT_14), Command.SCREEN, 12);
    private Command clearCommand = new Command(StringTable.getText(StringTable.TEXT_40), Command.SCREEN, 13);
    /**
     * Indexed by Lesson.getColor(); the alpha byte is dropped when blendColor repacks the value.
     */
    public static final int COLORS[] = {0xFFAACCEE, 0xFFEEAACC, 0xFFCCEEAA, 0xFFEEEEAA,      //background colors for
            0xFFEE0000, 0xFF00EE00, 0xFF0000EE, 0xFFEEEE00,      // timetable classes
            0xFFEE00EE, 0xFF00EEEE, 0xFF444444, 0xFFEEEEEE};


    /**
     * updateToday and initLayout must run before the first paint, which needs the selection and
     * the cell metrics.
     */
    public TimetableCanvas(Lukkari midlet) {
        this.midlet = midlet;
        updateToday();

        initLayout();

        refreshTimer.schedule(new RefreshTask(this), 0L, 60000L);

        addCommand(listCommand);
        addCommand(saveCommand);
        addCommand(openCommand);
        addCommand(downloadCommand);
        addCommand(uploadCommand);
        addCommand(sourceCommand);
        addCommand(deleteTimetableCommand);
        addCommand(aboutCommand);

        addCommand(exitCommand);
        setCommandListener(this);
    }


    /**
     * Moves the cursor to the current period. DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so
     * subtracting 2 gives Monday=0 up to Friday=4.
     */
    public void updateToday() {
        calendar = Calendar.getInstance();
        // Saturday gives 5 and returns without touching the selection; Sunday gives -1 and is
        // clamped to 0 below.
        if (calendar.get(Calendar.DAY_OF_WEEK) - 2 > 4) return;          //Saturday
        this.selectedDay = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        // Example: with first hour 8 and the clock at 10:xx, selectedHour becomes 2.
        this.selectedHour = (calendar.get(Calendar.HOUR_OF_DAY) - Lukkari.getFirstHour());
        //Sunday
        if (selectedDay < 0 || selectedDay > 4)
            selectedDay = 0;
        if (selectedHour < 0)
            selectedHour = 0;
        //lessons done for the day
        if (selectedHour > Lukkari.getPeriodCount() - 1) {
            selectedHour = 0;
            selectedDay++;
            if (selectedDay > Lukkari.getDayCount() - 1)
                selectedDay = 0;
        }
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public int getSelectedHour() {
        return selectedHour;
    }

    /**
     * Wraps the value into 0..dayCount-1. Java's % keeps the dividend's sign, so with 5 days -1 %
     * 5 is -1 and becomes 4, while 5 becomes 0; stepping left from the first day lands on the
     * last.
     */
    public void setSelectedDay(int value) {
        selectedDay = value % Lukkari.getDayCount();
        if (selectedDay < 0)
            selectedDay += Lukkari.getDayCount();
    }

    /**
     * Same wrapping over the period count, so moving up from the first period goes to the last
     * one.
     */
    public void setSelectedHour(int value) {
        selectedHour = value % Lukkari.getPeriodCount();
        if (selectedHour < 0)
            selectedHour += Lukkari.getPeriodCount();
    }

    /**
     * Adds the same amount to each RGB channel, clamps each to 0..255 and returns plain RGB.
     * Example: 0xFFAACCEE + 0x40 gives AA→EA and CC→FF (0x10C clamped), EE→FF, so 0xEAFFFF.
     */
    private static int blendColor(int color, int amount) {
        //additive color blending
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        r += amount;
        g += amount;
        b += amount;
        if (r > 255)
            r = 255;
        if (r < 0)
            r = 0;
        if (g > 255)
            g = 255;
        if (g < 0)
            g = 0;
        if (b > 255)
            b = 255;
        if (b < 0)
            b = 0;

        return (b + (g << 8) + (r << 16));
    }

    /**
     * Computes fonts and grid metrics from the canvas size; being private, it is called only from
     * the constructor here.
     */
    private void initLayout() {
        int w = getWidth();
        int h = getHeight();
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        toast = new Toast(this, normalFont);
        //detect arrangement
        if (h < 90)
            compact = true;
        else
            compact = false;
        if (!compact) {
            gridLine = 1;
            headerHeight = normalFont.getHeight();
            // The non-compact footer holds two text lines, each one pixel taller than the font.
            footerHeight = (normalFont.getHeight() + 1) * 2;
            // Wide enough for a two-digit hour label plus 2 px.
            leftMargin = normalFont.stringWidth("99") + 2;
            // Integer division leaves spare pixels at the right and bottom. Example: width 176,
            // margin 14, 5 days gives (176-1-14)/5 = 32.
            cellWidth = (w - gridLine - leftMargin) / Lukkari.getDayCount();
            cellHeight = (h - gridLine - (headerHeight + footerHeight)) / Lukkari.getPeriodCount();
        } else {
            gridLine = 1;
            headerHeight = normalFont.getHeight();
            footerHeight = 0;
            leftMargin = 0;
            cellWidth = (w - gridLine - leftMargin) / Lukkari.getDayCount();
            cellHeight = (h - gridLine - (headerHeight + footerHeight)) / Lukkari.getPeriodCount();
        }
    }

    /**
     * One extra pixel each way, because the selection and current-hour outlines drawn by drawRect
     * reach x+cellWidth and y+cellHeight.
     */
    public void repaintCell(int day, int hour) {
        repaint(leftMargin + day * cellWidth, headerHeight + hour * cellHeight, cellWidth + 1, cellHeight + 1);
    }

    // repaints only what is essential:
    // the whole screen in compact mode or when the day or hour changed,
    // otherwise only the footer and the hour column
    protected void repaintChanged() {
        // A new hour or day moves the current-hour outline and the bold day header, so only then
        // is a full repaint needed.
        calendar = Calendar.getInstance();
        if (compact) {
            repaint();
            return;
        }
        if (lastDay == calendar.get(Calendar.DAY_OF_WEEK) &&
                lastHour == calendar.get(Calendar.HOUR_OF_DAY)) {
            // Bottom edge of the grid; the footer below it and the left margin (where the hour
            // label sits) are the parts that change on an ordinary tick or move.
            int bottom = headerHeight + Lukkari.getPeriodCount() * cellHeight;
            repaint(0, bottom, getWidth(), getHeight() - bottom);
            repaint(0, 0, leftMargin, bottom);
        } else {
            lastDay = calendar.get(Calendar.DAY_OF_WEEK);
            lastHour = calendar.get(Calendar.HOUR_OF_DAY);
            repaint();
        }
    }

    /**
     * Draws a bevelled w×h box: lighter top and left edges, darker bottom and right edges, and the
     * base colour filling the 1 px inset interior.
     */
    protected static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        /*blending downward, topleft highlighted*/
        w--;
        h--;
        g.setColor(blendColor(color, 0x40));
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(blendColor(color, -0x40));
        g.drawLine(x + w, y + h, x + w, y);
        g.drawLine(x + w, y + h, x, y + h);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Draws into a mutable 8×8 image and returns an immutable copy for use as a List icon.
     */
    public static Image createSwatch(int colour) {
        Image im = Image.createImage(8, 8);
        Graphics g = im.getGraphics();
        drawBox(g, 0, 0, im.getWidth(), im.getHeight(), colour);
        return Image.createImage(im);
    }

    /**
     * Type 0 keeps the palette colour, type 1 is lighter by 0x20 and type 2 darker by 0x20; larger
     * types wrap, so type 4 acts like type 1.
     */
    protected int lessonColor(Lesson l) {
        int modifier[] = {0, 0x20, -0x20}; //color for general, 1st, 2nd subterm
        return blendColor(COLORS[l.getColor()], modifier[l.getType() % modifier.length]);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // background
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);

        // day header
        for (int i = 0, x = leftMargin; i < Lukkari.getDayCount(); i++, x += cellWidth) {
            // Uses the same minus-2 day mapping, so on Saturday and Sunday no header is bold.
            if (i == (calendar.get(Calendar.DAY_OF_WEEK) - 2)) //current day
                g.setFont(boldFont);
            else
                g.setFont(normalFont);
            g.drawString(midlet.getDayLabel(i), x + cellWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(normalFont);

        // grid
        for (int x = leftMargin, day = 0; day < Lukkari.getDayCount(); x += cellWidth, day++) {
            for (int y = headerHeight, hour = 0; hour < Lukkari.getPeriodCount(); y += cellHeight, hour++) {
                // Cells are looked up through the midlet on every paint; nothing is cached here
                // except the selected one.
                Vector cell = midlet.getCell(day, hour);
                boolean today = false;
                boolean now = false;
                boolean selected = false;

                if (day == (calendar.get(Calendar.DAY_OF_WEEK) - 2)) {
                    today = true;
                    if (hour == (calendar.get(Calendar.HOUR_OF_DAY) - Lukkari.getFirstHour()))
                        now = true;
                }

                if (day == selectedDay && hour == selectedHour) {
                    selected = true;
                    // This side effect feeds the footer below, so the footer always shows the cell
                    // under the cursor.
                    selectedLessons = cell;
                }

                // boxes
                if ((cell != null) && (cell.size() > 0)) {
                    // partition the cell
                    long subWidth = ((cellWidth - gridLine) << 16) / (cell.size());
                    long subX = (x + gridLine) << 16;
                    for (int j = 0; j < cell.size(); j++) {
                        int colour = lessonColor((Lesson) cell.elementAt(j));
                        drawBox(g, (int) (subX >> 16), y + gridLine,
                                (int) (subWidth >> 16), cellHeight - gridLine, colour);
                        subX += subWidth;
                    }
                } else {
                    if (today)
                        g.setColor(0xDDDDDD);
                    else
                        g.setColor(0xDDDDDD);
                    g.fillRect(x + gridLine, y + gridLine, cellWidth - gridLine, cellHeight - gridLine);
                }

                // A dotted outline marks the current hour of today; the solid selection outline is
                // drawn after it and wins on the same cell.
                if (now) {
                    g.setColor(0x000000);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.drawRect(x, y, cellWidth, cellHeight);
                    g.setStrokeStyle(Graphics.SOLID);
                }

                if (selected) {
                    g.setColor(0x000000);
                    g.drawRect(x, y, cellWidth, cellHeight);
                }
            }
        }

        // footer
        int effY = 0;
        int effCount = 0;
        if (!compact) {
            effY = headerHeight + Lukkari.getPeriodCount() * cellHeight + 1;
        } else {
            effCount = 1;
            if (selectedLessons != null) {
                effCount = selectedLessons.size();
                if (effCount > 2)
                    effCount = 2;
            }
            int effY2 = h - (normalFont.getHeight() + 1) * effCount;
            // In compact mode the footer goes to the top when the cursor is in the lower half, so
            // it does not hide the selected cell. Example: 10 periods, selectedHour 6 > 5 places
            // it under the header.
            if (selectedHour > Lukkari.getPeriodCount() / 2)
                effY = headerHeight + 1;
            else
                effY = effY2 + 1;
            // Blanks the overlay strip so grid boxes do not show through the text.
            g.setColor(255, 255, 255);
            g.fillRect(0, effY, w, h-effY2);
        }

        g.setColor(0x000000);

        if (selectedLessons != null) {
            // At most two lessons are listed, one per line: type label, bold teacher, then code.
            for (int j = 0; j < selectedLessons.size() && j < 2; j++) {
                Lesson curr = (Lesson) selectedLessons.elementAt(j);
                int eff_x = 1;    //left margin
                //subterm
                g.drawString(curr.getTypeLabel(), eff_x, effY, Graphics.TOP | Graphics.LEFT);
                // The type label gets a fixed slot the width of "H ", so teachers line up across
                // lines.
                eff_x += normalFont.stringWidth("H ");
                //teacher
                g.setFont(boldFont);
                g.drawString(curr.getTeacher(), eff_x, effY, Graphics.TOP | Graphics.LEFT);
                eff_x += boldFont.stringWidth(curr.getTeacher() + " ");
                //code
                g.setFont(normalFont);
                g.drawString(curr.getCode(), eff_x, effY, Graphics.TOP | Graphics.LEFT);
                effY += normalFont.getHeight();
            }
        }

        // current time
        g.setColor(0x000000);
        g.setFont(boldFont);
        // The date and time go on the line after the lessons, but only if a full text line still
        // fits above the bottom edge.
        if ((!compact) && (effY < h - normalFont.getHeight())) {
            int hh = calendar.get(Calendar.HOUR_OF_DAY);
            int mm = calendar.get(Calendar.MINUTE);
            String s = "" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + ", ";
            s += hh + ":";
            // Zero-pads minutes, so 7 minutes shows as "07".
            if (mm < 10)
                s += "0";
            s += mm;
            g.drawString(s, w - 1, effY, Graphics.TOP | Graphics.RIGHT);
        }

        // time
        if (!compact)
            g.drawString("" + (selectedHour + Lukkari.getFirstHour()), 1, 1, Graphics.TOP | Graphics.LEFT);

        // Painted last so the toast sits on top of everything.
        toast.paint(g);
    }

    /**
     * Maps game actions to cursor moves. The old cell is remembered before moving so both the old
     * and new cells are repainted, which clears the old outline and draws the new one.
     */
    protected void handleAction(int action) {
        // leaving cell
        int day = selectedDay;
        int hour = selectedHour;
        switch (action) {
            //navigation keys
            case Canvas.LEFT:
                setSelectedDay(getSelectedDay() - 1);
                repaintCell(selectedDay, selectedHour);
                repaintCell(day, hour);
                // Refreshes the footer, which now lists the new cell's lessons.
                repaintChanged();
                break;
            case Canvas.RIGHT:
                setSelectedDay(getSelectedDay() + 1);
                repaintCell(selectedDay, selectedHour);
                repaintCell(day, hour);
                repaintChanged();
                break;
            case Canvas.UP:
                setSelectedHour(getSelectedHour() - 1);
                repaintCell(selectedDay, selectedHour);
                repaintCell(day, hour);
                repaintChanged();
                break;
            case Canvas.DOWN:
                setSelectedHour(getSelectedHour() + 1);
                repaintCell(selectedDay, selectedHour);
                repaintCell(day, hour);
                repaintChanged();
                break;
            case Canvas.FIRE:
                // FIRE acts like the OK command on the current screen, which opens the lesson list
                // of the selected cell.
                commandAction(okCommand, Display.getDisplay(midlet).getCurrent());
                break;
            default:
                break;
        }
    }

    /**
     * Digit shortcuts on the selected cell: star empties it, 1 copies it, 3 pastes, and 9 jumps to
     * the current period. Every other key goes through the game-action mapping.
     */
    protected void keyPressed(int keyCode) {
        keyUsed=true;
        switch (keyCode) {
            case KEY_STAR:
                midlet.setCell(selectedDay, selectedHour, new Vector());
                repaintCell(selectedDay, selectedHour);
                repaintChanged();
                break;
            case KEY_NUM1:
                // A new vector holding the cell's Lesson elements, so the clipboard can outlive
                // later changes made to that cell with setCell.
                clipboard = new Vector();
                Enumeration en = midlet.getCell(selectedDay, selectedHour).elements();
                while (en.hasMoreElements())
                    clipboard.addElement(en.nextElement());
                break;
            case KEY_NUM3:
                if (clipboard != null) {
                    // Pastes the clipboard vector itself into the cell.
                    midlet.setCell(selectedDay, selectedHour, clipboard);
                    repaintCell(selectedDay, selectedHour);
                    repaintChanged();
                }
                break;
            case KEY_NUM9:
                updateToday();
                repaint();
                break;
            default: // better get the 'universal' actions;
                int action = getGameAction(keyCode);
                handleAction(action);
        }
    }

    /**
     * Only game actions repeat, so a held arrow keeps moving while the digit shortcuts fire once.
     */
    protected void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        handleAction(action);
    }


    /**
     * Empties the list by deleting index 0 until none remain, then appends one "type teacher:
     * code" entry with a colour swatch per lesson. The list index therefore equals the vector
     * index, and commandAction relies on this when it maps getSelectedIndex back to a lesson.
     */
    protected void fillList(List ls, Vector vtr) {
        Enumeration en = vtr.elements();

        while (ls.size() > 0)
            ls.delete(0);
        while (en.hasMoreElements()) {
            Lesson curr = (Lesson) en.nextElement();
            ls.append(curr.getTypeLabel() + " " + curr.getTeacher() + ": " + curr.getCode(),
                    createSwatch(lessonColor(curr)));
        }
    }

    /**
     * Opens a new LessonForm for the lesson and pushes it, so goBack returns to the list that
     * opened it, refreshed. A null lesson is ignored.
     */
    protected void editLesson(Lesson entry) {
        if (entry == null)
            return;

        lessonForm = new LessonForm(midlet, entry);
        lessonForm.addCommand(okCommand);
        lessonForm.addCommand(closeCommand);
        lessonForm.addCommand(clearCommand);
        lessonForm.setCommandListener(this);
        pushScreen(lessonForm);
    }


    private void refreshCurrent() {
        refreshContent(Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Refills a screen by identity against the screen fields. Screens not matched here (text
     * boxes, the form, the alert, the file list) are shown as they are.
     */
    private void refreshContent(Displayable screen) {
        if (screen == null)
            return;
        if (screen == cellList) {
            fillList(cellList, midlet.getCell(selectedDay, selectedHour));
        } else if (screen == lessonCatalog) {
            fillList(lessonCatalog, midlet.getLessons());
        } else if (screen == addList) {
            // this way to display a 'diff'
            Vector vtr = midlet.getLessons();
            Enumeration en = midlet.getCell(selectedDay, selectedHour).elements();
            while (en.hasMoreElements())
                vtr.removeElement(en.nextElement());

            fillList(addList, vtr);
        } else if ((screen == openList) || (screen == deleteList)) {
            // The open and delete lists both show the stored timetable names; a null result leaves
            // the list empty.
            String[] saved = LessonStorage.listStoreNames();
            // clear
            while (((List) screen).size() > 0)
                ((List) screen).delete(0);
            // fill
            if (saved != null)
                for (int i = 0; i < saved.length; i++)
                    ((List) screen).append(saved[i], null);
        }
    }

    /**
     * Refreshes the popped screen before showing it, so edits made on the screens above appear.
     * With an empty history it falls back to the canvas.
     */
    private void goBack() {
        if (history.size() > 0) {
            Displayable previous = (Displayable) history.pop();
            refreshContent(previous);
            Display.getDisplay(midlet).setCurrent(previous);
        } else
            Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Records whatever is displayed now, not necessarily the canvas, so nested screens unwind in
     * order.
     */
    private void pushScreen(Displayable current) {
        history.push(Display.getDisplay(midlet).getCurrent());
        refreshContent(current);
        Display.getDisplay(midlet).setCurrent(current);
    }

    /**
     * Shows a screen without recording history, so the screen being replaced is skipped on the way
     * back.
     */
    private void showScreen(Displayable current) {
        refreshContent(current);
        Display.getDisplay(midlet).setCurrent(current);
    }

    /**
     * Serializes the current timetable into memory, then imports from the URL. If the import fails
     * the saved text is read back, so the timetable is unchanged. On success the URL becomes the
     * default. Returns whether the import succeeded.
     */
    private boolean tryDownload(String url) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        LessonStorage.writeListText(midlet, baos);

        toast.show(StringTable.getText(StringTable.TEXT_52));
        if (!LessonStorage.importFromUrl(midlet, url)) {
            // restore the previous timetable
            LessonStorage.readListText(midlet, new ByteArrayInputStream(baos.toByteArray()));
            toast.show(StringTable.getText(StringTable.TEXT_53));
            return false;
        }
        LessonStorage.setDefaultUrl(url);
        toast.show(StringTable.getText(StringTable.TEXT_54));
        return true;
    }

    /**
     * Each screen is built anew each time its command is chosen and stored in its field, so the
     * identity checks below always match the instance on display.
     */
    public void commandAction(Command cmd, Displayable current) {
        Enumeration en = null;

        if (current == this) {
            if (cmd == exitCommand) {
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            } else if (cmd == okCommand) {
                // lesson list
                cellList = new List(StringTable.getText(StringTable.TEXT_15) + "  " +
                        midlet.getDayLabel(selectedDay) + " " + (Lukkari.getFirstHour() + selectedHour) + "-" + (Lukkari.getFirstHour() + selectedHour + 1), List.IMPLICIT);
                cellList.addCommand(newCommand);
                cellList.addCommand(deleteCommand);
                cellList.addCommand(backCommand);
                cellList.setCommandListener(this);
                pushScreen(cellList);
            } else if (cmd == listCommand) {
                lessonCatalog = new List(StringTable.getText(StringTable.TEXT_16), List.IMPLICIT);
                lessonCatalog.addCommand(newCommand);
                lessonCatalog.addCommand(copyCommand);
                lessonCatalog.addCommand(deleteCommand);
                lessonCatalog.addCommand(editCommand);
                lessonCatalog.addCommand(backCommand);
                lessonCatalog.setCommandListener(this);
                pushScreen(lessonCatalog);
            } else if (cmd == saveCommand) {
                titleBox = new TextBox(StringTable.getText(StringTable.TEXT_17),
                        midlet.getStoreName(), 64, 0);
                titleBox.addCommand(okCommand);
                titleBox.addCommand(backCommand);
                titleBox.setCommandListener(this);
                pushScreen(titleBox);
            } else if (cmd == downloadCommand) {
                downloadBox = new TextBox(StringTable.getText(StringTable.TEXT_19),
                        LessonStorage.getDefaultUrl(), 512, TextField.URL);
                downloadBox.addCommand(okCommand);
                downloadBox.addCommand(backCommand);
                downloadBox.setCommandListener(this);
                pushScreen(downloadBox);
            } else if (cmd == uploadCommand) {
                uploadBox = new TextBox(StringTable.getText(StringTable.TEXT_19),
                        LessonStorage.getUploadUrl(), 512, TextField.URL);
                uploadBox.addCommand(okCommand);
                uploadBox.addCommand(backCommand);
                uploadBox.setCommandListener(this);
                pushScreen(uploadBox);
            } else if (cmd == sourceCommand) {
                // The text box starts with the timetable in its text form; its capacity is at
                // least 4096 or the serialized byte count, so the current text always fits.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                LessonStorage.writeListText(midlet, baos);
                sourceBox = new TextBox(StringTable.getText(StringTable.TEXT_49),
                        baos.toString(), Math.max(4096, baos.size()), 0);
                sourceBox.addCommand(okCommand);
                sourceBox.addCommand(backCommand);
                sourceBox.setCommandListener(this);
                pushScreen(sourceBox);
            } else if (cmd == openCommand) {
                openList = new List(StringTable.getText(StringTable.TEXT_20), List.IMPLICIT);
                openList.addCommand(backCommand);
                openList.setCommandListener(this);
                pushScreen(openList);
            } else if (cmd == deleteTimetableCommand) {
                deleteList = new List(StringTable.getText(StringTable.TEXT_12), List.IMPLICIT);
                deleteList.addCommand(backCommand);
                deleteList.setCommandListener(this);
                pushScreen(deleteList);
            } else if (cmd == aboutCommand) {
                Alert alert = new Alert(midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-Version"));
                alert.setString("Русификация: translator    portal.example      " + StringTable.getText(StringTable.TEXT_21));
                alert.setType(AlertType.INFO);
                // Stays up until the user dismisses it.
                alert.setTimeout(Alert.FOREVER);
                pushScreen(alert);
            }
        } else if (current == addList) {
            if (cmd == backCommand) {
                goBack();
            } else if (cmd == selectCommand || cmd == List.SELECT_COMMAND) {
                // An empty list selects nothing and just returns.
                if (addList.size() > 0) {
                    // this way to display a 'diff'
                    Vector vtr = midlet.getLessons();
                    en = midlet.getCell(selectedDay, selectedHour).elements();
                    while (en.hasMoreElements())
                        vtr.removeElement(en.nextElement());

                    Lesson lesson = (Lesson) vtr.elementAt(addList.getSelectedIndex());

                    // vector merge
                    vtr = midlet.getCell(selectedDay, selectedHour);
                    vtr.addElement(lesson);

                    midlet.setCell(selectedDay, selectedHour, vtr);

                }
                goBack();
            }
        } else if (current == cellList) {
            if (cmd == backCommand) {
                goBack();
            } else if (cmd == deleteCommand) {
                if (cellList.size() > 0) {
                    // The list was filled from this cell vector in order, so the index maps
                    // straight to the lesson; removeElement then drops its first equal element.
                    Lesson curr = (Lesson) midlet.getCell(selectedDay, selectedHour).elementAt(cellList.getSelectedIndex());
                    Vector vtr = midlet.getCell(selectedDay, selectedHour);
                    vtr.removeElement(curr);
                    midlet.setCell(selectedDay, selectedHour, vtr);

                    // Refills cellList in place so it matches the cell after the deletion.
                    refreshCurrent();
                }
            } else if (cmd == newCommand) {
                addList = new List(StringTable.getText(StringTable.TEXT_18), List.IMPLICIT);
                addList.addCommand(selectCommand);
                addList.addCommand(backCommand);
                addList.setCommandListener(this);
                pushScreen(addList);
            } else if (cmd == List.SELECT_COMMAND) {
                if (cellList.size() > 0)
                    editLesson((Lesson) midlet.getCell(selectedDay, selectedHour).elementAt(cellList.getSelectedIndex()));
            }
        } else if (current == lessonCatalog) {
            if (cmd == backCommand) {
                goBack();
            } else if (cmd == copyCommand) {
                Lesson curr = null;
                // Edits a copy made with the Lesson copy constructor, or a blank lesson when the
                // catalog is empty; confirming the form adds it as a new catalog entry.
                if (lessonCatalog.size() > 0)
                    curr = new Lesson((Lesson) midlet.getLessons().elementAt(lessonCatalog.getSelectedIndex()));
                else
                    curr = new Lesson();
                editLesson(curr);
            } else if (cmd == newCommand) {
                editLesson(new Lesson());
            } else if (cmd == deleteCommand) {
                if (lessonCatalog.size() > 0) {
                    Lesson curr = (Lesson) midlet.getLessons().elementAt(lessonCatalog.getSelectedIndex());
                    // Removes the lesson through the midlet, then refills the catalog list.
                    midlet.removeLesson(curr);
                    refreshCurrent();
                }
            } else if (cmd == List.SELECT_COMMAND || cmd == editCommand) {
                if (lessonCatalog.size() > 0)
                    editLesson((Lesson) midlet.getLessons().elementAt(lessonCatalog.getSelectedIndex()));
            }
        } else if (current == lessonForm) {
            if (cmd == okCommand) {
                // saveLesson comes first, so getLesson returns the lesson with the form's fields,
                // which is then added through addLesson.
                lessonForm.saveLesson();
                midlet.addLesson(lessonForm.getLesson());
                goBack();
            } else if (cmd == clearCommand) {
                lessonForm.clearFields();
            } else if (cmd == backCommand || cmd == closeCommand) {
                goBack();
            }
        } else if (current == titleBox) {
            if (cmd == okCommand) {
                // The typed name becomes the store name before saving, whether or not the save
                // succeeds.
                midlet.setStoreName(titleBox.getString());
                if (!LessonStorage.saveStore(midlet)) {
                    // goBack runs before the toast so the canvas is current again when the message
                    // appears.
                    goBack();
                    toast.showMessage(StringTable.getText(StringTable.TEXT_55), true);
                } else {
                    goBack();
                    toast.show(StringTable.getText(StringTable.TEXT_56));
                }
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == openList) {
            if (cmd == List.SELECT_COMMAND) {
                // Same backup and restore as tryDownload: if loading the chosen store fails, the
                // previous timetable is read back from memory.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                LessonStorage.writeListText(midlet, baos);
                if (!LessonStorage.loadFromStore(midlet, openList.getString(
                        openList.getSelectedIndex()))) {
                    LessonStorage.readListText(midlet, new ByteArrayInputStream(baos.toByteArray()));
                    toast.showMessage(StringTable.getText(StringTable.TEXT_57), true);
                } else
                    toast.show(StringTable.getText(StringTable.TEXT_58));
                // The clipboard is cleared whether or not the load succeeded.
                clipboard = null;
                goBack();
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == deleteList) {
            if (cmd == List.SELECT_COMMAND) {
                // The result of the delete is not checked; the same toast follows in every case.
                LessonStorage.deleteStore(deleteList.getString(deleteList.getSelectedIndex()));
                goBack();
                toast.show(StringTable.getText(StringTable.TEXT_59));
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == downloadBox) {
            if (cmd == okCommand) {
                String path = downloadBox.getString();
                // A non-null result is treated as a directory listing and replaces this box with a
                // file chooser. With no listing, the text is used directly as a timetable URL.
                String[] list = LessonStorage.downloadList(path);
                if (list != null) {
                    fileList = new List(StringTable.getText(StringTable.TEXT_10), List.IMPLICIT,
                            list, null);
                    fileList.addCommand(selectCommand);
                    fileList.addCommand(backCommand);
                    fileList.setCommandListener(this);
                    showScreen(fileList);
                }
                else
                 {
                     // Returns to the canvas first so the toasts from tryDownload appear over it.
                     goBack();
                    tryDownload(path);

                }
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == fileList) {
            if (cmd == selectCommand) {
                int itemIndex = fileList.getSelectedIndex();
                // getSelectedIndex is -1 when the list is empty.
                if (itemIndex != -1) {
                    // The file URL is the typed base path plus '/' plus the chosen name, e.g.
                    // "host/dir" and "a.txt" give "host/dir/a.txt".
                    String path = downloadBox.getString() + '/' + fileList.getString(itemIndex);
                    System.out.println(path);
                    // Because the file list was shown with showScreen, this returns to the screen
                    // below the download box.
                    goBack();
                    if (tryDownload(path))
                        LessonStorage.setDefaultUrl(downloadBox.getString());
                } else
                    goBack();
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == uploadBox) {
            if (cmd == okCommand) {
                // The toast is shown before the upload call, and the upload URL is remembered only
                // when uploadTo succeeds.
                toast.show(StringTable.getText(StringTable.TEXT_60));
                if (LessonStorage.uploadTo(midlet, uploadBox.getString())) {
                    LessonStorage.setUploadUrl(uploadBox.getString());
                    goBack();
                    toast.show(StringTable.getText(StringTable.TEXT_62));
                } else {
                    goBack();
                    toast.showMessage(StringTable.getText(StringTable.TEXT_61), true);
                }
            } else if (cmd == backCommand) {
                goBack();
            }
        } else if (current == sourceBox) {
            if (cmd == okCommand) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // backup holds the edited text. The current timetable is serialized to baos first,
                // so a failed parse can be undone by reading baos back.
                ByteArrayInputStream backup = new ByteArrayInputStream(sourceBox.getString().getBytes());
                LessonStorage.writeListText(midlet, baos);
                if (!LessonStorage.readListText(midlet, backup)) {
                    LessonStorage.readListText(midlet, new ByteArrayInputStream(baos.toByteArray()));
                    toast.showMessage(StringTable.getText(StringTable.TEXT_63), true);
                    goBack();
                } else
                    goBack();
            } else if (cmd == backCommand) {
                goBack();
            }
        }
    }
}
