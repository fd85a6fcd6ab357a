/*
 * Keeps a per-column height map of a block of stock on an OpenCL device and lowers it by running a
 * "multimill" kernel with a tool height map at many positions. A caller first picks a device in
 * the constructor. It then builds the stock with createSquereStock and binds a tool with setTool.
 * Each queueCut uploads positions and enqueues one kernel launch, and finalizeCut or getHeightMap
 * waits for the queue. Kernels compile the current stock origin and size in as macros and capture
 * the stock buffer, so createSquereStock must run before setTool, and it empties the tool cache.
 */
package allalio;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import java.nio.IntBuffer;
import java.util.Hashtable;
import java.util.Random;

public class VirtualStock 
{
/**
 * One compiled kernel per tool, with the tool's side length and its device height-map buffer;
 * arguments 0 and 1 are bound when the entry is created.
 */
static class ToolCacheEntry
{
	CLKernel m_Kernel;
	int m_ToolSize;
	CLBuffer<IntBuffer> m_ToolHeightMapBuffer;
	ToolCacheEntry(CLKernel a_Kerned, int a_ToolSize, CLBuffer<IntBuffer> a_ToolHeightMapBuffer)
	{
		m_Kernel = a_Kerned;
		m_ToolSize = a_ToolSize;
		m_ToolHeightMapBuffer = a_ToolHeightMapBuffer;
	}
}

	
	private int m_OriginX;
	private int m_OriginY;
	private int m_OriginZ;
	
	private int m_SizeX;
	private int m_SizeY;
	private int m_SizeZ;
	
	private ToolCacheEntry m_CurrentTool;
	
	private CLContext m_Context;
	private CLDevice m_Device;
	private CLCommandQueue m_Queue;

	/**
	 * Stock heights, m_SizeX*m_SizeY ints indexed x + y*m_SizeX, replaced by each
	 * createSquereStock call.
	 */
	CLBuffer<IntBuffer> m_StockHeightMapBuffer;
	/**
	 * Last position buffer created by queueCut, kept until finalizeCut releases it.
	 */
	private CLBuffer<IntBuffer> m_PositionBuffer;
		
	/**
	 * Keyed through VirtualTool.equals/hashCode; cleared with each new stock because each kernel
	 * bakes in the stock geometry.
	 */
	private Hashtable<VirtualTool, ToolCacheEntry> m_ToolCache = new Hashtable<VirtualTool, ToolCacheEntry>();
	
	/**
	 * Argument indices in the order of the multimill kernel's parameters: tool, stock, positions,
	 * count.
	 */
	private static final int KERNEL_ARG_TOOL = 0;
	private static final int KERNEL_ARG_STOCK = 1;
	private static final int KERNEL_ARG_POSITIONS = 2;
	private static final int KERNEL_ARG_POSCOUNT = 3;
	
	
	/**
	 * a_Device indexes the context's device list; an out-of-range index releases the just-created
	 * context before throwing.
	 */
	public VirtualStock(int a_Device)
	{
		m_Context = CLContext.create();
		CLDevice[] devices = m_Context.getDevices();
					
		if(a_Device >= 0 && a_Device < devices.length)
		{
			m_Device = devices[a_Device];
			m_Queue = m_Device.createCommandQueue();						
		}
		else
		{
			m_Context.release();
			throw new  IllegalArgumentException("no such device");
		}		
	}
	
	
	/**
	 * Fills every column with a_PointsZ, then zeroes the outer ring of rows and columns. Example:
	 * 1000×1000×200 leaves 998×998 interior columns at 200 and a one-cell border at 0.
	 */
	public void createSquereStock(int a_OriginX, int a_OriginY, int a_OriginZ, int a_PointsX, int a_PointsY, int a_PointsZ)
	{
		m_OriginX = a_OriginX;
		m_OriginY = a_OriginY;
		m_OriginZ = a_OriginZ;
		m_SizeX = a_PointsX;
		m_SizeY = a_PointsY;
		m_SizeZ = a_PointsZ;
		
		//-- clear current state
		
		m_ToolCache.clear();
		
		//--- reset stock		
		
		int[] stockHM = new int[m_SizeX*m_SizeY];
		for(int i = 0; i < stockHM.length; i++) 
		{
			stockHM[i] = a_PointsZ;
		}	
		for(int i = 0; i < m_SizeX; i++)
		{
			stockHM[i+0*m_SizeX] = 0;
			stockHM[i+(m_SizeY-1)*m_SizeX] = 0;
		}
		for(int i = 0; i < m_SizeY; i++)
		{
			stockHM[0+i*m_SizeX] = 0;
			stockHM[(m_SizeX-1)+i*m_SizeX] = 0;
		}
				
		m_StockHeightMapBuffer = m_Context.createIntBuffer(stockHM.length, CLMemory.Mem.READ_WRITE);		
		// Rewind before put so data lands at element 0, and again after so the non-blocking write
		// sends the whole buffer from the start.
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_StockHeightMapBuffer.getBuffer().put(stockHM);					
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_Queue.putWriteBuffer(m_StockHeightMapBuffer, false);			
	}
	
	
	void resetKernelArgs()
	{		
	}
	
