/**
 * Holds one timetable lesson: a type code, a code text, room, teacher, note and an integer colour,
 * with plain getters and setters and a copy constructor that duplicates every field. LessonStorage
 * writes and reads exactly these fields, and Lukkari places the same instances in its grid cells.
 */
public class Lesson {

	public static final int TYPE_LECTURE = 0;
	public static final int TYPE_PRACTICE = 1;
	public static final int TYPE_OTHER = 2;

	/**
	 * Indexed by type, so getTypeLabel works only for the three TYPE_ constants; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final String [] TYPE_LABELS = { 
		"Л", "П", "-" 
	}; 

    private String code = "";
    private int type = TYPE_LECTURE; 
    private int color = 0;
    private String room = "";
    private String teacher = "";
    private String note = "";

    public Lesson() {}
    
    /**
     * Leaves note empty and colour 0.
     */
    public Lesson(int t, String c, String r, String te) {
    	type = t;
    	code = c;
    	room = r;
    	teacher = te;
    }
    
    public Lesson(Lesson l) {
    	type = l.type;
    	code = l.code;
    	room = l.room;
    	teacher = l.teacher;
    	note = l.note;
    	color = l.color;
    }
    
    public String getCode() { return code; }

    public String getNote() { return note; }
        
    public int getColor() { return color; }
    
    public String getRoom() { return room; }

    public String getTeacher() { return teacher; }
    
    public int getType() { return type; } 
    
    public void setType(int t) { type = t; }
    
    public String getTypeLabel() { return TYPE_LABELS[type]; }
    
    public void setCode(String s) { code = s; }

    public void setRoom(String s) { room = s; }

    public void setTeacher(String s) { teacher = s; }

    public void setNote(String s) { note = s; }

    public void setColor(int n) { color = n; }

}
