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
		int tempI = 0;
		g.setColor(0x000000);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(fnt);
		
		switch(GameState.language){
		case 0:
			tempI = g.getFont().stringWidth("Loading");
			break;
		case 1:
			tempI = g.getFont().stringWidth("Chargement");
			break;
		case 2:
			tempI = g.getFont().stringWidth("Caricamento in corso");
			break;
		case 3:
			tempI = g.getFont().stringWidth("Ladevorgang");
			break;
		case 4:
			tempI = g.getFont().stringWidth("Cargando");
			break;
		}
		g.getFont().getHeight();
		
		g.setColor(0xd0b70c);
		
		switch(GameState.language){
		case 0:
			g.drawString("Loading", canvas.halfWidth - (tempI >> 1), canvas.halfHeight - 48, 0);
			break;
		case 1:
			g.drawString("Chargement", canvas.halfWidth - (tempI >> 1), canvas.halfHeight - 48, 0);
			break;
		case 2:
			g.drawString("Caricamento in corso", canvas.halfWidth - (tempI >> 1), canvas.halfHeight - 48, 0);
			break;
		case 3:
			g.drawString("Ladevorgang", canvas.halfWidth - (tempI >> 1), canvas.halfHeight - 48, 0);
			break;
		case 4:
			g.drawString("Cargando", canvas.halfWidth - (tempI >> 1), canvas.halfHeight - 48, 0);
			break;
		}
		
		
		//draw slider background
		g.setColor(0x232323);
		g.fillRect(canvas.halfWidth - 30, (canvas.screenHeight - 25), 60, 15);
		//draw slider border
		g.setColor(0xffffff);
		g.drawRect(canvas.halfWidth - 30, (canvas.screenHeight - 25), 60, 15);
		//on slider position
		g.setColor(0xd0b70c);
		for(int i = 0; i < ((tick - (tick/10)*10) + 1); i++){
			g.fillRect((canvas.halfWidth - 25) + (i * 5), (canvas.screenHeight - 23), 4, 11);
		}
		
	}
	
}
