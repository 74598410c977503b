package WelneTro;

public final class IntSeries {
	
	public int kind;
	public int[] values;
	
	public IntSeries()
	{
		
	}
	
	public IntSeries(int[] src)
	{
		kind = src[0];
		
		values = new int[src.length - 1];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = src[i + 1];
		}
	}
	
}
