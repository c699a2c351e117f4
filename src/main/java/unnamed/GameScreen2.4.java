package unnamed;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.event.ChangeListener;

public class GameScreen2 implements BoardModel, MouseListener, MouseMotionListener, KeyListener, ActionListener, ChangeListener { 
    private static boolean initialized = true;
    public static boolean debugMode = SystemClock.debug;

    private static final String [] hintKeys = new String[]{StringTable.get(-17448), StringTable.get(-17451), StringTable.get(18603), StringTable.get(-17454), StringTable.get(-17469), StringTable.get(1936)};
    private boolean enabled;
    private boolean active;
    private boolean gameOver = false;
    private boolean paused;
    private AudioClip backgroundMusic;
    private LinkedHashMap cells;
    private Container canvas;
    private Game game;
    private Set overlaySet;
    private UnitGroup hoverTile;
    private UnitGroup selectedSlot;

    private Map unitsById;
    private long elapsedTicks = 0;
    private ScrollPane messageList;
    private Frame frame;
    private MiniMap infoPanel;
    private PathOverlay hoverButton;
    private int cellWidth, cellHeight;
    private int originX, originY;
    private TextBox messageLabel;
    private PathOverlay backgroundLayer;
    private PathOverlay hintLabel;
    private PathOverlay cancelButton;
    private PathOverlay exitButton;
    private TextInput inputField;
    private Widget [] cellViews;
    private byte currentLayer = -1;
    private ImageRow hoverPanel;



    private static final String [] labelKeys=new String [] {StringTable.get(-15688), StringTable.get(-15673), StringTable.get(-15658), StringTable.get(-15644), StringTable.get(-15630), StringTable.get(-15614)};

    private static final String [] buttonLabels =new String []{StringTable.get(-15708),StringTable.get(-15697)};


