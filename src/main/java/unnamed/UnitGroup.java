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
 * A unit group is a group of units of one kind, represented by a quantity
 * number.
 * 
 */
public class UnitGroup {

	private final EntityData kind; // refers to the parent kind of group

	private Map attachments; // attachments of this group

	private List pendingMoves; // pending moves of this group

	// team this group belongs to:
	private int teamId;

	// id of the player owning this group
	private int ownerId;

	private int quantity; // current number of units represented by this
							// group

	private final int id; // unique id for this group object

	private Point position; // the current position of this object on the board

	private boolean selected; // is this object selected?

	private boolean visible; // is this object currently on the screen?

	private boolean active; // is this object active?

	private byte facing = -1; // the current facing of this object on the board

	private volatile boolean dirty = false; // does the object need to be
											// repainted? (updated)

	private Set observers; // observers of this group, matched by name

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
		this.attachments = new HashMap();
		this.teamId = teamId;
		this.ownerId = ownerId;
		// quantity starts from the kind's health, not from ownerId or teamId.
		this.quantity = kind.getHealth();
		this.id = id;
		this.position = new Point();
		this.visible = true;
		this.selected = false;
		this.active = false;

		this.pendingMoves = new ArrayList();
		observers = new HashSet();
		this.playerControlled = playerControlled;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
		// Clamped so quantity is never negative; hasUnits relies on this.
		if (this.quantity < 0) {
			this.quantity = 0;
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

	public Map getAttachments() {
		return attachments;
	}

	public int getBaseStrength() {
		return teamId;
	}

	public int getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean hasUnits() {
		if (quantity > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the pending moves for this group
	 * 
	 * @return The pending moves.
	 */
	public List getPendingMoves() {
		return pendingMoves;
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

	public int getStrength() {
		return ownerId;
	}

	/**
	 * Indicates if the group has changed and therefore needs to be repainted
	 * 
	 * @return The dirty flag.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Returns the observers of this unit
	 * 
	 * @return The set of observers.
	 */
	public Set getObservers() {
		return observers;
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
	 * Calculates the quantity divided by the kind's maximum health, rounded
	 * up and never negative.
	 * 
	 * @return The number of turns.
	 */
	public int getTurnsToReach() {
		// Rounds up, so a quantity of 5 with a maximum health of 2 gives 3. A maximum health of 0
		// gives infinity, which becomes Integer.MAX_VALUE.
		return (int) Math
				.max(0, Math.ceil((double) quantity / kind.getMaxHealth()));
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

	public void setDirty(boolean dirty) {
		this.dirty = dirty;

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

	public boolean hasObserver(String playerName) {
		for (Iterator iter = observers.iterator(); iter.hasNext();) {
			// Every observer must be a Listener, or the cast throws.
			Listener observer = (Listener) iter.next();
			if (observer.name.equals(playerName)) {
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
