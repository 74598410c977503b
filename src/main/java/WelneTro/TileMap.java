/*
 * Holds one level's grid of tile indices, fills it from a run-length-encoded resource, and draws
 * the part under a camera that follows an object. Calls must come in order: initLevel sets the
 * grid size for the level, loadTiles allocates and fills the grid, then centerOn and draw run each
 * frame. The grid, camera and sizes are static, so all instances share them. Tile 0 is empty,
 * values 1–16 draw image value-1, and values above 16 draw image value-17 mirrored.
 */
package WelneTro;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap{
	
	private GameCanvas canvas;
	private GameAssets gameData;
	
	private static int viewWidth;
	private static int viewHeight;
	
	public static byte tileWidth = 24;				// tile width
	public static byte tileHeight = 24;				// tile height
	
	public static byte[][] tiles;					// tile indices

	private static byte mapCols;					// tile columns
	private static byte mapRows;					// tile rows

	private static int cameraX;						// camera offset x
	private static int cameraY;						// camera offset y
	
	private static int firstCol;
	private static int firstRow;
	private static int lastCol;
	private static int lastRow;
	
	private static int drawCol;
	private static int drawRow;
	
	// Constructor 
	public TileMap(GameCanvas engine, GameAssets data){
		canvas = engine;
		gameData = data;
		viewWidth = canvas.width;
		viewHeight = canvas.height;
	}
	
	/**
	 * Clears the shared static grid as well, so draw must not run again until loadTiles runs.
	 */
	public final void release(){
		canvas = null;
		gameData = null;
		tiles = null;
	}

	public final byte getDepth(){ return 1; }
	
	public final boolean isActive(){ return true; }
	
	// initialize level
	public final void initLevel() {
		cameraX = 0;
		cameraY = 0;
		
		// Grid sizes are indexed by level, so only levels 0–4 have entries. Level 1 is 60 columns
		// by 15 rows, or 1440 by 360 pixels at 24-pixel tiles.
		final byte[] mapC = new byte[]{30, 60, 15, 60, 15};
		final byte[] mapR = new byte[]{28, 15, 60, 15, 60};
		
		mapCols = mapC[GameAssets.level];
		mapRows = mapR[GameAssets.level];
		
	}
	
	public final void loadTiles(){
		tiles = new byte[mapRows][mapCols];// create tile map array
		// The file name is built from level/5 + 1 and level%15 + 1, so level 2 reads
		// /res/level_13_road_layer_tiles.dat.
		loadTileData("/res/level_"+(GameAssets.level/5 +1)+ ""+((GameAssets.level%15)+1)+"_road_layer_tiles.dat", getClass()); // roads layer tiles
		
	}
	
	// Draw tiles
	public final void draw(Graphics g){
		g.setColor(0xd0d0d0);
		g.fillRect(0, 0, canvas.width, canvas.height);
		
		// Adds a one-tile margin on each side and then clamps to the grid. With cameraX 50 and a
		// 240-pixel view, columns 1 through (290/24)+1 = 13 are drawn.
		firstCol = (cameraX / tileWidth) - 1;
		firstRow = (cameraY / tileHeight) - 1;
		lastCol = (((GameAssets.abs(cameraX) + viewWidth)) / tileWidth) + 1;
		lastRow = (((GameAssets.abs(cameraY) + viewHeight)) / tileHeight) + 1;
		
		if(lastCol >= mapCols) lastCol = mapCols - 1;
		if(lastRow >= mapRows) lastRow = mapRows - 1;
		if(firstCol < 0) firstCol = 0;
		if(firstRow < 0) firstRow = 0;
		
		// loop through and draw tiles
		for(drawRow = lastRow; drawRow + 1 > firstRow; --drawRow)
		{
			for(drawCol = lastCol; drawCol + 1> firstCol; --drawCol) 
			{
				if(tiles[drawRow][drawCol] != 0x0)
				{
					// Value 18, for example, draws tileImages[1] flipped horizontally.
					if(tiles[drawRow][drawCol] > 16){
						g.drawRegion(GameAssets.tileImages[tiles[drawRow][drawCol] - 16 - 1], 
									 0,	// source x
									 0,	// source y
									 GameAssets.tileImages[tiles[drawRow][drawCol] - 16 - 1].getWidth(),  	// width
									 GameAssets.tileImages[tiles[drawRow][drawCol] - 16 - 1].getHeight(),	// height
									 Sprite.TRANS_MIRROR,
									 (((drawCol * tileWidth) - cameraX)),
									 ((drawRow * tileHeight) - cameraY),
									 0);
						
					}else{
						g.drawImage(GameAssets.tileImages[tiles[drawRow][drawCol] - 1], 
									(((drawCol * tileWidth) - cameraX)),
									((drawRow * tileHeight) - cameraY),
									0);
					}		
				}
			}
		}
	}
	
	// Update viewport
	// Offset centers the object in the viewport
	public final void centerOn(GameObject u){
		if(u == null) return;
		// The camera is clamped to the map. With 30 columns (720 pixels) and a 240-pixel view,
		// cameraX stays in 0..480, so an object at x 700 gives 580, which is clamped to 480.
		cameraX = u.mapX - (viewWidth >> 1);
		cameraY = u.mapY - (viewHeight >> 1);
		
		if(cameraX < 0) cameraX = 0;
		if(cameraX > ((tileWidth * mapCols) - viewWidth)) cameraX = ((tileWidth * mapCols) - viewWidth);
		if(cameraY < 0) cameraY = 0;
		if(cameraY > ((tileHeight * mapRows) - viewHeight)) cameraY = ((tileHeight * mapRows) - viewHeight);
	}
	
	public final int getCameraX(){ return cameraX; }
	public final int getCameraY(){ return cameraY; }
	
	/**
	 * A non-negative byte stores that tile and remembers it; a negative byte -n repeats the
	 * remembered tile n times. The bytes 5, -3, 0 give 5, 5, 5, 5, 0. Reading stops at end of
	 * stream, and a run before any tile repeats 0.
	 */
	public final void loadTileData(String f, Class c){ 
		byte repeat = 0;
		byte value = 0;
		int row = 0;
		int col = 0;
		
		try {
			InputStream t = c.getResourceAsStream(f);
			DataInputStream d = new DataInputStream(t);
			
			while(true){
				try{
					value = d.readByte();
					
				}catch(EOFException e){
					break;
				}

				if(value > -1){
					repeat = value;
					tiles[row][col] = value;
					col++;
				}
				else{	
					// negative value: repeat the previous tile
					for(int repeatT = value; repeatT < 0; repeatT++){
						tiles[row][col] = repeat;
						col++;	
						// Column wrap is checked inside the run so a repeat can cross a row
						// boundary; the check after it handles single tiles.
						if(col == mapCols){ 
							col = 0;
							row++;
						}
					}
				}
				if(col == mapCols){ 
					col = 0;
					row++;
				}

			}
			
			try{
				d.close();
				t.close();
			}catch(Exception ex){}

		} catch(IOException e) {
			System.out.println("IO Exception =: " + e);
		}
		
	}


}