    private final void drawTileDetails (UnitGroup unit) {
        UnitInfo dataDisplay=game.getUnitInfo(unit.getTypeId());
        String key=StringTable.get(-17669);

        updateHover(hoverTile, unit);
        setHoverTile(unit);

        // The group is cleared and rebuilt on every call, so repeated hovers never stack widgets.
        canvas.clearGroup(key);

        canvas.createGroup(key, StringTable.get(-24183));


        canvas.find(key).addPlacement(new Placement(canvas.getViewWidth()-220, 345));
        // With no unit info, only the empty positioned group is left.
        if (dataDisplay==null) {return;}

        ImageWidget emptySprite=new ImageWidget(3000001,game.getSprite(StringTable.get(-17652)),null, null, null);

        emptySprite.setGroup(key);
        emptySprite.addPlacement(new Placement(emptySprite.width()/2, emptySprite.height()/2-16));
        canvas.addWidget(emptySprite);


        java.awt.Color rankColor=BoardView.palette[dataDisplay.rank];

        //display a stack of names for this thing

        if (!dataDisplay.name.equals(StringTable.get(-17602)) && !dataDisplay.name.equals(StringTable.get(-17583))) {
            TextBox name=new TextBox (3000002, dataDisplay.name, 11, 1,rankColor, java.awt.Color.BLACK);
            name.setGroup(key);
            name.setAlignment(1);
            name.addPlacement(new Placement(106, -5));
            canvas.addWidget(name);
        }

        TextBox labelMain= new TextBox(3000002,unit.getLabel()+(debugMode?StringTable.get(-26944)+unit.getId():""), 11, 1,rankColor,java.awt.Color.BLACK);
        labelMain.setGroup(key);
        labelMain.setAlignment(1);
        labelMain.addPlacement(new Placement(106, 14));
        canvas.addWidget (labelMain);

        if (unit.getKind().getInfoText()!=null && !unit.getKind().getInfoText().equals("")) {
            Button nameButton = new Button (3000002, StringTable.get(-21527) + unit.getKind().getInfoText(), java.awt.Color.BLACK, new Rectangle (-labelMain.width()/2, -labelMain.height()/2, labelMain.width(), labelMain.height()), true, StringTable.get(-17565));
            nameButton.setGroup(key);
            nameButton.setActive(true);
            nameButton.addPlacement(new Placement(106, 14));
            canvas.addWidget(nameButton);
        }



        addSprite(3000001, game.getSprite (StringTable.get(-24742) + game.getUnitInfo(unit.getTypeId()).rank+StringTable.get(17601)), null, key, 38, 60, null);

        StackedUnitSprite animatedSprite =new StackedUnitSprite(3000002, null, unit, null, game);
        animatedSprite.setGroup(key);
        animatedSprite.addPlacement(new Placement(38+unit.getKind().getSpriteOffset()[0],70));

        canvas.addWidget(animatedSprite);
        final String [] rankStrings=new String[]{StringTable.get(-24706), StringTable.get(-24689), StringTable.get(-24672), StringTable.get(-24655)};

        // getRank() indexes a four-entry table, so it must be 0 to 3.
        Sprite rankSprite=game.getSprite (StringTable.get(-24650) + rankStrings[unit.getKind().getRank()] + StringTable.get(17601));

        addSpriteNamed(3000002, StringTable.get(-24620), rankSprite, null, key,146+rankSprite.width(null)/2, 37+rankSprite.height((ImageObserver) null)/2, StringTable.get(-24599));

     int minRng = unit.getKind().getRange()[0], maxRng = unit.getKind().getRange()[1];

     // A single number is shown when min equals max, otherwise "min<sep>max".
     String rangeString= minRng==maxRng ?""+minRng:""+minRng+StringTable.get(2396)+maxRng;

     TextBox rangeInfo=new TextBox(3000002, rangeString, 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
        rangeInfo.setGroup(key);
        rangeInfo.setAlignment(1);
        rangeInfo.addPlacement(new Placement(204-rangeInfo.width()/2, 40+rangeInfo.height()/2));
        canvas.addWidget(rangeInfo);

        Sprite cdo=game.getSprite(StringTable.get(-24594));

        addSpriteNamed(3000002, StringTable.get(-24481), cdo, null, key,146+cdo.width(null)/2, 57+cdo.height((ImageObserver) null)/2, StringTable.get(-24599));


        TextBox cdoInfo=new TextBox(3000002,(""+unit.getKind().getCooldown()).replaceAll(StringTable.get(-17549), StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""), 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
        cdoInfo.setGroup(key);
        cdoInfo.setAlignment(1);
        cdoInfo.addPlacement(new Placement(204-cdoInfo.width()/2, 61+cdoInfo.height()/2));
        canvas.addWidget(cdoInfo);


        final String [] speedStrings= {StringTable.get(-24461), StringTable.get(-24452), StringTable.get(-24443), StringTable.get(-24655)};

        Sprite crank = game.getSprite(StringTable.get(-24650)+speedStrings[unit.getKind().getRank()] + StringTable.get(17601));


        addSpriteNamed(3000002, StringTable.get(-24434), crank, null, key,82+crank.width(null)/2, 37+crank.height((ImageObserver) null)/2, StringTable.get(-24599));


        TextBox capaInfo=new TextBox(3000002,""+(unit.getKind().getCapacity()>0?unit.getKind().getCapacity():""), 11, 1, Color.WHITE, Color.BLACK);
            capaInfo.setGroup(key);
            capaInfo.setAlignment(1);
            capaInfo.addPlacement(new Placement(144-capaInfo.width()/2, 40+capaInfo.height()/2));
            canvas.addWidget(capaInfo);

        // The capacity factor label is only added when the factor differs from 1. It is shown
        // truncated to an int.
        if (unit.getKind().getCapacityFactor() != 1.0f) {
            TextBox radiusInfo=new TextBox(3000002, (int)unit.getKind().getCapacityFactor()+StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), java.awt.Color.BLACK);
            radiusInfo.setGroup(key);
            radiusInfo.setAlignment(1);
            radiusInfo.addPlacement(new Placement(130-radiusInfo.width(), 38+capaInfo.height()/2));
            canvas.addWidget(radiusInfo);
        }


        Sprite weight = game.getSprite(StringTable.get(-24402));

        addSpriteNamed(3000002, StringTable.get(-24300), weight, null, key,82+weight.width(null)/2, 60+weight.height((ImageObserver) null)/2, StringTable.get(-24599));

        TextBox weightInfo=new TextBox(3000002,(unit.getKind().getWeight()+"").replaceAll(StringTable.get(-17549),StringTable.get(-17546)).replaceAll(StringTable.get(-17544), ""), 11, 1, java.awt.Color.WHITE, java.awt.Color.BLACK);
            weightInfo.setGroup(key);
            weightInfo.setAlignment(1);
            weightInfo.addPlacement(new Placement(144-weightInfo.width()/2, 62+weightInfo.height()/2));
            canvas.addWidget(weightInfo);       


        if (unit.getKind().getWeightFactor() != 1.0f) {
            TextBox radiusInfo=new TextBox(3000002, (int)unit.getKind().getWeightFactor()+StringTable.get(-24417), 11, 1, ColorUtil.parse(StringTable.get(-24414)), java.awt.Color.BLACK);
            radiusInfo.setGroup(key);
            radiusInfo.setAlignment(1);
            radiusInfo.addPlacement(new Placement(130-radiusInfo.width(), 62+weightInfo.height()/2));
            canvas.addWidget(radiusInfo);
        }

        List usePanels=new ArrayList();
        
        // The observers are copied to an array before the loop, so the iteration runs over a
        // snapshot.
        for (Listener observer:(Listener[]) unit.getObservers().toArray(new Listener[unit.getObservers().size()])){
          ImageWidget b=new ImageWidget(3000002, StringTable.get(-21504)+observer.key, game.getSprite(StringTable.get(20815)+observer.icon), null, null, StringTable.get(-21110));
          b.setGroup(key);
          usePanels.add(b);
          canvas.addWidget(b);
        }
        canvas.arrangeRow(usePanels, 93, 130, 0,3);

        LabelBox health = new LabelBox (3000003, null, StringTable.get(-24234), null, 30, 28, ""+unit.getQuantity(), 11, Color.WHITE, Color.BLACK, null, true);
        health.setGroup(key);
        health.setFilled(false);
        // The bar fill scales with quantity against the maximum. For example, 5 of 10 at a width
        // of 30 gives a 15 pixel clip rectangle.
        int width = (int)(health.width()*((float)unit.getQuantity()/unit.getKind().getMaxQuantity()));
        int x=health.width()/2,y=84+health.height()/2;
        health.addPlacement (new Placement(x, y, new Rectangle (-health.width()/2, -health.height()/2, width, health.height())));
        health.setTextStyle(1);
        canvas.addWidget (health);

        // This second box is drawn unclipped at the same x,y, so the number shows over the partly
        // filled bar.
        health = new LabelBox (3000002, null, StringTable.get(-17541), null, 30, 28, ""+unit.getQuantity(), 11, Color.WHITE, Color.BLACK, null, true);
        health.setGroup(key);
        health.setFilled(false);
        health.addPlacement (new Placement(x, y));
        health.setTextStyle(1);
        canvas.addWidget (health);



        byte item = unit.getKind().getItemType();

        

        String artComponent= pieceArtPath(item, false);
        String labelComponent = pieceLabel(item);



        ImageWidget detail = new ImageWidget (3000002, labelComponent,  game.getSprite(artComponent), null, null, StringTable.get(-24599));
        detail.setGroup(key);
        detail.addPlacement(new Placement(111-detail.width()/2, 115-detail.height()/2));
        canvas.addWidget (detail);


        TextBox title=new TextBox(3000002, StringTable.get(-24286), 11, 1, Color.WHITE);
        title.setOutlineColor(Color.BLACK);
        title.setGroup(key);
        title.addPlacement(new Placement(150-title.width()/2, 115-title.height()/2));
        canvas.addWidget(title);            

        ItemGroup list=game.getItemGroup(item);
        int offset=137+title.width()/2;

        for (Byte element:(List<Byte>) list.items) {
            artComponent= pieceArtPath(element, true);
            labelComponent = pieceLabel(element);
            detail = new ImageWidget (3000002, labelComponent, game.getSprite(artComponent), null, null, StringTable.get(-24599));
            detail.setGroup(key);
            detail.addPlacement(new Placement(offset+detail.width()/2, 115-detail.height()/2));
            canvas.addWidget (detail);
            // Each next icon overlaps the previous one by 2 pixels.
            offset+=detail.width()-2;
        }  

    } //end of drawTileDetails



    private static final String [] buttonKeys =new String [] {StringTable.get(-15598), StringTable.get(-15580), StringTable.get(-15562), StringTable.get(-15543), StringTable.get(-15524), StringTable.get(-15505)};

    private static final String [] iconKeys =new String [] {StringTable.get(2524), StringTable.get(2524), StringTable.get(2540), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524), StringTable.get(2524)};

