/*
 * Stores a point and its flags, shifting the point by half a tile per direction flag bit on
 * construction.
 */
package WelneTro;

public final class Anchor{

	public int x;
	public int y;
	public int flags;
	public int extra;

	public Anchor(int x, int y, int flags)
	{
		// Setting both opposite bits cancels the shift out.
		if ((flags & 0x08) == 0x08)	{
			y -= (TileMap.tileHeight >> 1);
		}

		if ((flags & 0x10) == 0x10){
			y += (TileMap.tileHeight >> 1);
		}

		if ((flags & 0x20) == 0x20) {
			x -= (TileMap.tileWidth >> 1);
		}

		if ((flags & 0x40) == 0x40){
			x += (TileMap.tileWidth >> 1);
		}
		this.x = x;
		this.y = y;
		this.flags = flags;
	}
	
}
