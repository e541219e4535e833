/**
 * Maps integer ids to fixed Russian interface strings: menu commands, dialog titles, status
 * messages, lesson-form labels and weekday abbreviations. getText indexes the array directly, so
 * each TEXT_n constant has to equal the position of its string in texts. The comment after each
 * string records that pairing. Callers pass the constants rather than literal numbers. For
 * example, LessonForm uses TEXT_30 as its form title and TEXT_31 through TEXT_39 for the type,
 * name, teacher, room, note and colour items.
 */
class StringTable {

    /**
     * Each constant's value is its own suffix, so TEXT_n always looks up texts[n]; adding a
     * constant means appending a string at the matching position.
     */
    public static final int TEXT_0 = 0;
    public static final int TEXT_1 = 1;
    public static final int TEXT_2 = 2;
    public static final int TEXT_3 = 3;
    public static final int TEXT_4 = 4;
    public static final int TEXT_5 = 5;
    public static final int TEXT_6 = 6;
    public static final int TEXT_7 = 7;
    public static final int TEXT_8 = 8;
    public static final int TEXT_9 = 9;
    public static final int TEXT_10 = 10;
    public static final int TEXT_11 = 11;
    public static final int TEXT_12 = 12;
    public static final int TEXT_13 = 13;
    public static final int TEXT_14 = 14;
    public static final int TEXT_15 = 15;
    public static final int TEXT_16 = 16;
    public static final int TEXT_17 = 17;
    public static final int TEXT_18 = 18;
    public static final int TEXT_19 = 19;
    public static final int TEXT_20 = 20;
    public static final int TEXT_21 = 21;
    public static final int TEXT_22 = 22;
    public static final int TEXT_23 = 23;
    public static final int TEXT_24 = 24;
    public static final int TEXT_25 = 25;
    public static final int TEXT_26 = 26;
    public static final int TEXT_27 = 27;
    public static final int TEXT_28 = 28;
    /**
     * The texts from TEXT_21 on include the key-help line, error and progress messages, the form
     * labels and the weekday names.
     */
    public static final int TEXT_29 = 29;
    public static final int TEXT_30 = 30;
    public static final int TEXT_31 = 31;
    public static final int TEXT_32 = 32;
    public static final int TEXT_33 = 33;
    public static final int TEXT_34 = 34;
    public static final int TEXT_35 = 35;
    public static final int TEXT_36 = 36;
    public static final int TEXT_37 = 37;
    public static final int TEXT_38 = 38;
    public static final int TEXT_39 = 39;
    public static final int TEXT_40 = 40;
    public static final int TEXT_41 = 41;
    public static final int TEXT_42 = 42;
    public static final int TEXT_43 = 43;
    public static final int TEXT_44 = 44;
    public static final int TEXT_45 = 45;
    public static final int TEXT_46 = 46;
    public static final int TEXT_47 = 47;
    public static final int TEXT_48 = 48;
    public static final int TEXT_49 = 49;
    public static final int TEXT_50 = 50;
    public static final int TEXT_51 = 51;
    public static final int TEXT_52 = 52;
    public static final int TEXT_53 = 53;
    public static final int TEXT_54 = 54;
    public static final int TEXT_55 = 55;
    public static final int TEXT_56 = 56;
    public static final int TEXT_57 = 57;
    public static final int TEXT_58 = 58;
    public static final int TEXT_59 = 59;
    public static final int TEXT_60 = 60;
    public static final int TEXT_61 = 61;
    public static final int TEXT_62 = 62;
    public static final int TEXT_63 = 63;
    public static final int TEXT_64 = 64;

    /**
     * Entries must stay in this order, because inserting or removing one shifts every later string
     * to a different id. For example, removing the entry at index 5 would make TEXT_6 return the
     * string now at index 7.
     */
    private static final String[] texts = {
    "Выход",  // TEXT_0
    "Назад",  // TEXT_1
    "Закрыть",  // TEXT_2
    "OK",  // TEXT_3
    "Выбрать",  // TEXT_4
    "Добавить занятие",  // TEXT_5
    "Удалить занятие",  // TEXT_6
    "Список занятий",  // TEXT_7
    "Сохранить расп-ие",  // TEXT_8
    "Открыть расп-ие",  // TEXT_9
    "Загрузить расп-ие",  // TEXT_10
    "Выгрузить расп-е",  // TEXT_11
    "Удалить расп-ие",  // TEXT_12
    "Изменить",  // TEXT_13
    "О проге",  // TEXT_14
    "Занятия",  // TEXT_15
    "Все занятия",  // TEXT_16
    "Имя расписания",  // TEXT_17
    "Выбрать занятие",  // TEXT_18
    "URL расписания",  // TEXT_19
    "Открыть расписание",  // TEXT_20
    "Клавиши    5:Открыть, 1:Копировать, 3:Вставить, *:Очистить, 9:Следующее",  // TEXT_21
    "Ошибка",  // TEXT_22
    "Нельзя сохранить",  // TEXT_23
    "Загрузка расписания",  // TEXT_24
    "Загрузка расписания с",  // TEXT_25
    "Нельзя загрузить с",  // TEXT_26
    "Выгрузка расписания",  // TEXT_27
    "Выгрузка расписания на",  // TEXT_28
    "Ошибка выгрузки расписания на",  // TEXT_29
    "Изменить событие",  // TEXT_30
    "Тип",  // TEXT_31
    "Лекция",  // TEXT_32
    "Практика",  // TEXT_33
    "Прочее",  // TEXT_34
    "Название",  // TEXT_35
    "Руководитель",  // TEXT_36
    "Место",  // TEXT_37
    "Заметка",  // TEXT_38
    "Цвет",  // TEXT_39
    "Очистить",  // TEXT_40
    "Пн",  // TEXT_41
    "Вт",  // TEXT_42
    "Ср",  // TEXT_43
    "Чт",  // TEXT_44
    "Пт",  // TEXT_45
    "Сб",  // TEXT_46
    "Вс",  // TEXT_47
    "Изменить исх. код",  // TEXT_48
    "Исходный код",  // TEXT_49
    "Ошибка при чтении кода",  // TEXT_50
    "Копирование занятия",  // TEXT_51
    "Загрузка",  // TEXT_52
    "Ошибка загрузки",  // TEXT_53
    "Расписание загружено",  // TEXT_54
    "Ошибка сохранения",  // TEXT_55
    "Расписание сохранено",  // TEXT_56
    "Ошибка открытия",  // TEXT_57
    "Расписание открыто",  // TEXT_58
    "Расписание удалено",  // TEXT_59
    "Выгрузка",  // TEXT_60
    "Ошибка выгрузки",  // TEXT_61
    "Расписание выгружено",  // TEXT_62
    "Ошибка грамм. разбора",  // TEXT_63
    "Представление",  // TEXT_64
};

    /**
     * There is no bounds check: an id below 0 or above 64 throws ArrayIndexOutOfBoundsException.
     * Each call returns the same String instance held in the array.
     */
    public static String getText(int no) {
        return texts[no];
    }
}