    private static final byte [][] neighbourTable=new byte [][] {{8,1,7}, {2,3,9},{4,5,6},{7,8,1},{3,9,2},{6,4,5}};

    private static final Object nullKey=StringTable.get(-15486);
    private static final Object emptyKey=StringTable.get(-15476); 

    public static  String pieceLabel(byte codeDisplay) {

        // The code must be a valid index into the six button keys.
        return StringTable.get(-21544)+buttonKeys[codeDisplay];
    }

       

    public static String  pieceArtPath(byte item, boolean secondary) {
        // A secondary piece takes the second art suffix, and a primary piece takes the first.
        int skip=secondary?1:0;
        return StringTable.get(-17707)+labelKeys[item]+buttonLabels[skip];
    }


    private final void setHoverTile(UnitGroup newView) {
        // Only one tile is highlighted at a time: the old one is cleared before the new one is
        // set.
        if (hoverTile!=null) hoverTile.setHighlighted(false);
        hoverTile=newView;
        if (hoverTile!=null) hoverTile.setHighlighted(true);
    }




    private final void resetAllViews() {
        // Every cell view and the background are set to alpha 0.
        for (Widget child: cellViews) child.addEffect(new AlphaEffect (0, 0, false));
        backgroundLayer.addEffect(new AlphaEffect (0, 0, false));
    }



