package unnamed;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A unit group is a group of units of one kind, sharing one health value
 * for the whole group.
 * 
 */
public class UnitGroup {

	private final EntityData kind; // refers to the parent kind of group

	private Map pathNodes; // path nodes of this group, keyed by position

	private List targets; // the units this group can target

	// team this group belongs to:
	private int teamId;

	// id of the player owning this group
	private int ownerId;

	private int health; // current health of the whole
							// group

	private final int id; // unique id for this group object

	private Point position; // the current position of this object on the board

	private boolean onBoard; // is this object placed on the board?

	private boolean visible; // is this object currently on the screen?

	private boolean active; // is this object active?

	private byte facing = -1; // the current facing of this object on the board

	private volatile boolean moveSoundLooping = false; // is the move sound
											// playing in a loop?

	private Set modifiers; // modifiers this group carries, matched by name

	private boolean dead = false; // is this group dead?

	private boolean engaged = false; // is this group joined in combat?

	public final boolean playerControlled; // does the local player "own" this
											// group?

	/** Optional label to override the unit's name. **/
	private String label;

	/** Is the unit movement reversed? **/
	private boolean reversed = false;

	// ---------------------------------------------------------
	// Data for building formations....
	// ---------------------------------------------------------
	// number of points in each row, per formation index (1-based)
	public static final int[][] formationSizes = {
			{ 1 },
			{ 2 },
			{ 3 },
			{ 2, 2 },
			{ 3, 2 },
			{ 3, 2, 1 },
	};

	public UnitGroup(EntityData kind, int ownerId, int teamId, int id,
			boolean playerControlled)
	{
		this.kind = kind;
		this.pathNodes = new HashMap();
		this.teamId = teamId;
		this.ownerId = ownerId;
		// health starts from the kind's health, not from ownerId or teamId.
		this.health = kind.getHealth();
		this.id = id;
		this.position = new Point();
		this.visible = true;
		this.onBoard = false;
		this.active = false;

		this.targets = new ArrayList();
		modifiers = new HashSet();
		this.playerControlled = playerControlled;
	}

	public int getHealth() {
		return health;
	}

	public void setHealth(int health) {
		this.health = health;
		// Clamped so health is never negative; hasUnits relies on this.
		if (this.health < 0) {
			this.health = 0;
		}
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;

	}

	public EntityData getKind() {
		return kind;
	}

	public Map getPathNodes() {
		return pathNodes;
	}

	public int getTeamId() {
		return teamId;
	}

	public int getId() {
		return id;
	}

	public boolean isOnBoard() {
		return onBoard;
	}

	public void setOnBoard(boolean onBoard) {
		this.onBoard = onBoard;
	}

	public boolean hasUnits() {
		if (health > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the targets of this group
	 * 
	 * @return The targets.
	 */
	public List getTargets() {
		return targets;
	}

	public void setVisible(boolean isVisible) {
		this.visible = isVisible;

	}

	public boolean isVisible() {
		return visible;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;

	}

	public int getOwnerId() {
		return ownerId;
	}

	/**
	 * Indicates if the move sound of this group is playing in a loop
	 * 
	 * @return The looping flag.
	 */
	public boolean isMoveSoundLooping() {
		return moveSoundLooping;
	}

	/**
	 * Returns the modifiers of this unit
	 * 
	 * @return The set of modifiers.
	 */
	public Set getModifiers() {
		return modifiers;
	}

	/**
	 * Return label. If none provided return the unit's name.
	 * 
	 * @return The label to use for this unit.
	 */
	public String getLabel() {
		return (label != null) ? label : kind.getName();
	}

	/**
	 * Sets the optional label to use for this unit.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Calculates the health divided by the kind's maximum health, rounded
	 * up and never negative.
	 * 
	 * @return The number of figures.
	 */
	public int getFigureCount() {
		// Rounds up, so a health of 5 with a maximum health of 2 gives 3. A maximum health of 0
		// gives infinity, which becomes Integer.MAX_VALUE.
		return (int) Math
				.max(0, Math.ceil((double) health / kind.getMaxHealth()));
	}

	public void setDead(boolean isDead) {
		dead = isDead;

	}

	public boolean isDead() {
		return dead;
	}

	/**
	 * Equality depends only on id, matching hashCode, so two groups with the same id count as the
	 * same in sets and maps.
	 */
	public boolean equals(Object object) {

		if ((object instanceof UnitGroup)
				&& ((UnitGroup) object).getId() == getId()) {
			return true;
		} else {
			return false;
		}
	}

	public void setFacing(byte facing) {
		this.facing = facing;
	}

	public int hashCode() {
		return id;
	}

	public void setMoveSoundLooping(boolean moveSoundLooping) {
		this.moveSoundLooping = moveSoundLooping;

	}

	/**
	 * Indicates if this unit group is currently engaged with combat with
	 * another unit.
	 * 
	 * @return TRUE if engaged, FALSE otherwise
	 */
	public boolean isEngaged() {
		return engaged;
	}

	/**
	 * Sets the current engaged state.
	 * 
	 * @param isEngaged
	 *            TRUE if engaged, FALSE otherwise
	 */
	public void setEngaged(boolean isEngaged) {
		this.engaged = isEngaged;

	}

	public boolean hasModifier(String name) {
		for (Iterator iter = modifiers.iterator(); iter.hasNext();) {
			// Every modifier must be a Listener, or the cast throws.
			Listener modifier = (Listener) iter.next();
			if (modifier.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the points of the formation with the given 1-based index, spaced
	 * by the kind's bonus values. Returns an empty list if the index is not
	 * positive.
	 * 
	 */
	public List buildFormation(int index) {

		List points = new LinkedList();

		// An index above formationSizes.length throws ArrayIndexOutOfBoundsException.
		if (index > 0) {
			int xStart = 37;
			int yStart = 32;
			int xSpace = 0;
			int ySpace = 0;

			// retrieve from unit's data:
			int[] bonus = getKind().getBonus();
			if (bonus != null) {
				xSpace = bonus[0];
				ySpace = bonus[1];
			}

			// Starts the first row highest so the rows sit above yStart, ending at yStart for row
			// 0.
			int rowOffset = -ySpace * (formationSizes[index - 1].length - 1);

			// Rows are laid out from the last to the first, so the first row of formationSizes
			// ends up closest to yStart.
			for (int row = formationSizes[index - 1].length - 1; row >= 0; row--) {
				int elements = formationSizes[index - 1][row];

				// Centres each row around x 37; 3 points with xSpace 10 start at 37-10 = 27.
				int cxStart = xStart - ((elements - 1) * xSpace) / 2;

				for (int col = 0; col < elements; col++) {
					// add location:
					int x = (cxStart + xSpace * col);
					int y = (yStart + rowOffset);
					points.add(new Point(x, y));
				}

				rowOffset += ySpace;
			}

		}

		return points;
	}

	/**
	 * Indicates if the movement of this unit is reversed.
	 * 
	 * @return True if reversed, else false.
	 */
	public boolean isReversed() {
		return reversed;
	}

	/**
	 * Reverses the direction of movement of this object on the board.
	 * 
	 * @param reversed
	 *            True if reversed, else false.
	 */

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	// The board's flags: may the player act with it this phase, is it hovered, its digit hotkey.
	private boolean selectable, highlighted;
	private byte hotkey = -1;

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void setHotkey(byte hotkey) {
		this.hotkey = hotkey;
	}
}
