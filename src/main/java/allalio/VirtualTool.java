/*
 * Builds integer height maps of milling tools as square, row-major grids, with cells outside the
 * tool footprint set to MAX_TOOL_VALUE. The size constructor makes a flat disc. The five-parameter
 * constructor traces a profile in the radius–height plane from D, R, h, a and b with small 2D line
 * helpers (direction, offset, ortho, intersect), then spins it around the axis. equals and
 * hashCode make tools usable as cache keys.
 */
package allalio;

public final class VirtualTool
{

	/**
	 * Marker height for cells outside the footprint.
	 */
	public static final int MAX_TOOL_VALUE = 0x0FFFFFFF;

	//--- param's
	
	/**
	 * Tool Size
	 */
	private int m_Size;
	
	/**
	 * Diameter of Flank
	 */
	
	@SuppressWarnings("unused")
	private double m_D; 
	private double m_R;
	@SuppressWarnings("unused") 
	private double m_Rr;
	@SuppressWarnings("unused") 
	private double m_Rz;
	
	/**
	 * Flank Height
	 */
	@SuppressWarnings("unused")
	private double m_h;
	
	/**
	 * Flank Angle
	 */
	
	@SuppressWarnings("unused")
	private double m_a;
	
	/**
	 * top angle
	 */
	
	@SuppressWarnings("unused") 
	private double m_b;	
	
	/**
	 * size*size heights indexed x + y*size.
	 */
	private int[] m_HeightMap;

	/**
	 * Flat end: in-footprint cells are 0 and outside cells MAX_TOOL_VALUE, rounded by adding 0.5
	 * and truncating. Example: size 32 gives radius 16; corner cell (0,0) has dx = dy = -15.5, dd
	 * = 256 - 480.5 < 0, so it gets MAX_TOOL_VALUE.
	 */
	public VirtualTool(int a_Size)
	{
		m_Size = a_Size;
		double[] heights = createToolHeightMap(a_Size, false);
		m_HeightMap = new int[a_Size*a_Size];
		for(int i = 0; i < heights.length; i++)
		{
			m_HeightMap[i] = (int) (0.5 + heights[i]);
		}
	}
	