	/**
	 * A cached entry is reused; otherwise the program is built with the stock geometry and tool
	 * size as -D macros, and any build error is rethrown as a RuntimeException. Either way the
	 * tool map is queued for upload to the device.
	 */
	public void setTool(VirtualTool a_Tool)
	{			
		//--- check cache
		
		ToolCacheEntry newTool = m_ToolCache.get(a_Tool);

		
		//--- create new tool		
		
		if(newTool == null)
		{								
			try
			{
				//--- standard millkernel
				
				CLProgram program = m_Context.createProgram(getClass().getResourceAsStream("multimill_with_limit_check.cl"));						
				int toolSize = a_Tool.getSize();
				
				
		        // The z size of the stock is not among the macros.
		        String[] buildOpts = 
		        	{
		                String.format("-Dstock_origin_x=%d",m_OriginX),
		                String.format("-Dstock_origin_y=%d",m_OriginY),
		                String.format("-Dstock_origin_z=%d",m_OriginZ),
		                String.format("-Dstock_size_x=%d",  m_SizeX),
		                String.format("-Dstock_size_y=%d",  m_SizeY),
		                String.format("-Dtool_size=%d",     toolSize)		                
		            };
					
				
				program.build(buildOpts);			
				CLKernel kernel = program.createCLKernel("multimill");						
				// put on the next line throws BufferOverflowException if the tool map has more
				// than toolSize*toolSize ints.
				CLBuffer<IntBuffer> toolMap = m_Context.createIntBuffer(toolSize*toolSize, CLMemory.Mem.READ_ONLY);	
				
				newTool = new ToolCacheEntry(kernel, toolSize, toolMap);
				m_CurrentTool = newTool;
				
				m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
				m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().put(a_Tool.getHeightMap());
				
				m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL, m_CurrentTool.m_ToolHeightMapBuffer);
				m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK, m_StockHeightMapBuffer);
				
				m_ToolCache.put(a_Tool, newTool);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}			
		}
		
		//--- set tool voxeldata		
		
		m_CurrentTool = newTool;
		if(m_CurrentTool != null)
		{						
			// A fresh entry's buffer position sits at its end after put, so it must be rewound
			// before the write.
			m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();			
			m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer, false);					
		}		
	}
		
	/**
	 * Copies the first 3*a_PosCount ints of a_Positions, as x,y,z triples starting at element 0.
	 * Each call makes a new position buffer, which finalizeCut releases. Nothing is queued when no
	 * tool is set.
	 */
	public void queueCut(int[] a_Positions, int a_Index, int a_Stride, int a_PosCount)
	{
		// Launches a toolSize×toolSize range, one work item per tool cell; the position count goes
		// in as argument 3.
		if(m_CurrentTool == null) return;

		int toolSize = m_CurrentTool.m_ToolSize;
		CLKernel kernel = m_CurrentTool.m_Kernel;
		
		CLBuffer<IntBuffer> posBuffer = m_PositionBuffer = m_Context.createIntBuffer(3*a_PosCount, CLMemory.Mem.READ_ONLY);
		posBuffer.getBuffer().rewind();
		posBuffer.getBuffer().put(a_Positions, 0, 3*a_PosCount);		
		posBuffer.getBuffer().rewind();
		
		// On the default in-order queue this non-blocking write completes before the kernel
		// launched below reads it.
		m_Queue.putWriteBuffer(posBuffer, false);
		
		kernel.setArg(KERNEL_ARG_POSITIONS, posBuffer);
		kernel.setArg(KERNEL_ARG_POSCOUNT, a_PosCount);

		m_Queue.put2DRangeKernel(kernel, 0, 0, toolSize, toolSize, 0, 0);
	}
	
	/**
	 * After this the instance should not be used; the cache still holds kernels from the released
	 * context.
	 */
	public void close()
	{
		m_Context.release();
	}
	
	public int getSizeX()
	{
		return m_SizeX;
	}

	public int getSizeY()
	{
		return m_SizeY;
	}
	
	/**
	 * Blocks until every queued write and cut has completed, then releases the position buffer.
	 */
	public void finalizeCut()
	{
		m_Queue.finish();
		if(m_PositionBuffer != null)
		{
			m_PositionBuffer.release();
			m_PositionBuffer = null;
		}
	}
	
	/**
	 * Waits for all cuts, reads the stock back with a blocking read and returns a new row-major
	 * copy. It then re-queues the stock and tool uploads and rebinds kernel arguments 0 and 1 so
	 * later cuts start from the same data.
	 */
	public int[] getHeightMap()
	{			
		//-- wait for all cuts...
		
		m_Queue.finish();
		
		//-- aquire heightmap
		
		m_Queue.putReadBuffer(m_StockHeightMapBuffer, true);	
		m_Queue.finish();
				
		int[] hm = new int[m_SizeX*m_SizeY];
		m_StockHeightMapBuffer.getBuffer().rewind();
		m_StockHeightMapBuffer.getBuffer().get(hm);
		
		//-- re-upload stock heightmap
		
		m_StockHeightMapBuffer.getBuffer().rewind();	
		m_Queue.putWriteBuffer(m_StockHeightMapBuffer, false);
		
		//--- re-upload tool heightmap and rebind kernel args
		
		if(m_CurrentTool != null)
		{
			m_CurrentTool.m_ToolHeightMapBuffer.getBuffer().rewind();
			m_Queue.putWriteBuffer(m_CurrentTool.m_ToolHeightMapBuffer, false);
			
			m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_TOOL, m_CurrentTool.m_ToolHeightMapBuffer);
			m_CurrentTool.m_Kernel.setArg(KERNEL_ARG_STOCK, m_StockHeightMapBuffer);			
		}		
		
		return hm;		
	}
	
	/**
	 * Benchmark of 100000 random positions with x and y in [100, 900) and z in [20, 220) on a
	 * 1000×1000×200 stock with a size-32 tool, timing queue plus finish on devices 0 to 2. A
	 * missing device throws IllegalArgumentException, which the outer catch swallows before the
	 * whole loop starts again; it never ends.
	 */
	public static void main(String...args)
	{
		while(true)
		{
			try
			{
				while(true)
				{
					int count = 100000;
					Random r = new Random();
					
					int[] positions = new int[count*3];
					
					int pi = 0;
					for(int j = 0; j < count; j++)
					{			
						positions[pi++] = (int) (r.nextDouble()*800+100);
						positions[pi++] = (int) (r.nextDouble()*800+100);
						positions[pi++] = (int) (r.nextDouble()*200+20);
					}
					
					for(int i = 0; i < 3; i++)
					{
						VirtualStock vs = new VirtualStock(i);
											
						System.out.print("dev " + i + " ");
						VirtualTool vt = new VirtualTool(32);
						vs.createSquereStock(0, 0, 0, 1000, 1000, 200);
						vs.setTool(vt);
						
						long t1 = System.nanoTime();
						vs.queueCut(positions, 0, 3, count);
						vs.finalizeCut();
						long t2 = System.nanoTime();					
						System.out.println(t2-t1);					
						vs.close();
					}
				}
			}
			catch(IllegalArgumentException e)
			{
			}					
		}		
	}	
}
