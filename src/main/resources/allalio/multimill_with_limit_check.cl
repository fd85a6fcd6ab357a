/*
 * Cuts the stock height map with the tool height map at every position of a move list.
 *
 * Built by VirtualStock with the defines stock_origin_x/y/z (grid cell of the program origin
 * inside the stock), stock_size_x/y (stock cells) and tool_size (tool cells per side).
 * Maps are row-major ints indexed x + y*size. A position (x, y, z) puts the tool centre cell
 * (tool_size/2, tool_size/2) over stock cell (x + stock_origin_x, y + stock_origin_y) and its
 * lowest point (tool height 0) at height z + stock_origin_z.
 *
 * One work-item per tool cell walks all positions. The limit check skips the tool cells that
 * fall outside the stock and keeps heights at or above the stock bottom (0). Work-items of
 * different positions can meet on one stock cell, so it is lowered with atomic_min.
 */

/* VirtualTool.MAX_TOOL_VALUE: tool cells outside the footprint hold it (or more). */
#define MAX_TOOL_VALUE 0x0FFFFFFF

__kernel void multimill(__global const int* tool, __global int* stock,
                        __global const int* positions, const int poscount)
{
    const int tx = get_global_id(0);
    const int ty = get_global_id(1);
    const int toolZ = tool[tx + ty*tool_size];

    if(toolZ >= MAX_TOOL_VALUE) return;

    const int offsetX = stock_origin_x + tx - tool_size/2;
    const int offsetY = stock_origin_y + ty - tool_size/2;
    const int offsetZ = stock_origin_z + toolZ;

    for(int i = 0; i < poscount; i++)
    {
        const int x = positions[3*i] + offsetX;
        const int y = positions[3*i+1] + offsetY;

        if(x < 0 || y < 0 || x >= stock_size_x || y >= stock_size_y) continue;

        const int z = max(positions[3*i+2] + offsetZ, 0);
        __global int* cell = stock + x + y*stock_size_x;

        if(z < *cell) atomic_min(cell, z);
    }
}
