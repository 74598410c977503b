/*
 * Splits an int array into its first value and the values after it.
 */
package WelneTro;

public final class IntSeries {
	
	public int length;
	public int[] steps;
	
	public IntSeries()
	{
		
	}
	
	public IntSeries(int[] src)
	{
		// An empty src array throws here.
		length = src[0];
		
		steps = new int[src.length - 1];
		for (int i = 0; i < steps.length; i++)
		{
			steps[i] = src[i + 1];
		}
	}
	
}
