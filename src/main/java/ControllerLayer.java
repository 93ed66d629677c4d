/*
 * Runs menu and cinematic screens built from layer actors. Each layer's state makes it a focusable
 * menu item, a soft-key label, a timed cinematic step or a text box, and its params hold text ids,
 * neighbour ids and script or event ids. Static fields hold the shared menu state: the focused
 * layer, groups of layers that are shown or hidden together, and a table of cinematic steps. Each
 * frame, update moves animations and text, handleKey turns a key into a focus move, event or
 * script, and draw renders the sprite and its text. initGroups must run before addToGroup or
 * sendGroupEvent, and initCinematics before the cinematic calls.
 */
import javax.microedition.lcdui.Graphics;

public class ControllerLayer extends Actor
{

	/**
	 * Selects behaviour: 5 heads a group, 2 and 4 are the left and right soft-key labels, 3 is a
	 * timed cinematic step and 11 is a text box whose params[4] picks the scroll mode. For the
	 * direction keys, 0, 6, 7 and 9 move focus, 10 runs events and 1 plays scripts.
	 */
	int state;
	/**
	 * Ids of the group members in states 2 and 4, set by refreshKeyActors when a group is shown; 0
	 * means there is no such key.
	 */
	private static int leftKeyActorId;
	private static int rightKeyActorId;
	/**
	 * In text mode 6 the number of characters shown; in mode 7 the alpha that handleKey steps.
	 */
	private int charCount;
	private String text;
	/**
	 * The focused layer that handleKey acts on; set by activate and cleared by clearFocus and
	 * release.
	 */
	private static ControllerLayer activeController;
	
	/**
	 * True while a mode 0 or 1 text box is being drawn, so isInputBlocked reports input as
	 * blocked. It is reset at the start of each text-box draw and at the end of sendGroupEvent.
	 */
	private static boolean drawing;
	/**
	 * When false, keys 11 and 5 confirm only through the left soft-key path.
	 */
	public static boolean allowRepeat = true;
	
	/**
	 * Current row of groupIds and groupMembers; -1 until the first group head is added.
	 */
	private static int groupIndex = -1;
	private static int memberIndex;
	static int mainMenuScript = 0;
	static int debriefScript;
	static int pauseEvent;
	static int gameOverEvent;
	static int eventId;
	private static int cinematicGroup;
	private static int cinematicIndex;
	/**
	 * Holds 40 group ids and, for each group, up to 40 member ids, ended by the first 0.
	 */
	private static int[] groupIds;
	private static int[][] groupMembers;
	/**
	 * Rows of 8 ints: column 1 is a text id used when a state-11 box is shown, and columns 2
	 * onward are the actor ids of successive steps, where 0 ends the sequence.
	 */
	private static int[][] cinematicTable;
	/**
	 * Ids whose position in this array ties them to stage unlocking; see isSkipped.
	 */
	public static int[] skipActorIds;
	/**
	 * Item that activate bypasses while no stage is unlocked.
	 */
	static int focusId;
	static int mode;	// menu entry mode: 104 boot, 101 main menu, 102 debrief, 103 back to menu
	static boolean firstRun = true;
	/**
	 * Text position of a state-11 box, moved on each update by the scroll modes.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Layout from Sprite.wrapText: entry 0 is the line count, followed by two entries per line.
	 */
	private short[] textLayout;
	/**
	 * ACTOR_FLAG_VISIBLE and ACTOR_EVENT_SHOW share the value 8, so the show event and the visible
	 * flag use the same bit.
	 */
	private static int ACTOR_FLAG_VISIBLE = 8;
	private static int ACTOR_EVENT_REMOVE = 64;
	private static int ACTOR_EVENT_SHOW = 8;

	public static Actor create(int id, int layerIndex, int[] data)
	{
		ControllerLayer build = new ControllerLayer();
		build.setupFrom(id, data);
		Actor.insertIntoLayer(build, layerIndex);
		return build;
	}

