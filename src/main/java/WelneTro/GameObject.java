/*
 * Holds the state of one map entity (position, animation cells, combat numbers and bit flags) and
 * draws it. The constructor and reset both copy their arguments into fields, clear the counters,
 * and then choose sprite sheets, centre offsets and a starting animation by type code. reset
 * handles only the obstacle types 20, 21 and 23 and sets inactive to 1 for any other type. draw
 * picks the sprite row by type and then adds a shadow, a red lock-on line and stack icons as flags
 * allow. The canvas and asset references are static, so each new object overwrites them for every
 * instance.
 */
package WelneTro;

import javax.microedition.lcdui.Graphics;

public final class GameObject{

	/**
	 * Static, so the engine reference passed to the most recent constructor call is the one all
	 * objects share.
	 */
	private static GameCanvas gameCanvas;
	private static GameAssets gameState;
	
	public byte type, group, stackCount, maxStack, hits, cooldown, route, aim;
	
	public int routeStep, gear, cooldownTicks, bonus, mapX, mapY, screenX, screenY, 
			   centerX, centerY, score, flags;
	
	public short speed, power;

	public long startTime, elapsed;
	
	public byte facing, frozen, counter, targeted, inactive, pathIndex;
	
	public SpriteSheet sheet, overlaySheet;
	
	public Position motion;
	public GameObject target;
	public byte state;
	
	public int prevX = -100, prevY = -100;

	public int points, goalX, goalY, candidateTimer;
	public byte hitFrom, hitKind, comboLevel, comboCount;
	
	public byte frameRow, frameCol, overlayRow ,overlayCol;
	
	// creates an object of the given type
	public GameObject(GameCanvas engine, GameAssets data, byte type, int x, int y, byte group, byte stackCount, short speed, short power, byte route, int flags)
	{
		gameCanvas = engine;
		gameState = data;
		this.type = type;
		this.mapX = x;
		this.mapY = y;
		this.group = group;
		this.stackCount = stackCount;
		this.speed = speed;
		this.power = power;
		this.route = route;
		this.flags = flags;
		state = 0;
		motion = null;
		centerX = 0;
		centerY = 0;
		// Measured against GameAssets.timeOffset rather than raw wall-clock milliseconds.
		startTime = System.currentTimeMillis() - GameAssets.timeOffset;
		elapsed = 0;
		frozen = 0;
		counter = 0;
		targeted = 0;
		facing = 0;
		aim = 0;
		score = 0;
		gear = 0;
		maxStack = 0;
		hits = 0;
		cooldown = 0;
		inactive = 0;
		pathIndex = 0;
		
		switch (this.type)
		{
			case 1:
				sheet = GameAssets.unitSheet;
				overlaySheet = GameAssets.playerOverlaySheet;
				// Half the cell size gives the sprite's centre; with a 32-pixel cell, centerX is
				// 16. draw uses it to aim the lock-on line.
				centerX = sheet.getCellWidth()>>1;
				centerY = sheet.getCellHeight()>>1;
				// Map coordinates are shifted left 12 bits into fixed point, so x = 10 becomes
				// 40960. 0x1000 is 1 << 12, one whole unit on that scale.
				motion = new Position(gameCanvas, gameState, this.mapX<<12, this.mapY<<12, 0x1000);
				gear = 0;
				// Type 1 always gets bit 0x400 and a stack count of 8, whatever was passed in.
				this.flags |= 0x400;
				this.stackCount = 8;
				LevelManager.setAnimation(this, (byte) 1, (byte) 1);
			
				break;
			case 2:
			case 3:
			case 10:
				sheet = GameAssets.unitSheet;
				overlaySheet = GameAssets.enemyOverlaySheet;
				centerX = sheet.getCellWidth()>>1;
				centerY = sheet.getCellHeight()>>1;
				motion = new Position(gameCanvas, gameState, this.mapX<<12, this.mapY<<12, 0x1000);
				
				// The clamp to at most 2 comes before the difficulty rules, so maxStack below ends
				// up between 1 and 3.
				if (this.stackCount > 2){
					this.stackCount = 2;
				}
				
				// Difficulty 0 adds 200 to speed and, on level 0, drops the stack to 0. Difficulty
				// 2 subtracts 200 with a floor of 500, so 600 becomes 400 and is then raised to
				// 500. Any other difficulty leaves speed unchanged.
				if (SaveData.difficulty == 0){
					this.speed += 200;
					if (GameAssets.level == 0){
						this.stackCount = 0; 
					}
				}else if (SaveData.difficulty == 2){
					this.speed -= 200;
					if (this.speed < 500){ 
						this.speed = 500; 
					}
				}
				
				maxStack = (byte) (this.stackCount+1);
				
				// Unless bit 0x200 is set, power is capped, so 120 becomes 80. With the bit set,
				// power is kept as given.
				if ((this.flags & 0x200) != 0x200 && this.power > 80)
				{
					this.power = 80;
				}
				LevelManager.setAnimation(this, (byte) 1, (byte) 1);
				break;
			case 5:
				sheet = GameAssets.enemy1Sheet;
				centerX = sheet.getCellWidth()>>1;
				centerY = sheet.getCellHeight()>>1;
				motion = new Position(gameCanvas, gameState, this.mapX<<12, this.mapY<<12, 0x1000);
				this.stackCount = 2;
				LevelManager.setAnimation(this, (byte) 5, (byte) 5);
				break;
			case 6:
				sheet = GameAssets.enemy2Sheet;
				centerX = sheet.getCellWidth()>>1;
				centerY = sheet.getCellHeight()>>1;
				motion = new Position(gameCanvas, gameState, this.mapX<<12, this.mapY<<12, 0x1000);
				LevelManager.setAnimation(this, (byte) 1, (byte) 1);
				break;

			case 20:
				sheet = GameAssets.obstacle1Sheet;
				centerX = sheet.getCellWidth()>>1;
				// Obstacles use a fixed vertical centre of 8 rather than half the cell height.
				centerY = 8;
				// Obstacles start with frozen set to 1 and bit 0x8000 set, and get no Position
				// object.
				frozen = 1;
				this.flags |= 0x8000;
				LevelManager.setAnimation(this, (byte) 7, (byte) 7);
				break;
			case 21:
				sheet = GameAssets.obstacle1Sheet;
				centerX = sheet.getCellWidth()>>1;
				centerY = 8;
				frozen = 1;
				this.flags |= 0x8000;
				LevelManager.setAnimation(this, (byte) 7, (byte) 7);
				break;
			case 23:
				sheet = GameAssets.obstacle2Sheet;
				centerX = sheet.getCellWidth()>>1;
				centerY = sheet.getCellHeight()>>1;
				frozen = 1;
				this.flags |= 0x8000;
				LevelManager.setAnimation(this, (byte) 8, (byte) 8);
				break;
		}
		
		// Bit 0x2 picks facing 6, which draw uses as the sheet row or walk-table column.
		if ((this.flags & 0x2) == 0x2){
			facing = 6;
		}else facing = 0;
		
	}
	
