/*
 * Runs the application as a MIDlet and owns the timetable model: a fixed 5-day by 10-period grid
 * whose cells are Vectors of Lesson objects, plus the list of lessons those cells may reference.
 * On first start it resets the grid, loads the store saved as the default name and shows a
 * TimetableCanvas; on destroy it records the store name as default and saves. LessonStorage and
 * the canvas read and change the model through the cell and lesson methods.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Lukkari extends MIDlet {

	private static final int DAY_COUNT = 5;
	private static final int PERIOD_COUNT = 10;
	private static final int FIRST_HOUR = 8;
	private static final String [] DAY_LABELS = { 
		StringTable.getText(StringTable.TEXT_41), 
		StringTable.getText(StringTable.TEXT_42), 
		StringTable.getText(StringTable.TEXT_43), 
		StringTable.getText(StringTable.TEXT_44), 
		StringTable.getText(StringTable.TEXT_45)
	};

	// Create a grid of timetable slots
	private Vector grid[][] = new Vector[DAY_COUNT][PERIOD_COUNT];

	// A list of lessons independent of the timetable
	private Vector lessons = new Vector();

	// Render the timetable
	private TimetableCanvas screen;

	// Validity of the object
	private boolean initialized;

	// File name
	private String storeName = LessonStorage.getDefaultName();

    public Lukkari () {
		initialized = false;
		screen = null;
    }
    
    protected void startApp() {
		// Resumes after a pause skip this block and only show the existing canvas.
		if (!initialized) {
			resetGrid();
			// If we don't have a list yet load from store
			LessonStorage.loadFromStore(this, getStoreName());
			screen = new TimetableCanvas(this);
			initialized = true;
		}
		Display.getDisplay(this).setCurrent(screen);
    }
    
    protected void pauseApp() 
    {}
    
    protected void destroyApp(boolean unconditional) {
		if (initialized) {
			screen = null;
			// Saves the name first so the next start loads this same store.
			LessonStorage.setDefaultName(getStoreName());
			LessonStorage.saveStore(this);
			lessons.removeAllElements();
			for (int i = 0; i < DAY_COUNT; i += 1)
				for (int j = 0; j < PERIOD_COUNT; j += 1)
					grid[i][j] = null;
			initialized = false;
		}
    }

	// Various constants

	public static int getDayCount() { return DAY_COUNT; }

	public static int getPeriodCount() { return PERIOD_COUNT; }

	public static int getFirstHour() { return FIRST_HOUR; }

	// Timetable backend

	public Vector getCell(int day, int slot) {
		// An out-of-range day or slot gives null here, while setCell throws for the same indices.
		if (day < 0 || day >= DAY_COUNT)
			return null;
		if (slot < 0 || slot >= PERIOD_COUNT)
			return null;
		return grid[day][slot];
	}

	public void setCell(int day, int slot, Vector l) {
		// Needed: clearing the cell first would also empty l, leaving the cell empty.
		if (l == grid[day][slot])
			return;

		Enumeration e = l.elements();
		grid[day][slot].removeAllElements();
		while (e.hasMoreElements()) {
			Lesson q = (Lesson) e.nextElement();
			// Only listed lessons are kept, so indexOf finds every cell entry when saving.
			if (lessons.indexOf(q) >= 0)
				grid[day][slot].addElement(q);
		}
	}

	/**
	 * Also gives each cell a fresh Vector, so Vectors taken earlier from getCell are no longer
	 * part of the grid.
	 */
	public void resetGrid() {
		lessons.removeAllElements();
		for (int i = 0; i < DAY_COUNT; i += 1)
			for (int j = 0; j < PERIOD_COUNT; j += 1)
				grid[i][j] = new Vector();
	}

	// A list of lessons
	
	public Vector getLessons() {
		// Returns a copy that callers may change without touching the list; its order matches the
		// indices used by LessonStorage.
		Vector res = new Vector();
		Enumeration e = lessons.elements();
		while (e.hasMoreElements())
			res.addElement(e.nextElement());
		return res;
	}

	public void addLesson(Lesson l) {
		// Lesson does not override equals, so the same instance is added only once.
		if (lessons.indexOf(l) == -1)
			lessons.addElement(l);
	}
	
	public void removeLesson(Lesson l) {
		// Also removes the lesson from every cell so none refers to it.
		lessons.removeElement(l);
		for (int i = 0; i < DAY_COUNT; i += 1)
			for (int j = 0; j < PERIOD_COUNT; j += 1)
				grid[i][j].removeElement(l); 
	}

	public String getDayLabel(int day) {
		if (day < 0 || day >= DAY_COUNT)
			return null;
		return DAY_LABELS[day]; 
	}

	// Load or save file name

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String s) {
		storeName = s;
	}
}