    private final void drawChildTiles(UnitGroup parent) {
        canvas.clearGroup(StringTable.get(-21385));
        if (parent!=null) {
            // The pending-move list is read under the lock on this.
            synchronized (this) {
                for (UnitGroup group:(List<UnitGroup>) parent.getPendingMoves()) {
                    // Moves without a position are skipped, because gridToPixel and the cell
                    // lookup need one.
                    if (group.getPosition()!=null) {
                        java.awt.Color rangeColor=BoardView.palette[3];
                        // A byte of -128 is half alpha (128) and -1 is full alpha (255). Only the
                        // selected slot is drawn opaque and gets a red cursor.
                        byte alphaFill=-128;
                        if (selectedSlot!=null && selectedSlot.getId()==(group.getId())) {
                            alphaFill=-1;
                            PathOverlay marker=createCursor (group.getId()+StringTable.get(-21387), StringTable.get(-21385), 2000000, java.awt.Color.RED);
                            java.awt.geom.Point2D.Double childOffset=gridToPixel(group.getPosition());
                            marker.addPlacement(new Placement(0, (int)childOffset.x, (int)childOffset.y, 255));
                        }

                        // The cell lookup must find a Tile for this position, or addCell fails on
                        // null.
                        Widget targetTile=addCell ( (Tile)cells.get (group.getPosition()), rangeColor, alphaFill, group.getId()+StringTable.get(26710) );
                        targetTile.setGroup(StringTable.get(-21385));
                        canvas.addWidget(targetTile);
                    }
                }
            }
        }
        canvas.repaint();       
    }


    public int gridDistance(Point a1, Point a2) {
            int disX = a1.x- a2.x, disY =a1.y-a2.y;
            // On this hex grid, moves where both axes change in the same direction cost the larger
            // step, and mixed directions cost the sum. For example, (0,0) to (2,1) is 2 and (0,0)
            // to (2,-1) is 3. Math.signum(0) is 0, so a pure single-axis move takes the sum
            // branch, which gives the same result.
            if (Math.signum(disX)==Math.signum(disY)) return Math.max(Math.abs(disX), Math.abs(disY));
            return Math.abs(disX)+Math.abs(disY);
    }