	// reuse object
	public final void reset(byte type, int x, int y, byte group, byte stackCount, short speed, short power, byte route, int flags){
		this.type = type;
		this.mapX = x;
		this.mapY = y;
		this.group = group;
		this.stackCount = stackCount;
		this.speed = speed;
		this.power = power;
		this.route = route; 
		this.flags = flags;
		state = 0;
		motion = null;
		centerX = 0;
		centerY = 0;
		startTime = System.currentTimeMillis() - GameAssets.timeOffset;
		elapsed = 0;
		frozen = 0;
		counter = 0;
		targeted = 0;
		facing = 0;
		aim = 0;
		score = 0;
		gear = 0;
		maxStack = 0;
		hits = 0;
		cooldown = 0;
		inactive = 0;
		
		// No unit or enemy case exists here; sheet and overlaySheet are not assigned for those
		// types.
		switch (this.type)
		{
		case 20:
			sheet = GameAssets.obstacle1Sheet;
			centerX = sheet.getCellWidth()>>1;
			centerY = 8;
			frozen = 1;
			this.flags |= 0x8000;
			LevelManager.setAnimation(this, (byte) 7, (byte) 7);
			break;
		case 21:
			sheet = GameAssets.obstacle1Sheet;
			centerX = sheet.getCellWidth()>>1;
			centerY = 8;
			frozen = 1;
			this.flags |= 0x8000;
			LevelManager.setAnimation(this, (byte) 7, (byte) 7);
			break;
		case 23:
			sheet = GameAssets.obstacle2Sheet;
			centerX = sheet.getCellWidth()>>1;
			centerY = sheet.getCellHeight()>>1;
			frozen = 1;
			this.flags |= 0x8000;
			LevelManager.setAnimation(this, (byte) 8, (byte) 8);
			break;
		default:
			inactive = 1;
			break;
		}
		
		if ((this.flags & 0x2) == 0x2) facing = 6;
		else facing = 0;
		
	}
	
