/*
 * A mutable record describing one unit or entity: stats, text, animation file lists with their
 * offset tables, and several arrays of options. The pick methods return one random entry from
 * those option arrays, drawing from a single Random shared by all instances. Position, animation,
 * label, hint and option accessors are synchronized on the instance, while the plain stats
 * accessors are not. getPosition combines the base and offset arrays, and getAllNames flattens the
 * option arrays into one list. ColorScheme uses the id to look up a unit's colours.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EntityData
{

    /**
     * Only enabled and priority are given values here. Every other field keeps its Java default of
     * 0, false or null, so the array getters return null until their setter runs.
     */
    public EntityData()
    {
        enabled = false;
        priority = -1;
    }

    public int getId()
    {
        // The id is kept in the field id; setId and getId both use it.
        return id;
    }

    public float getSpeed()
    {
        return speed;
    }

    public float getScale()
    {
        return scale;
    }

    public int[] getRanges()
    {
        return ranges;
    }

    public int getHealth()
    {
        return health;
    }

    /**
     * Integer division: health 250 with divisor 4 gives 62. The divisor is 0 until setDivisor is
     * called, and dividing by it then throws ArithmeticException.
     */
    public int getMaxHealth()
    {
        return health / divisor;
    }

    public int getCount()
    {
        return count;
    }

    public int getKind()
    {
        return kind;
    }

    public int getRange()
    {
        return range;
    }

    public int getAttackType()
    {
        return attackType;
    }

    public float getWeight()
    {
        return weight;
    }

    public float getRadius()
    {
        return radius;
    }

    public String getName()
    {
        return name;
    }

    public int getPower()
    {
        return power;
    }

    public String getDescription()
    {
        return description;
    }

    public String getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        // Gives the name as it is, which is null until setName is called.
        return name;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getSound()
    {
        return sound;
    }

    public void setSound(String sound)
    {
        this.sound = sound;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    /**
     * Like the other array setters here, this stores the caller's array reference itself, so later
     * edits to that array show through the getters.
     */
    public void setKeys(String keys[])
    {
        this.keys = keys;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public byte getDivisor()
    {
        return divisor;
    }

    public void setDivisor(byte divisor)
    {
        this.divisor = divisor;
    }

    public void setSizes(int sizes[])
    {
        this.sizes = sizes;
    }

    public void setExtents(int extents[])
    {
        this.extents = extents;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setAttackType(byte attackType)
    {
        this.attackType = attackType;
    }

    public void setRanges(int ranges[])
    {
        this.ranges = ranges;
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }

    public void setRange(int range)
    {
        this.range = range;
    }

    public void setKind(byte kind)
    {
        this.kind = kind;
    }

    public void setHealth(int health)
    {
        this.health = health;
    }

    public void setPower(int power)
    {
        this.power = power;
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public void setWeight(float weight)
    {
        this.weight = weight;
    }

    public void setSolid(boolean solid)
    {
        this.solid = solid;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public void setFrames(String frames[])
    {
        this.frames = frames;
    }

    public String[] getFrames()
    {
        return frames;
    }

    /**
     * Returns the stored array itself, so a caller that edits it also changes what getPosition
     * computes.
     */
    public synchronized int[] getOffset()
    {
        return offset;
    }

    public synchronized void setOffset(int offset[])
    {
        this.offset = offset;
    }

    /**
     * Adds base and offset element by element: base {100, 40} with offset {-8, 12} gives {92, 52}.
     * Both arrays must be set and hold at least two entries, or the call throws. Each call returns
     * a new array.
     */
    public synchronized int[] getPosition()
    {
        return (new int[] {
            base[0] + offset[0], base[1] + offset[1]
        });
    }

    /**
     * Shares the instance lock with getPosition, so this assignment cannot happen partway through
     * a position calculation.
     */
    public synchronized void setBase(int base[])
    {
        this.base = base;
    }

    public synchronized String getLabel()
    {
        return label;
    }

    public synchronized void setLabel(String label)
    {
        this.label = label;
    }

    public synchronized int[][] getProjectileOffsets()
    {
        return projectileOffsets;
    }

    public synchronized void setProjectileOffsets(int projectileOffsets[][])
    {
        this.projectileOffsets = projectileOffsets;
    }

    public synchronized String[] getIdleFiles()
    {
        return idleFiles;
    }

    /**
     * Nothing here checks that idleFiles and idleOffsets have matching lengths; the same holds for
     * the move, attack and second-attack pairs.
     */
    public synchronized void setIdleFiles(String idleFiles[])
    {
        this.idleFiles = idleFiles;
    }

    public synchronized int[][] getIdleOffsets()
    {
        return idleOffsets;
    }

    public synchronized void setIdleOffsets(int idleOffsets[][])
    {
        this.idleOffsets = idleOffsets;
    }

    public synchronized String[] getMoveFiles()
    {
        return moveFiles;
    }

    public synchronized void setMoveFiles(String moveFiles[])
    {
        this.moveFiles = moveFiles;
    }

    public synchronized int[][] getMoveOffsets()
    {
        return moveOffsets;
    }

    public synchronized void setMoveOffsets(int moveOffsets[][])
    {
        this.moveOffsets = moveOffsets;
    }

    public synchronized String[] getAttackFiles()
    {
        return attackFiles;
    }

    public synchronized void setAttackFiles(String attackFiles[])
    {
        this.attackFiles = attackFiles;
    }

    public synchronized int[][] getAttackOffsets()
    {
        return attackOffsets;
    }

    public synchronized void setAttackOffsets(int attackOffsets[][])
    {
        this.attackOffsets = attackOffsets;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setRewards(int rewards[])
    {
        this.rewards = rewards;
    }

    public int[] getRewards()
    {
        return rewards;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public void setSpawns(int spawns[])
    {
        this.spawns = spawns;
    }

    public void setMask(int mask[])
    {
        this.mask = mask;
    }

    public void setFooter(String footer)
    {
        this.footer = footer;
    }

    public void setTrigger(String trigger)
    {
        this.trigger = trigger;
    }

    public String getTrigger()
    {
        return trigger;
    }

    public void setEffect(String effect)
    {
        this.effect = effect;
    }

    public String getEffect()
    {
        return effect;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getTarget()
    {
        return target;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSource()
    {
        return source;
    }

    /**
     * The array goes into titleOptions, which pickTitle and getAllNames read; setLabels, setIcons
     * and setFrameNames likewise fill fields named differently from themselves.
     */
    public synchronized void setTitles(String titles[])
    {
        titleOptions = titles;
    }

    public synchronized void setLabels(String labels[])
    {
        labelOptions = labels;
    }

    public synchronized String getHint()
    {
        return hint;
    }

    public synchronized void setHint(String hint)
    {
        this.hint = hint;
    }

    public synchronized void setDelay(int delay)
    {
        this.delay = delay;
    }

    public synchronized void setIcons(String icons[])
    {
        iconOptions = icons;
    }

    public synchronized void setFrameNames(String frameNames[])
    {
        frameOptions = frameNames;
    }

    public synchronized void setNameOptions(String nameOptions[])
    {
        this.nameOptions = nameOptions;
    }

    public synchronized void setHitSoundOptions(String hitSoundOptions[])
    {
        this.hitSoundOptions = hitSoundOptions;
    }

    public synchronized void setDyingSoundOptions(String dyingSoundOptions[])
    {
        this.dyingSoundOptions = dyingSoundOptions;
    }

    /**
     * Draws from the class-wide Random while holding this object's lock. An unset array throws
     * NullPointerException, and an empty one makes nextInt(0) throw IllegalArgumentException.
     */
    public synchronized String pickName()
    {
        int idx = random.nextInt(nameOptions.length);
        return nameOptions[idx];
    }

    public synchronized String pickHitSound()
    {
        // The same null and empty rules as pickName apply here and in the other pick methods
        // below, apart from pickDyingSound's null check.
        int idx = random.nextInt(hitSoundOptions.length);
        return hitSoundOptions[idx];
    }

    public synchronized String pickTitle()
    {
        int idx = random.nextInt(titleOptions.length);
        return titleOptions[idx];
    }

    public synchronized String pickIcon()
    {
        int idx = random.nextInt(iconOptions.length);
        return iconOptions[idx];
    }

    public synchronized String pickLabel()
    {
        int idx = random.nextInt(labelOptions.length);
        return labelOptions[idx];
    }

    public synchronized String pickFrame()
    {
        int idx = random.nextInt(frameOptions.length);
        return frameOptions[idx];
    }

    public synchronized String pickDyingSound()
    {
        // The dying sounds come in no message (the unit record has no field for them): the unit
        // dies silently, as its caller in GameScreen2 expects of a null sound.
        if(dyingSoundOptions == null)
            return null;
        // A non-null but empty array still throws from nextInt(0).
        int idx = random.nextInt(dyingSoundOptions.length);
        return dyingSoundOptions[idx];
    }

    /**
     * Throws if attackFiles was never set.
     */
    public boolean hasMultipleAttackFiles()
    {
        // An empty or one-element array gives false.
        if(attackFiles.length > 1)
            return true;
        else
            return false;
    }

    public boolean hasMultipleSecondAttackFiles()
    {
        // Same test on secondAttackFiles, which throws NullPointerException while unset.
        if(secondAttackFiles.length > 1)
            return true;
        else
            return false;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLevelCount(int levelCount)
    {
        this.levelCount = levelCount;
    }

    public int getLevelCount()
    {
        return levelCount;
    }

    public void setRecoveryTime(int recoveryTime)
    {
        this.recoveryTime = recoveryTime;
    }

    public int getRecoveryTime()
    {
        return recoveryTime;
    }

    public void setPhase(byte phase)
    {
        this.phase = phase;
    }

    public void setBonus(int bonus[])
    {
        this.bonus = bonus;
    }

    public int[] getBonus()
    {
        return bonus;
    }

    public void setStock(int stock)
    {
        this.stock = stock;
    }

    public int getStock()
    {
        return stock;
    }

    /**
     * Collects the option arrays in a fixed order: titles, labels, plain names, icons, frames,
     * names, hit sounds, then dying sounds. Unset arrays are skipped and duplicates are kept, so
     * titles {a, b} with names {a} give {a, b, a}.
     */
    public String[] getAllNames()
    {
        List nameList = new ArrayList();
        addAll(titleOptions, nameList);
        addAll(labelOptions, nameList);
        addAll(plainNames, nameList);
        addAll(iconOptions, nameList);
        addAll(frameOptions, nameList);
        addAll(nameOptions, nameList);
        addAll(hitSoundOptions, nameList);
        addAll(dyingSoundOptions, nameList);
        // The zero-length array only sets the element type; toArray allocates a String array of
        // the right size.
        return (String[])nameList.toArray(new String[0]);
    }

    /**
     * A null array adds nothing, while null elements inside an array are added as they are.
     */
    private final void addAll(String values[], List list)
    {
        if(values != null)
        {
            for(String value : values)
            {
                list.add(value);
            }

        }
    }

    public void setExtra(int extra[])
    {
        this.extra = extra;
    }

    public int[] getExtra()
    {
        return extra;
    }

    public void setCategory(byte category)
    {
        this.category = category;
    }

    public byte getCategory()
    {
        return category;
    }

    public void setSecondAttackFiles(String secondAttackFiles[])
    {
        this.secondAttackFiles = secondAttackFiles;
    }

    public String[] getSecondAttackFiles()
    {
        return secondAttackFiles;
    }

    public void setPlainNames(String plainNames[])
    {
        this.plainNames = plainNames;
    }

    public void setSecondAttackOffsets(int coords[][])
    {
        secondAttackOffsets = coords;
    }

    public int[][] getSecondAttackOffsets()
    {
        return secondAttackOffsets;
    }

    public void setTooltips(String tooltips[])
    {
        this.tooltips = tooltips;
    }

    public void setSecondIdleFiles(String secondIdleFiles[])
    {
        this.secondIdleFiles = secondIdleFiles;
    }

    public String[] getSecondIdleFiles()
    {
        return secondIdleFiles;
    }

    public void setSecondIdleOffsets(int secondIdleOffsets[][])
    {
        this.secondIdleOffsets = secondIdleOffsets;
    }

    public int[][] getSecondIdleOffsets()
    {
        return secondIdleOffsets;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getNote()
    {
        return note;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setGroups(String groups[])
    {
        this.groups = groups;
    }

    public String[] getGroups()
    {
        return groups;
    }

    public void setLinkNames(String linkNames[])
    {
        this.linkNames = linkNames;
    }

    public String[] getLinkNames()
    {
        return linkNames;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setPriority(byte priority)
    {
        this.priority = priority;
    }

    public byte getPriority()
    {
        return priority;
    }

    /**
     * A single generator shared by every instance; each pick method draws from it.
     */
    private static Random random = new Random();
    /**
     * ColorScheme.getTheme and hasProperty use this value as the key for a unit's colours.
     */
    private int id;
    private String name;
    private String description;
    /**
     * Expected to hold an x and y pair, added to base by getPosition.
     */
    private int offset[];
    private int base[];
    private String icon;
    private String sound;
    private String alias;
    private String keys[];
    private byte mode;
    private int limit;
    /**
     * A byte, so it ranges from -128 to 127; getMaxHealth divides health by it.
     */
    private byte divisor;
    private int count;
    private byte attackType;
    private int ranges[];
    private float radius;
    private int range;
    private byte kind;
    private int health;
    private int power;
    private float speed;
    private float weight;
    private boolean solid;
    private float scale;
    private int sizes[];
    private int extents[];
    private String frames[];
    private String label;
    private int projectileOffsets[][];
    private String idleFiles[];
    private int idleOffsets[][];
    private String moveFiles[];
    private int moveOffsets[][];
    private String attackFiles[];
    private int attackOffsets[][];
    private int timeout;
    private String title;
    private String subtitle;
    private int rewards[];
    private String caption;
    private int spawns[];
    private String footer;
    private int mask[];
    private String trigger;
    private String effect;
    private String target;
    private String source;
    /**
     * Written by setTitles and read by pickTitle and getAllNames.
     */
    private String titleOptions[];
    private String labelOptions[];
    private String hint;
    private int delay;
    /**
     * Has no pick method; getAllNames is its only reader.
     */
    private String plainNames[];
    private String iconOptions[];
    private String frameOptions[];
    private String nameOptions[];
    private String hitSoundOptions[];
    /**
     * The only option array whose pick method returns null instead of throwing when it is unset.
     */
    private String dyingSoundOptions[];
    private boolean locked;
    private int levelCount;
    private int recoveryTime;
    private byte phase;
    private int bonus[];
    private int stock;
    private int extra[];
    private String secondAttackFiles[];
    private int secondAttackOffsets[][];
    private String tooltips[];
    private String secondIdleFiles[];
    private int secondIdleOffsets[][];
    private boolean visible;
    private String note;
    private boolean active;
    private byte category;
    private String groups[];
    private String linkNames[];
    /**
     * False from the constructor until setEnabled is called.
     */
    private boolean enabled;
    /**
     * Starts at -1 from the constructor rather than the byte default of 0.
     */
    private byte priority;
}
