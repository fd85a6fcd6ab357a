package allalio;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * A surface mesh for OpenGLWindow: a position and a normal per grid point, drawn as one triangle
 * strip (rows joined by degenerate triangles).
 */
public class GLShape
{
	private FloatBuffer m_Vertices;
	private FloatBuffer m_Normals;
	private IntBuffer m_Strip;

	/**
	 * Bounding box: min x, y, z, then max x, y, z.
	 */
	float[] m_Bounds;

	/**
	 * Builds the surface of a row-major a_SizeX x a_SizeY height grid (index x + y*a_SizeX) with
	 * a_StepX and a_StepY between neighbouring points. Heights keep their own unit.
	 */
	public static GLShape createHeightMap(int a_SizeX, int a_SizeY, double a_StepX, double a_StepY, int[] a_Heights)
	{
		GLShape shape = new GLShape();
		shape.m_Vertices = Buffers.newDirectFloatBuffer(3*a_SizeX*a_SizeY);
		shape.m_Normals = Buffers.newDirectFloatBuffer(3*a_SizeX*a_SizeY);
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;

		for(int y = 0; y < a_SizeY; y++)
		{
			for(int x = 0; x < a_SizeX; x++)
			{
				int z = a_Heights[x+y*a_SizeX];
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
				shape.m_Vertices.put((float) (x*a_StepX)).put((float) (y*a_StepY)).put(z);

				// Central differences, one-sided at the border.
				int x0 = Math.max(x-1, 0);
				int x1 = Math.min(x+1, a_SizeX-1);
				int y0 = Math.max(y-1, 0);
				int y1 = Math.min(y+1, a_SizeY-1);
				double dzdx = x1 == x0 ? 0 : (a_Heights[x1+y*a_SizeX]-a_Heights[x0+y*a_SizeX])/((x1-x0)*a_StepX);
				double dzdy = y1 == y0 ? 0 : (a_Heights[x+y1*a_SizeX]-a_Heights[x+y0*a_SizeX])/((y1-y0)*a_StepY);
				double l = Math.sqrt(dzdx*dzdx+dzdy*dzdy+1);
				shape.m_Normals.put((float) (-dzdx/l)).put((float) (-dzdy/l)).put((float) (1/l));
			}
		}
		shape.m_Vertices.rewind();
		shape.m_Normals.rewind();

		shape.m_Strip = Buffers.newDirectIntBuffer(Math.max(a_SizeY-1, 0)*(2*a_SizeX+2));
		for(int y = 0; y < a_SizeY-1; y++)
		{
			// Repeating the first and last index of a row links it to its neighbours with empty
			// triangles.
			shape.m_Strip.put(y*a_SizeX);
			for(int x = 0; x < a_SizeX; x++)
			{
				shape.m_Strip.put(x+y*a_SizeX).put(x+(y+1)*a_SizeX);
			}
			shape.m_Strip.put(a_SizeX-1+(y+1)*a_SizeX);
		}
		shape.m_Strip.rewind();

		shape.m_Bounds = new float[] {0, 0, minZ, (float) ((a_SizeX-1)*a_StepX), (float) ((a_SizeY-1)*a_StepY), maxZ};
		return shape;
	}

	/**
	 * Draws the mesh with the current colour, lighting and matrices.
	 */
	void draw(GL2 a_GL)
	{
		a_GL.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		a_GL.glEnableClientState(GL2.GL_NORMAL_ARRAY);
		a_GL.glVertexPointer(3, GL.GL_FLOAT, 0, m_Vertices);
		a_GL.glNormalPointer(GL.GL_FLOAT, 0, m_Normals);
		a_GL.glDrawElements(GL.GL_TRIANGLE_STRIP, m_Strip.capacity(), GL.GL_UNSIGNED_INT, m_Strip);
		a_GL.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		a_GL.glDisableClientState(GL2.GL_VERTEX_ARRAY);
	}
}