	/**
	 * Runs once per frame: the updated flag stops a second call, and disabled or hidden layers do
	 * nothing. States 1, 2 and 4 only advance animations. A state-11 box also moves its text by
	 * params[5] per frame, in the mode given by params[4].
	 */
	public final void update()
	{
		if (updated) {
			return;
		}
		updated = true;
		if (isDisabled()) {
			return;
		}
		if (hasFlag(ACTOR_FLAG_VISIBLE)==false){
			return;
		}

		advanceAnimations();
		switch(state) {
			case 1:
			case 2:
			case 4:     return;
			case 11:
				ControllerLayer controller = this;
				int textId = super.params[0];
				int width = super.params[1];
				int height = super.params[2];
				int scrollSpeedX = super.params[5];
				int scrollMode = super.params[4];
				if (controller.text == null) {
					StringBuffer errorBuffer = new StringBuffer();
					errorBuffer.append("controller layerid:").append(controller.id).append(" can't get text from textid:").append(textId);
				}

                                Sprite text = GameScreen.sprites[5];
                                text.measureString(controller.text, null);
                                int widthTag = Sprite.lastWidth;
                                // Mode 1 scrolls left. Once the measured width plus offsetX lies
                                // left of screenX, the text restarts at the right edge of the box,
                                // screenX + params[1].
                                if (scrollMode == 1) {
                                        if (widthTag + controller.offsetX < controller.screenX) {
                                                controller.offsetX = controller.screenX + width;
                                        }
                                        controller.offsetX -= scrollSpeedX;
                                } else if (scrollMode == 0) {
                                        // Mode 0 scrolls up in the same way, using
                                        // computeTextHeight, and restarts below the box at screenY
                                        // + params[2].
                                        if (controller.computeTextHeight() + controller.offsetY < controller.screenY) {
                                                controller.offsetY = controller.screenY + height;
                                        }
                                        controller.offsetY -= scrollSpeedX;
                                } else if (scrollMode == 6) {
                                        // Mode 6 reveals text over time. With elapsedMillis 2000
                                        // and params[5] 5, 2000/5/100 gives 4 characters. The
                                        // count is clamped to 1..length so the substring in draw
                                        // stays in range.
                                        controller.charCount = GameScreen.elapsedMillis/scrollSpeedX/100;
                                        if (controller.charCount > controller.text.length()) {
					controller.charCount = controller.text.length();
                                        }
                                        if (controller.charCount <= 0) {
                                                controller.charCount = 1;
                                        }
				}
                }
        }

	/**
	 * Lines times line height, plus the gaps between lines. For example, 3 lines of height 12 with
	 * spacing 2 give 36 + 4 = 40.
	 */
	private int computeTextHeight() {
		return textLayout[0]*GameScreen.sprites[5].getLineHeight()+(textLayout[0]-1)*GameScreen.sprites[5].getLineSpacing();
	}