        private final Widget addCell (Tile cellData, java.awt.Color color, byte alpha, String label) {
            String tileGroupName=new StringBuilder(String.valueOf(cellData.position.x)).append(StringTable.get(1966)).append(cellData.position.y).append(StringTable.get(-21678)).toString();
            // Any widget already registered under this tile's name is removed before the new
            // marker is added.
            canvas.removeWidget(tileGroupName);
            java.awt.geom.Point2D.Double drawOrigin=gridToPixel(cellData.position);
            HexMarker newTile=new HexMarker(1999999, label, color);
            newTile.addPlacement(new Placement(0, (int)drawOrigin.x, (int)drawOrigin.y,1,0,alpha,false ));
            newTile.setGroup(StringTable.get(-21385));
            canvas.addWidget(newTile );
            return newTile;
        }



  
 private final void setAllTiles (boolean enabled, byte shade) {
            // Every unit's selectability is set to the given flag.
            for (Object group:unitsById.values()) {
                ((UnitGroup)group).setSelectable (enabled);  
            }
        }
         

private final void spawnPiece(String spawnerData) {
                // Fields after the split are: 0 text, 1 target group, 2 value, 3 timeout, 4 move
                // mode, 5 modifier. An empty text field hides and fades the existing marker
                // instead of making a new one.
                String [] groups=spawnerData.split(StringTable.get(1669));
                if (groups.length>1) {
                    String targetGroup=groups[1];
                    if (groups[0].equals("")) {
                        MarkerOverlay fill=(MarkerOverlay)canvas.find(targetGroup+StringTable.get(-20783));
                        if (fill!=null) {
                            fill.setShown(false);
                            fill.getTarget().clearPlacements();
                            fill.getTarget().addEffect(new AlphaEffect(500,0, true));
                        }
                    } else if (canvas.find(groups[1])!=null) {
                        // Any previous marker for this group is removed first, so each group
                        // carries at most one.
                        canvas.removeWidget(targetGroup+StringTable.get(-20783));                           
                        Integer timeout=null;
                        // The timeout is only parsed when the field passes the pattern check,
                        // which keeps new Integer from throwing on bad input.
                        if (groups.length>3 && groups[3].matches(StringTable.get(-20775))) timeout=new Integer (groups[3]);  


                        int moveMode =0;
                        if (groups.length>4) {
                            if (StringTable.get(28242).equals(groups[4])) moveMode=3;
                            else if (StringTable.get(28250).equals(groups[4])) moveMode=1;
                            else if (StringTable.get(-20768).equals(groups[4])) moveMode=2;
                        }

                        int remaining =0, health=0, rotation=0;
                        if (groups.length>5 && groups[5].matches(StringTable.get(-20761))) rotation=Integer.parseInt(groups[5]);

                        // The one modifier value goes to health in modes 0 and 2, and to remaining
                        // in modes 1 and 3.
                        if (rotation!=0) {
                           if(moveMode==0||moveMode==2)  health=rotation;
                           else remaining=rotation;
                        } 

                        EntityData target=null;
                        int baseline=0;

                        if (targetGroup.matches(StringTable.get(-20775))) {
                            // Baseline and kind are taken only when the target names a known unit
                            // id. Otherwise they stay 0 and null.
                            UnitGroup selected=(UnitGroup)unitsById.get(new Integer(targetGroup));
                            if (selected!=null) {
                                target=selected.getKind();
                                baseline=selected.getTurnsToReach();
                            }    
                        }
                        

                        DirectionArrow figure=new DirectionArrow(2999990, targetGroup+StringTable.get(-20783), groups[0], (byte)moveMode, 14,1, new Rectangle (36, 25+(moveMode==0?15:0)), target, game.getResources(), this);
                        figure.setModifiers(health, remaining);
                        
                        if (timeout!=null){
                            figure.setTimeout(timeout.intValue());
                            // A timeout of exactly 0 also zeroes the countdown.
                            if (timeout.intValue()==0) figure.setCountdown(0);
                        }
                        figure.addPlacement(new Placement(0,0));
                        figure.setGroup(targetGroup);
                        figure.setStyle(StringTable.get(-21781));
                        canvas.addWidget(figure);     
                        figure.setBaseline(baseline);

                        if (groups.length>2) {
                            // Field 2 is parsed without a check, so a non-numeric value throws
                            // NumberFormatException.
                            figure.setValue(Integer.parseInt(groups[2]));
                        }
                    }
                }
            }

       
    private final void showMessage(String message) {
        messageLabel.clearPlacements();
        if (!message.equals("")) { 

            // A message of the form "text<sep>time" is shown, then changes at the given time and
            // again at 50. A plain message just stays. An empty message is hidden at once.
            if (message.split(StringTable.get(1669)).length>1) {

                messageLabel.setText(message.split(StringTable.get(1669))[0]);
                messageLabel.addPlacement(new Placement(504, 45+messageLabel.height()/2));

                // The time field is parsed without a check, so it must be an integer.
                messageLabel.addPlacement(new Placement(Integer.parseInt(message.split(StringTable.get(1669))[1]), 504, 45+messageLabel.height()/2, 1.0f,0.0f, (byte)-1, false));
                messageLabel.addPlacement(new Placement(50, 504, 45+messageLabel.height()/2, 1.0f,0.0f, (byte)0, false));



            } else {
                messageLabel.setText (message);
                messageLabel.addPlacement(new Placement(504, 45+messageLabel.height()/2));

            }


        } else {
            messageLabel.addPlacement(new Placement(0, 504, 45+messageLabel.height()/2, 1.0f,0.0f, (byte)0, false));
        }
    }


