package iu.ducret.MicrobeJ;

import ij.process.ImageProcessor;

import java.awt.Polygon;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * One branch of a pixel skeleton: the path of pixels between two nodes (an end pixel or a
 * junction), with the ids of these nodes. The type is the number of its free ends (poles). Bones
 * of the same skeleton share their list, so that a bone knows how many active bones meet at each
 * of its ends. Skeleton pixels are the non-zero pixels.
 */
public class Bone implements Comparable<Bone>, Serializable {

    private static final long serialVersionUID = 1L;
    private final DoublePolygon path = new DoublePolygon(DoublePolygon.POLYLINE);
    /** Number of pixels of the path. */
    public int npoints;
    private final int[] node = new int[2];
    private ArrayList<Bone> siblings;
    private boolean active = true;
    private boolean truncated;
    private int type;
    private Axis axis;

    /** The path itself (not a copy): moving it moves the bone. */
    public DoublePolygon getDoublePolygon() {
        return path;
    }

    private void addPoint(double x, double y) {
        path.addPoint(x, y);
        npoints = path.npoints;
    }

    public boolean isActive() {
        return active;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAxis(Axis axis) {
        this.axis = axis;
    }

    /** Set when the skeleton was cut by the border of a parent mask. */
    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    boolean isTruncated() {
        return truncated;
    }

    /** Number of active bone ends at the node of the start (0) or the end (1), itself included. */
    public int getNodeCount(int end) {
        // Any end other than 0 is read as the end node.
        int id = node[end == 0 ? 0 : 1];
        int c = 0;
        // Without siblings only this bone counts. A bone whose two ends share a node counts 2
        // there.
        for (Bone b : siblings != null ? siblings : Arrays.asList(this))
            if (b.active)
                for (int n : b.node)
                    if (n == id)
                        c++;
        return c;
    }

    public Bone reverse() {
        path.reverse();
        int n = node[0];
        node[0] = node[1];
        node[1] = n;
        return this;
    }

    /** Longer bones come later. */
    @Override
    public int compareTo(Bone b) {
        return Double.compare(path.getLength(true), b.path.getLength(true));
    }

    // Pixel neighbourhood ////////////////////////////////////////////////////

    /** Number of the 8 neighbours of (x, y) equal to value (outside pixels excluded). */
    public static int countPixelAround(ImageProcessor ip, int x, int y, int value) {
        return getPolygonAround(ip, x, y, value).npoints;
    }

    /** The 8 neighbours of (x, y) equal to value, 4-connected ones first. */
    public static Polygon getPolygonAround(ImageProcessor ip, int x, int y, int value) {
        Polygon p = new Polygon();
        for (int[] o : NEIGHBOURS) {
            int xx = x + o[0], yy = y + o[1];
            if (xx >= 0 && yy >= 0 && xx < ip.getWidth() && yy < ip.getHeight() && ip.get(xx, yy) == value)
                p.addPoint(xx, yy);
        }
        return p;
    }

    /**
     * The four 4-connected offsets come first, so walks and neighbour lists prefer straight steps
     * over diagonal ones.
     */
    private static final int[][] NEIGHBOURS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};

    // Skeleton decomposition /////////////////////////////////////////////////

    /** The single path of an unbranched skeleton, traced from its first tail. */
    public static Bone getBone(ImageProcessor skel, int poleLength, Polygon tails) {
        Bone[] bones = getBones(skel, poleLength, tails);
        Bone best = null;
        // The longest active bone by pixel count wins; with none, an empty bone is returned.
        for (Bone b : bones)
            if (b.active && (best == null || b.npoints > best.npoints))
                best = b;
        return best != null ? best : new Bone();
    }