	/**
	 * Reads one key and acts on it, handling the soft keys first and then the focused layer's
	 * state. It returns after the first action, so one key causes at most one move, event or
	 * script.
	 */
	public static void handleKey() {
		int keyCode;
		if ((keyCode = Display2.getKey()) > 0) {
			StringBuffer buf1 = new StringBuffer();
			buf1.append("*************keyCode:").append(keyCode).append(" lkid:").append(leftKeyActorId).append(" rid:").append(rightKeyActorId);
		}
		// Set when the left soft key fired but had no script of its own; it then confirms the
		// focused item as keys 11 and 5 do.
		int leftDown = 0;
		// Key 18 triggers the left soft key, as do keys 11 and 5 when the key's label text id
		// params[1] is not negative. If the key has a params[6] script, that script plays.
		if (leftKeyActorId > 0 && (keyCode == 18||
					                       ((keyCode == 5)||(keyCode == 11)) &&
					                       ((ControllerLayer)Actor.findByIdLayer1(leftKeyActorId)).params[1] > -1)){
			leftDown = 1;
			ControllerLayer leftActor = (ControllerLayer)Actor.findByIdLayer1(leftKeyActorId);
			if(leftActor.params[6] > 0){
				playLayer(leftActor,6);
				return;
			}
		}else if(keyCode == 19 && rightKeyActorId > 0){
			ControllerLayer rightActor = (ControllerLayer)Actor.findByIdLayer1(rightKeyActorId);
			if (rightActor.params[6]>0){
				GameScreen.runEvent(
                                         GameScreen.findEvent(rightActor.params[6]));
				return;
			}
		}

		if (activeController == null) {
			return;
		}
		if(activeController.hasFlag(ACTOR_FLAG_VISIBLE)==false){
			return;
		}
		switch(activeController.state) {
			case 3:
			// advance once the animation has finished and the delay has passed
                        if ((activeController.renderer==null||
                             activeController.renderer.isDone())&&
			    GameScreen.elapsedMillis>activeController.params[7]) {
				// Reads the next step id from the current cinematic row. A positive id hides this
				// step and shows the next; otherwise this step is hidden and its own slot-6 script
				// plays.
				boolean activateNext = false;
				if (cinematicTable != null&&cinematicTable[cinematicGroup]!=null) {
                                        int nextId;
                                        if ((nextId = cinematicTable[cinematicGroup][2+cinematicIndex]) > 0 ) {
                                                activeController.handleEvent(ACTOR_EVENT_REMOVE);
                                                advanceCinematic(nextId);
                                                activateNext = true;
                                        }
				}
				if(activateNext==false){
                                        activeController.handleEvent(ACTOR_EVENT_REMOVE);
                                        playLayer(activeController,6);
                                        return;
				}
			}
			break;
			// Navigation items: the four direction keys follow the neighbour ids in params[2..5].
			// Confirm plays the slot-6 script for state 0 and runs the slot-6 event for the other
			// states.
			case 0:
			case 6:
			case 7:
			case 9:
                        if (keyCode == 8 || keyCode == '\001') {
                                moveFocus(2);
                                return;
                        } else if(keyCode == 14 || keyCode == '\002') {
                                moveFocus(3);
                                return;
                        } else if(keyCode == 10 || keyCode == '\003') {
                                moveFocus(4);
                                return;
                        } else if(keyCode == 12 || keyCode == '\004') {
                                moveFocus(5);
                                return;
                        } else if ((allowRepeat&&
			   (keyCode == 11||keyCode == 5))||
			    leftDown==1) {
                                if (activeController.state==0) {
					playLayer(activeController,6);
                                } else {
					runItemEvent(6);
                                }
				return;
                        }
			break;
			// State 10 runs the event in params[2..6] that matches the key, instead of moving
			// focus.
			case 10:
			if(keyCode == 8 || keyCode == '\001') {
				runItemEvent(2);
				return;
			} else if(keyCode == 14 || keyCode == '\002') {
				runItemEvent(3);
				return;
			} else if(keyCode == 10 || keyCode == '\003') {
				runItemEvent(4);
				return;
			} else if(keyCode == 12 || keyCode == '\004') {
				runItemEvent(5);
				return;
			} else if ((allowRepeat&&
				    (keyCode == 11||keyCode==5))||
				  leftDown==1) {
				runItemEvent(6);
				return;
			}
			break;
			// State 1 plays the script in params[2..6] that matches the key.
			case 1:
			if(keyCode == 8 || keyCode == '\001') {
				playLayer(activeController,2);
				return;
			} else if(keyCode == 14 || keyCode == '\002') {
				playLayer(activeController,3);
				return;
			} else if(keyCode == 10 || keyCode == '\003') {
				playLayer(activeController,4);
				return;
			} else if(keyCode == 12 || keyCode == '\004') {
				playLayer(activeController,5);
				return;
			} else if ((allowRepeat&&
				    (keyCode == 11||keyCode == 5))||
				   leftDown==1) {
				playLayer(activeController,6);
				return;
			}
			break;
			// State 8 reacts only to keys 11 and 5.
			case 8:
			if((keyCode == 11 || keyCode == 5)) {
				playLayer(activeController,6);
				return;
			}
			break;
			// Runs on every call whatever the key. Modes 1 and 0 end once the text has fully
			// passed the left or top edge; the box then hides and plays its slot-6 script.
			case 11:
			int mode = activeController.params[4];
                        // Uses the width from the most recent measureString call, which update
                        // makes for state-11 layers.
                        int width = Sprite.lastWidth;
                        if (mode == 1) {
                                if (width + activeController.offsetX < activeController.screenX) {
                                        activeController.handleEvent(ACTOR_EVENT_REMOVE);
                                        playLayer(activeController,6);
					return;
                                }
                        } else if (mode == 0) {
                                if (activeController.computeTextHeight() + activeController.offsetY < activeController.screenY) {
                                        activeController.handleEvent(ACTOR_EVENT_REMOVE);
                                        playLayer(activeController,6);
					return;
                                }
                        } else if (mode == 7) {
                                activeController.charCount += activeController.params[5];
                                if (activeController.charCount > 255) {
                                        activeController.charCount = 255;
                                        activeController.params[5] = -activeController.params[5];
					return;
				} else if(activeController.charCount < 0){
                                        playLayer(activeController,6);
					return;
				}
			}
			break;
                        default:
                        return;
                }
	}

