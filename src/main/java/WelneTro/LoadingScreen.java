/*
 * Draws a black loading screen with a localized caption and a ten-cell progress bar that moves
 * with a tick counter. state and tick are static, so every instance shares them. startLoading and
 * restartLoading both set state 1 and zero the tick. update increments tick while state is 1, and
 * stopLoading returns to state 0, where update keeps tick at zero.
 */
package WelneTro;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen{
	
	private GameCanvas canvas;
	
	private static byte state;
	public static int tick;
	
	
	public LoadingScreen(GameCanvas canvas){
		this.canvas = canvas;
		state = 0;
		tick = 0;
	}
	
	public final void startLoading(){
		state = 1;
		tick = 0;
	}
	
	public final void restartLoading(){
		state = 1;
		tick = 0;
	}
	
	public final void stopLoading(){
		state = 0;
		tick = 0;
	}
	
	public final void update(){
		switch(state){
		case 0:
			tick = 0;
			break;
		case 1:
			tick++;
			break;
		}
	}
	
	public final void drawScreen(Graphics g){
		int textWidth = 0;
		g.setColor(0x000000);
		g.fillRect(0, 0, canvas.width, canvas.height);
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(fnt);
		
		// The caption is measured first so it can be centred at centerX - width/2. A language code
		// outside 0–4 leaves the width at 0 and draws no caption.
		switch(GameAssets.language){
		case 0:
			textWidth = g.getFont().stringWidth("Loading");
			break;
		case 1:
			textWidth = g.getFont().stringWidth("Chargement");
			break;
		case 2:
			textWidth = g.getFont().stringWidth("Caricamento in corso");
			break;
		case 3:
			textWidth = g.getFont().stringWidth("Ladevorgang");
			break;
		case 4:
			textWidth = g.getFont().stringWidth("Cargando");
			break;
		}
		
		g.setColor(0xd0b70c);
		
		switch(GameAssets.language){
		case 0:
			// The caption baseline sits 48 pixels above the screen centre.
			g.drawString("Loading", canvas.centerX - (textWidth >> 1), canvas.centerY - 48, 0);
			break;
		case 1:
			g.drawString("Chargement", canvas.centerX - (textWidth >> 1), canvas.centerY - 48, 0);
			break;
		case 2:
			g.drawString("Caricamento in corso", canvas.centerX - (textWidth >> 1), canvas.centerY - 48, 0);
			break;
		case 3:
			g.drawString("Ladevorgang", canvas.centerX - (textWidth >> 1), canvas.centerY - 48, 0);
			break;
		case 4:
			g.drawString("Cargando", canvas.centerX - (textWidth >> 1), canvas.centerY - 48, 0);
			break;
		}
		
		
		//draw slider background
		g.setColor(0x232323);
		g.fillRect(canvas.centerX - 30, (canvas.height - 25), 60, 15);
		//draw slider border
		g.setColor(0xffffff);
		g.drawRect(canvas.centerX - 30, (canvas.height - 25), 60, 15);
		//on slider position
		g.setColor(0xd0b70c);
		// tick % 10 + 1 cells are lit, so the bar cycles through 1 to 10 cells; tick 23 lights 4.
		// Cells are 4 pixels wide at a 5-pixel pitch, so ten cells run from centerX - 25 to
		// centerX + 24 inside the 60-pixel frame.
		for(int i = 0; i < tick % 10 + 1; i++){
			g.fillRect((canvas.centerX - 25) + (i * 5), (canvas.height - 23), 4, 11);
		}
		
	}
	
}
