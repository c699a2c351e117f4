package unnamed;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import smileywarseditor.util.EditorTile;

/**
 * A single movement rule for a source tile kind. It matches a target terrain kind and, optionally, a set
 * of relations, and gives the result to use when it matches.
 */
public class MoveRules
{

    public MoveRules(boolean allowed)
    {
        this.allowed = allowed;
    }

    public MoveRules(boolean allowed, TileKind targetKind)
    {
        this.allowed = allowed;
        this.targetKind = targetKind;
    }

    public MoveRules(boolean allowed, TileKind targetKind, EnumSet directions)
    {
        this.allowed = allowed;
        this.targetKind = targetKind;
        this.directions = directions;
    }

    public TileKind getTargetKind()
    {
        return targetKind;
    }

    public EnumSet getRequiredDirections()
    {
        return directions;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    /**
     * The source kind selects the rule list, and the target tile's terrain byte is the value the
     * rules match against.
     */
    public static boolean isAllowed(Tile sourceTile, Tile targetTile)
    {
        TileRelation relation = TileRelation.between(sourceTile, targetTile);
        byte targetKindId = targetTile.terrain;
        return checkRules((MoveRules[])RULES.get(sourceTile.getKind()), targetKindId, relation);
    }

    public static boolean isAllowedTiles(EditorTile sourceEditorTile, EditorTile targetEditorTile)
    {
        TileRelation relation = TileRelation.between(sourceEditorTile.getTile(), targetEditorTile.getTile());
        byte targetKindId = (byte)targetEditorTile.getType().id;
        // Maps the editor type to a TileKind by ordinal plus one, so the editor's type order must
        // stay aligned with TileKind indices.
        TileKind sourceTileKind = TileKind.of(sourceEditorTile.getType().ordinal() + 1);
        return checkRules((MoveRules[])RULES.get(sourceTileKind), targetKindId, relation);
    }

    // The last matching rule decides; without rules everything is allowed.
    private static boolean checkRules(MoveRules rules[], byte targetKindId, TileRelation relation)
    {
        boolean isAllowed = true;
        if(rules != null)
        {
            for(MoveRules rule : rules)
            {
                // A null target kind or null direction set acts as a wildcard for that part of the match.
                if((rule.getTargetKind() == null || rule.getTargetKind().id() == targetKindId) && (rule.getRequiredDirections() == null || rule.getRequiredDirections().contains(relation)))
                    isAllowed = rule.isAllowed();
            }

        }
        return isAllowed;
    }

    private static final Map RULES = new HashMap();
    private boolean allowed;
    private TileKind targetKind;
    private EnumSet directions;

    static 
    {
        RULES.put(TileKind.MOUNTAIN, new MoveRules[] {
            new MoveRules(false, TileKind.BRIDGE, EnumSet.of(TileRelation.NORTH, TileRelation.EAST, TileRelation.SOUTH, TileRelation.WEST)), new MoveRules(false, TileKind.WATER, EnumSet.of(TileRelation.NORTH, TileRelation.EAST, TileRelation.SOUTH, TileRelation.WEST)), new MoveRules(false, TileKind.HILL, EnumSet.of(TileRelation.NORTH, TileRelation.EAST, TileRelation.SOUTH, TileRelation.WEST))
        });
        RULES.put(TileKind.HILL, new MoveRules[] {
            new MoveRules(false, TileKind.BRIDGE, EnumSet.of(TileRelation.NORTH, TileRelation.EAST, TileRelation.SOUTH, TileRelation.WEST)), new MoveRules(false, TileKind.WATER, EnumSet.of(TileRelation.NORTH, TileRelation.EAST))
        });
        RULES.put(TileKind.FOREST, new MoveRules[] {
            new MoveRules(false), new MoveRules(true, TileKind.ROAD)
        });
        RULES.put(TileKind.PLAIN, new MoveRules[] {
            new MoveRules(false), new MoveRules(true, TileKind.ROAD), new MoveRules(true, TileKind.FOREST)
        });
        RULES.put(TileKind.WATER, new MoveRules[] {
            new MoveRules(false, TileKind.BRIDGE, EnumSet.of(TileRelation.NORTH, TileRelation.EAST, TileRelation.SOUTH, TileRelation.WEST))
        });
    }
}
