/*
 * Runs a G-code program through parsing, radius compensation and a motion planner on a background
 * thread, and cuts the planned path into a voxel stock whose height map is shown in an OpenGL
 * window. The constructor starts the worker, which waits on sema4 until resimulate hands it a new
 * machine state, a file accessor and a file name and sets START. A later STOP request ends a
 * running pass between program entries. Comments beginning with "%!SIMU " define the stock and
 * tools through preprocess. The planner's output reaches an anonymous MovePipeline, which buffers
 * integer voxel positions in m_Moves until processMoves cuts them.
 */
package allalio;

import com.obladex.gcode.MachParam;

import obladex.gcode.FilePos;
import obladex.gcode.FileReader;
import obladex.gcode.Interpreter;
import obladex.gcode.MachState;
import obladex.gcode.Machcode;
import obladex.gcode.Parser;
import obladex.gcode.Preprocessor;
import obladex.gcode.RadiusCompensator;
import obladex.planner.MovePipeline;
import obladex.planner.QuinticToolPathPlanner;
import obladex.planner.ToolPathPlannerInterface;

public class MachSimulator implements Preprocessor {

    private OpenGLWindow m_OpenGLWindow;
    private MachState m_State;

    private VirtualStock m_Stock;
    private VirtualTool m_Tool;
    /**
     * Tool table indexed by tool number, so TOOL lines accept numbers 0 to 256; each pass starts
     * with a new, empty table.
     */
    private VirtualTool[] m_Tools = new VirtualTool[257];
    /**
     * Starts at -1, below any table index, so the first planned move after a stock exists normally
     * runs the tool-change branch.
     */
    private int m_ToolNo = -1;
    private long m_t0;

    private int m_MoveIndex;
    /**
     * Flat buffer of planned positions in voxel units, three ints (x, y, z) per move, with room
     * for 2,097,152 moves; m_MoveIndex counts ints written, not moves.
     */
    private int[] m_Moves = new int [2048*1024*3];


    /**
     * Length of one voxel edge in program units, set only by STOCK lines. Stock sizes, tool sizes
     * and planned coordinates are divided by it, so at 0.1 a length of 100 becomes 1000 voxels.
     */
    private double m_Reso = 0.1;
    private double m_SizeX;
    private double m_SizeY;
    private double m_SizeZ;
    private double m_OriginX;
    private double m_OriginY;
    private double m_OriginZ;
    private double m_ShankDia;
    private double m_CutDia;
    private double m_CornerRadius;
    private double m_FaceAngle;
    private double m_SideAngle;


    public MachSimulator() {
        // The worker is started before the window is built, so it is already polling sema4 for a
        // START command when resimulate is first called.
        new Thread(()->runInBackground()).start();
        m_OpenGLWindow = AuxStuff.showHeightmapAs3D(null,100,100);
        m_OpenGLWindow.run();
    }

