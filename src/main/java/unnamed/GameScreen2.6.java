package unnamed;

import java.applet.AudioClip;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;
import javax.swing.event.ChangeListener;

// Board screen: cell selection and hover, move hints and path segments, and applying
// server updates to units.
public class GameScreen2 implements GameListener, MouseListener, MouseMotionListener, KeyListener, ActionListener,
		ChangeListener {
	public static boolean debugMode = SystemClock.debugMode;
	private static boolean defaultEnabled = true;
	/**
	 * These tables are StringTable entries chosen by fixed keys. Their order is the index order
	 * used elsewhere.
	 */
	private static final String[] troops = { StringTable.get(-15708), StringTable.get(-15697) };
	private static final String[] comp = { StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658),
			StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614) };
	private static final String[] boons = { StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562),
			StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505) };
	private static final String[] quests = { StringTable.get(-31178), StringTable.get(2498), StringTable.get(-31146),
			StringTable.get(-31121), StringTable.get(-31085), StringTable.get(-31067), StringTable.get(-31049) };
	private static final String[] bonus = { StringTable.get(2524), StringTable.get(2524), StringTable.get(2540),
			StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524) };
	private static final String[] nameKeys = { StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603),
			StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936) };
	private static final byte[][] relativeVertex = { { 8, 1, 7 }, { 2, 3, 9 }, { 4, 5, 6 }, { 7, 8, 1 }, { 3, 9, 2 },
			{ 6, 4, 5 } };
	private static final String[] labelKeys = { StringTable.get(2419), StringTable.get(2425), StringTable.get(11591),
			StringTable.get(2458), StringTable.get(2442), StringTable.get(18615) };
	private static final int[][] neighborOffset = new int[][] { new int[6], new int[6], new int[6], new int[6], new int[6],
			new int[6], new int[6] };
	private static final Object primaryToken = StringTable.get(-15486);
	private static final Object secondaryToken = StringTable.get(-15476);

	private Game game;
	private Container canvas;
	private java.util.Map unitsById;
	private LinkedHashMap cells;
	private int cellWidth;
	private int cellHeight;
	private Widget[] cellViews;
	private PathOverlay hoverButton;
	private byte currentLayer = -1;
	private byte filterType;
	private MiniMap infoPanel;
	private LabelBox greenButton;
	private UnitGroup selectedUnit;
	private byte mode;
	private int anchorX;
	private int anchorY;
	private List pendingList;
	private boolean busy;
	private Tile hovered;
	private Queue eventQueue;
	private List actionList;
	private boolean enabledFlag = true;
	private Sprite[] faceImages;
	private int[] offsetX2;
	private int[] offsetY2;
	private AudioClip backgroundMusic;
	private boolean shown = false;
	private int count = 0;
	private UnitGroup selectedSlot;
	private UnitGroup hoverTile;
	private Set seenKeys = new HashSet();
	private NamedResourceCache soundPlayer;
	private long lastMoveTime;
	private PathOverlay backgroundLayer;
	private TextBox scoreLabel;
	private int cycleIndex = 0;

	/**
	 * Traces the outline of a tile selection. Each edge from a selected tile to a neighbour
	 * outside the selection becomes a segment. Edges between two selected tiles are left out, so
	 * only the outer border is drawn.
	 */
	private final void notifyNeighbours(Set selection, PathOverlay button) {
		Iterator it = selection.iterator();
		Set paths = new HashSet();
		while (it.hasNext()) {
			Tile b = (Tile) it.next();
			Iterator it2 = b.properties.values().iterator();
			while (it2.hasNext()) {
				Tile f = (Tile) it2.next();
				if (!selection.contains(f))
					addSegment(paths, b.position, f.position);
			}
		}
		button.setSegments(paths);
	}

	/**
	 * Breadth-first walk over the neighbour links in properties. It returns every tile within
	 * range steps of point, the start tile included. With range 0 it holds only the start tile.
	 * With range 1 it also holds the direct neighbours. An unknown point gives an empty set.
	 */
	private final Set collectReachable(Point point, int range) {
		Set retval = new HashSet();
		Set rec = new HashSet();
		Tile init = (Tile) cells.get(point);
		if (init != null) {
			rec.add(init);
			// The loop runs range + 1 times. Each pass moves the current ring into retval and
			// gathers the next ring. The last ring gathered is never added. Tiles seen before can
			// come back into a later ring, but since retval is a set they are stored once.
			for (int i = 0; i <= range; ++i) {
				Set rec_temp = new HashSet();
				Iterator rec_it = rec.iterator();
				while (rec_it.hasNext()) {
					Tile b = (Tile) rec_it.next();
					Iterator b_it = b.properties.values().iterator();
					while (b_it.hasNext())
						rec_temp.add((Tile) b_it.next());
					retval.add(b);
					rec_it.remove();
				}
				rec = rec_temp;
			}
		}
		return retval;
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Cycles selection through the units waiting for action on the current layer. The list is
	 * refilled when it is empty. cycleIndex wraps in both directions before it is used.
	 */
	private final void advancePending() {
		if (actionList.isEmpty())
			collectPending();
		if (cycleIndex < 0)
			cycleIndex = actionList.size() - 1;
		else if (cycleIndex + 1 > actionList.size())
			cycleIndex = 0;
		if (actionList.size() > 0) {
			UnitGroup unit = (UnitGroup) actionList.get(cycleIndex);
			// Drops entries that have no units left or are hidden. The loop condition re-checks
			// unit, which was fetched only once before the loop. Removal can therefore go on while
			// that first entry stays invalid.
			while (unit != null
					&& (!unit.hasUnits() || !unit.isVisible())
					&& (!actionList.isEmpty())) {
				actionList.remove(cycleIndex);
				cycleIndex--;
				if (cycleIndex < 0)
					cycleIndex = 0;
			}
			if ((unit != null && unit.isVisible() && unit
					.getPosition() != null)) {
				centerOn(unit);
				selectItem(unit);
			}
		}
		updateCounter();
	}

	/**
	 * The label reads as position over total. With 3 units waiting and cycleIndex 1 it shows 2,
	 * the separator, then 3. When no unit is waiting it shows 0 before the separator.
	 */
	private final void updateCounter() {
		int playercount = 0;
		synchronized (unitsById) {
			Iterator player;
			for (player = unitsById.values().iterator(); player.hasNext();) {
				UnitGroup b = (UnitGroup) player.next();
				if (b.getStrength() == currentLayer && b.isVisible()
						&& b.hasUnits())
					++playercount;
			}
		}
		scoreLabel.setText(String.valueOf(
				(playercount > 0 ? 1 : 0) + cycleIndex)
				+ StringTable.get(1645) + playercount);
	}

	private final void collectPending() {
		synchronized (unitsById) {
			Iterator it = unitsById.values().iterator();
			while (it.hasNext()) {
				UnitGroup b = (UnitGroup) it.next();
				if (b.getStrength() == currentLayer && b.isVisible()
						&& b.hasUnits()) {
					eventQueue.offer(b);
					actionList.add(b);
				}
			}
			cycleIndex = 0;
		}
	}

	/**
	 * Sends a move request only when the clicked cell is the hovered cell, which acts as a
	 * confirming click. In mode 0 the cell must be among the unit's reachable attachments. In mode
	 * 1 it must hold one of the unit's pending moves.
	 */
	private final void trySelectCell(Tile cell) {
		if (selectedUnit != null) {
			synchronized (selectedUnit) {
				if (mode == 0 && cell != null && hovered != null
						&& cell.equals(hovered)
						&& selectedUnit.getAttachments().containsKey(
								cell.position)) {
					ProtocolMessage fxn = game.rootMessage().child(
							StringTable.get(-25832));
					fxn.put(StringTable.get(-26873), selectedUnit.getId());
					ProtocolMessage attrs = fxn
							.child(StringTable.get(-31268));
					attrs.put(StringTable.get(-31255), cell.position.x);
					attrs.put(StringTable.get(-31244), cell.position.y);
					fxn.setChild(StringTable.get(-31268), attrs);
					game.connection().send(fxn);
					drawSelectionRing(cell.position);
				} else if (mode == 1 && cell != null && hovered != null
						&& cell.equals(hovered)
						&& findPieceAt(selectedUnit.getPendingMoves(),
								cell.position) != null) {
					ProtocolMessage fxn = game.rootMessage().child(
							StringTable.get(-25832));
					fxn.put(StringTable.get(-26873), selectedUnit.getId());
					ProtocolMessage attrs = fxn
							.child(StringTable.get(-31268));
					attrs.put(StringTable.get(-31255), cell.position.x);
					attrs.put(StringTable.get(-31244), cell.position.y);
					fxn.setChild(StringTable.get(-31268), attrs);
					game.connection().send(fxn);
					drawSelectionRing(cell.position);

					if (BackgroundOverlay.isDrawingSuppressed()) {
						drawMoveHint(selectedUnit.getPosition(), cell.position);
					}
				}
			}
		}
	}

	private final void drawMoveHint(Point a, Point b) {
		canvas.removeByName(StringTable.get(-21703));
		Point2D.Double pixelA = gridToPixel(a);
		Point2D.Double pixelB = gridToPixel(b);

		System.out.println(StringTable.get(-21692) + pixelA);
		System.out.println(StringTable.get(-21685) + pixelB);

		Button conn = new Button(3000000, StringTable.get(-21703), Color.RED,
				new Line2D.Double(pixelA, pixelB), true);
		conn.setStroke(new BasicStroke(5));
		conn.setPinned(true);
		conn.setTag(StringTable.get(-25708));
		// The bounds are centred on the line's own size, not on a cell position.
		conn.setBounds(new Bounds(conn.getWidth() / 2, conn.getHeight() / 2));
		canvas.addWidget(conn);
	}

	private final UnitGroup findPieceAt(List pieces, Point position) {
		UnitGroup b;
		Iterator pieces_iter = pieces.iterator();
		while (pieces_iter.hasNext()) {
			b = (UnitGroup) pieces_iter.next();
			if (b.getPosition().equals(position))
				return b;
		}
		return null;
	}

	private final void drawSelectionRing(Point position) {
		Button b = new Button(3000000, null, BoardView.palette[filterType],
				new Ellipse2D.Double(0, 0, cellHeight << 1, cellHeight << 1),
				true);
		b.setTag(StringTable.get(-25708));
		Point2D.Double pixels = gridToPixel(position);
		b.setBounds(new Bounds((int) pixels.x, (int) pixels.y));
		// The first setBounds snaps the ring into place. The second one then moves it over 500
		// time units with a final argument of -1.
		b.setBounds(new Bounds(500, (int) pixels.x, (int) pixels.y, 0f, 0f, -1,
				true));
		canvas.addWidget(b);
	}

	/**
	 * Clicks are ignored until 2000000000 clock units have passed since lastMoveTime. If the clock
	 * counts nanoseconds, that is 2 seconds.
	 */
	private final void handleCellClick(Tile cell) {
		if (SystemClock.now() - lastMoveTime < 2000000000L)
			return;
		synchronized (this) {
			UnitGroup b = cell.getUnit();
			// Only a unit standing on this cell on the current layer can be selected. Units that
			// fail this check only show their details, and an empty cell clears the hover and the
			// selection.
			if (b != null && b.hasUnits()
					&& b.getPosition().equals(cell.position)
					&& b.getStrength() == currentLayer) {
				selectItem(b);
				if (b.getKind().getSound() != null && b.isVisible()) {
					CachedResource r = soundPlayer.getOrCreate(StringTable
							.get(-22060)
							+ (mode == 0 ? b.getKind().getMoveSound() : b
									.getKind().getAttackSound()));
					if (r != null)
						r.play();
				}
			} else if (b != null && b.hasUnits()) {
				selectItem((UnitGroup) null);
				drawTileDetails(b);
			} else {
				updateSelectionHighlight(hoverTile, (UnitGroup) null);
				setHoverTile((UnitGroup) null);
				selectItem((UnitGroup) null);
			}
		}
	}

	/**
	 * Redraws the reachable area of b and the border of that area. A neighbour gets a border edge
	 * when it is outside the attachments, or when another selected unit stands on it.
	 */
	private final void highlightPath(UnitGroup b) {
		canvas.beginTransition(500);
		canvas.startAnimation(StringTable.get(-21944));

		if (shown) {
			markCellsAt(b, count, true);
		}
		Set resource = new HashSet();
		synchronized (this) {
			Iterator per_move_iter = b.getAttachments().values().iterator();
			while (per_move_iter.hasNext()) {
				PathNode move = (PathNode) per_move_iter.next();
				// A move target counts only when its cell is empty or holds the selected unit
				// itself. cells.get must find a tile for every attachment position, or the call
				// fails on null.
				if (((Tile) cells.get(move.position)).getUnit() == null
						|| ((Tile) cells.get(move.position)).getUnit() == selectedUnit) {
					createCursorEffect(move);
					Iterator connect_iter = ((Tile) cells.get(move.position)).properties
							.values().iterator();
					while (connect_iter.hasNext()) {
						Tile c = (Tile) connect_iter.next();
						if (b.getAttachments().get(c.position) == null
								|| (c.getUnit() != null
										&& c.getUnit() != selectedUnit && c
										.getUnit().isSelected())) {
							addSegment(resource, move.position, c.position);
						}
					}
				}
			}
		}
		canvas.endTransition();
		canvas.refreshView();
		hoverButton.setSegments(resource);
	}

	/**
	 * Appends the one hexagon edge that a and b share, in pixels around the centre of a. It adds
	 * nothing when TileRelation.direction gives no direction from 0 to 5, for example when b is
	 * not adjacent to a.
	 */
	private final void addSegment(Set segments, Point a, Point b) {
		Line2D.Double shape = new Line2D.Double();
		Point2D.Double pa = gridToPixel(a);
		// one hexagon edge per direction from a to b
		switch (TileRelation.direction(a, b)) {
		case 0:
			shape.setLine(pa.x - cellWidth, pa.y - (cellHeight / 2), pa.x, pa.y
					- cellHeight);
			break;
		case 1:
			shape.setLine(pa.x, pa.y - cellHeight, pa.x + cellWidth, pa.y
					- (cellHeight / 2));
			break;
		case 2:
			shape.setLine(pa.x + cellWidth, pa.y - (cellHeight / 2), pa.x
					+ cellWidth, pa.y + (cellHeight / 2));
			break;
		case 3:
			shape.setLine(pa.x + cellWidth, pa.y + (cellHeight / 2), pa.x, pa.y
					+ cellHeight);
			break;
		case 4:
			shape.setLine(pa.x, pa.y + cellHeight, pa.x - cellWidth,
					pa.y + (cellHeight / 2));
			break;
		case 5:
			shape.setLine(pa.x - cellWidth, pa.y + (cellHeight / 2), pa.x
					- cellWidth, pa.y - (cellHeight / 2));
			break;
		default:
			return;
		}
		segments.add(shape);
	}
	
	/**
	 * Marks every cell exactly num steps from b. When isFrame is true, the caller is expected to
	 * have opened the transition already.
	 */
	private final void markCellsAt(UnitGroup b, int num, boolean isFrame) {
		if (b != null) {
			if (!isFrame) {
				canvas.beginTransition(500);
				canvas.startAnimation(StringTable.get(-21944));
			}
			Iterator cells_iter = cells.values().iterator();
			while (cells_iter.hasNext()) {
				Tile cell = (Tile) cells_iter.next();
				if (TileRelation.distance(b.getPosition(), cell.position) == num)
					createCursorEffect(new PathNode(cell.position, null));
			}
			if (!isFrame) {
				canvas.endTransition();
				canvas.refreshView();
			}
		}
	}

	/**
	 * Lays the step sprites along the path to the hovered cell. Slots from newList.size() upward
	 * are hidden. A step that matches pendingList at the same index keeps its sprite, and only the
	 * steps that changed are redrawn.
	 */
	private final void updatePathCursor(Tile cell) {
		if (selectedUnit != null && cell != null && cell.getUnit() == null
				&& mode == 0) {
			Tile prev;
			List newList = pathTo(selectedUnit.getAttachments(), cell.position.x, cell.position.y);
			if (newList.size() > 0) {
				int range = TileRelation.distance(selectedUnit.getPosition(), ((PathNode) newList.get(newList.size() - 1)).position);
				if (range != -1) {						
					((StackedUnitSprite) canvas
							.getWidget(StringTable.get(-23321)
									+ selectedUnit.getId())).reselect(range, game);
				}
			}
			prev = (Tile) cells.get(selectedUnit.getPosition());
			int i = newList.size();
			// i starts at newList.size(), so cellViews needs at least one more slot than the
			// longest path. Slot size itself is always hidden in this loop, which is why the loop
			// after it starts at size + 1.
			while (i >= 0) {
				if (i >= newList.size()) {
					cellViews[i].setEffect(new AlphaEffect(0, 0, false));
				} else {
					Point point_i = ((PathNode) newList.get(i)).position;
					// The identity check assumes pathTo hands back the same PathNode objects from
					// the attachments map on every call.
					if (!(pendingList.size() > i && newList.get(i) == pendingList.get(i))) {
						Point2D.Double pt = gridToPixel(point_i);
						int dir = TileRelation.direction(prev.position, point_i);
						if (dir == -1)
							cellViews[i].setEffect(new AlphaEffect(0, 0, false));
						else {
							cellViews[i].setBounds(new Bounds((int) pt.x + offsetX2[dir], (int) pt.y + offsetY2[dir]));
							ImageWidget shape = (ImageWidget) canvas.getWidget(StringTable.get(-21907) + i);
							shape.setBounds(new Bounds(-offsetX2[dir], -offsetY2[dir]));
							if (i != 0)
								shape.setImage(game.getSprite(StringTable.get(-21769)));
							else {
								shape.setImage(game.getSprite(StringTable.get(-21742)));
								backgroundLayer.setBounds(new Bounds(0,(int) pt.x, (int) pt.y,128));
							}
							((ImageWidget) cellViews[i]).setImage(faceImages[dir]);
						}
					}
					prev = (Tile) cells.get(point_i);
				}
				--i;
			}
			for (i = newList.size() + 1; i < cellViews.length; ++i) {
				cellViews[i].setEffect(new AlphaEffect(0, 0, false));
			}
			pendingList = newList;
		} else if (selectedUnit != null && cell != null
				&& cell.getUnit() != null && mode == 1) {
			for (int i = 0; i < cellViews.length; ++i) {
				cellViews[i].setEffect(new AlphaEffect(0, 0, false));
			}
			pendingList.clear();
		}
	}

	/**
	 * Follows the next links from the node at (x, y) and collects the nodes along the way. The
	 * node whose next is null is not added, so a path that ends right away is empty. A concurrent
	 * change to paths stops the walk and returns whatever was collected up to that point.
	 */
	private final List pathTo(java.util.Map paths, int x, int y) {
		List temp = new ArrayList();
		try {
			Iterator paths_iter = paths.values().iterator();
			PathNode a;
			while (paths_iter.hasNext()) {
				a = (PathNode) paths_iter.next();
				if (a.position.x == x && a.position.y == y) {
					while (a != null && a.next != null) {
						temp.add(a);
						a = (PathNode) paths.get(a.next);
					}
					break;
				}
			}
		} catch (ConcurrentModificationException ex) {
		}
		return temp;
	}

	private final void setHeldPiece(Tile cell) {
		synchronized (this) {
			unhighlightItem(selectedSlot);
			selectedSlot = null;
		}
		if (cell != null && cell.getUnit() != null)
			selectedSlot = cell.getUnit();
	}

	private final BaseWidget findBaseWidgetAt(Point file) {
		Vector stack = canvas.findWidgetsAt(file.x, file.y, StringTable.get(-21781));
		if (stack.size() > 0) {
			BaseWidget p = (BaseWidget) stack.get(0);
			if (p != null)
				return p;
		}
		return null;
	}

	/**
	 * A cell widget's tag is its x and y joined by the StringTable 1966 separator. Both parts must
	 * parse as integers.
	 */
	private final Tile findCellAt(Point file) {
		Vector stack = canvas.findWidgetsAt(file.x, file.y, StringTable.get(-21787));
		if (stack.size() > 0) {
			Widget top = (Widget) stack.get(0);
			Point temp = null;
			if (top != null) {
				String[] tag = top.getTag().split(StringTable.get(1966));
				int x = Integer.parseInt(tag[0]);
				int y = Integer.parseInt(tag[1]);
				temp = new Point(x, y);
			}
			return (Tile) cells.get(temp);
		}
		return null;
	}

	/**
	 * Applies a batch of unit updates. On the first batch after construction, enabledFlag is still
	 * true. Because of this, the active marking, the hover sounds at the start of loops and
	 * variant 2 sprites only happen on later batches.
	 */
	public void setSelection(List updates) {
		Iterator seen_iter = seenKeys.iterator();
		while (seen_iter.hasNext())
			((UnitGroup) seen_iter.next()).setActive(false);
		Set newlySeen = new HashSet();
		synchronized (this) {
			
			Iterator updates_iter = updates.iterator();
			while (updates_iter.hasNext()) {
				UnitUpdate referenced = (UnitUpdate) updates_iter.next();
				Widget ifc = canvas.getWidget(referenced.id + ""); //$NON-NLS-1$
				UnitGroup b = (UnitGroup) unitsById.get(referenced.id);
				if (!enabledFlag && b != null) {
					b.setActive(true);
					newlySeen.add(b);
				}
				if (ifc == null) {
					if (SystemClock.debugMode)
						System.out.println(StringTable.get(-21841) + referenced.id);
					continue;
				}
				Point2D.Double p = gridToPixelDouble(referenced.x, referenced.y);
				if (referenced.present) {
					// A unit that is already on the board at the reported position gets no
					// animation.
					if (b.isSelected()	&& referenced.position().equals(b.getPosition()))
						continue;
					UnitGroup b2 = b;
					if (!(b2.getStrength() != currentLayer)) {
						String resource = b2.getKind().getHoverSound();
						if (resource != null && !resource.equals("") && !seenKeys.contains(b2)) //$NON-NLS-1$
						{
							CachedResource r = soundPlayer.getOrCreate("" + StringTable.get(-22060) + resource); //$NON-NLS-1$
							if (r != null)
								r.play();
						}
					}
					ifc.setEnabled(false);
					if (!b.isSelected())
						ifc.setBounds(new Bounds(0, (int) p.x, (int) p.y, 1f, 0f, 0, false));
					ifc.setBounds(new Bounds(550, (int) p.x, (int) p.y, 1.f, 0.f, -1, false).setHandler(createMoveListener(b2)));
					Tile c2 = (Tile) cells.get(b2.getPosition());
					Tile c3 = (Tile) cells.get(referenced.position());
					TileRelation diff = TileRelation.NONE;
					if (c2 != null && c3 != null && b.isSelected())
						diff = TileRelation.between(c2, c3);
					// The old cell is released only if it still points at this unit. releaseCell
					// then hands the cell to another selected unit standing on the same position,
					// if there is one.
					if (b2.getPosition() != null && c2.getUnit() != null && c2.getUnit().getId() == b2.getId())
						releaseCell(c2, b2);
					String resource = b2.getKind().getLoopSound();
					if (!enabledFlag && b2.isSelected() && resource != null	&& !resource.equals("") && !b2.isDirty()) //$NON-NLS-1$
					{
						CachedResource r = soundPlayer.getOrCreate("" + StringTable.get(-22060) + resource); //$NON-NLS-1$
						if (r != null)
							r.loop();
						b2.setDirty(true);
					}
					// The new position is set before the cell lookup, so c is the destination
					// tile. It must exist in cells.
					b2.setPosition(new Point(referenced.x, referenced.y));
					b2.setSelected(true);
					Tile c = (Tile) cells.get(b2.getPosition());
					c.setUnit(b2);
					animateToCell(b2, c);
					Widget ifc3 = canvas.getWidget(c.position.x + StringTable.get(1966) + c.position.y + StringTable.get(31545));
					StackedUnitSprite sldi2 = (StackedUnitSprite) canvas.getWidget(StringTable.get(-23321) + b2.getId());
					if (!enabledFlag && ifc3 == null)
						sldi2.selectVariant(2, diff.getCode(), game);
					else
						sldi2.selectVariant(1, diff.getCode(), game);
				} else if (!referenced.present) {
					ifc.setBounds(new Bounds(500, (int) p.x, (int) p.y, 1.f, 0.f, 0, false));
					UnitGroup b2 = b;
					b2.setSelected(false);
					if (b2.getPosition() != null) {
						releaseCell((Tile) cells.get(b2.getPosition()), b2);
						b2.setPosition((Point) null);
					}
					if (selectedUnit != null	&& selectedUnit.getId() == b2.getId())
						selectItem((UnitGroup) null);
				}
			}
			if (enabledFlag)
				enabledFlag = false;
			if (selectedUnit != null && !busy) {
				highlightPath(selectedUnit);
				updateSelectionSets(selectedUnit);
			}
		}
		canvas.repaint();
		{
			// After this step, seenKeys holds only the units that were active before this batch
			// and not seen in it. Each of them gets a toast and has its widget removed before the
			// set is replaced with the units seen now.
			for (Iterator oldSeen_iter = newlySeen.iterator(); oldSeen_iter
					.hasNext();) {
				UnitGroup oldSeen = (UnitGroup) oldSeen_iter.next();
				if (seenKeys.contains(oldSeen))
					seenKeys.remove(oldSeen);
			}
		}
		{
			Iterator newSeenStar_iter = seenKeys.iterator();
			while (newSeenStar_iter.hasNext()) {
				UnitGroup newSeenStar = (UnitGroup) newSeenStar_iter.next();
				game.getHud().showToast(
						StringTable.get(-21798) + newSeenStar.getId());
				canvas.removeWidget(
						StringTable.get(-21798) + newSeenStar.getId());
			}
		}
		seenKeys.clear();
		seenKeys.addAll(newlySeen);
		if (infoPanel != null)
			infoPanel.invalidateImage();
	}

	/**
	 * Clears the cell and gives it to the first other selected unit found at the same position.
	 * Iteration order decides which unit that is when several share the cell.
	 */
	private final void releaseCell(Tile cell, UnitGroup b) {
		cell.setUnit(null);
		Iterator it = unitsById.values().iterator();
		while (it.hasNext()) {
			UnitGroup x = (UnitGroup) it.next();
			if (cell.position.equals(x.getPosition())
					&& x.getId() != b.getId() && x.isSelected()) {
				cell.setUnit(x);
				break;
			}
		}
	}

	private final void animateToCell(UnitGroup b, Tile cell) {
		((StackIcon) canvas.getWidget(StringTable.get(-22036) + b.getId()))
				.schedule(cell, 250L);
	}

	/**
	 * When the move animation ends, the sprite returns to variant 1 and a looping sound started
	 * for the move is stopped.
	 */
	private final ClickHandler createMoveListener(final UnitGroup b) {
		return new ClickHandler() {
			public void onClick(Widget source) {
				Container owner = source.getContainer();
				StackedUnitSprite sldi = (StackedUnitSprite) owner.getWidget(StringTable.get(-23321) + b.getId());
				if (sldi != null)
					sldi.selectVariant(1, sldi.getVariant(), game);
				if (b.isDirty()) {
					CachedResource r = soundPlayer.getOrCreate(StringTable.get(-22060) + b.getKind().getLoopSound());
					if (r != null)
						r.stop();
					b.setDirty(false);
				}
			}
		};
	}

	/**
	 * Applies attachment changes. A negative seat removes the move at that position. Any other
	 * seat sets the move's next step to the neighbour in that direction, and then the path preview
	 * under the anchor is rebuilt.
	 */
	public void addOverlays(Set newlySeen) {
		Iterator f = newlySeen.iterator();
		while (f.hasNext()) {
			SeatKey k = (SeatKey) f.next();
			UnitGroup b = (UnitGroup) unitsById.get(k.id);
			if (k.seat < 0)
				b.getAttachments().remove(k.position);
			else {
				PathNode move = (PathNode) b.getAttachments().get(k.position);
				// Both the tile at k.position and its neighbour at k.seat must exist, or this line
				// fails on null.
				Point target = ((Tile) (((Tile) (cells.get(k.position)))).properties.get(k.seat)).position;
				if (move != null) {
					move.next = target;
					// Puts a new PathNode in place of the existing one. Nodes that pendingList
					// still holds then fail the identity check, so they get redrawn.
					b.getAttachments().put(k.position, new PathNode(k.position, target));
				} else {
					move = new PathNode(k.position, target);
					b.getAttachments().put(k.position, move);
				}
			}
		}
		synchronized (this) {
			if (selectedUnit == null)
				return;
			highlightPath(selectedUnit);
			Tile cell = findCellAt(new Point(anchorX, anchorY));
			if (cell != null && cell.getUnit() == null && mode == 0) {
				Tile prev;
				List newList = pathTo(selectedUnit.getAttachments(), cell.position.x,
						cell.position.y);
				prev = (Tile) cells.get(selectedUnit.getPosition());
				// Unlike updatePathCursor, this loop starts at the last slot and leaves no extra
				// slot hidden.
				int i = cellViews.length - 1;
				while (i >= 0) {
					if (i >= newList.size())
						cellViews[i].setEffect(new AlphaEffect(0, 0, false));
					else {
						Point point_i = ((PathNode) newList.get(i)).position;
						if (!(pendingList.size() > i && newList.get(i) == pendingList.get(i))) {
							Point2D.Double pt = gridToPixel(point_i);
							int dir = TileRelation.direction(prev.position, point_i);
							if (dir == -1)
								cellViews[i].setEffect(new AlphaEffect(0, 0, false));
							else {
								cellViews[i].setBounds(new Bounds((int) pt.x + offsetX2[dir],(int) pt.y + offsetY2[dir]));
								ImageWidget shape = (ImageWidget) canvas.getWidget(StringTable.get(-21907) + i);
								shape.setBounds(new Bounds(-offsetX2[dir],-offsetY2[dir]));
								if (i != 0)
									shape.setImage(
											game.getSprite(StringTable.get(-21897)
													+ game.getPlayer().name
													+ StringTable.get(17601)));
								else
									shape.setImage(
											game.getSprite(StringTable.get(-21875)
													+ game.getPlayer().name
													+ StringTable.get(17601)));
								((ImageWidget) cellViews[i]).setImage(faceImages[dir]);
							}
						}
						prev = (Tile) cells.get(point_i);
					}
					--i;
				}
				if (newList.size() == 0)
					backgroundLayer.setEffect(new AlphaEffect(0, 0, false));
				pendingList = newList;
			} else if (cell != null && cell.getUnit() != null && mode == 0) {
				for (int i = 0; i < cellViews.length; ++i) {
					cellViews[i].setEffect(new AlphaEffect(0, 0, false));
				}
				pendingList.clear();
			}
		}
		canvas.repaint();
	}

	
}