	/**
	 * Reports true during a text-box draw, a screen animation or a dialog, when nothing is
	 * focused, and when the focused layer is a timed step (3), a key-wait item (8) or a text box
	 * in mode 0, 1 or 7.
	 */
	public static boolean isInputBlocked() {
		if (drawing) {
			return true;
		}
		if (GameScreen.isAnimating()) {
			return true;
		}
		if (GameScreen.hasDialog()) {
			return true;
		}
		if (activeController == null) {
			return true;
		}
                if(activeController.state==11) {
                    int mode=activeController.params[4];
                    if(mode==1||mode==0||mode==7) {
                        return true;
                                }
		} else if(activeController.state==8) {
			return true;
		} else if (activeController.state == 3) {
                        return true;
                }
                return false;
        }

	/**
	 * Runs the event whose id is in the focused layer's params[index]; ids of 0 or less are
	 * ignored.
	 */
	private static void runItemEvent(int index) {
                int eventId;
                if ((eventId=
		     activeController.params[index])>0) {
			GameScreen.runEvent(GameScreen.findEvent(eventId));
                        GameScreen.repaintNeeded = true;
                }
        }

	/**
	 * Starts the script whose id is in layer.params[index], found through GameScreen.findScript;
	 * an id of 0 or less does nothing.
	 */
	private static void playLayer(ControllerLayer layer,int index) {
                if(layer.params[index]<=0) {
                        StringBuffer errorBuffer = new StringBuffer();
			errorBuffer.append("would playing cinematic id is <=0,is from actor:")
                            .append(activeController.id);
                        return;
                }
		int layerId;
                if ((layerId=
                     GameScreen.findScript(layer.params[index]))<0) {
                        StringBuffer errorBuffer = new StringBuffer();
			errorBuffer.append("no find layer id:").append(
			        layer.params[index]).append(" in m_cinematicIdList");
                }
                GameScreen.startScript(layerId);
		GameScreen.repaintNeeded = true;
        }

	/**
	 * Scans the current group's members up to the first 0 id. The last member in state 2 becomes
	 * the left key and the last in state 4 the right key. Both are reset to 0 first, so a group
	 * without them clears the keys.
	 */
	private static void refreshKeyActors() {
                leftKeyActorId = 0;
                rightKeyActorId = 0;
                for (int i = 0;
		     i<groupMembers[groupIndex].length
			&&groupMembers[groupIndex][i]>0;
		     i++) {
			ControllerLayer lg;
			int memberId =
			        groupMembers[groupIndex][i];
			if ((lg=
			            (ControllerLayer)Actor
			             .findByIdLayer1(memberId))==null) {
			} else if(lg.state==2) {
				leftKeyActorId = lg.id;
			} else if(lg.state==4) {
                                rightKeyActorId = lg.id;
                        }
                }
        }

	/**
	 * Moves focus to the neighbour id in params[index]. A missing neighbour, or one that isSkipped
	 * rejects, leaves focus unchanged.
	 */
	private static void moveFocus(int index) {
		int nextId;
                if ((nextId=
                     activeController.params[index])<=0) {
                        StringBuffer errorBuffer = new StringBuffer();
			errorBuffer.append("next actor id is <= 0,is from actor:")
                            .append(activeController.id);
                        return;
                }
                ControllerLayer lg;
		if ((lg=
		     (ControllerLayer)Actor
		      .findByIdLayer1(nextId))==null||
		    isSkipped(lg.id)) {
                } else {
			activate(lg,index);
			GameScreen.repaintNeeded = true;
		}
	}

