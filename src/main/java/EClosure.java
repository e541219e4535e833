import java.util.TimerTask;

class EClosure extends TimerTask {

    private final TimetableCanvas timetable;

    EClosure(TimetableCanvas timetable) {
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
