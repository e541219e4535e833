/*
 * Builds an edit screen for one Lesson. The constructor fills a three-entry type choice, four text
 * fields and a colour-swatch choice from the lesson's current values. saveLesson writes the widget
 * values back into the same Lesson object that getLesson returns. clearFields blanks only the text
 * fields and leaves the type and colour selections as they were.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

class LessonForm extends Form {

    private Lukkari lukkari;
    private Lesson lesson;
    private ChoiceGroup typeChoice;
    private ChoiceGroup colorChoice;
    private TextField nameField;
    private TextField roomField;
    private TextField teacherField;
    private TextField noteField;
    /**
     * These are the TextField maximum sizes; under MIDP, a lesson string longer than its limit
     * makes the TextField constructor throw IllegalArgumentException.
     */
    private static final int NAME_SIZE = 256;
    private static final int ROOM_SIZE = 256;
    private static final int TEACHER_SIZE = 32;
    private static final int NOTE_SIZE = 512;

    LessonForm(Lukkari lukkari, Lesson lesson) {
        super(StringTable.getText(StringTable.TEXT_30));
        // There is one swatch image per entry in TimetableCanvas.COLORS, so a colour choice index
        // is also an index into COLORS.
        Image images[] = new Image[TimetableCanvas.COLORS.length];
        String text[] = new String[TimetableCanvas.COLORS.length];

        for (int i = 0; i < TimetableCanvas.COLORS.length; i++) {
            images[i] = TimetableCanvas.createSwatch(
                    TimetableCanvas.COLORS[i]);
            // Each label is a single space because ChoiceGroup rejects null string elements, and
            // the swatch image alone identifies the colour.
            text[i] = " ";
        }

        this.lukkari = lukkari;
        this.lesson = lesson;

        typeChoice = new ChoiceGroup(StringTable.getText(StringTable.TEXT_31),
                Choice.EXCLUSIVE,
                new String[]{
            StringTable.getText(StringTable.TEXT_32),
            StringTable.getText(StringTable.TEXT_33),
            StringTable.getText(StringTable.TEXT_34)
        }, null);
        // The index selects one of the three labels below, so getType must return 0, 1 or 2; any
        // other value makes setSelectedIndex throw IndexOutOfBoundsException.
        typeChoice.setSelectedIndex(this.lesson.getType(), true);

        nameField = new TextField(StringTable.getText(StringTable.TEXT_35),
                this.lesson.getCode(), NAME_SIZE, TextField.ANY);

        roomField = new TextField(StringTable.getText(StringTable.TEXT_37),
                this.lesson.getRoom(), ROOM_SIZE, TextField.ANY);

        teacherField = new TextField(StringTable.getText(StringTable.TEXT_36),
                this.lesson.getTeacher(), TEACHER_SIZE, TextField.ANY);

        noteField = new TextField(StringTable.getText(StringTable.TEXT_38),
                this.lesson.getNote(), NOTE_SIZE, TextField.ANY);

        colorChoice = new ChoiceGroup(StringTable.getText(StringTable.TEXT_39),
                Choice.EXCLUSIVE, text, images);
        // getColor must lie between 0 and COLORS.length - 1 for the same reason.
        colorChoice.setSelectedIndex(this.lesson.getColor(), true);

        // The order of the append calls sets the order of the items on screen, top to bottom.
        append(typeChoice);
        append(nameField);
        append(roomField);
        append(teacherField);
        append(noteField);
        append(colorChoice);
    }

    public Lesson getLesson() {
        return lesson;
    }

    public void clearFields() {
        nameField.setString("");
        roomField.setString("");
        teacherField.setString("");
        noteField.setString("");
    }

    /**
     * The choice indices are stored unchanged: a type index of 1 is stored as type 1, and a colour
     * index of 3 as colour 3. This mirrors how the constructor reads them.
     */
    public void saveLesson() {
        lesson.setType(typeChoice.getSelectedIndex());
        lesson.setCode(nameField.getString());
        lesson.setRoom(roomField.getString());
        lesson.setTeacher(teacherField.getString());
        lesson.setNote(noteField.getString());
        lesson.setColor(colorChoice.getSelectedIndex());
    }
}