	/**
	 * Draws the sprite, then text. State 3 draws nothing more, state 11 draws its text clipped to
	 * a params[1] by params[2] box, and other states draw a centred label. Soft-key labels (states
	 * 2 and 4) are not drawn during a screen animation.
	 */
	public final void draw()
	{
		if (isDisabled()) {
			return;
		}
		if (hasFlag(ACTOR_FLAG_VISIBLE)==false) {
			return;
		}
		if(GameScreen.isAnimating()&&
		   (state==4||
		    state==2)) {
			return;
                }
                updatePosition();
		if (renderer!=null) {
			renderer.sprite.setPalette(animState);
                        renderer.setPosition(screenX,screenY);
                        renderer.draw();
                }
                ControllerLayer layer;
		Graphics g = Display2.graphics;
                if (state==3) {
		} else if((layer = this).state==
			  11) {
			int textId;
			textId = super.params[0];
			int width;
			width = super.params[1];
			int height;
			height = super.params[2];
			int scrollMode = super.params[4];
			ControllerLayer.drawing = false;
			g.setClip(layer.screenX, layer.screenY,
				width, height);
			if (layer.text == null) {
				StringBuffer errorBuffer = new StringBuffer();
				errorBuffer.append("controller layerid:")
					.append(layer.id)
					.append(" can't get text from textid:")
					.append(textId);
			}
			GameScreen.sprites[5].setPalette(7);
                        // Text placement by mode: 1 draws one line at offsetX with y at half the
                        // box height. 0 and 4 start at the box's horizontal centre at offsetY, and
                        // 3 at offsetX, half a box height below offsetY. 5 to 7 start at the box
                        // centre, and 2 and any other value at offsetX, offsetY.
                        if (scrollMode==1) {
				ControllerLayer.drawing = true;
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                text.drawString(g, text1, layer.offsetX, height>>1, 6, true);
                        } else if(scrollMode==0) {
				ControllerLayer.drawing = true;
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                short[] textLayout;
                                textLayout = layer.textLayout;
  				text.drawWrapped(g, text1,
					textLayout,
					layer.offsetX + (width>>1),
					layer.offsetY,
					0,
					-1,
					17,
					-1);
			} else if(scrollMode==2) {
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                short[] textLayout;
				textLayout = layer.textLayout;
				text.drawWrapped(g, text1,
                                        textLayout,
                                        layer.offsetX,
					layer.offsetY,
				      0,
				      -1,
                                    20,
                                    -1);
			} else if(scrollMode==3) {
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                short[] textLayout;
                                textLayout = layer.textLayout;
                                text.drawWrapped(g, text1,
                                        textLayout,
                                    layer.offsetX,
					layer.offsetY + (height>>1),
                                      0,
                                      -1,
                                 6,
                                 -1);
			} else if(scrollMode==4) {
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                short[] textLayout;
				textLayout = layer.textLayout;
                                text.drawWrapped(g, text1,
				textLayout,
                                    layer.offsetX + (width>>1),
                                    layer.offsetY,
				0,
				-1,
				17,
				-1);
			} else if(scrollMode==5) {
				Sprite text = GameScreen.sprites[5];
				String text1 = layer.text;
				short[] textLayout;
				textLayout = layer.textLayout;
				text.drawWrapped(g, text1,
				textLayout,
                                    layer.offsetX + (width>>1) ,
                                    layer.offsetY + (height>>1),
				0,
				-1,
				3,
				-1);
			} else if(scrollMode==6) {
				// Mode 6 wraps only the first charCount characters each frame and replaces
				// textLayout with the layout of that prefix.
				String text = layer.text.substring(0,layer.charCount);
				layer.textLayout = GameScreen.sprites[5].wrapText(text,width);
				Sprite text1 = GameScreen.sprites[5];
				short[] textLayout;
                                textLayout = layer.textLayout;
                                text1.drawWrapped(g, text,
				textLayout,
                                    layer.offsetX + (width>>1),
                                    layer.offsetY + (height>>1),
                                0,
                                -1,
                                3,
                                 -1);

                        } else if(scrollMode==7) {
                                GameScreen.sprites[5].setPalette(7);
				// Mode 7 draws with charCount as alpha, then resets the alpha afterwards.
				GameScreen.sprites[5].setAlpha(layer.charCount);
                                Sprite text = GameScreen.sprites[5];
                                String text1 = layer.text;
                                short[] textLayout;
                                textLayout = layer.textLayout;
                                text.drawWrapped(g, text1,
				textLayout,
                                    layer.offsetX + (width>>1),
                                    layer.offsetY + (height>>1),
				0,
				-1,
				3,
				-1);
				GameScreen.sprites[5].resetAlpha();
			} else {
				Sprite text = GameScreen.sprites[5];
				String text1 = layer.text;
				short[] textLayout;
				textLayout = layer.textLayout;
                                text.drawWrapped(g, text1,
				textLayout,
                                    layer.offsetX,
                                    layer.offsetY,
				0,
				-1,
                                    20,
                                    -1);
			}
			// Restores the full-screen clip after the box is drawn.
			g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		} else {
                        // Labels take their text id from params[1]; a negative id draws no label.
                        int textId;
			if ((textId=
			     super.params[1])>=0) {
                                String text = Display2.getString(textId);
				if (text == null) {
					StringBuffer errorBuffer = new StringBuffer();
					errorBuffer.append("controller layerid:").append(layer.id).append(" can't get text from textid:").append(textId);
				}
                                // States 6 and 7 append ':' and string 20 or 21, depending on the
                                // sound or vibrate setting.
                                if(layer.state==6) {
                                        int id=GameScreen.soundOn?
                                                20:21;
					text = (new StringBuffer())
						.append(text).append(":")
                                     .append(Display2.getString(id)).toString();
				} else if(layer.state==7) {
                                        int id=GameScreen.vibrateOn?
                                                20:21;
					text = (new StringBuffer())
						.append(text).append(":")
					.append(Display2.getString(id)).toString();
				}
				// Palette choice: text id 57 uses palette 3, the focused item 6 and other items 7.
				// Skipped items switch to 5 and soft-key labels to 1; each later check overrides
				// the earlier ones.
				if (textId==57) {
					GameScreen.sprites[5].setPalette(3);
				} else  if (layer==activeController) {
					GameScreen.sprites[5].setPalette(6);
				} else {
					GameScreen.sprites[5].setPalette(7);
                                }
                                if (isSkipped(layer.id)||isSkipped2(layer.id)) {
					GameScreen.sprites[5].setPalette(5);
				}
				if(layer.state==2||layer.state==4) {
					GameScreen.sprites[5].setPalette(1);
                                }
                                Sprite text1 = GameScreen.sprites[5];
                                text1.drawString(g, text, layer.screenX, layer.screenY, 3, true);
                        }
                }
        }

