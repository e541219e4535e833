/*
 * Drives the Lukkari MIDlet through Phone to check the timetable grid, selection keys, lesson
 * catalogue, cell lists, clipboard keys, saving, opening and deleting record stores, source-text
 * editing, the about box and saving on exit. Most tests start from an empty Phone, load WEEK
 * through the source editor, act through menu commands and keys, then check cells, the text
 * format, toasts or the current screen. clock() fakes the phone's time by replacing the JVM's
 * default time zone, and restoreClock() puts the earlier zone back after each test so later tests
 * see the real time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// Jobs 1-8 and 11-13 of ../shared/JOBS.md, worked through the Lukkari MIDlet in MicroEmulator.
public class TimetableTest {

    // Math (lecture, colour 4) on Monday 8-9 and Friday 8-9, Physics (practice) on Tuesday 8-9,
    // Friday 8-9 and Wednesday 10-11
    static final String WEEK = "lukkari;1.0.0\n"
            + "n;Week\n"
            + "c;0;4;Math;A1;Smith;algebra\n"
            + "c;1;6;Physics;B2;Jones;\n"
            + "s;0;0;1;;;0,1\n"
            + "s;2;;;1;;\n";

    /**
     * JUnit makes a new instance for each test, so this holds the zone in force before that test's
     * clock() calls.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    // the phone's clock shows half past this hour on this day of the current week
    private static void clock(DayOfWeek day, int hour) {
        // The wanted local time is reached by choosing a zone offset, so the gap is measured from
        // UTC.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        // Half past keeps the clock inside that hour while the test runs. E.g. now Tuesday 14:00
        // UTC, with Wednesday and 10, gives Wednesday 10:30, since nextOrSame moves forward to
        // that weekday or stays on it.
        LocalDateTime then = now.toLocalDate().with(TemporalAdjusters.nextOrSame(day)).atTime(hour, 30);
        // An offset equal to the gap makes local time read then: in that example 20.5 hours, or
        // 73,800,000 ms.
        TimeZone.setDefault(new SimpleTimeZone((int) Duration.between(now, then).toMillis(), "phone"));
    }

    private static void assertSelected(Phone phone, int day, int hour) throws Exception {
        assertEquals("day", day, phone.canvas().getSelectedDay());
        assertEquals("hour", hour, phone.canvas().getSelectedHour());
    }

    // Job 1
    @Test
    public void startShowsTheStoredTimetable() throws Exception {
        Phone first = new Phone(null);
        assertEquals("Lukkari", first.app.getStoreName());
        first.edit(WEEK);
        // Saved under the name a fresh start reports, so the second start below reads it.
        first.enter("Сохранить расп-ие", "Lukkari");

        // Reuses the first start's record stores; the constructor ends the first MIDlet before
        // starting this one.
        Phone phone = new Phone(first.recordStores());
        assertEquals("Math,Physics", phone.cell(4, 0));
        Canvas canvas = (Canvas) phone.current();
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image screen = Image.createImage(w, h);
        // Paints into an off-screen image of the canvas's size, so the pixels can be read back.
        phone.canvas().paint(screen.getGraphics());
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        // Looks for any pixel exactly equal to colour 4, the colour WEEK gives Math.
        boolean mathShown = false;
        for (int i = 0; i < pixels.length; i++)
            mathShown |= pixels[i] == TimetableCanvas.COLORS[4];
        assertTrue("Math's colour in the grid", mathShown);
    }

    // Job 2
    @Test
    public void arrowsMoveTheSelectionAndNineGoesBackToNow() throws Exception {
        // Wednesday 10:30 should start on day 2 (Monday is 0) and hour 2, as 10 - 8 = 2 with 8-9
        // as hour 0 in the cell titles.
        clock(DayOfWeek.WEDNESDAY, 10);
        Phone phone = new Phone(null);
        assertSelected(phone, 2, 2);
        // Right and down from 2,2 give 3,3; two lefts and an up then give 1,2, and 9 returns to
        // the clock's cell.
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.DOWN);
        assertSelected(phone, 3, 3);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.UP);
        assertSelected(phone, 1, 2);
        phone.key(Canvas.KEY_NUM9);
        assertSelected(phone, 2, 2);
    }

    @Test
    public void selectionWrapsAtTheEdges() throws Exception {
        Phone phone = new Phone(null);
        // goTo only presses right and down, so reaching 0,0 from wherever the clock put the start
        // relies on the selection wrapping.
        phone.goTo(0, 0);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.UP);
        // Left from Monday wraps to Friday and up from the first hour to the last, so the grid is
        // 5 days by 10 hours.
        assertSelected(phone, 4, 9);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.DOWN);
        assertSelected(phone, 0, 0);
    }

    @Test
    public void nineKeepsToTheWeekAndTheLessonHours() throws Exception {
        Phone phone = new Phone(null);
        phone.goTo(3, 5);
        // On Saturday, 9 leaves the selection where it was.
        clock(DayOfWeek.SATURDAY, 12);
        phone.key(Canvas.KEY_NUM9);
        assertSelected(phone, 3, 5);
        // Sunday at 12 jumps to Monday at 12, hour 12 - 8 = 4.
        clock(DayOfWeek.SUNDAY, 12);
        phone.key(Canvas.KEY_NUM9);
        assertSelected(phone, 0, 4);
        // Before the first hour, 9 picks hour 0 of that day; after the last, at Friday 19, it
        // picks Monday's first hour.
        clock(DayOfWeek.TUESDAY, 6);
        phone.key(Canvas.KEY_NUM9);
        assertSelected(phone, 1, 0);
        clock(DayOfWeek.FRIDAY, 19);
        phone.key(Canvas.KEY_NUM9);
        assertSelected(phone, 0, 0);
    }

    // Job 3
    @Test
    public void catalogueMakesANewLesson() throws Exception {
        Phone phone = new Phone(null);
        phone.command("Список занятий");
        phone.command("Добавить занятие");
        Form form = (Form) phone.current();
        // The form's item order used below: 0 kind, 1 name, 2 and 3 the two labelled fields, 4
        // note, 5 colour.
        assertEquals("Место", form.get(2).getLabel());
        assertEquals("Руководитель", form.get(3).getLabel());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((TextField) form.get(1)).setString("Chemistry");
        ((TextField) form.get(2)).setString("C3");
        ((TextField) form.get(3)).setString("Brown");
        ((TextField) form.get(4)).setString("lab");
        ((ChoiceGroup) form.get(5)).setSelectedIndex(7, true);
        phone.command("OK");
        // Catalogue entries read as kind letter, leader and name; kind 1 shows as П, kind 0 as Л.
        assertEquals("П Brown: Chemistry", ((List) phone.current()).getString(0));
        // The text line keeps the fields as c;kind;colour;name;place;leader;note, with the colour
        // index 7 picked above.
        assertTrue(phone.text().contains("\nc;1;7;Chemistry;C3;Brown;lab\n"));
    }

    @Test
    public void catalogueEditsCopiesAndDeletesLessons() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        phone.command("Список занятий");
        phone.select(0);
        ((TextField) ((Form) phone.current()).get(1)).setString("Algebra");
        phone.command("OK");
        // Renaming the lesson changes what Monday 8-9 shows, so cells refer to the catalogue's
        // lesson rather than a copy of its name.
        assertEquals("Algebra", phone.cell(0, 0));

        phone.select(0);
        Form form = (Form) phone.current();
        // Clearing empties the form, but closing without OK leaves the lesson as it was.
        phone.command("Очистить");
        assertEquals("", ((TextField) form.get(1)).getString());
        assertEquals("", ((TextField) form.get(4)).getString());
        phone.command("Закрыть");
        assertEquals("Algebra", phone.cell(0, 0));

        ((List) phone.current()).setSelectedIndex(1, true);
        // The copy of Physics is renamed, making three lessons while cells still show the original
        // Physics.
        phone.command("Копирование занятия");
        ((TextField) ((Form) phone.current()).get(1)).setString("Optics");
        phone.command("OK");
        assertEquals(3, ((List) phone.current()).size());
        assertEquals("Physics", phone.cell(1, 0));

        ((List) phone.current()).setSelectedIndex(0, true);
        // Deleting Algebra takes it out of every cell: Monday 8-9 empties and Friday keeps only
        // Physics.
        phone.command("Удалить занятие");
        assertEquals(2, ((List) phone.current()).size());
        assertEquals("", phone.cell(0, 0));
        assertEquals("Physics", phone.cell(4, 0));
    }

    // Job 4
    @Test
    public void cellListAddsAndRemovesLessons() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        phone.goTo(0, 0);
        // Fire opens the list of the selected cell, titled with its day and hours.
        phone.action(Canvas.FIRE);
        List cell = (List) phone.current();
        assertEquals("Занятия  Пн 8-9", cell.getTitle());
        assertEquals("Л Smith: Math", cell.getString(0));

        // Only lessons not yet in the cell are offered, so there is one entry.
        phone.command("Добавить занятие");
        List offered = (List) phone.current();
        assertEquals(1, offered.size());
        assertEquals("П Jones: Physics", offered.getString(0));
        // Picking it appends Physics after Math.
        phone.select(0);
        assertEquals("Math,Physics", phone.cell(0, 0));
        assertEquals(2, ((List) phone.current()).size());

        ((List) phone.current()).setSelectedIndex(0, true);
        // Removes Math, the first entry; picking the remaining entry then opens its lesson form.
        phone.command("Удалить занятие");
        assertEquals("Physics", phone.cell(0, 0));
        phone.select(0);
        assertEquals("Physics", ((TextField) ((Form) phone.current()).get(1)).getString());
    }

    // Job 5
    @Test
    public void keysCopyPasteAndClearACell() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        phone.goTo(4, 0);
        // Key 1 copies Friday 8-9, key 3 pastes both lessons into Tuesday 10-11, and * clears only
        // that target cell.
        phone.key(Canvas.KEY_NUM1);
        phone.goTo(1, 2);
        phone.key(Canvas.KEY_NUM3);
        assertEquals("Math,Physics", phone.cell(1, 2));
        phone.key(Canvas.KEY_STAR);
        assertEquals("", phone.cell(1, 2));
        assertEquals("Math,Physics", phone.cell(4, 0));
    }

    // Job 6
    @Test
    public void saveStoresTheTimetableUnderItsName() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        phone.command("Сохранить расп-ие");
        // The save prompt starts with the timetable's name from WEEK's n line.
        assertEquals("Week", ((TextBox) phone.current()).getString());
        phone.type("Saved");
        phone.command("OK");
        assertEquals("Расписание сохранено", phone.toast());
        assertEquals("Saved", phone.app.getStoreName());
        assertTrue(Arrays.asList(LessonStorage.listStoreNames()).contains("Saved"));
    }

    // Job 7, and a saved timetable read back has the same lessons in the same cells
    @Test
    public void openBringsBackASavedTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        phone.enter("Сохранить расп-ие", "Saved");
        String saved = phone.text();
        // A text with only a name line leaves a different timetable loaded, so the check below
        // proves the open.
        phone.edit("n;Other\n");
        phone.command("Открыть расп-ие");
        phone.choose("Saved");
        assertEquals(saved, phone.text());
        assertEquals("Расписание открыто", phone.toast());
    }

    @Test
    public void aStoreThatCannotBeReadKeepsTheTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        String before = phone.text();
        RecordStore broken = RecordStore.openRecordStore("Broken", true);
        broken.addRecord(new byte[] {0, 0, 0, 0}, 0, 4); // a lesson cut short
        broken.closeRecordStore();
        phone.command("Открыть расп-ие");
        phone.choose("Broken");
        // The failed read leaves the loaded timetable exactly as it was and shows an error toast.
        assertEquals(before, phone.text());
        assertEquals("Ошибка открытия", phone.toast());
    }

    // Job 8: the deleted store is no longer listed, and '.'-stores are never listed
    @Test
    public void deleteRemovesASavedTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.enter("Сохранить расп-ие", "Saved");
        // Creates the dot-named URL store, so the list proves such stores are left out: only Saved
        // is shown.
        LessonStorage.setDefaultUrl("http://localhost/");
        phone.command("Удалить расп-ие");
        List stores = (List) phone.current();
        assertEquals(1, stores.size());
        phone.choose("Saved");
        assertEquals("Расписание удалено", phone.toast());
        phone.command("Открыть расп-ие");
        // After the delete nothing is left to open.
        assertEquals(0, ((List) phone.current()).size());
    }

    // Job 11
    @Test
    public void sourceTextShowsAndReplacesTheTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.command("Изменить исх. код");
        // Start of the empty timetable's source: header, default name, one s line; only this
        // prefix is compared.
        String empty = "lukkari;1.0.0\nn;Lukkari\ns;0;;;;;\n";
        assertEquals(empty, ((TextBox) phone.current()).getString().substring(0, empty.length()));
        phone.type(WEEK);
        phone.command("OK");
        assertEquals("Week", phone.app.getStoreName());
        assertEquals("Math,Physics", phone.cell(4, 0));
        assertEquals("Physics", phone.cell(2, 2));
    }

    @Test
    public void sourceTextHoldsATimetableLongerThan4096Characters() throws Exception {
        // Nine lessons with 500-character notes give at least 4,500 characters of text, above
        // 4,096.
        Phone phone = new Phone(null);
        char[] note = new char[500];
        Arrays.fill(note, 'x');
        phone.command("Список занятий");
        for (int i = 0; i < 9; i++) {
            phone.command("Добавить занятие");
            ((TextField) ((Form) phone.current()).get(4)).setString(new String(note));
            phone.command("OK");
        }
        // Leaves the catalogue for the timetable, where the source command is.
        phone.command("Назад");
        phone.command("Изменить исх. код");
        // The box holds the whole text rather than a cut one, and OK then parses all nine lessons
        // back.
        assertEquals(phone.text(), ((TextBox) phone.current()).getString());
        phone.command("OK");
        assertEquals(9, phone.app.getLessons().size());
    }

    @Test
    public void aParseErrorRestoresTheTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        String before = phone.text();
        // An x where the kind number belongs fails the parse; the timetable from before comes back
        // with an error toast.
        phone.edit("n;Bad\nc;x;0;Bad;;;\n");
        assertEquals(before, phone.text());
        assertEquals("Ошибка грамм. разбора", phone.toast());
    }

    // Job 12
    @Test
    public void aboutShowsNameVersionAndKeys() throws Exception {
        Phone phone = new Phone(null);
        phone.command("О проге");
        Alert about = (Alert) phone.current();
        assertEquals("Lukkari 1.0.0", about.getTitle());
        assertTrue(about.getString().contains("5:Открыть, 1:Копировать, 3:Вставить, *:Очистить"));
    }

    // Job 13, and the next start opens the timetable named by the .default store
    @Test
    public void exitSavesTheTimetableForTheNextStart() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(WEEK);
        String before = phone.text();
        // Exit saves the timetable; the next start on the same record stores loads it by name.
        phone.command("Выход");
        Phone next = new Phone(phone.recordStores());
        assertEquals("Week", next.app.getStoreName());
        assertEquals(before, next.text());
    }
}
