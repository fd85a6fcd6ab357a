package allalio;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers of the virtual machining simulator.
 */
public class AuxStuff
{
	/**
	 * Makes the 3-D window on a row-major a_SizeX x a_SizeY height map; null heights give a flat
	 * map until the first update. The caller shows it with run().
	 */
	public static OpenGLWindow showHeightmapAs3D(int[] a_HeightMap, int a_SizeX, int a_SizeY)
	{
		if(a_HeightMap == null) a_HeightMap = new int[a_SizeX*a_SizeY];
		return new OpenGLWindow(GLShape.createHeightMap(a_SizeX, a_SizeY, 1, 1, a_HeightMap));
	}

	/**
	 * Writes a height map to a_FileName as raw 32-bit big-endian ints, for viewing in an image
	 * tool. Errors are printed.
	 */
	public static void saveHeightmapToFile(int[] a_HeightMap, String a_FileName)
	{
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(a_FileName))))
		{
			for(int h : a_HeightMap)
			{
				out.writeInt(h);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
