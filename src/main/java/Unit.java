/*
 * Runs one unit's per-tick behaviour. loadStats fills its stats and identity from a six-short
 * block. updateAnimation picks a frame and a displacement from the unit's state and facing, move
 * applies that displacement against the camera's passability grid and the hero, and draw paints
 * the parts of the chosen frame from per-family tables. Behaviour branches on kind / 10, which
 * selects one of five families; each family has its own geometry, frame tables and state rules.
 * setState only queues nextState, and updateAnimation adopts it at the start of its next call and
 * resets frameTick; takeDamage applies hits, queues reaction states and, on death, grants
 * experience and a drop.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Actor {
	/**
	 * Shared by every Unit; only the first constructed Unit sets it, so an owner passed to any
	 * later constructor is ignored.
	 */
	static Game game;
	byte frame;
	/**
	 * Counts down once per draw call, and the status bar is drawn while it is positive; takeDamage
	 * sets it to 5.
	 */
	byte hitFlash;
	/**
	 * When true (families 0, 2 and 4), direction 0 is the mirrored facing; otherwise direction 2
	 * is. updateAnimation and draw both choose the x byte and the flip flag from this.
	 */
	boolean flipped;
	/**
	 * Passed as the first argument to Painter.draw for every frame part.
	 */
	byte faceIndex;
	/**
	 * Per-family frame parts indexed [kind / 10][frame]; each row is a run of 5-byte parts that
	 * draw walks.
	 */
	static byte[][][] frameData = new byte[5][][];
	/**
	 * Byte 0 of a row is the normal x anchor and byte 1 the mirrored one; the end of
	 * updateAnimation chooses between them.
	 */
	static byte[][][] anchorData = new byte[5][][];
	/**
	 * Per-family image table; draw indexes it with byte 0 of each part.
	 */
	static byte[][][] imageData = new byte[5][][];

	public Unit(Game owner) {
		if (game == null) {
			game = owner;
		}
	}

	/**
	 * Pins a 50-pixel bar to the top-right of the camera view: a full-width background, then a
	 * foreground scaled by hp / maxHp, then the name right-aligned at the view's right edge 6
	 * pixels down. Multiplying before the integer division keeps partial health visible, e.g. hp
	 * 37 of 80 gives 50 * 37 / 80 = 23 pixels.
	 */
	public void drawStatus() {
		Painter.draw((byte) 1, Camera.x + GameScreen.SCREEN_WIDTH - 51, Camera.y, 50, 5, true,
				Graphics.TOP | Graphics.LEFT, 16711680, posY + 101);
		Painter.draw((byte) 1, Camera.x + GameScreen.SCREEN_WIDTH - 51, Camera.y, 50 * hp / maxHp, 5, true,
				Graphics.TOP | Graphics.LEFT, 16776960, posY + 101);
		Painter.draw((byte) 4, name, Camera.x + GameScreen.SCREEN_WIDTH, Camera.y + 6,
				Graphics.TOP | Graphics.RIGHT, 786422, posY + 101);
	}

	/**
	 * statBlock holds x, y, kind, max hp, attack and defense in that order. kind / 10 picks the
	 * family and indexes the five-entry frame, anchor and image tables, so kind must be 0 to 49.
	 */
	public void loadStats(final short[] statBlock) {
		this.posX = statBlock[0];
		this.posY = statBlock[1];
		this.kind = (byte) statBlock[2];
		this.maxHp = statBlock[3];
		this.attack = statBlock[4];
		this.defense = statBlock[5];
		// A loaded unit starts at full health in state 9, with nextState equal to state so no
		// change is pending, facing direction 3.
		this.hp = this.maxHp;
		this.moveStep = 3;
		this.state = 9;
		this.nextState = this.state;
		this.lastDirection = 3;
		this.direction = this.lastDirection;
		this.attackDelay = 60;
		this.idleTime = 30;
		this.hitFlash = 0;
		this.frameTick = 0;
		// Families 0, 2 and 4 treat direction 0 as the mirrored facing in updateAnimation and
		// draw.
		if (this.kind / 10 == 0 || this.kind / 10 == 2 || this.kind / 10 == 4) {
			this.flipped = true;
		}
		// Kinds with no case here, such as 2 or 30, keep whatever name and faceIndex the object
		// already held.
		switch (this.kind) {
			case 0:
				this.name = "\u9ec4\u5dfe\u8d3c";
				this.faceIndex = 5;
				break;
			case 1:
				this.name = "\u5f20\u5b9d";
				this.faceIndex = 6;
				break;
			case 10:
				this.name = "\u8fd1\u536b\u519b";
				this.faceIndex = 7;
				break;
			case 11:
				this.name = "\u8463\u5e9c\u4eb2\u5175";
				this.faceIndex = 8;
				break;
			case 12:
				this.name = "\u674e\u50ac";
				this.faceIndex = 9;
				break;
			case 13:
				this.name = "\u4eb2\u536b\u5175";
				this.faceIndex = 10;
				break;
			case 20:
				this.name = "\u957f\u67aa\u5175";
				this.faceIndex = 11;
				break;
			case 21:
				this.name = "\u957f\u77db\u5175";
				this.faceIndex = 12;
				break;
			case 22:
				this.name = "\u534e\u96c4";
				this.faceIndex = 13;
				break;
			case 23:
				this.name = "\u5fa1\u6797\u519b";
				this.faceIndex = 14;
				break;
			case 31:
				this.name = "\u6b65\u5175\u5927\u5c06";
				this.faceIndex = 15;
				break;
			case 32:
				this.name = "\u6b65\u5175\u961f\u957f";
				this.faceIndex = 16;
				break;
			case 33:
				this.name = "\u989c\u826f";
				this.faceIndex = 17;
				break;
			case 34:
				this.name = "\u6587\u4e11";
				this.faceIndex = 18;
				break;
			case 40:
				this.name = "\u8881\u6f6d";
				this.faceIndex = 20;
				break;
			case 41:
				this.name = "\u8881\u7199";
				this.faceIndex = 21;
				break;
			case 42:
				this.name = "\u8881\u5c1a";
				this.faceIndex = 22;
				break;
			case 43:
				this.name = "\u8881\u7ecd";
				this.faceIndex = 19;
				break;
		}
	}

	/**
	 * Queues a change that updateAnimation adopts on its next call. A request for the current
	 * state is ignored, so it neither restarts frameTick nor replaces a queued change; for
	 * example, a second hit while already in state 14 does not restart the shake.
	 */
	public void setState(final byte next) {
		if (this.state != next) {
			this.frameTick = 0;
			this.nextState = next;
		}
	}

	public void setDirection(final byte newDirection) {
		this.direction = newDirection;
	}

	public void resetDirection() {
		// Sets direction to the shared static fallbackDirection; move calls this whenever a probe
		// or a step meets an impassable tile.
		this.direction = Unit.fallbackDirection;
	}

	/**
	 * Applies at most one axis of displacement, checked in the order dx < 0, dx > 0, dy < 0, dy >
	 * 0, so a call with both dx and dy moves only along x. Horizontal checks probe the foot at
	 * posY and the head at posY - 10, and vertical checks probe the left and right edges.
	 * Stationary states still call move(0, 0) to refresh frame geometry, run the facing probe,
	 * resolve overlap with the hero and clamp the unit to the map.
	 */
	public void move(final int dx, final int dy) {
		// Refreshes width, height and anchors for the frame updateAnimation just chose, before any
		// probe reads width.
		this.setFrame(this.frame);
		// Probes one moveStep ahead along the current facing, independent of dx and dy; if that
		// spot is blocked, the facing is reset even when the unit is not moving.
		byte stepX = 0;
		byte stepY = 0;
		switch (this.direction) {
			case 0: {
				stepX = this.moveStep;
				stepY = 0;
				break;
			}
			case 1: {
				stepX = 0;
				stepY = (byte) -this.moveStep;
				break;
			}
			case 2: {
				stepX = (byte) -this.moveStep;
				stepY = 0;
				break;
			}
			case 3: {
				stepX = 0;
				stepY = this.moveStep;
				break;
			}
		}
		if (stepX != 0) {
			if (!Unit.game.camera.isPassable(this.posX + ((stepX > 0) ? this.width : 0) + stepX, this.posY)
					|| !Unit.game.camera.isPassable(this.posX + ((stepX > 0) ? this.width : 0) + stepX,
							this.posY - 10)) {
				this.resetDirection();
			}
		} else if (stepY != 0
				&& (!Unit.game.camera.isPassable(this.posX, this.posY + ((stepY < 0) ? -10 : 0) + stepY)
						|| !Unit.game.camera.isPassable(this.posX + this.width,
								this.posY + ((stepY < 0) ? -10 : 0) + stepY))) {
			this.resetDirection();
		}
		// Leading-edge target: the right edge when moving right, the head row when moving up.
		int targetX = this.posX + ((dx > 0) ? this.width : 0) + dx;
		int targetY = this.posY + ((dy < 0) ? -10 : 0) + dy;
		// On a blocked tile, snap to the edge of the tile and turn back
		if (dx < 0) {
			if (!Unit.game.camera.isPassable(targetX, this.posY)) {
				// Snaps posX to the right edge of the blocked tile. With tileWidth 16, posX 33 and
				// dx -3, targetX 30 falls in column 1, so posX becomes 16 + 16 = 32, a move of 1
				// instead of 3.
				this.posX = (short) (targetX / Unit.game.camera.tileWidth * Unit.game.camera.tileWidth
						+ Unit.game.camera.tileWidth);
				this.resetDirection();
			} else if (!Unit.game.camera.isPassable(targetX, this.posY - 10)) {
				this.posX = (short) (targetX / Unit.game.camera.tileWidth * Unit.game.camera.tileWidth
						+ Unit.game.camera.tileWidth);
				this.resetDirection();
			} else {
				this.posX += dx;
			}
		} else if (dx > 0) {
			if (!Unit.game.camera.isPassable(targetX, this.posY)) {
				// Leaves the right edge one pixel left of the blocked tile. With tileWidth 16,
				// width 14, posX 15 and dx 3, targetX = 15 + 14 + 3 = 32 lies in column 2, so posX
				// = 32 - 14 - 1 = 17.
				this.posX = (short) (targetX / Unit.game.camera.tileWidth * Unit.game.camera.tileWidth - this.width
						- 1);
				this.resetDirection();
			} else if (!Unit.game.camera.isPassable(targetX, this.posY - 10)) {
				this.posX = (short) (targetX / Unit.game.camera.tileWidth * Unit.game.camera.tileWidth - this.width
						- 1);
				this.resetDirection();
			} else {
				this.posX += dx;
			}
		} else if (dy < 0) {
			if (!Unit.game.camera.isPassable(this.posX, targetY)) {
				// Puts the head row (posY - 10) on the first row below the blocked tile, hence the
				// + 10.
				this.posY = (short) (targetY / Unit.game.camera.tileHeight * Unit.game.camera.tileHeight
						+ Unit.game.camera.tileHeight + 10);
				this.resetDirection();
			} else if (!Unit.game.camera.isPassable(this.posX + this.width, targetY)) {
				this.posY = (short) (targetY / Unit.game.camera.tileHeight * Unit.game.camera.tileHeight
						+ Unit.game.camera.tileHeight + 10);
				this.resetDirection();
			} else {
				this.posY += dy;
			}
		} else if (dy > 0) {
			if (!Unit.game.camera.isPassable(this.posX, targetY)) {
				// Puts the foot on the last pixel row above the blocked tile.
				this.posY = (short) (targetY / Unit.game.camera.tileHeight * Unit.game.camera.tileHeight - 1);
				this.resetDirection();
			} else if (!Unit.game.camera.isPassable(this.posX + this.width, targetY)) {
				this.posY = (short) (targetY / Unit.game.camera.tileHeight * Unit.game.camera.tileHeight - 1);
				this.resetDirection();
			} else {
				this.posY += dy;
			}
		}
		// dx and dy are narrowed to byte here. Hero collision runs after the tile checks, so the
		// clamps below also bound its result.
		Unit.game.resolveCollision(this, Unit.game.hero, (byte) dx, (byte) dy);
		// Clamps x to the range 0 to map width minus width. The max runs first, so if the map were
		// narrower than the unit, the min would win.
		this.posX = (short) Math.max(0, this.posX);
		// posY stays at least 10, so the head probe at posY - 10 never goes above row 0.
		this.posX = (short) Math.min(this.posX, Unit.game.camera.mapTiles[0] * Unit.game.camera.tileWidth
				- this.width);
		this.posY = (short) Math.max(10, this.posY);
		this.posY = (short) Math.min(this.posY, Unit.game.camera.mapTiles[1] * Unit.game.camera.tileHeight - 1);
	}

	/**
	 * Width and height depend only on the family. The anchors come from this frame's anchorData row,
	 * bytes 0, 1 and 3.
	 */
	public void setFrame(final int index) {
		// Families 3 and 4 share one box, and the box size never varies with the frame.
		switch (this.kind / 10) {
			case 0: {
				this.width = 15;
				this.height = 30;
				break;
			}
			case 1: {
				this.width = 15;
				this.height = 32;
				break;
			}
			case 2: {
				this.width = 14;
				this.height = 32;
				break;
			}
			case 3: {
				this.width = 14;
				this.height = 31;
				break;
			}
			case 4: {
				this.width = 14;
				this.height = 31;
				break;
			}
		}
		this.offsetX = Unit.anchorData[this.kind / 10][index][0];
		this.offsetY = Unit.anchorData[this.kind / 10][index][1];
		this.drawYOffset = Unit.anchorData[this.kind / 10][index][3];
	}

	/**
	 * Runs one tick of the family's state machine and leaves drawX and drawY as the screen anchor
	 * that draw uses. Units with hp <= 0 are frozen. Every branch assigns frame before calling
	 * move, because move calls setFrame and the anchors must match the frame that is drawn.
	 */
	public void updateAnimation() {
		if (this.hp <= 0) {
			return;
		}
		if (this.nextState != this.state) {
			this.frameTick = 0;
			this.state = this.nextState;
		}
		// lastDirection is copied before the steer call below, so a facing change made later in
		// this call affects frame choice only on the next tick.
		if (this.direction != this.lastDirection) {
			this.lastDirection = this.direction;
		}
		// Both start at 0 each tick, so the += in most states amounts to plain assignment.
		this.drawX = 0;
		this.drawY = 0;
		byte[] shakeX = null;
		byte[] shakeY = null;
		switch (this.kind / 10) {
			case 0:
			case 1:
			case 3: {
				// Kinds 33 and 34 use steerAround, and the rest of families 0, 1 and 3 use
				// steerTowards; either runs on every living tick before the state switch.
				if (this.kind != 33 && this.kind != 34) {
					Game.steerTowards(this, Unit.game.hero);
				} else {
					Game.steerAround(this, Unit.game.hero);
				}
				switch (this.state) {
					case 9: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								break;
							}
							case 1: {
								this.frame = 3;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						++this.frameTick;
						break;
					}
					case 10: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								// frameSequence is a shared static, rebuilt on every tick before
								// it is read. frameTick indexes its four entries directly; when
								// frameTick reaches 4, state 16 is queued, which lasts 11 ticks
								// (frameTick 0 to 10) before state 9 is queued.
								Unit.frameSequence = new byte[] { 17, 19, 20, 18 };
								break;
							}
							case 1: {
								Unit.frameSequence = new byte[] { 13, 15, 16, 14 };
								break;
							}
							case 3: {
								Unit.frameSequence = new byte[] { 9, 11, 12, 10 };
								break;
							}
						}
						this.frame = Unit.frameSequence[this.frameTick];
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick == Unit.frameSequence.length) {
							this.setState((byte) 16);
							break;
						}
						break;
					}
					case 14: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								shakeX = new byte[] { 0, 0 };
								shakeY = new byte[] { -1, 0 };
								break;
							}
							case 1: {
								this.frame = 3;
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								break;
							}
							case 3: {
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX = this.posX;
						this.drawY = this.posY;
						// Two-tick offset: the first tick shifts by -1 on one axis, the second by
						// 0, and then state 9 is queued.
						this.drawX += shakeX[this.frameTick];
						this.drawY += shakeY[this.frameTick];
						if (++this.frameTick >= shakeX.length) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 16: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								break;
							}
							case 1: {
								this.frame = 3;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick > 10) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 19: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								break;
							}
							case 1: {
								this.frame = 3;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						// State 19 lasts 16 ticks: setState runs once frameTick passes 15.
						if (++this.frameTick > 15) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 23: {
						byte dx = 0;
						byte dy = 0;
						switch (this.lastDirection) {
							case 0: {
								// Walks moveStep pixels per tick along lastDirection, showing each
								// of the eight entries for one tick. frameTick wraps to 0 at 50,
								// and nothing in this case leaves state 23.
								Unit.frameSequence = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
								dx = this.moveStep;
								dy = 0;
								break;
							}
							case 1: {
								Unit.frameSequence = new byte[] { 4, 4, 3, 3, 5, 5, 3, 3 };
								dx = 0;
								dy = (byte) -this.moveStep;
								break;
							}
							case 2: {
								Unit.frameSequence = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
								dx = (byte) -this.moveStep;
								dy = 0;
								break;
							}
							case 3: {
								Unit.frameSequence = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
								dx = 0;
								dy = this.moveStep;
								break;
							}
						}
						this.frame = Unit.frameSequence[this.frameTick % Unit.frameSequence.length];
						this.move(dx, dy);
						this.drawX = this.posX;
						this.drawY = this.posY;
						if (++this.frameTick >= 50) {
							this.frameTick = 0;
							break;
						}
						break;
					}
				}
				break;
			}
			case 2: {
				// In family 2, only kind 21 uses steerAround.
				if (this.kind == 21) {
					Game.steerAround(this, Unit.game.hero);
				} else {
					Game.steerTowards(this, Unit.game.hero);
				}
				switch (this.state) {
					case 9:
					// States 9 and 16 share one body here; from state 16, state 9 is queued after
					// 11 ticks.
					case 16: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								break;
							}
							case 1: {
								this.frame = 3;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick > 10) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 10: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								// Four entries with the last three equal, so the first frame shows
								// for one tick and the second for three before state 16 is queued.
								Unit.frameSequence = new byte[] { 14, 13, 13, 13 };
								break;
							}
							case 1: {
								Unit.frameSequence = new byte[] { 11, 12, 12, 12 };
								break;
							}
							case 3: {
								Unit.frameSequence = new byte[] { 9, 10, 10, 10 };
								break;
							}
						}
						this.frame = Unit.frameSequence[this.frameTick];
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick == Unit.frameSequence.length) {
							this.setState((byte) 16);
							break;
						}
						break;
					}
					case 14: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								shakeX = new byte[] { 0, 0 };
								shakeY = new byte[] { -1, 0 };
								break;
							}
							case 1: {
								this.frame = 3;
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								break;
							}
							case 3: {
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX = this.posX;
						this.drawY = this.posY;
						this.drawX += shakeX[this.frameTick];
						this.drawY += shakeY[this.frameTick];
						if (++this.frameTick >= shakeX.length) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 19: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 6;
								break;
							}
							case 1: {
								this.frame = 3;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick > 15) {
							this.setState((byte) 9);
							break;
						}
						break;
					}
					case 23: {
						byte dx = 0;
						byte dy = 0;
						switch (this.lastDirection) {
							case 0: {
								Unit.frameSequence = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
								dx = this.moveStep;
								dy = 0;
								break;
							}
							case 1: {
								Unit.frameSequence = new byte[] { 4, 4, 3, 3, 5, 5, 3, 3 };
								dx = 0;
								dy = (byte) -this.moveStep;
								break;
							}
							case 2: {
								Unit.frameSequence = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
								dx = (byte) -this.moveStep;
								dy = 0;
								break;
							}
							case 3: {
								Unit.frameSequence = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
								dx = 0;
								dy = this.moveStep;
								break;
							}
						}
						this.frame = Unit.frameSequence[this.frameTick % Unit.frameSequence.length];
						this.move(dx, dy);
						this.drawX = this.posX;
						this.drawY = this.posY;
						if (++this.frameTick >= 50) {
							this.frameTick = 0;
							break;
						}
						break;
					}
				}
				break;
			}
			case 4: {
				Game.steerAround(this, Unit.game.hero);
				switch (this.state) {
					case 9: {
						// Family 4 always uses steerAround, and its still frames swap 3 and 6
						// relative to the other families: sideways facings use 3 and direction 1
						// uses 6.
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 3;
								break;
							}
							case 1: {
								this.frame = 6;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						// In this family state 9 never advances by itself, and frameTick is not
						// counted.
						break;
					}
					case 10: {
						byte dx = 0;
						byte dy = 0;
						switch (this.lastDirection) {
							case 0: {
								this.frame = 10;
								// Dashes at 2 * moveStep per tick (6 with the step of 3 set by
								// loadStats) for 5 ticks, then queues 16.
								dx = (byte) (this.moveStep * 2);
								dy = 0;
								break;
							}
							case 1: {
								this.frame = 11;
								dx = 0;
								dy = (byte) (-this.moveStep * 2);
								break;
							}
							case 2: {
								this.frame = 10;
								dx = (byte) (-this.moveStep * 2);
								dy = 0;
								break;
							}
							case 3: {
								this.frame = 9;
								dx = 0;
								dy = (byte) (this.moveStep * 2);
								break;
							}
						}
						this.move(dx, dy);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick == 5) {
							this.setState((byte) 16);
							break;
						}
						break;
					}
					case 14: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 3;
								shakeX = new byte[] { 0, 0 };
								shakeY = new byte[] { -1, 0 };
								break;
							}
							case 1: {
								this.frame = 6;
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								break;
							}
							case 3: {
								shakeX = new byte[] { -1, 0 };
								shakeY = new byte[] { 0, 0 };
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX = this.posX;
						this.drawY = this.posY;
						this.drawX += shakeX[this.frameTick];
						this.drawY += shakeY[this.frameTick];
						if (++this.frameTick >= shakeX.length) {
							// In family 4, states 14, 16 and 19 all lead to 23 rather than 9;
							// state 16 lasts 21 ticks (frameTick 0 to 20).
							this.setState((byte) 23);
							break;
						}
						break;
					}
					case 16: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 3;
								break;
							}
							case 1: {
								this.frame = 6;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick > 20) {
							this.setState((byte) 23);
							break;
						}
						break;
					}
					case 19: {
						switch (this.lastDirection) {
							case 0:
							case 2: {
								this.frame = 3;
								break;
							}
							case 1: {
								this.frame = 6;
								break;
							}
							case 3: {
								this.frame = 0;
								break;
							}
						}
						this.move(0, 0);
						this.drawX += this.posX;
						this.drawY += this.posY;
						if (++this.frameTick > 15) {
							this.setState((byte) 23);
							break;
						}
						break;
					}
					case 23: {
						byte dx = 0;
						byte dy = 0;
						switch (this.lastDirection) {
							case 0: {
								// Family 4 walk frames also swap: sideways facings use 3 to 5 and
								// direction 1 uses 6 to 8.
								Unit.frameSequence = new byte[] { 4, 4, 3, 3, 5, 5, 3, 3 };
								dx = this.moveStep;
								dy = 0;
								break;
							}
							case 1: {
								Unit.frameSequence = new byte[] { 7, 7, 6, 6, 8, 8, 6, 6 };
								dx = 0;
								dy = (byte) -this.moveStep;
								break;
							}
							case 2: {
								Unit.frameSequence = new byte[] { 4, 4, 3, 3, 5, 5, 3, 3 };
								dx = (byte) -this.moveStep;
								dy = 0;
								break;
							}
							case 3: {
								Unit.frameSequence = new byte[] { 1, 1, 0, 0, 2, 2, 0, 0 };
								dx = 0;
								dy = this.moveStep;
								break;
							}
						}
						this.frame = Unit.frameSequence[this.frameTick % Unit.frameSequence.length];
						this.move(dx, dy);
						this.drawX = this.posX;
						this.drawY = this.posY;
						if (++this.frameTick >= 50) {
							this.frameTick = 0;
							break;
						}
						break;
					}
				}
				break;
			}
		}
		// Chooses the x anchor: offsetY (anchor byte 1) for the mirrored facing and offsetX (byte
		// 0) otherwise, matching the x byte that draw picks for each part.
		this.drawX += this.flipped ? (this.lastDirection == 0 ? -this.offsetY : -this.offsetX)
				: (this.lastDirection == 2 ? -this.offsetY : -this.offsetX);
		this.drawY += this.drawYOffset;
	}

	/**
	 * Draws the status bar while hitFlash counts down, even after death, and then, for a living
	 * unit, every part of the current frame.
	 */
	public void draw() {
		if (this.hitFlash > 0) {
			this.drawStatus();
			--this.hitFlash;
		}
		if (this.hp <= 0) {
			return;
		}
		if (this.state == 19) {
			// Drawn only in state 19, 2 pixels left of posX and one body height above the foot.
			Unit.game.drawStunMarker(this.posX - 2, this.posY - this.height);
		}
		// Each frame part is 5 bytes: image index, x, y, mirrored x, flip flag
		for (int i = 0; i < Unit.frameData[this.kind / 10][this.frame].length; i += 5) {
			// For the mirrored facing, each part's flip flag is inverted and its x comes from byte
			// 3 instead of byte 1. For example, a flipped-family unit facing 0 with part flag 0
			// draws with flip 1 at drawX plus byte 3.
			final byte mirrored = (byte) (Unit.frameData[this.kind / 10][this.frame][i + 4] ^ 0x1);
			final byte flip = this.flipped
					? (this.lastDirection == 0 ? mirrored : Unit.frameData[this.kind / 10][this.frame][i + 4])
					: (this.lastDirection == 2 ? mirrored : Unit.frameData[this.kind / 10][this.frame][i + 4]);
			Painter.draw(this.faceIndex,
					this.drawX + Unit.frameData[this.kind / 10][this.frame][i
							+ (this.flipped ? (this.lastDirection == 0 ? 3 : 1) : (this.lastDirection == 2 ? 3 : 1))],
					this.drawY + Unit.frameData[this.kind / 10][this.frame][i + 2],
					Unit.imageData[this.kind / 10][Unit.frameData[this.kind / 10][this.frame][i]],
					Graphics.BOTTOM | Graphics.LEFT, flip, this.posY + 20);
		}
	}

	/**
	 * Every hit deals at least 1: damage = max(power - defense, 1), so power 12 against defense 15
	 * deals 1 and power 20 against defense 8 deals 12. hitFlash is set to 5 whether or not the hit
	 * kills.
	 */
	public void takeDamage(final int power, final boolean stun) {
		this.hitFlash = 5;
		final int damage = Math.max(power - this.defense, 1);
		this.hp -= damage;
		if (this.hp <= 0) {
			Game.spawnEffect(this.posX - 5, this.posY + 4, 6, 0, 0);
			Unit.game.hero.addExperience(this.maxHp);
			// (nextInt() >>> 1) is non-negative, so % 5 yields 0 to 4. The drop is kind 0 one time
			// in five and kind 1 otherwise, and its amount is maxHp plus 0 to 4.
			int dropKind = (Game.random.nextInt() >>> 1) % 5 == 0 ? 0 : 1;
			Game.spawnDrop(this.posX, this.posY, dropKind, this.maxHp + ((Game.random.nextInt() >>> 1) % 5));
			if (this.kind == 1 || this.kind == 12 || this.kind == 22 || this.kind == 33 || this.kind == 34
					|| this.kind == 40 || this.kind == 41 || this.kind == 42 || this.kind == 43) {
				// Kinds 1, 12, 22, 33, 34 and 40 to 43 zero column 7 of every spawn row; of these,
				// all but 33, 40 and 41 also call clearStage.
				for (int i = 0; i < Unit.game.camera.spawns.length; ++i) {
					Unit.game.camera.spawns[i][7] = 0;
				}
				if (this.kind == 1 || this.kind == 12 || this.kind == 22 || this.kind == 34 || this.kind == 42
						|| this.kind == 43) {
					Unit.game.clearStage();
				}
			}
		} else {
			Game.spawnEffect(this.posX - 15, this.posY - 10, 0, 0, 0);
			// The second effect receives the damage amount as its last argument.
			Game.spawnEffect(this.posX + 4, this.posY - 10, 2, 0, damage);
			// stun queues state 19, which draws a marker and lasts 16 ticks in families 0 to 3;
			// otherwise state 14 runs the two-tick shake.
			if (stun) {
				this.setState((byte) 19);
			} else {
				this.setState((byte) 14);
			}
		}
	}
}
