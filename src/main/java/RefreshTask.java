/*
 * Timer job that repaints the timetable, jumping to today only if no key was pressed since the
 * previous run.
 */
import java.util.TimerTask;

class RefreshTask extends TimerTask {

    private final TimetableCanvas timetable;

    RefreshTask(TimetableCanvas timetable) {
        this.timetable = timetable;
    }

    public void run() {
        if (!timetable.keyUsed) {
            timetable.updateToday();
        }
        timetable.repaint();
        timetable.keyUsed = false;
    }
}