	/**
	 * Converts posX and posY to screenX and screenY through GameScreen.toInt. draw calls it before
	 * rendering, and the state-11 show path calls it before setting offsets.
	 */
	private void updatePosition() {
		screenX = GameScreen.toInt(posX);
		screenY = GameScreen.toInt(posY);
	}

	/**
	 * Clears the removed bit and sets the visible bit.
	 */
	public final void show()
	{
		setFlag(ACTOR_EVENT_REMOVE, false);
		setFlag(ACTOR_FLAG_VISIBLE, true);
	}

	/**
	 * Remove clears visibility and sets the removed bit, and show does the reverse; any other
	 * value is set as a flag bit. A state-11 layer then rebuilds its text on show or clears it on
	 * remove.
	 */
	public final void handleEvent(int event)
	{
		if (event == ACTOR_EVENT_REMOVE) {
			setFlag(ACTOR_EVENT_REMOVE, true);
			setFlag(ACTOR_FLAG_VISIBLE, false);
		} else if (event == ACTOR_EVENT_SHOW) {
			show();
                } else {
			setFlag(event, true);
		}
                int _event=event;
		ControllerLayer lg;
                switch((lg = this).state) {
                case 11:
                        if(_event==ACTOR_EVENT_SHOW) {
				ControllerLayer layer = lg;
				int textId = super.params[0];
				int width = super.params[1];
				int height = super.params[2];
				layer.updatePosition();
				// Start positions: the box's top-left, except that mode 0 starts below the box and
				// mode 1 to its right, so the text scrolls in. charCount starts at 1 for modes 6
				// and 7.
				layer.offsetX = layer.screenX;
				layer.offsetY = layer.screenY;
				layer.charCount = 1;
				if(super.params[4]==0) {
					layer.offsetY = layer.screenY + height;
                                } else if (super.params[4]==1) {
                                        layer.offsetX = layer.screenX + width;
				}
                                if(textId>=0) {
                                   int textId_=textId;
					String text;
					// When the id matches row 0's text id, the text comes from the current
					// cinematic row's text id, formatted with the MIDlet-Version application
					// property.
					if (cinematicTable!=null&&
					    cinematicTable[0] != null&&
					    textId_ == cinematicTable[0][1]){
						text = Display2.formatText(
						Display2.getString(cinematicTable[cinematicGroup][1]),
						JMIDlet.instance.getAppProperty("MIDlet-Version"));
					} else {
						// Other ids use their string as is, with a result line appended for ids
						// 199, 200, 202 and 205. For 199, resultValues[1] 12, rewardTable[1] 50
						// and resultValues[2] 600 append 12X50=600.
						text = (new StringBuffer())
						               .append(Display2.getString(textId_)).append(
						        textId_==199?
						       (new StringBuffer())
						          .append(GameScreen.resultValues[1])
							 .append("X")
						   .append(GameScreen.rewardTable[1])
					  .append("=")
						   .append(GameScreen.resultValues[2])
					.toString():
				textId_==200?
	(new StringBuffer())
	.append(GameScreen.resultValues[3])
	.append("X")
	 .append(GameScreen.stageBonusRate).append("=")
	 .append(GameScreen.resultValues[4])
	 .toString():
	textId_==202?

	(new StringBuffer())
	 .append(GameScreen.resultValues[5])
	 .append("X")
	 .append(GameScreen.resultBonus)
	 .append("=")
	 .append(GameScreen.resultValues[6]).toString():
	textId_==205?
				      (new StringBuffer())
				.append(GameScreen.resultValues[0]).append("").toString():
				       "").toString();
					}
					layer.text = text;
					// Keeps only the used part of the layout, the count plus two entries per line;
					// 3 lines give an array of 7.
					short[] textLayout = GameScreen.sprites[5].wrapText(layer.text,width);
					layer.textLayout = new short[(textLayout[0]<<1)+1];
					System.arraycopy(textLayout, 0, layer.textLayout, 0, layer.textLayout.length);
				}
				return;
			}
			// Remove drops the text and layout, so the next show rebuilds them.
			if (_event==ACTOR_EVENT_REMOVE) {
				ControllerLayer layer = lg;
				layer.text = null;
				layer.textLayout=null;
				layer.offsetX=0;
				layer.offsetY=0;
			}
		}
	}

