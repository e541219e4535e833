/*
 * Shows a short message over the timetable canvas for about three seconds. showMessage stores the
 * text and schedules two tasks on one Timer: a repaint after 100 ms and, after 3000 ms, clearing
 * the text and repainting. paint draws a box through TimetableCanvas.drawBox near the bottom and
 * the text inside it, breaking at spaces when the text is too wide.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Toast {
    private String text = "";
    private Font font;
    TimetableCanvas canvas;
    private Timer timer = new Timer();
    private boolean centered = false;

    public Toast(TimetableCanvas canvas_, Font font_) {
	canvas = canvas_;
	font = font_;
    }
    
    public void show(String s) {
    	showMessage(s, false);
    }
    
    public void showMessage(String s, boolean centered_) {
    	text = s;
    	centered = centered_;
		if (hasText()) {
	    	timer.schedule(new TimerTask() {
	    		public void run() {
	    			if (hasText()) {
	    				canvas.repaint();
	    				canvas.serviceRepaints();
	    			}
	    		}
	    	}, 100);
	    	timer.schedule(new TimerTask() {
	    		public void run() {
	    			if (hasText()) {
	    				clearText();
	    				canvas.repaint();
	    				canvas.serviceRepaints();
	    			}
	    		}
	    	}, 3000);
		}
    }
    
    public boolean hasText() {
    	return (text.length() > 0);
    }
    
    public void clearText() {
    	text = "";
    }

    public void paint(Graphics g) {
		if (hasText()) {
		    int width = canvas.getWidth();
	    	int height = canvas.getHeight();
		    int boxHeight = font.getHeight() + 5;
		    boolean multiLine = false;
		      
		    // replace spaces by new lines if the text goes outside the screen        
		    if (font.stringWidth(text) >= canvas.getWidth() - 8)
		    	text = text.replace(' ', '\n');
		    
		    int lines = 1;
		    for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1))
		    	lines += 1;
		    if (lines > 1) {
		    	// Example: three lines with a 12-pixel font give a 46-pixel box and a first
		    	// baseline at height minus 31.
		    	boxHeight = font.getHeight() * lines + 10;
		    	multiLine = true;
		    }
    
		    // The flag only picks the box colour; text is horizontally centred either way.
		    if (centered)
		    	TimetableCanvas.drawBox(g, 4, canvas.getHeight()-boxHeight-2, canvas.getWidth()-8, boxHeight, 0xFFFF8888);
		    else
		    	TimetableCanvas.drawBox(g, 4, canvas.getHeight()-boxHeight-2, canvas.getWidth()-8, boxHeight, 0xFFFFFF88);
		    g.setColor(0x000000);
		    g.setFont(font);
		    if (multiLine) {
		    	int y = height - boxHeight + font.getHeight() + 3;
		    	String itext = "";
		    	for (int i = 0; i < text.length() + 1; i += 1) {
		    		if (i == text.length() || text.charAt(i) == '\n') {
				        g.drawString(itext, width/2, y, Graphics.BOTTOM|Graphics.HCENTER);
				        itext = "";
				        y += font.getHeight();
		    		} else itext += text.charAt(i);
		    	}
		    } else
		    	g.drawString(text, width/2, height - boxHeight/2 - 2 + font.getHeight() / 2, 
		    			Graphics.BOTTOM|Graphics.HCENTER);
		}
    }
    
}
