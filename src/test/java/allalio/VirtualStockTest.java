package allalio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The multimill kernel cuts a known stock with a known tool as MachSimulator drives it.
 */
class VirtualStockTest
{
	/**
	 * A 20 x 20 stock, 10 high with its top at z = 0, cut by a flat tool of radius 3 cells: a
	 * pocket 4 deep, a plunge below the bottom (stays 0) and a cut over the corner (the cells off
	 * the stock are skipped).
	 */
	@Test
	void flatToolCutsExpectedHeights()
	{
		VirtualStock stock = new VirtualStock(0);
		stock.createSquereStock(0, 0, 10, 20, 20, 10);
		stock.setTool(new VirtualTool(6, 6, 0, 0, 0));
		int buffers = stock.m_StockHeightMapBuffer.getContext().getMemoryObjects().size();
		stock.queueCut(new int[] {10, 10, -4, 3, 16, -25, 19, 1, -1}, 0, 3, 3);
		stock.finalizeCut();
		assertEquals(buffers, stock.m_StockHeightMapBuffer.getContext().getMemoryObjects().size(), "device buffers kept");
		int[] heights = stock.getHeightMap();
		stock.close();

		for(int y = 0; y < 20; y++)
		{
			for(int x = 0; x < 20; x++)
			{
				int expected = x == 0 || y == 0 || x == 19 || y == 19 ? 0 : 10;
				if(within3(x-10, y-10)) expected = 6;
				if(within3(x-3, y-16)) expected = 0;
				if(within3(x-19, y-1)) expected = Math.min(expected, 9);
				assertEquals(expected, heights[x+y*20], "cell " + x + "," + y);
			}
		}
	}

	/**
	 * The tapered tool of VirtualTool.main (D 100, R 80, fillet 10, a 10 and b 30 degrees): past
	 * the fillet its flank rises on the line from R/2 to the top, by 1/tan(b) per cell.
	 */
	@Test
	void taperedToolFlankRisesToItsTop()
	{
		VirtualTool tool = new VirtualTool(100, 80, 10, Math.toRadians(10), Math.toRadians(30));
		int c = tool.getSize()/2;
		for(int dr = 43; dr < 50; dr++)
		{
			double dz = 40*Math.tan(Math.toRadians(10)) + (dr-40)/Math.tan(Math.toRadians(30));
			assertEquals((int) (dz+0.5), tool.getHeightMap()[c+dr+c*tool.getSize()], "radius " + dr);
		}
	}

	private static boolean within3(int a_DX, int a_DY)
	{
		return a_DX*a_DX+a_DY*a_DY <= 9;
	}
}