    /**
     * Cuts all buffered moves into the stock and redraws the height map, marked with fp. With no
     * stock or no tool yet, there is nothing to cut with, and the buffered moves are dropped.
     */
    private void processMoves(FilePos fp) {
        if (m_Stock == null || m_Tool == null) {
            m_MoveIndex = 0;
            return;
        }
        // With nothing buffered there is no cut and no redraw.
        if (m_MoveIndex == 0) return;

        m_t0 = System.nanoTime();
        // All buffered moves, m_MoveIndex/3 of them, go to the stock, and the cut is finished
        // before the height map is read.
        m_Stock.queueCut( m_Moves,0,3,m_MoveIndex/3);
        m_Stock.finalizeCut();
        long t=System.nanoTime();
        long numVoxel = (long)(m_MoveIndex/3)*m_Tool.getSize()*m_Tool.getSize();
        long time = t-m_t0;
        // The buffer is emptied before the redraw; fp, which may be null, is passed along with the
        // new height map.
        m_MoveIndex=0;
        m_OpenGLWindow.updateHeightMap(GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1, 1, m_Stock.getHeightMap()),fp);
    }

    String filename;
    FileReader.FileAccessor accessor;
    MachState state;
    /**
     * sema4 guards the hand-over between resimulate and the worker. m_Cmd goes from START to
     * STARTED on the worker, and from STOP to STOPPED once the worker is idle. It is volatile
     * because the worker also reads it without the lock while walking the program.
     */
    Object sema4 = new Object();
    volatile Command m_Cmd;
    enum Command {
        START, STOP, STARTED,STOPPED
    }

    private void runInBackground() {
        background:
        while(true) {
            synchronized(sema4){
                // The timed wait rechecks m_Cmd every 100 ms, so a STOP set while the worker waits
                // here is answered with STOPPED even without a notify.
                while(m_Cmd != Command.START) {
                    if( m_Cmd == Command.STOP) m_Cmd= Command.STOPPED;
                    try {
                        sema4.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Leaving the command at STARTED makes the loop wait again after the pass ends
                // instead of rerunning the same request.
                m_Cmd= Command.STARTED;
            }
            try {

                // Init
                if (m_Stock != null) m_Stock.close();
                // Each pass starts with no stock, no tool and an empty tool table, so the program
                // must declare them again with %!SIMU lines.
                m_Stock=null;
                m_Tool=null;
                m_Tools = new VirtualTool[257];
                m_ToolNo  = -1;
                // m_State is the same object as state, so values stored by SET_PARAMETER entries
                // are what queueMove later reads as CURRENT_TOOL.
                m_State = state;

                Parser parser;
                Machcode mcs;



                parser = new Parser(new Interpreter());
                // The whole file is parsed into a linked list of Machcode entries before planning
                // starts; a ParseException ends the pass.
                mcs = parser.parseFile(state,accessor, filename,null);
                double miterLimit = state.getParamDouble(MachParam.RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE)/100;
                boolean miterJoin = state.getParamBoolean(MachParam.RADIUS_COMPENSATION_MITER_JOIN);
                // The miter limit is zero unless parameter 15170 is set. The stored value is
                // divided by 100, so 250 gives 2.5.
                if (miterJoin == false) miterLimit = 0;
                // The small-arc limit is also stored as a percentage and divided by 100.
                RadiusCompensator.process(mcs,miterLimit,state.getParamDouble(MachParam.RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE)/100);


                MovePipeline finisher = new MovePipeline() {

                    // Last Machcode seen; a different object means the planner has moved on to
                    // another program entry.
                    Object m_CurrentTag = null;

                    @Override
                    public void queueMove(Object machCode, double[] move) throws InterruptedException {
                        int toolno = m_State.getParamInt(MachParam.CURRENT_TOOL);

                        // FILE POS Change
                        if (machCode != m_CurrentTag) {
                            m_CurrentTag = machCode;
                            processMoves( ((Machcode) machCode).m_FilePos);
                        }

                        // Tool Change
                        if ( (m_ToolNo != toolno) && (m_Stock != null)) {
                            processMoves( null);

                            m_ToolNo = toolno;
                            m_Tool = m_Tools[m_ToolNo];
                            // Tool 0 has no table entry: without a TOOL line it cuts nothing.
                            if (m_Tool  == null && m_ToolNo > 0) {
                                // A tool number without a TOOL line gets a VirtualTool sized from
                                // the tool diameter parameter at index toolNo-1, in voxels:
                                // diameter 6 at resolution 0.1 gives 60.
                                int size = (int)(m_State.getParamDouble(MachParam.TOOL_CONFIG_DIAMETER_OFFSET,m_ToolNo-1)/m_Reso);
                                m_Tool = new VirtualTool(size);
                            }
                            // While m_Tool stays null, processMoves discards buffered moves until
                            // another tool change finds a tool.
                            if (m_Tool != null) m_Stock.setTool(m_Tool);
                            System.out.println("TOOL CHANGE " + toolno  );
                            return;
                        }

                        // Move Queing
                        if (m_MoveIndex+3 >= m_Moves.length) processMoves( null);
                        // Coordinates are truncated toward zero into voxel units: 12.37 at
                        // resolution 0.1 becomes 123.
                        m_Moves[m_MoveIndex++] = (int)(move[0]/ m_Reso);
                        m_Moves[m_MoveIndex++] = (int)(move[1]/ m_Reso);
                        m_Moves[m_MoveIndex++] = (int)(move[2]/ m_Reso);
                    }

                    @Override
                    public void flush() throws InterruptedException {
                        // Cuts everything still buffered, with no file position attached to the
                        // redraw.
                        processMoves( null);
                    }
                };

                ToolPathPlannerInterface planner = new QuinticToolPathPlanner("SIMULATION", 6,finisher,null);

                planner.setParameters(
                        state.getParamDouble(MachParam.ARC_TOLERANCE) ,
                        state.getParamDouble(MachParam.CYCLE_TIME) ,
                        state.getParamDouble(MachParam.MAX_VELOCITY) ,
                        state.getParamDouble(MachParam.MAX_ACCELERATION) ,
                        state.getParamDouble(MachParam.MAX_JERK) );
                double scalers[] = new double[6];
                // One velocity scaler per motor, read from parameter indexes 0 to 5.
                for (int i=0; i<6;i++) scalers[i] = state.getParamDouble( MachParam.MOTOR_VELOCITY_SCALER, i);            planner.setScalers(scalers);

                // Planning starts from the axis position held in the pass's machine state.
                planner.startPlanner(true,state.getAxisPos());

                Machcode machcode = mcs;

                machcode:
                while (machcode != null) {
                    // an aborted run skips the final flush and display update
                    if (m_Cmd == Command.STOP) continue background;

                    try {
                        switch (machcode.m_Type) {

                            // A STOP entry ends the walk normally, so the final flush and redraw
                            // still run.
                            case STOP:
                                machcode = null;
                                continue machcode;

                            case COMMENT:
                                // Comments go through preprocess, so %!SIMU STOCK and TOOL lines
                                // take effect in program order.
                                preprocess( ((Machcode.Comment) machcode).m_Comment);
                                break;

                            case SET_PARAMETER:
                                // The planner is flushed before the value is stored, so the change
                                // follows the segments already queued, in program order.
                                planner.flush();
                                Machcode.SetParameter setparam = ((Machcode.SetParameter) machcode);
                                state.setParam(setparam.m_Parameter, setparam.m_Value);
                                break;

                            case MOVE_LINEAR:
                            case MOVE_ARC_CCW:
                            case MOVE_ARC_CW:
                                // Lines and arcs are queued at their own velocity, or at
                                // MAX_VELOCITY when that is 0.
                                double vel = machcode.getVelocity();
                                if (vel == 0) vel = state.getParamDouble(MachParam.MAX_VELOCITY);
                                planner.queueSegment(vel, machcode);
                                break;

                            default:
                                // Any other entry type only flushes the planner.
                                planner.flush();
                        }
                    } catch (Exception r) {r.printStackTrace();}


                    machcode = machcode.m_Next;
                }
                planner.flush();
                // The last redraw carries no file position and happens only if the program created
                // a stock.
                if (m_Stock != null) m_OpenGLWindow.updateHeightMap(GLShape.createHeightMap(m_Stock.getSizeX(), m_Stock.getSizeY(), 1, 1, m_Stock.getHeightMap()),  null);
            } catch (Parser.ParseException r) {
                r.printStackTrace();
            } catch (Exception r) {r.printStackTrace();}
        }
    }

    private static double parseNum(String s) {
        return Double.parseDouble(s) ;
    }


    @Override
    public String preprocess(String line) {
        try {
            if (line.startsWith("%!SIMU ") == false) return line;


            // Fields are split on single spaces, so a doubled space yields an empty field and
            // makes parseNum throw.
            String[] cmd = line.split(" ");
            String name = cmd[1];
            int i = 2;
            int l = cmd.length;

            if ("STOCK".equals(name)) {
                // Format: STOCK reso sizeX sizeY sizeZ [originX [originY [originZ]]], with the
                // origin defaulting to (0, 0, sizeZ). For example, "%!SIMU STOCK 0.1 100 50 20"
                // gives a 1000 x 500 x 200 voxel block with origin z at 200.
                m_Reso = parseNum(cmd[i++]);
                m_SizeX = parseNum(cmd[i++]);
                m_SizeY = parseNum(cmd[i++]);
                m_SizeZ = parseNum(cmd[i++]);
                m_OriginX = 0;
                m_OriginY = 0;
                m_OriginZ = m_SizeZ;
                if (i < l) {
                    m_OriginX = parseNum(cmd[i++]);
                    if (i < l) {
                        m_OriginY = parseNum(cmd[i++]);
                        if (i < l) {
                            m_OriginZ = parseNum(cmd[i++]);
                        }
                    }
                }
                System.out.printf("STOCK SIZE %f %f %f \n", m_SizeX, m_SizeY, m_SizeZ);
                // A STOCK line closes and replaces any current stock.
                if (m_Stock != null) m_Stock.close();
                m_Stock = new VirtualStock(0);
                m_Stock.createSquereStock(
                        (int)(m_OriginX/ m_Reso)    ,    (int)(m_OriginY/ m_Reso)     ,(int)(m_OriginZ/ m_Reso),
                        (int)(m_SizeX/ m_Reso)     ,(int)(m_SizeY/ m_Reso)     ,(int)(m_SizeZ/ m_Reso)
                );
            }

            if ("TOOL".equals(name)) {
                // Format: TOOL toolNo shankDia cutDia cornerRadius faceAngle sideAngle, with
                // angles in degrees. Lengths are divided by the resolution current at this line,
                // so a STOCK line must come first for its resolution to apply to the tool.
                int toolNo = (int)parseNum(cmd[i++]);
                m_ShankDia = parseNum(cmd[i++]);
                m_CutDia = parseNum(cmd[i++]);
                m_CornerRadius = parseNum(cmd[i++]);
                m_FaceAngle = parseNum(cmd[i++]);
                m_SideAngle = parseNum(cmd[i++]);
                m_Tools[toolNo] = new VirtualTool(
                        m_ShankDia/ m_Reso,m_CutDia/ m_Reso,m_CornerRadius/ m_Reso,
                        Math.toRadians(m_FaceAngle),Math.toRadians(m_SideAngle)
                );
            }

            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Stops any running pass and starts a new one on a MachState built from the actual machine
     * state and on the editor's main program. It holds sema4, releasing it only while waiting,
     * until the worker reports STOPPED. That happens only once the worker is back in its wait
     * loop. It then publishes the new inputs, sets START and notifies.
     */
    public void resimulate() {

        synchronized(sema4){
            m_Cmd = Command.STOP;
            while(m_Cmd != Command.STOPPED) {
                try {
                    sema4.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            state = new MachState("SIMULATION",obladex.Main.m_Main.m_ActualMachState);
            accessor = obladex.Main.m_Main.m_GCodeEditor.getFileAccessorForMainFile();
            filename = obladex.Main.m_Main.m_GCodeEditor.getMainProgramFile().getName();
            m_Cmd= Command.START;
            sema4.notifyAll();
        }
    }
}