    private final void showResult (String result) {
            canvas.find(StringTable.get(-22024)).addPlacement(new Placement(0,0,0,0,0, (byte)0, false));
            TextBox resultDisplay=(TextBox)canvas.find(StringTable.get(-21965));
            resultDisplay.setText (result);

            // These placements are centred on the frame at double scale. The last one, at 5000,
            // drops alpha to 0.
            resultDisplay.addPlacement(new Placement(0, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, (byte)-1, false));
            resultDisplay.addPlacement(new Placement(500, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, (byte)-1, false));
            resultDisplay.addPlacement(new Placement(5000, frame.getWidth()/2, frame.getHeight()/2, 2.0f,0.0f, (byte)0, true));
            // All input is turned off: mouse, key and text listeners are removed and the chat is
            // disabled.
            active=false;
            selectGroup((UnitGroup) null);
            canvas.removeMouseListener(this);
            canvas.removeMouseMotionListener(this);
            canvas.removeKeyListener(this);            
            canvas.removeWidget(StringTable.get(-23988));
            canvas.removeWidget(StringTable.get(-23255));
            messageList.setActive(false);
            inputField.setEditable(false);
        }
  
 private final void applyMove(String moveData) {
                // The format is "type<sep>duration[<sep>flag]". The third field is compared with
                // one fixed string to produce the boolean.
                byte moveType= Byte.parseByte(moveData.split(StringTable.get(16488))[0]); 
                long duration= Long.parseLong(moveData.split(StringTable.get(16488))[1]);
                if (moveData.split(StringTable.get(16488)).length>2) {
                    scheduleAction(moveType, duration, moveData.split(StringTable.get(16488))[2].equals(StringTable.get(-20789)));
                } else scheduleAction(moveType, duration, false);
                
            }


    private final void setPaused(String pauseState) {
       if (StringTable.get(2017).equals(pauseState)) {
           paused=true;
       } else if(StringTable.get(8492).equals(pauseState)) {
           paused=false;
           // Leaving pause re-runs the layout, called with -1.
           layoutPanel(-1L);
       }
    }
        