    /**
     * Splits the skeleton into bones between its nodes (tails and junctions), then removes the
     * spurs: bones with a free end no longer than poleLength pixels (see prune). Bones left
     * meeting two by two are joined. Returns every bone, the removed ones inactive.
     */
    public static Bone[] getBones(ImageProcessor skel, int poleLength, Polygon tails) {
        int w = skel.getWidth(), h = skel.getHeight();
        // Node id per pixel index (y * w + x); -1 marks a pixel that belongs to no node.
        int[] nodeId = new int[w * h];
        Arrays.fill(nodeId, -1);
        int nodes = 0;
        // junction pixels, grouped 8-connected into one node each
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (skel.get(x, y) != 0 && nodeId[y * w + x] < 0 && TailFinder.countNeighbours(skel, x, y, 0) > 2) {
                    ArrayList<Integer> stack = new ArrayList<>();
                    stack.add(y * w + x);
                    nodeId[y * w + x] = nodes;
                    while (!stack.isEmpty()) {
                        int p = stack.remove(stack.size() - 1);
                        for (int[] o : NEIGHBOURS) {
                            int xx = p % w + o[0], yy = p / w + o[1];
                            if (xx >= 0 && yy >= 0 && xx < w && yy < h && nodeId[yy * w + xx] < 0 && skel.get(xx, yy) != 0
                                    && TailFinder.countNeighbours(skel, xx, yy, 0) > 2) {
                                nodeId[yy * w + xx] = nodes;
                                stack.add(yy * w + xx);
                            }
                        }
                    }
                    nodes++;
                }
        // A tail already inside a junction keeps that id; other tails get new ids after the
        // junctions.
        if (tails != null)
            for (int i = 0; i < tails.npoints; i++)
                if (nodeId[tails.ypoints[i] * w + tails.xpoints[i]] < 0)
                    nodeId[tails.ypoints[i] * w + tails.xpoints[i]] = nodes++;
        ArrayList<Bone> bones = new ArrayList<>();
        boolean[] visited = new boolean[w * h];
        // Records the pair of adjacent node pixels already joined, because each pixel of the pair
        // visits the other.
        HashMap<Long, Boolean> linked = new HashMap<>();
        for (int s = 0; s < w * h; s++) {
            if (nodeId[s] < 0)
                continue;
            int sx = s % w, sy = s / w;
            boolean any = false;
            for (int[] o : NEIGHBOURS) {
                int xx = sx + o[0], yy = sy + o[1];
                if (xx < 0 || yy < 0 || xx >= w || yy >= h || skel.get(xx, yy) == 0)
                    continue;
                any = true;
                int q = yy * w + xx;
                if (nodeId[q] >= 0) {
                    // Both indexes are below w * h, so min * (w * h) + max is unique. For example,
                    // w * h = 100, s = 5 and q = 17 give 517.
                    long key = Math.min(s, q) * (long) (w * h) + Math.max(s, q);
                    if (nodeId[q] != nodeId[s] && linked.put(key, true) == null)
                        bones.add(newBone(new int[] {s, q}, nodeId[s], nodeId[q], w));
                } else if (!visited[q]) {
                    // Visited pixels are walked once only. The id reserved for a dead end is taken
                    // even when the walk ends on a node, so ids may skip numbers.
                    bones.add(walk(skel, s, q, nodeId, visited, w, h, nodes++));
                }
            }
            if (!any) // isolated pixel
                bones.add(newBone(new int[] {s}, nodeId[s], nodeId[s], w));
        }
        for (Bone b : bones)
            b.siblings = bones;
        prune(bones, poleLength);
        join(bones);
        return bones.toArray(new Bone[0]);
    }

    /** Follows the path from node pixel s through q until a node pixel (or a dead end). */
    private static Bone walk(ImageProcessor skel, int s, int q, int[] nodeId, boolean[] visited, int w, int h, int newNode) {
        ArrayList<Integer> path = new ArrayList<>();
        path.add(s);
        path.add(q);
        visited[q] = true;
        int prev = s, cur = q;
        while (true) {
            int next = -1;
            for (int[] o : NEIGHBOURS) {
                int xx = cur % w + o[0], yy = cur / w + o[1];
                if (xx < 0 || yy < 0 || xx >= w || yy >= h || skel.get(xx, yy) == 0)
                    continue;
                int n = yy * w + xx;
                // Until the path holds 4 pixels, the start pixel is skipped so the walk cannot
                // step straight back to where it began.
                if (n == prev || n == s && path.size() < 4)
                    continue;
                // A node pixel ends the walk at once, before any plain pixel. The start's own node
                // counts only once the path holds at least 4 pixels, which lets a loop close on
                // its junction.
                if (nodeId[n] >= 0 && (nodeId[n] != nodeId[s] || path.size() >= 4)) {
                    next = n;
                    break;
                }
                if (nodeId[n] < 0 && !visited[n] && next < 0)
                    next = n;
            }
            if (next < 0) { // dead end: it becomes a node of its own
                int[] p = path.stream().mapToInt(Integer::intValue).toArray();
                return newBone(p, nodeId[s], newNode, w);
            }
            path.add(next);
            if (nodeId[next] >= 0) {
                int[] p = path.stream().mapToInt(Integer::intValue).toArray();
                return newBone(p, nodeId[s], nodeId[next], w);
            }
            visited[next] = true;
            prev = cur;
            cur = next;
        }
    }