	/**
	 * Focuses a layer after clearing the old focus. While no stage is unlocked, the focusId item
	 * is passed over: focus goes to that item's own neighbour in the same slot, or in slot 3 when
	 * slot is -1. Items other than timed steps, text boxes and key-wait items switch to their
	 * focused animation params[7] when it is not negative.
	 */
	public static void activate(ControllerLayer layer,int slot) {
        if(layer==null)
            return;
        clearFocus();
        ControllerLayer actor=layer;
	if (isSkipped2(layer.id)) {
		actor=
	     (ControllerLayer)
	      Actor.findByIdLayer1(
        layer.params[slot==-1?3:slot]);
	}
	activeController = actor;
        if (actor.state==3||
	    actor.state==11||
	    actor.state==8){
        } else if (actor.params[7]>=0) {
		actor.renderer.setAnimation(actor.params[7],-1);
	}
    }

	/**
	 * Returns the focused layer to its normal animation params[0], if it has a renderer and that
	 * id is not negative, then drops focus.
	 */
	public static void clearFocus()
	{
		if (activeController == null) {
			return;
		}
		if (activeController.renderer!=null&&activeController.params[0]>=0){
			activeController.renderer.setAnimation(activeController.params[0],-1);
        }
		activeController = null;
	}

	/**
	 * Builds groups in the order layers are added: a state-5 layer opens the next group row and
	 * later layers join it. initGroups must have run, and a head must come before its members.
	 */
	public static void addToGroup(ControllerLayer layer)
	{
		if (layer.state == 5) {
			groupIndex++;
			groupIds[groupIndex] = layer.id;
			memberIndex = 0;
		} else {
			groupMembers[groupIndex][memberIndex++] = layer.id;
		}
	}

	/**
	 * Zeroes only the rows that have a nonzero group id, then restarts filling at row -1.
	 */
	public static void clearGroups()
	{
		for (int i = 0; i < 40; i++) {
			if (groupIds[i]!=0) {
				int l = groupMembers[i].length;
				for (int j = 0; j < l; j++) {
					groupMembers[i][j] = 0;
				}
				groupIds[i] = 0;
			}
		}
		groupIndex = -1;
		memberIndex = 0;
	}

	// frees the menu state: groups, focus and soft-key items
	public static void release()
	{
		clearGroups();
		activeController = null;
		leftKeyActorId = 0;
		rightKeyActorId = 0;
	}

	/**
	 * Allocates 40 groups, each with 40 member slots.
	 */
	public static void initGroups()
	{
		groupIds = new int[40];
		groupMembers = new int[40][];
		for (int i = 0; i < 40; i++) {
			groupMembers[i] = new int[40];
		}
		groupIndex = -1;
		memberIndex = 0;
	}