    private final void startGame(String gameState) {
        if (gameState.startsWith(StringTable.get(-21020))) {
            // The overview panel is only added when the board is larger than 2016 by 1382 pixels.
            // For example, 40 columns of 52 pixels is 2080.
            if (game.getSettings().xSize*cellWidth>2016 || game.getSettings().ySize*cellHeight>1382){
                canvas.addWidget(infoPanel);    
            }
            infoPanel.attach(this);

            hoverButton = new PathOverlay(StringTable.get(-21015), 2000000, BoardView.palette[3]);
            hoverButton.addPlacement(new Placement(0,0));
            hoverButton.setGroup(StringTable.get(-25708));
            canvas.addWidget(hoverButton);

            exitButton = new PathOverlay(StringTable.get(-21000), 2000000, java.awt.Color.WHITE);
            exitButton.setGroup(StringTable.get(-25708));
            exitButton.addPlacement(new Placement(0, 0, 0, 128));


            canvas.addWidget (exitButton);
            hintLabel = new PathOverlay(StringTable.get(-20977), 2000000, java.awt.Color.WHITE);

            hintLabel.addPlacement(new Placement(0, 0, 0, 128));
             hintLabel.setGroup(StringTable.get(-25708));
            canvas.addWidget (hintLabel);
            cancelButton = new PathOverlay(StringTable.get(-20954), 2000000, java.awt.Color.WHITE);
            cancelButton.addPlacement(new Placement(0, 0, 0, 128));
            cancelButton.setGroup(StringTable.get(-25708));
            canvas.addWidget(cancelButton);

            canvas.addMouseListener(this);
            canvas.addMouseMotionListener(this);
            canvas.addKeyListener(this);
            canvas.setHandler(this);

            hoverPanel = new ImageRow (3000010, StringTable.get(-20927));
            canvas.addWidget(hoverPanel);

            enabled=true;

            // The refresh and owner sync run only when the info panel exists.
            if (infoPanel!=null) {
                refresh();
                infoPanel.setOwnerId(currentLayer);
                infoPanel.setEnabled(active);
            }

            canvas.find(StringTable.get(-22024)).addPlacement(new Placement(0,0));
            SystemClock.signal(StringTable.get(-20915));

            //center on the first unit of the set, if there is one
            if (!overlaySet.isEmpty()) {
                // The view centres on the first unit of the set, if the set has any.
                centerOn((UnitGroup)overlaySet.iterator().next(), true);
            }

            backgroundMusic=game.getResources().getClip(StringTable.get(-20900));

            updateCounter();
            sendStartup();

            // One specific state string goes straight on to the end branch through a single
            // recursive call. Any other start state shows a centred label.
            if (!StringTable.get(-20853).equals(gameState)){
                int fWidth=frame.getWidth();
                int fHeight=frame.getHeight();
                TextBox label=(TextBox)canvas.find(StringTable.get(-21977));
                label.setText(StringTable.get(-20840));
                label.clearPlacements();
                label.addPlacement(new Placement(0, fWidth/2, fHeight/2, 1.0f,0.0f, (byte)-1, false));

            } else startGame(StringTable.get(-20811));

            return;
        }
        if (StringTable.get(-20811).equals(gameState)) {
            // Per-player labels are only drawn in game mode 1.
            if (game.getSettings().gameMode == 1) addPlayerLabels();
            gameOver=true;
            TextBox label=(TextBox)canvas.find(StringTable.get(-21977));
            label.setText(StringTable.get(-20805));
            label.clearPlacements();
            label.addPlacement(new Placement(0, 390, 390, 0.0f,0.0f, (byte)0, false));
            
            
        }



    }

    private final void addPlayerLabels () {
        Integer [] displayedPlayers = collectIds();

        // label offsets from the base point, one table per player count, starting at two players
        int [][][] layouts = {{{70, 30}, {70, 50}}, {{70, 20}, {70, 40}, {70, 60}}, {{70, 10}, {70, 30}, {70, 50}, {70, 70}},
                {{70, 5}, {70, 25}, {70, 45}, {70, 65}, {70, 85}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}, {115, 65}},
                {{15, 5}, {15, 25}, {15, 45}, {15, 65}, {15, 85}, {115, 5}, {115, 25}, {115, 45}, {115, 65}, {115, 85}}};
        int baseX=815, baseY=210;
        // Row 0 holds the two-player layout, so only 2 to 10 players are supported. Any other
        // count throws ArrayIndexOutOfBoundsException here.
        int [][] layout=layouts[displayedPlayers.length-2];

       TextBox playerLabel;
        for (int k=0; k<displayedPlayers.length; k++) {
          
            playerLabel =new TextBox(StringTable.get(-21088)+displayedPlayers[k], 3000000, StringTable.get(-21078)+(displayedPlayers[k].intValue()+1), 12,1, Color.WHITE, Color.BLACK, -1);
            playerLabel.setGroup(StringTable.get(-24183));
            playerLabel.addPlacement(new Placement(baseX+layout[k][0], baseY+layout[k][1]));
            canvas.addWidget(playerLabel);
            ImageWidget labeller = new ImageWidget(3000000, StringTable.get(-21031)+displayedPlayers[k], game.getSprite(StringTable.get(-21072)), null, null, null);
            labeller.setGroup(StringTable.get(-21088)+displayedPlayers[k]);
            labeller.addPlacement(new Placement(25+labeller.width()/2, 0));
            canvas.addWidget(labeller);
            
        }

    }
    
}