	public VirtualTool(double D, double R, double h, double a, double b)
	{
		// D == R requires b == 0 and D != R requires b != 0.
		if(D != R && b == 0.) throw new IllegalArgumentException("Ds != D && b == 0");
		if(D == R && b != 0.) throw new IllegalArgumentException("Ds == D && b != 0");
		
		if(b< 0) throw new IllegalArgumentException("b < 0");
		if(b>= Math.PI/2) throw new IllegalArgumentException("b >= PI/2");
		if(D<R) throw new IllegalArgumentException("Ds < D");
		if(a<=-Math.PI/2) throw new IllegalArgumentException("a <= -PI/2");
		if(a>=Math.PI/2) throw new IllegalArgumentException("a >= PI/2");
		
		// --- generate tool map
		
		double[] B = {0., 0.};
		// C ends the first slope of angle a at radius R/2, and Ds_top is where the flank of angle
		// b reaches radius D/2. Example (test3): D=100, R=80, a=10°, b=30° gives C=(40, 7.05) and
		// Ds_top=(50, 7.05+10/tan30°=24.37).
		double[] C = {R/2, R/2*Math.tan(a)};
		double[] Ds_top = {D/2, C[1]+(D-R)/2/Math.tan(b)};
		// With D == R and b == 0, (D-R)/2/tan(b) is 0/0 = NaN, so the top is set one unit above C
		// instead.
		if(D == R && b == 0.) Ds_top[1] = C[1] + 1;
		
		if(Ds_top[1] >= MAX_TOOL_VALUE) throw new IllegalArgumentException("Ds - D too high in rel to b ");
		
		double[] BtoC_d = direction(B, C);
		double[] CtoDs_d = direction(C, Ds_top);
		// Centre of the radius-h round: the two profile lines are shifted by h along their left
		// normals and intersected; preF_D and postF_D are where the perpendiculars from that
		// centre meet each line.
		double[] Onto_BC = intersect(offset(B, BtoC_d, h), BtoC_d, offset(C, CtoDs_d, h), CtoDs_d);

	
		double[] CtoC2_d = ortho(BtoC_d) ;
		double[] preF_D = intersect(B, BtoC_d, Onto_BC, CtoC2_d) ;
		double[] postF_D = intersect(C, CtoDs_d, Onto_BC, ortho(CtoDs_d));
		
		// Radial breakpoints: first slope ends at Rl_R, round centre at Ll_R, round ends at Ll_Rs,
		// outer radius Ds_R.
		double Rl_R = preF_D[0];
		double Ll_R = Onto_BC[0];
		double Ll_Rs = postF_D[0];
		double Ds_R = Ds_top[0];		
		
		
		// An odd size with the centre cell at index toolPrecision. Example: D = 100 gives Ds_R
		// = 50 and a size of 101.
		int toolPrecision = (int) Math.ceil(Ds_R);
		int size = 2*toolPrecision+1;

		int minvalue = Integer.MAX_VALUE;
		
		int[] N = new int[size*size];		
		for(int i = 0; i < N.length; i++)
		{	
			N[i] = Integer.MIN_VALUE;
		}
		
		for(int y = 0; y < size; y++)
		{
			for(int x = 0; x < size; x++)
			{			
				double dx = x - toolPrecision;
				double dy = y - toolPrecision;		
				double dr = Math.sqrt(dx*dx+dy*dy);
				double dz;
				
				// Piecewise profile: linear up to preF_D's height, then the circular round, then
				// the flank rising 1/tan(b) per unit radius.
				if(dr<Rl_R)
				{
					dz = preF_D[1]*dr/Rl_R;
				}
				else
				if(dr<=Ll_Rs)
				{				
					double R_R = dr-Ll_R;
					dz = Onto_BC[1] - Math.sqrt(h*h-R_R*R_R);
				}
				else
				if(dr<Ds_R)
				{
					dz = postF_D[1] +(dr-Ll_Rs)/Math.tan(b);
				}
				else
				{
					// outside the tool: keep the marker value
					continue;
				}
				
				int idz = (int) (dz+0.5d);
				
				if(idz < minvalue) minvalue = idz;
				
				N[x+y*size] = idz;				
			}
		}

		// Shifts heights so the lowest cell becomes 0; cells never written get MAX_TOOL_VALUE.
		for(int i = 0; i < N.length; i++)
		{
			if(N[i] == Integer.MIN_VALUE)
				N[i] = MAX_TOOL_VALUE;
			else
				N[i] -= minvalue;
		}
		
		m_HeightMap = N;
		this.m_Size = size; 	
	}
	
	/**
	 * Print the size and save the map to a raw file.
	 */
	private static void test1()
	{
		VirtualTool vt = new VirtualTool(100, 100, 50, 0, 0);			
		System.out.println(vt.m_Size);		
		AuxStuff.saveHeightmapToFile(vt.m_HeightMap, "test1.raw");		
	}
	private static void test2()
	{
		VirtualTool vt = new VirtualTool(100, 100, 0, Math.toRadians(45), 0);
		System.out.println(vt.m_Size);		
		AuxStuff.saveHeightmapToFile(vt.m_HeightMap, "test2.raw");		
	}
	private static void test3()
	{
		VirtualTool vt = new VirtualTool(100, 80, 10, Math.toRadians(10), Math.toRadians(30));			
		System.out.println(vt.m_Size);		
		AuxStuff.saveHeightmapToFile(vt.m_HeightMap, "test3.raw");		
	}

	
	public VirtualTool(double a_Diameter, double a_Radius, double length, double height, double a1, double b1, double b2)
	{		
		//--- X-Achse
		
		double xp = (height*Math.tan(b1)+length + Math.sqrt((sqr(a_Radius)-sqr(length))*sqr(Math.tan(b1))+2*height*length*Math.tan(b1)-sqr(height)+sqr(a_Radius)))/(sqr(Math.tan(b1))+1)*Math.tan(b1);
		
		//--- Y-Achse
		
		double lo = a_Diameter/2*(1-Math.tan(b1)*Math.tan(b2));		
		double yp = lo + ((length-lo)*Math.tan(b2) + height - Math.sqrt((sqr(a_Radius)-sqr(height))*sqr(Math.tan(b2))+2*height*(length-lo)*Math.tan(b2)-sqr(length-lo)+sqr(a_Radius)))/(sqr(Math.tan(b2))+1)*Math.tan(b2);
	}
	
	
	private static double sqr(double x)
	{
		return x * x;
	}
	