	public final void draw(Graphics g)
	{
		// Types 1, 3 and 10 look up their sheet row in walkFrames[aim][facing]; type 2 and every
		// other type use facing directly. An animFrames cell of -1 means nothing is drawn this
		// frame.
		switch (type){
		case 1:
		case 3:
		case 10:
			if (sheet != null)
			{
				if (LevelManager.animFrames[frameRow][frameCol] != -1){
					sheet.drawCell(g, LevelManager.animFrames[frameRow][frameCol], LevelManager.walkFrames[aim][facing], screenX, screenY);
				}
			}
			if (overlaySheet != null){
				if (LevelManager.animFrames[overlayRow][overlayCol] != -1){
					// The overlay sits 8 pixels above the body and uses aim as its row.
					overlaySheet.drawCell(g, LevelManager.animFrames[overlayRow][overlayCol], aim, screenX, screenY-(8));
				}
			}
			// Bit 0x400000 draws a shadow on top of the sprite, offset by aim.
			if ((flags & 0x400000) == 0x400000){
				drawShadow(g);
			}
			break;
		case 2:
			if (sheet != null){
				if (LevelManager.animFrames[frameRow][frameCol] != -1){
					sheet.drawCell(g, LevelManager.animFrames[frameRow][frameCol], facing, screenX, screenY);
				}
			}
			if (overlaySheet != null)
			{
				if (LevelManager.animFrames[overlayRow][overlayCol] != -1){
					overlaySheet.drawCell(g, LevelManager.animFrames[overlayRow][overlayCol], aim, screenX, screenY-(8));
				}
			}
			if ((flags & 0x400000) == 0x400000){
				drawShadow(g);
			}

			// The lock-on line needs bit 0x200 set, bits 0x10000, 0x20000 and 0x1000 clear, an
			// existing player unit, and targeted equal to 1.
			if ((flags & 0x200) == 0x200 && (flags & 0x10000) != 0x10000 && (flags & 0x20000) != 0x20000 && (flags & 0x1000) != 0x1000){
				//draw player targetting
				if (Stage.playerUnit != null){
					if (targeted == 1){
						g.setColor(0xff0000);
						g.drawLine(Stage.playerUnit.screenX+Stage.playerUnit.centerX, Stage.playerUnit.screenY+Stage.playerUnit.centerY, screenX+centerX, screenY+centerY);
						//marker centered on the player
						GameAssets.lockOnSheet.drawFrame(g,
								0,
								Stage.playerUnit.screenX+Stage.playerUnit.centerX-(GameAssets.lockOnSheet.getCellWidth()>>1),
								Stage.playerUnit.screenY+Stage.playerUnit.centerY-(GameAssets.lockOnSheet.getCellHeight()>>1)
								);
					}
				}
				
			}
			
			break;
		default:
			if (sheet != null)
			{
				if (LevelManager.animFrames[frameRow][frameCol] != -1){
					sheet.drawCell(g, LevelManager.animFrames[frameRow][frameCol], facing, screenX, screenY);
				}
			}
			if (overlaySheet != null)
			{
				if (LevelManager.animFrames[overlayRow][overlayCol] != -1){
					overlaySheet.drawCell(g, LevelManager.animFrames[overlayRow][overlayCol], facing, screenX, screenY);
				}
			}
			break;

		}

		// one icon per stack level, centered above the object
		if (sheet != null && (type == 2 || type == 3 || type == 10) && (flags & 0x20000) != 0x20000)
		{
			// stackCount + 1 icons are drawn, centred over the sprite. With a 32-pixel cell,
			// 6-pixel icons and stackCount 2, the three icons span 18 pixels and start at screenX
			// + 16 - 9 = screenX + 7.
			for (int i = 0; i < stackCount+1; i++)
			{
				GameAssets.stackIconSheet.drawFrame(g,
						0,
						(screenX + ((sheet.getCellWidth()>>1) - (((stackCount+1) * GameAssets.stackIconSheet.getCellWidth())>>1)) + (i * GameAssets.stackIconSheet.getCellWidth())),
						screenY-16
						);
				
				
			}
		}
		
	}
	
	/**
	 * offsetX and offsetY are indexed by aim, so aim must be a valid index into both tables.
	 */
	private void drawShadow(Graphics g){
		GameAssets.shadowSheet.drawFrame(g,
				0,
				screenX + LevelManager.offsetX[aim],
				screenY + LevelManager.offsetY[aim]);
	}
	
}