    private static Bone newBone(int[] path, int start, int end, int w) {
        Bone b = new Bone();
        for (int p : path)
            b.addPoint(p % w, p / w);
        b.node[0] = start;
        b.node[1] = end;
        return b;
    }

    /**
     * At each junction, the spurs (bones with a free end, no longer than poleLength) are removed
     * together when another bone goes on from there; when only spurs meet, the two longest stay.
     */
    private static void prune(ArrayList<Bone> bones, int poleLength) {
        boolean changed = true;
        // Repeats because a removal lowers junction counts and can turn other bones into spurs.
        while (changed) {
            changed = false;
            HashMap<Integer, ArrayList<Bone>> spurs = new HashMap<>();
            for (Bone b : bones) {
                // Loops (same node at both ends) and bones longer than poleLength are never spurs.
                if (!b.active || b.node[0] == b.node[1] || b.path.getLength(true) > poleLength)
                    continue;
                int c0 = b.getNodeCount(0), c1 = b.getNodeCount(1);
                // A spur has one free end (count at most 1) and its other end at a junction (count
                // above 2).
                int junction = c0 <= 1 && c1 > 2 ? b.node[1] : c1 <= 1 && c0 > 2 ? b.node[0] : -1;
                if (junction >= 0)
                    spurs.computeIfAbsent(junction, k -> new ArrayList<>()).add(b);
            }
            for (ArrayList<Bone> list : spurs.values()) {
                Bone any = list.get(0);
                // The number of active bone ends at the junction.
                int count = any.getNodeCount(any.getNodeCount(0) <= 1 ? 1 : 0);
                list.sort(Comparator.naturalOrder());
                // Sorted shortest first. If more ends meet than spurs, all spurs go: 2 spurs at a
                // 3-way junction are both removed. If only spurs meet, the two longest stay: of 3
                // spurs, only the shortest goes.
                int remove = count > list.size() ? list.size() : list.size() - 2;
                for (int i = 0; i < remove; i++) {
                    list.get(i).active = false;
                    changed = true;
                }
            }
        }
    }

    /** Joins the two active bones of every node where exactly two meet. */
    private static void join(ArrayList<Bone> bones) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Bone a : bones) {
                if (!a.active)
                    continue;
                // One join per pass; the scan restarts because the join changes nodes and the
                // active state.
                for (int e = 0; e < 2 && !changed; e++) {
                    if (a.getNodeCount(e) != 2)
                        continue;
                    for (Bone b : bones)
                        if (b != a && b.active && (b.node[0] == a.node[e] || b.node[1] == a.node[e])) {
                            if (e == 0)
                                a.reverse(); // a now ends at the shared node
                            if (b.node[0] != a.node[1])
                                b.reverse(); // b now starts at it
                            // Starts at 1 because b's first point is the shared node pixel,
                            // already a's last point.
                            for (int i = 1; i < b.npoints; i++)
                                a.addPoint(b.path.xpoints[i], b.path.ypoints[i]);
                            // a takes over b's far node, so a chain of joins keeps extending the
                            // same bone.
                            a.node[1] = b.node[1];
                            b.active = false;
                            changed = true;
                            break;
                        }
                }
                if (changed)
                    break;
            }
        }
    }

    /** The nodes where the active bones meet, each with the bone ends attached to it. */
    public static AxisNode[] getAxisNode(Bone[] bones) {
        HashMap<Integer, AxisNode> map = new HashMap<>();
        ArrayList<AxisNode> list = new ArrayList<>();
        for (Bone b : bones)
            if (b.active)
                for (int e = 0; e < 2; e++) {
                    AxisNode n = map.get(b.node[e]);
                    if (n == null) {
                        n = new AxisNode();
                        map.put(b.node[e], n);
                        list.add(n);
                    }
                    n.add(b, e);
                }
        return list.toArray(new AxisNode[0]);
    }

    /** The axis built on this bone, null before. */
    Axis getAxis() {
        return axis;
    }
}