	public static VirtualTool createCylinderical()
	{
		return null;
	}
	
	public static VirtualTool createBallEnd()
	{
		return null;
	}
	
	public static VirtualTool createBullNose()
	{
		return null;
	}
	
	public static VirtualTool createTapered()
	{
		return null;
	}
	
	public static VirtualTool createTaperBallEnd()
	{
		return null;
	}

	public static VirtualTool createGeneral()
	{
		return null;
	}
	
	public static VirtualTool createCone()
	{
		return null;
	}
	
	public static VirtualTool createRoundedEnd()
	{
		return null;
	}
		
	/**
	 * Cells whose centre lies within radius get 0, or radius - sqrt(dd) for a ball end; the others
	 * get MAX_TOOL_VALUE.
	 */
	private static double[] createToolHeightMap(int a_Size, boolean a_BallEnd)
	{
		int radius = a_Size/2;
		double[] N = new double[a_Size*a_Size];
		
		for(int y = 0; y < a_Size; y++)
		{
			for(int x = 0; x < a_Size; x++)
			{				
				double dx = (x-radius) + 0.5;
				double dy = (y-radius) + 0.5;					
				double dd = radius*radius-dx*dx-dy*dy;
				double dz;					
				
				
				if(dd >= 0)
				{
					if(a_BallEnd)
						dz = radius - Math.sqrt(dd);												
					else
						dz = 0;						
				}
				else
				{
					dz = MAX_TOOL_VALUE;						
				}
					
				N[x+y*a_Size] = dz;				
			}
		}
		return N;		
	}
	
//--- auxiliary for halfcircle-math
	
	public static double[] intersect(double[] L1_P1, double[] L1_d, double[] L2_P1, double[] L2_d)
	{
		    double eps2 = 0.*0.;
		    double sx, sy, det2;
		   
		    sx = L2_P1[0] - L1_P1[0];
		    sy = L2_P1[1] - L1_P1[1];
		              
		    det2 =     L1_d[0]  * L2_d[1]
		            -  L1_d[1]  * L2_d[0];
		   
		    if (det2*det2 < eps2*(L1_d[0]*L1_d[0]+L1_d[1]*L1_d[1])*(L2_d[0]*L2_d[0]+L2_d[1]*L2_d[1]))
		       return null;
		    
		    double t;
		    t = (sx * L2_d[1] - sy * L2_d[0]) / det2;
		    
		    return new double[] {L1_P1[0] + t * L1_d[0], L1_P1[1] + t * L1_d[1]};
	}	
		
	private static double[] direction(double[] vector1, double[] vector2)
	{
		return new double[] {vector2[0] - vector1[0], vector2[1]-vector1[1]};
	}
	
	
	/**
	 * Moves position by size along vector's left normal; vector (1,0) with size 3 adds (0,3).
	 */
	private static double[] offset(double[] position, double[] vector, double size)
	{
		double d = size / Math.sqrt(vector[0]*vector[0]+vector[1]*vector[1]);
 		double rx = - vector[1]*d; 
		double ry = vector[0]*d;    
		
		return new double[] {position[0]+rx, position[1]+ry};
	}
	
	/**
	 * Rotates d by 90° counter-clockwise.
	 */
	private static double[] ortho(double[] d)
	{
		return new double[] {-d[1], d[0]};
	}


	public static void main(String...args)
	{
		test1();
		test2();
		test3();
	}

	public int[] getHeightMap() 
	{
		return m_HeightMap;
	}
	
	public int getSize()
	{
		return m_Size;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// super.equals must hold before the size and parameter fields are compared.
		if(!super.equals(obj)) return false;
		if(!(obj instanceof VirtualTool)) return false;
		
		VirtualTool vt = (VirtualTool) obj;
		
		if(m_Size != vt.m_Size) return false;
		if(m_D != vt.m_D) return false;
		if(m_R != vt.m_R) return false;		
		if(m_a != vt.m_a) return false;
		if(m_b != vt.m_b) return false;
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Weighted sum of the equals fields, truncated to int, so tools equal under equals hash
		// alike.
		return (int)(((double)m_Size)*53 +m_D*59+m_R*71+m_a*113+m_b*197);
	}
}