	/**
	 * Sends the event to the head groupId and to its members up to the first 0, and makes that
	 * group current. A positive defaultActor is then focused. On show, the timer is reset and the
	 * soft-key ids are read from this group.
	 */
	public static void sendGroupEvent(int groupId, int event, int defaultActor)
	{
		int found = -1;
		for (int i = 0; i < 40; i++) {
			if (groupIds[i] == groupId) {
				found = i;
				break;
			}
		}
		if (found < 0) {
			return;
		}
		groupIndex = found;
		ControllerLayer lg;
		lg = (ControllerLayer)Actor.findByIdLayer1(groupId);
		lg.handleEvent(event);
		if (groupMembers[found] != null) {
			for(int i = 0;
			    i<groupMembers[found].length
			       &&groupMembers[found][i]>0;
			    i++) {
				ControllerLayer lg2 =
				        (ControllerLayer)Actor
				         .findByIdLayer1(groupMembers[found][i]);
				lg2.handleEvent(event);
				StringBuffer errorBuffer = new StringBuffer();
				errorBuffer.append(event==ACTOR_EVENT_SHOW?"\ufffd\ufffd\u02be\ufffd\ufffd":"\ufffd\ufffd\ufffd\ufffd").append("id:").append(lg2.id).append(" \ufffd\ufffd\ufffd\u0363\ufffd").append(lg2.state);
                        }
                        if (defaultActor>0) {
				ControllerLayer lg2 =
				        (ControllerLayer)Actor
				         .findByIdLayer1(defaultActor);
				if (lg2==null) {
                                } else {
					activate(lg2,-1);
                                }
                        }
                }
                if (event==ACTOR_EVENT_SHOW) {
			GameScreen.elapsedMillis = 0;
			refreshKeyActors();
			GameScreen.repaintNeeded = true;
		}
		ControllerLayer.drawing = false;
	}

	public static ControllerLayer getActor(int actorId)
	{
		return(ControllerLayer)Actor.findByIdLayer1(actorId);
	}

	/**
	 * True when the id sits at a locked position in skipActorIds. In the full version, positions
	 * above unlockedStage are locked; otherwise positions 2 and up are. With unlockedStage 1, the
	 * full version allows positions 0 and 1.
	 */
	private static boolean isSkipped(int actorId)
	{
		if (ControllerLayer.skipActorIds == null) {
			return false;
		}
		for (int i = 0; i < ControllerLayer.skipActorIds.length; i++) {
			if (actorId==skipActorIds[i]) {
				if(GameScreen.fullVersion) {
					if (i>GameScreen.unlockedStage) {
						return true;
					}
                                } else {
					if (i>=2) {
						return true;
					}
                                }
                        }
                }
                return false;
        }

	/**
	 * True for the focusId item until unlockedStage is above 0.
	 */
	private static boolean isSkipped2(int actorId)
	{
		if(actorId==focusId&&GameScreen.unlockedStage<=0) {
			return true;
                }
                return false;
	}

	/**
	 * Allocates 4 cinematic rows of 8 ints and selects row 0.
	 */
	public static void initCinematics()
	{
		cinematicGroup = 0;
		cinematicTable = new int[4][];
		for (int i = 0; i < 4; i++) {
			cinematicTable[i] = new int[8];
		}
	}

	/**
	 * Copies the first 8 values into the given row.
	 */
	public static void setCinematicRow(int row, int[] values)
	{
		for (int j = 0; j < 8; j++) {
			cinematicTable[row][
			    j] = values[j];
		}
	}

	/**
	 * Resets the step index and shows the row's first step, from column 2.
	 */
	public static void startCinematic(int groupId)
	{
		cinematicIndex=0;
		cinematicGroup=groupId;
		int nextId =
		        cinematicTable[groupId][2 + cinematicIndex];
		advanceCinematic(nextId);
	}

	/**
	 * Shows and focuses the step actor, moves to the next column and restarts the timer that state
	 * 3 compares with params[7]. The index stops at 4, so column 6 is the last one read.
	 */
	private static void advanceCinematic(int nextActorId)
	{
		ControllerLayer lg =
		        (ControllerLayer)Actor
		         .findByIdLayer1(nextActorId);
		lg.show();
		activate(lg,-1);
		cinematicIndex++;
		GameScreen.elapsedMillis = 0;
		if (cinematicIndex > 4) {
			cinematicIndex = 4;
		}
	}

	/**
	 * Maps T, Y and X, in either case, to 1, 2 and 3; null or any other string gives 0.
	 */
	public static int parseTypeCode(String val)
	{
		if (val == null) {
			return 0;
		} else if(val.toUpperCase().equals("T")) {
			return 1;
		} else if(val.toUpperCase().equals("Y")) {
			return 2;
                } else if (val.toUpperCase().equals("X")) {
			return 3;
                }
                return 0;
        }
}
