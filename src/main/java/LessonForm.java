import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

class LessonForm extends Form {

    private Lukkari lukkari;
    private Lesson settings;
    private ChoiceGroup viewChoice;
    private ChoiceGroup iconChoice;
    private TextField nameField;
    private TextField urlField;
    private TextField noteField;
    private TextField descriptionField;
    private static final int LIMIT_256 = 256;
    private static final int LIMIT_256_B = 256;
    private static final int LIMIT_32 = 32;
    private static final int LIMIT_512 = 512;

    LessonForm(Lukkari lukkari, Lesson settings) {
        super(StringTable.getText(StringTable.TEXT_30));
        Image images[] = new Image[TimetableCanvas.COLORS.length];
        String text[] = new String[TimetableCanvas.COLORS.length];

        for (int i = 0; i < TimetableCanvas.COLORS.length; i++) {
            images[i] = TimetableCanvas.createSwatch(
                    TimetableCanvas.COLORS[i]);
            text[i] = " ";
        }

        this.lukkari = lukkari;
        this.settings = settings;

        viewChoice = new ChoiceGroup(StringTable.getText(StringTable.TEXT_31),
                Choice.EXCLUSIVE,
                new String[]{
            StringTable.getText(StringTable.TEXT_32),
            StringTable.getText(StringTable.TEXT_33),
            StringTable.getText(StringTable.TEXT_34)
        }, null);
        viewChoice.setSelectedIndex(this.settings.getType(), true);

        nameField = new TextField(StringTable.getText(StringTable.TEXT_35),
                this.settings.getCode(), LIMIT_256, TextField.ANY);

        urlField = new TextField(StringTable.getText(StringTable.TEXT_37),
                this.settings.getRoom(), LIMIT_256_B, TextField.ANY);

        noteField = new TextField(StringTable.getText(StringTable.TEXT_36),
                this.settings.getTeacher(), LIMIT_32, TextField.ANY);

        descriptionField = new TextField(StringTable.getText(StringTable.TEXT_38),
                this.settings.getNote(), LIMIT_512, TextField.ANY);

        iconChoice = new ChoiceGroup(StringTable.getText(StringTable.TEXT_39),
                Choice.EXCLUSIVE, text, images);
        iconChoice.setSelectedIndex(this.settings.getHours(), true);

        append(viewChoice);
        append(nameField);
        append(urlField);
        append(noteField);
        append(descriptionField);
        append(iconChoice);
    }

    public Lesson getSettings() {
        return (settings);
    }

    public void clearFields() {
        nameField.setString("");
        urlField.setString("");
        noteField.setString("");
        descriptionField.setString("");
    }

    public void saveSettings() {
        settings.setType(viewChoice.getSelectedIndex());
        settings.setCode(nameField.getString());
        settings.setRoom(urlField.getString());
        settings.setTeacher(noteField.getString());
        settings.setNote(descriptionField.getString());
        settings.setHours(iconChoice.getSelectedIndex());
    }
}
