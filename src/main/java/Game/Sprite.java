package Game;

import javax.microedition.lcdui.Graphics;

/**
 * This class is responsible for game objects.
 */
public final class Sprite
{
	/** The sprite type. */
	public byte type;

	/** The sprite state. */
	public int state;

	/** The animation. */
	public Animation animator;

	/** The sprite position. */
	public int x, y;

	/** The sprite velocity. */
	public int speedX, speedY;

	/** The sprite bounds. */
	public int minX, maxX;

	/** The sprite parameters. */
	public byte[] limits;

	/** The sprite flags. */
	public int flags;

	/** The sprite hotspot. */
	public int hitOffsetX, hitOffsetY;

	/** The sprite dimension. */
	public int hitWidth, hitHeight;

	/** The sprite reach. */
	public int reach;

	/** The state deadline time. */
	private long stateDeadline;

	/** The sprite pose. */
	public int pose;

	/** The home horizontal position. */
	public int homeX;

	/** The frame delay. */
	public int waitTimer;

	/** The invincibility time. */
	public byte flashTimer;

	/** The saved player position. */
	public static int savedX, savedY;

	/** The saved player flags. */
	public static int savedFlags;
	/** Whether the swordsman parries the player's strike. */
	public static boolean strikeParried;

	/** Whether the player may strike. */
	public boolean canStrike;

	/** Whether the player is in a duel. */
	public boolean inDuel;

	/** The remaining hit count. */
	public int countdown;

	/** The movement direction flag. */
	public boolean movingRight;

	/** Whether the shooter fires low next. */
	public boolean lowShot;

	/** The sprite collection node. */
	public Sprite prev = null, next = null;

	/** The owner sprite. */
	public Sprite owner = null;

	/** The sprite script data. */
	public int[] script = {0, 1, 2, 0, 1, 1, 0, 1, 2, 0, 1, 0, 3, 0, 1, 0, 1, 2, 0, 0, 0, 1, 0, 1, 2, 0, 1, 0};

	/**
	 * The class constructor.
	 */
	public Sprite(int type)
	{
		// check type
		if ((type >= 0) && (type < SpriteInfo.SPRITES.length))
		{
			// initialize variables
			this.type = (byte) type;
			// An out-of-range type leaves type at 0 and animator null.
			animator = SpriteInfo.SPRITES[this.type].createAnimation();
			flashTimer = 0;
		}
	}

	/**
	 * The sprite collection remove method.
	 */
	public final void unlink()
	{
		// remove this node
		prev.next = next;
		// Both neighbours must exist. updateShot walks the list as a ring from
		// Engine.level.spriteHead.
		next.prev = prev;
	}

	/**
	 * The sprite state setter method.
	 *
	 * @param state The sprite state.
	 */
	public final void setState(int state)
	{
		// state is stored first because each pose method reads it. Poses set sequences and timers
		// but do not advance.
		this.state = state;
		switch (type)
		{
			// select type
			case 24:
				applyHiddenExitPose();
				break;

			case 20:
				applyMovingHazardPose();
				break;

			case 31:
				applyObstaclePose();
				break;

			case 11:
				applyDrillPose();
				break;

			case 9:
				applyLurePose();
				break;

			case 14:
				applyExitPose();
				break;

			case 0:
				applyPlayerPose();
				break;

			case 2:
				applyShooterPose();
				break;

			case 4:
				applyShotPose();
				break;

			case 16:
				applyCratePose();
				break;

			case 7:
				applyGuardPose();
				break;

			case 25:
				applyGemPose();
				break;

			case 17:
				applyRollPose();
				break;

			case 21:
				applyDoorPose();
				break;

			case 26:
				applyHeartPose();
				break;

			case 28:
				applyChargePose();
				break;

			case 10:
				applyPushBlockPose();
				break;

			case 18:
				applyPlatformPose();
				break;

			case 5:
				applyAmmoPose();
				break;

			case 23:
				applyLeverPose();
				break;

			case 12:
				applyBeamPose();
				break;

			case 30:
				applyFlyingPlayerPose();
				break;

			case 27:
				applyDropPose();
				break;

			case 22:
				applyTriggerPose();
				break;

			case 19:
				applyLedgeBlockPose();
				break;

			case 1:
				applySwordsmanPose();
				break;

			case 13:
				applyPopPose();
				break;

			case 3:
				applyCoinPose();
				break;

			case 6:
				applyFallPose();
				break;

			case 29:
				applyEffectPose();
				break;

			case 15:
				applySwingPose();
				break;

			case 8:
				applySpringboardPose();
				break;
		}
	}

	/**
	 * The sprite position method.
	 *
	 * @param x The target horizontal position.
	 * @param y The target vertical position.
	 */
	public final void setPosition(int x, int y)
	{
		// compute position
		x <<= 8;
		// Takes pixels and stores 8-bit fixed point, so 10 becomes 2560.
		this.x = x;
		y <<= 8;
		this.y = y;
	}

	/**
	 * The sprite overlap method.
	 *
	 * @param other The other sprite.
	 */
	private boolean overlapsActor(Sprite other)
	{
		// initialize variables
		int left, right;

		// get sprite bounds
		if ((flags & 1) != 0)
		{
			// get horizontal target position
			left = (x >> 8) - animator.getRight() + 1;
			// With bit 1 set, the frame is mirrored about the x pixel. Bounds of left -5 and right
			// 10 at x 100 become 91..106 instead of 95..110.
			right = (x >> 8) - animator.getLeft() + 1;
		}
		else
		{
			// get horizontal target position
			left = (x >> 8) + animator.getLeft();
			right = (x >> 8) + animator.getRight();
		}
		// get vertical target position
		final int top = (y >> 8) + animator.getTop();
		final int bottom = (y >> 8) + animator.getBottom();

		// get other sprite bounds
		int otherLeft, otherRight;
		if ((other.flags & 1) != 0)
		{
			// get horizontal target position
			otherLeft = (other.x >> 8) - other.animator.getRight() + 1;
			otherRight = (other.x >> 8) - other.animator.getLeft() + 1;
		}
		else
		{
			// get horizontal target position
			otherLeft = (other.x >> 8) + other.animator.getLeft();
			otherRight = (other.x >> 8) + other.animator.getRight();
		}
		// get vertical target position
		final int otherTop = (other.y >> 8) + other.animator.getTop();
		final int otherBottom = (other.y >> 8) + other.animator.getBottom();

		// check bounds
		if (right <= left)
			return false;
		// A frame with zero or negative width or height never overlaps anything, so empty frames
		// cannot collide.
		if (bottom <= top)
			return false;
		if (otherRight <= otherLeft)
			return false;
		if (otherBottom <= otherTop)
			return false;

		// check overlap
		return ((left <= otherRight) && (right >= otherLeft) && (top <= otherBottom) && (bottom >= otherTop));
	}

	/**
	 * The velocity decay method.
	 *
	 * @param x The value to decay.
	 * @param dec The decay amount.
	 * @return The decayed value.
	 */
	private static int approachZero(int x, int dec)
	{
		// Moves the value toward zero by dec without crossing it: 40 with dec 64 gives 0, not -24.
		if (x > 0)
		{
			// decay value
			x -= dec;
			if (x < 0)
				x = 0;
		}
		else if (x < 0)
		{
			// decay value
			x += dec;
			if (x > 0)
				x = 0;
		}
		return x;
	}

	/**
	 * The player attack detection method.
	 */
	private boolean isHitByPlayer()
	{
		// Only the throwing state 12 counts as an attack.
		if (Engine.player.state != 12)
			return false;
		else
			return overlapsActor(Engine.player);
	}

	/**
	 * The sprite damage method.
	 *
	 * @param amount The damage amount.
	 * @param showHit Whether the sprite goes to its hit state.
	 */
	private void damage(int amount, boolean showHit)
	{
		// check flash time
		if (flashTimer != 0)
			return;
		else
			flashTimer = 30;
		// check player
		if (this == Engine.player)
		{
			// compute hit points
			Engine.hitPoints -= amount;
			// Damage only reaches here when the sprite was not flashing, and it has just started
			// 30 ticks of invincibility. A life is spent only when hit points reach zero. With
			// lives left, the player stays in place and hit points are refilled.
			if (Engine.hitPoints <= 0)
			{
				// check lives
				if (Engine.lives <= 0)
				{
					// game over
					flashTimer = 0;
					Engine.hitPoints = 0;
					// Game over enters state 8 only once; update then ends the level after its
					// deadline.
					if (Engine.player.state != 8)
						Engine.player.setState(8);
					return;
				}
				else
				{
					// player death
					Engine.lives--;
					Engine.hitPoints = Engine.maxHitPoints;
				}
			}
		}
		// check hit state
		if (showHit)
			setState(9);
	}

	/**
	 * The sprite movement method.
	 *
	 * @return True if the sprite collided with the map.
	 */
	private boolean resolveTiles()
	{
		// initialize variables
		boolean result = false;
		int x, y;

		// handle collisions
		flags &= ~(8 | 16 | 32 | 64);
		x = (this.x + speedX) >> 8;
		y = this.y >> 8;
		if (Engine.level.getTileAttribute(x, y) == 2)
		{
			// get horizontal target position
			if (speedX >= 0)
				x = (x & ~0xf) - 1;
			else if (speedX < 0)
				x = (x & ~0xf) + 16;
		}
		if (Engine.level.getTileAttribute(x - 1, y) == 2)
		{
			// slide sprite
			flags |= 8;
			speedX = 0;
			result = true;
		}
		else if (Engine.level.getTileAttribute(x + 1, y) == 2)
		{
			// slide sprite
			flags |= 16;
			speedX = 0;
			result = true;
		}

		// get vertical target position
		y = (this.y + speedY) >> 8;
		final int y0 = y + 1;
		if ((speedY >= 0) && (Engine.level.getTileAttribute(x, y0) != 0))
		{
			// get floor tile position
			final int floor = y0 & ~0xf;
			// The sprite lands only if the floor row is below the row it started in, so a sprite
			// already inside a solid row is not lifted onto it. Its y ends one pixel above the
			// floor tile.
			if (floor > ((this.y >> 8) & ~0xf))
			{
				// object floors
				flags |= 64;
				y = floor - 1;
				speedY = 0;
				result = true;
			}
		}

		// set sprite position
		this.x = (x << 8) | (this.x & 0xff);
		this.y = (y << 8) | (this.y & 0xff);
		return result;
	}

	/**
	 * The sprite interaction method.
	 *
	 * @param other The other sprite.
	 * @param phases The collision phases.
	 *
	 * @return The sprite interaction flags.
	 */
	private int interact(Sprite other, int phases)
	{
		// initialize variables
		int x, y, x0, y0, i;
		byte topLeft, topRight, bottomLeft, bottomRight;
		int result, hits = 1;

		// check interaction
		if ((phases & (32 | 128)) != 0)
		{
			// check ledge interaction
			if ((speedY > 0) && ((phases & 32) != 0))
			{
				// get sprite bounds
				if ((this.flags & 1) != 0)
				{
					// get horizontal target position
					x0 = (this.x >> 8) - (hitOffsetX + hitWidth - 1);
					x = (this.x >> 8) - hitOffsetX;
				}
				else
				{
					// get horizontal target position
					x0 = (this.x >> 8) + hitOffsetX;
					x = (this.x >> 8) + hitOffsetX + hitWidth - 1;
				}
				// get vertical target position
				y0 = (this.y >> 8) + hitOffsetY;
				y = (this.y >> 8) + hitOffsetY + hitHeight - 1;

				// get ledge corner position
				i = x & ~0xf;
				result = y & ~0xf;
				// get tile data
				topLeft = Engine.level.getTileAttribute(x0 & ~0xf, y0 & ~0xf);
				topRight = Engine.level.getTileAttribute(x & ~0xf, y0 & ~0xf);
				bottomLeft = Engine.level.getTileAttribute(x0 & ~0xf, y & ~0xf);
				bottomRight = Engine.level.getTileAttribute(x & ~0xf, y & ~0xf);

				// check tile data
				boolean grabbed = false;
				// Facing left, a grab needs only the lower-left tile solid and the other three
				// empty, with the tile corner inside the hit box. The sprite is then placed 3
				// pixels left of that tile boundary. Facing right mirrors this.
				if ((this.flags & 1) != 0)
				{
					// check ledge interaction
					if ((topLeft == 0) && (topRight == 0) && (bottomLeft != 0) && (bottomRight == 0) && (result >= y0) && (result <= y) && (i >= x0) && (i <= x))
					{
						// update horizontal position
						this.x = ((i - 3) << 8);
						grabbed = true;
					}
				}
				else
				{
					// check ledge interaction
					if ((topLeft == 0) && (topRight == 0) && (bottomLeft == 0) && (bottomRight != 0) && (result >= y0) && (result <= y) && (i >= x0) && (i <= x))
					{
						// update horizontal position
						this.x = ((i + 3) << 8);
						grabbed = true;
					}
				}
				// check ledge
				if (grabbed)
				{
					// hang on ledge
					speedX = 0;
					speedY = 0;
					// The sprite hangs one pixel above the ledge tile row. A zero-size hit box can
					// never meet the corner test, so the player grabs only in the jump state.
					this.y = ((result - 1) << 8);
					setState(10);
					// hits becomes 1 | 32, which reports the grab to the caller.
					hits = 33;
				}
			}
			// check gravity interaction
			if ((phases & 128) != 0)
			{
				// update vertical position
				if ((this.flags & 64) == 0)
					speedY += 256;
				this.y += speedY;
				y = (this.y >> 8) + 1;
				if ((speedY >= 0) && (Engine.level.getTileAttribute(this.x >> 8, y) != 0))
				{
					// object floors
					this.flags |= 64;
					speedY = 0;
					this.y = ((y & ~0xf) - 1) << 8;
				}
				else
				{
					// object falls
					this.flags &= ~64;
				}
				// check animator display
				if ((this.y >> 8) > (Engine.level.getMapHeight() + animator.mode))
					unlink();
				// update sprite flags
				hits |= 128;
			}
		}

		// handle interactions
		if (other == null)
			return hits;

		// set sprite bounds
		x = this.x >> 8;
		x0 = other.x >> 8;
		y = this.y >> 8;
		y0 = other.y >> 8;

		// get horizontal sprite angle
		i = x - x0;
		// get vertical target position
		int top = y + animator.getTop() - 1;
		int right, left;
		if ((this.flags & 1) == 0)
		{
			// get horizontal target position
			left = x + animator.getLeft();
			right = x + animator.getRight();
		}
		else
		{
			// get horizontal target position
			right = x - animator.getLeft();
			left = x - animator.getRight();
		}

		// check range interaction
		if (((phases & 512) != 0) && (x0 >= minX) && (x0 <= maxX))
			hits |= 512;

		// check ledge interaction of the other sprite
		if (((phases & 64) != 0) && (other.speedY > 0))
		{
			// get horizontal edge positions
			int edgeLeft, edgeRight;
			if ((this.flags & 1) == 0)
			{
				edgeLeft = x + animator.getLeft();
				edgeRight = x + animator.getRight();
			}
			else
			{
				edgeRight = x - animator.getLeft();
				edgeLeft = x - animator.getRight();
			}

			// get other sprite bounds
			int hitLeft, hitRight;
			if ((this.flags & 1) != 0)
			{
				// get horizontal target position
				hitLeft = (other.x >> 8) - (other.hitOffsetX + other.hitWidth - 1);
				hitRight = (other.x >> 8) - other.hitOffsetX;
			}
			else
			{
				// get horizontal target position
				hitLeft = (other.x >> 8) + other.hitOffsetX;
				hitRight = (other.x >> 8) + other.hitOffsetX + other.hitWidth - 1;
			}
			// get vertical target position
			final int hitTop = (other.y >> 8) + other.hitOffsetY;
			final int hitBottom = (other.y >> 8) + other.hitOffsetY + other.hitHeight - 1;

			// check edge position
			boolean grabbed = false;
			// The grab edge is this frame's top row. Other hangs one pixel above it, 3 pixels in
			// from the edge on the side it faces.
			final int edgeY = y + animator.getTop();
			if ((other.flags & 1) != 0)
			{
				// check ledge interaction
				if ((edgeY >= hitTop) && (edgeY <= hitBottom) && (edgeRight >= hitLeft) && (edgeRight <= hitRight))
				{
					// update horizontal position
					other.x = ((edgeRight - 3) << 8);
					grabbed = true;
				}
			}
			else
			{
				// check ledge interaction
				if ((edgeY >= hitTop) && (edgeY <= hitBottom) && (edgeLeft >= hitLeft) && (edgeLeft <= hitRight))
				{
					// update horizontal position
					other.x = ((edgeLeft + 3) << 8);
					grabbed = true;
				}
			}
			// check ledge
			if (grabbed)
			{
				// other sprite hangs on the edge
				other.speedX = 0;
				other.speedY = 0;
				other.y = ((edgeY - 1) << 8);
				other.setState(10);
				hits |= 64;
			}
		}

		// check bound interaction
		if ((phases & 4) != 0)
		{
			// get other sprite reach
			final int reachLeft = x0 - other.reach;
			// Other lands if its previous position was above top and its current one is at or
			// below, or if it rests exactly on top with no vertical speed. reach widens the foot
			// test by that many pixels on each side.
			final int reachRight = x0 + other.reach;

			// check bound interaction
			if ((left < right) && (((x0 >= left) && (x0 <= right)) || ((reachLeft >= left) && (reachLeft <= right)) || ((reachRight >= left) && (reachRight <= right))) && (((((other.y - other.speedY) >> 8) < top) && (y0 >= top)) || ((other.speedY == 0) && (y0 == top))))
			{
				// handle bound interaction
				other.flags |= 32;
				other.y = ((top) << 8);
				hits |= 4;
			}
		}

		// check overlap
		if (overlapsActor(other))
		{
			// get horizontal target position
			final int boxLeft = x + animator.getLeft();
			final int boxRight = x + animator.getRight();

			// check dismissal interaction
			if ((phases & 1024) != 0)
				hits |= 1024;
			// check slap interaction
			if (((phases & 8) != 0) && (other.y == this.y))
				phases |= 16;
			// At equal height, phase 8 also enabled phase 16, so a refused push still blocks. Push
			// is dropped while other moves vertically or when a wall tile lies on the far side of
			// this sprite.
			if (((other.speedY) != 0) || (Engine.level.getTileAttribute((i < 0) ? boxLeft : boxRight, y) == 2))
				phases &= ~8;

			// check displacement
			if (limits != null)
			{
				// check bounds
				final int posX = this.x >> 8;
				// A bound of 0 means no limit. The block stops being pushable at the bound it is
				// pushed toward.
				if (((minX != 0) && (posX + animator.getLeft() <= minX) && (other.speedX < 0)) || ((maxX != 0) && (posX + animator.getRight() >= maxX) && (other.speedX > 0)))
					phases &= ~8;
			}
			// check pull interaction
			if (((phases & 256) != 0) && ((other.flags & 1) != (this.flags & 1)))
			{
				// get sprite state
				switch (state)
				{
					// Pull needs the two sprites facing opposite ways. In state 0, a throw (other
					// state 12) steps one frame and moves to state 1. In state 1, any state but a
					// throw re-applies state 1.
					case 0:
						// get other sprite state
						switch (other.state)
						{
							case 12:
								// handle pull interaction
								animator.advanceForward();
								setState(1);
								hits |= 256;
								break;
						}
						break;

					case 1:
						// get other sprite state
						switch (other.state)
						{
							case 12:
								break;
							default:
								// handle pull interaction
								setState(1);
								break;
						}
						break;
				}
			}
			// check stand interaction
			if (((phases & 4) != 0) && (x0 >= left) && (x0 <= right) && (((((other.y - other.speedY) >> 8) < top) && (y0 >= top)) || ((other.speedY == 0) && (y0 == top))))
			{
				// handle stand interaction
				other.flags |= 32;
				other.y = ((top) << 8);
				// Standing takes priority, so the push and block checks are skipped.
				return hits | 4;
			}
			// check push interaction
			else if (((phases & 8) != 0) && (other.speedY == 0) && (this.y == other.y))
			{
				// check push state
				if (other.state != 4)
				{
					// handle push interaction
					other.setState(4);
					// Other starts pushing (state 4) and is placed flush against this box on its
					// own side. On later ticks, while other stays in state 4, this sprite moves by
					// other's speedX with no tile check of its own.
					if (i < 0)
						other.x = (boxRight + other.animator.getRight());
					else
						other.x = (boxLeft - other.animator.getRight() - 1);
					// Positions are worked out in pixels and only then shifted to fixed point.
					other.x <<= 8;
					hits |= 8;
				}
				else
				{
					// move along with the other sprite
					this.x += other.speedX;
				}
			}
			// check block interaction
			else if ((phases & 16) != 0)
			{
				// get other sprite state
				if (other.state != 0)
				{
					// A block stops other in state 0 and places it against the near box edge. It
					// also sets bit 8 or 16 on the side that faces this sprite.
					other.setState(0);
					if (i < 0)
					{
						// check flip state
						if ((this.flags & 1) == 0)
							other.x = boxRight + other.animator.getRight();
						else
							other.x = boxRight + other.animator.getLeft();
						other.flags |= 8;
					}
					else
					{
						// check flip state
						if ((this.flags & 1) == 0)
							other.x = boxLeft - other.animator.getRight() - 1;
						else
							other.x = boxLeft - other.animator.getLeft() - 1;
						other.flags |= 16;
					}
					other.x <<= 8;
				}
				hits |= 16;
			}
		}
		return hits;
	}

	/**
	 * The sprite clipping method.
	 *
	 * @return True if the sprite is visible in the view,
	 * false otherwise.
	 */
	public final boolean isInView()
	{
		// initialize variables
		int left, right, top, bottom;

		// check flip state
		if ((flags & 1) != 0)
		{
			// get horizontal target position
			right = (x >> 8) - animator.offsetX;
			// Converts to screen pixels as world minus camera plus view offset. pivotX and pivotY
			// give the extent tested.
			right = right - Engine.level.cameraX + Engine.level.viewOffsetX;
			left = right - animator.pivotX - 1;
		}
		else
		{
			// get horizontal target position
			left = (x >> 8) + animator.offsetX;
			left = left - Engine.level.cameraX + Engine.level.viewOffsetX;
			right = left + animator.pivotX - 1;
		}
		// get vertical target position
		top = (y >> 8) + animator.offsetY;
		top = top - Engine.level.cameraY + Engine.level.viewOffsetY;
		bottom = top + animator.pivotY - 1;

		// check visibility
		if ((right < Engine.level.viewOffsetX) || (left > (Engine.level.viewOffsetX + Engine.level.viewWidth - 1)) || (bottom < Engine.level.viewOffsetY) || (top > (Engine.level.viewOffsetY + Engine.level.viewHeight - 1)))
			return false;
		return true;
	}

	/**
	 * The render method.
	 *
	 * @param g The graphics context.
	 */
	public final void paint(Graphics g)
	{
		// handle flashing
		if (flashTimer > 0)
			flashTimer--;
		// check flash state
		if ((flashTimer & 1) != 0)
			return;
		else
			animator.flipMode = (flags & 1) != 0 ? 2 : 0;
		// render animation
		animator.drawCurrent(g, (x >> 8) - Engine.level.cameraX + Engine.level.viewOffsetX, (y >> 8) - Engine.level.cameraY + Engine.level.viewOffsetY);
	}

	/**
	 * The sprite explosion method.
	 *
	 * @param x The horizontal position.
	 * @param y The vertical position.
	 */
	private void spawnEffect(int x, int y)
	{
		// allocate sprite
		final Sprite fx = new Sprite(29);

		// update sprite position
		fx.flags = 4;
		// x and y are already fixed point. The effect takes this sprite's owner, not this sprite.
		fx.owner = owner;
		fx.x = x;
		fx.y = y;
		fx.setState(0);

		// add sprite to level
		Engine.level.addSprite(fx);
	}

	/**
	 * The sprite inheritance method.
	 *
	 * @param owner The other sprite.
	 */
	private void setOwner(Sprite owner)
	{
		// check owner
		if (this.owner == owner)
			return;

		// disable sprite
		if (owner == null)
			inDuel = false;
		else
		{
			// enable sprite
			inDuel = true;
			// Entering a duel always allows the first strike.
			canStrike = true;
		}
		// set sprite owner
		this.owner = owner;
		// This runs only when the owner changes, so the idle sequence switches between duel (8)
		// and normal (0).
		setState(0);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyPlayerPose()
	{
		// handle animation
		hitOffsetX = 0;
		// The hit box is zero in every state except the jump.
		hitOffsetY = 0;
		hitWidth = 0;
		hitHeight = 0;
		reach = 3;

		// select sprite state
		switch (state)
		{
			case 0:
				speedX = 0;
				speedY = 0;
				pose = 0;
				if (inDuel)
					animator.setSequence(8);
				else
					animator.setSequence(0);
				// Long.MAX_VALUE keeps deadline checks false until state 8 sets a real deadline.
				stateDeadline = Long.MAX_VALUE;
				break;

			case 1:
				if (inDuel)
					animator.setSequence(1);
				else
					animator.setSequence(1);
				break;

			case 2:
				animator.setSequence(2);
				break;

			case 3:
				hitOffsetX = -8;
				hitOffsetY = -56;
				hitWidth = 16;
				hitHeight = 16;
				animator.setSequence(3);
				// Entered while still supported, as in a jump from the ground, the animation skips
				// to frame 2.
				if ((flags & (32 | 64)) != 0)
					animator.setFrameIndex(2);
				break;

			case 4:
				animator.setSequence(7);
				break;

			case 5:
				canStrike = false;
				// The swordsman takes the player's stance so its reaction sequence matches. A
				// flashing swordsman always parries; otherwise a roll from Engine.randomRange(0,
				// 100) below 15 parries.
				owner.pose = pose;
				strikeParried = (owner.flashTimer != 0) || (Engine.randomRange(0, 100) < 15);
				if (strikeParried)
					owner.setState(6);
				switch (pose)
				{
					case 1:
						animator.setSequence(9);
						break;

					case 3:
						animator.setSequence(11);
						break;

					default:
						animator.setSequence(10);
						break;
				}
				break;

			case 6:
				canStrike = true;
				switch (owner.pose)
				{
					case 1:
						animator.setSequence(18);
						break;

					case 3:
						animator.setSequence(20);
						break;

					default:
						animator.setSequence(19);
						break;
				}
				break;

			case 8:
				// flashTimer is refilled so the player blinks, and update ends the level once the
				// 2-second deadline passes.
				flashTimer = 30;
				stateDeadline = System.currentTimeMillis() + 2000L;
				break;

			case 9:
				canStrike = true;
				switch (owner.pose)
				{
					case 1:
						animator.setSequence(15);
						break;

					case 3:
						animator.setSequence(17);
						break;

					default:
						animator.setSequence(16);
						break;
				}
				break;

			case 10:
				speedX = 0;
				speedY = 0;
				animator.setSequence(4);
				break;

			case 11:
				animator.setSequence(5);
				break;

			case 12:
				// check ammunition
				if (Engine.ammo > 0)
				{
					// handle attack
					animator.setSequence(6);
					// Each throw fires one shot. With no ammo, only sequence 10 plays.
					Engine.ammo--;

					// allocate sprite
					final Sprite shot = new Sprite(4);

					// update sprite position
					shot.owner = this;
					// The shot starts 24 pixels ahead of the player and 32 pixels above, and takes
					// its facing from bit 1.
					shot.flags = 4;
					if ((flags & 1) != 0)
					{
						// update horizontal position
						shot.flags |= 1;
						shot.x = x - (24 << 8);
					}
					else
						shot.x = x + (24 << 8);
					shot.y = y - (32 << 8);
					shot.setState(0);

					// add sprite to level
					Engine.level.addSprite(shot);
				}
				else
					animator.setSequence(10);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void update()
	{
		// handle player game over behaviour
		if (state == 8)
		{
			// check game over
			if (System.currentTimeMillis() > stateDeadline)
				Engine.endLevel();
			// In state 8 nothing else runs, and the level ends after the deadline.
			return;
		}

		// initialize variables
		int maxSpeed = 1024, gravity = 0, force = 0;

		// check maximal speed
		if (state == 4)
			maxSpeed = 512;
		else
			maxSpeed = 1024;

		// auto falling
		if ((state != 3) && (state != 10) && (state != 11) && ((flags & (32 | 64)) == 0))
			setState(3);

		// select sprite state
		switch (state)
		{
			// Any state other than jump or hanging was switched to state 3 above if neither floor
			// bit is set. maxSpeed is 1024, or 4 pixels per tick, and halves to 512 while pushing.
			case 0:
				// advance animation
				animator.advance();

				// check carry
				if (!inDuel)
				{
					// check jump
					if ((Engine.heldKeys & 4) != 0)
					{
						// handle jump
						speedY = ~3071;
						// Holding left or right at the jump gives a full-speed sideways start.
						if ((Engine.heldKeys & 1) != 0)
							force = -maxSpeed;
						else if ((Engine.heldKeys & 2) != 0)
							force = maxSpeed;
						setState(3);
					}
					// check sitting
					else if ((Engine.heldKeys & 16) != 0)
						setState(2);

					// check wall
					if ((((Engine.heldKeys & 1) != 0) && ((flags & 8) == 0)) || ((((Engine.heldKeys & 2) != 0) && ((flags & 16) == 0))))
					{
						// handle walk
						force = ((Engine.heldKeys & 1) != 0) ? -maxSpeed : maxSpeed;
						// Walking is refused toward a side whose blocked bit is set.
						setState(1);
						break;
					}

					// check throw
					if ((Engine.keys & 32) != 0)
						setState(12);
				}
				else
				{
					// get player pose
					if ((Engine.heldKeys & 4) != 0)
						pose = 1;
					else if ((Engine.heldKeys & 8) != 0)
						pose = 2;
					else if ((Engine.heldKeys & 16) != 0)
						pose = 3;

					// check attack
					if (owner.pose == 0)
					{
						// A strike needs the swordsman showing no stance and not attacking, plus a
						// chosen stance. canStrike stays false from the strike until the
						// swordsman's answer (player state 6 or 9) sets it again. Walking in a
						// duel checks the swordsman's blocked bits.
						if ((canStrike) && (pose != 0) && (owner.state != 5))
						{
							setState(5);
							break;
						}
						// check wall
						if ((((Engine.heldKeys & 1) != 0) && ((owner.flags & 8) == 0)) || ((((Engine.heldKeys & 2) != 0) && ((owner.flags & 16) == 0))))
							setState(1);
					}
				}
				break;

			case 1:
			case 4:
				// In a duel, the player steps 4 pixels per tick directly and bypasses speedX.
				if (inDuel)
				{
					// check crawl
					if (((Engine.heldKeys & 1) == 0) && ((Engine.heldKeys & 2) == 0))
						setState(0);

					// move sprite
					if ((Engine.heldKeys & 2) != 0)
						x += 1024;
					else
						x -= 1024;
				}
				else
				{
					// check wall
					if ((Engine.heldKeys & 2) != 0)
					{
						// check wall
						if (((flags & 16) == 0) && (speedX >= 0))
							force = maxSpeed;
						else
							speedX = 0;
					}
					else if ((Engine.heldKeys & 1) != 0)
					{
						// check wall
						if (((flags & 8) == 0) && (speedX <= 0))
							force = -maxSpeed;
						else
							speedX = 0;
					}
					// check slide
					if (force == 0)
					{
						// No input, or input only toward a blocked side, returns to idle.
						setState(0);
						break;
					}
					else if ((Engine.heldKeys & 4) != 0)
					{
						// handle jump
						speedY = ~3071;
						setState(3);
						break;
					}
				}
				// advance animation
				animator.advance();
				break;

			case 2:
				// check sitting
				if ((Engine.heldKeys & 16) == 0)
					setState(0);
				break;

			case 3:
				// check jump
				interact(null, 32);
				// The player lands only when falling or still with a floor bit set. Landing with
				// sideways speed goes straight to walking.
				if ((speedY >= 0) && ((flags & (32 | 64)) != 0))
				{
					// check land
					speedY = 0;
					setState(speedX != 0 ? 1 : 0);
					break;
				}
				// advance animation
				if (animator.frame < (animator.frameTotal - 1))
					animator.advance();

				// move sprite
				if (((Engine.heldKeys & 2) != 0) && ((flags & 16) == 0))
					force = 512;
				else if (((Engine.heldKeys & 1) != 0) && ((flags & 8) == 0))
					force = -512;
				// In the air, the sideways force is 512 per tick and gravity adds 512 per tick.
				gravity = 512;
				break;

			// owner.damage does nothing while the swordsman flashes, so a frame 1 that lasts
			// several ticks costs one hit point.
			case 5:
				// check attack
				if (animator.advance())
				{
					setState(0);
					break;
				}
				else if (!strikeParried)
				{
					// check alert
					if (animator.frame == 1)
					{
						// handle attack
						owner.damage(1, true);
						owner.setState(9);
					}
				}
				break;

			case 6:
			case 9:
			case 12:
				if (animator.advance())
					setState(0);
				break;

			case 10:
				speedX = 0;
				speedY = 0;
				// Up climbs the ledge. Down moves 1024 << 4 = 16384, which is 64 pixels, and then
				// falls.
				if ((Engine.heldKeys & 4) != 0)
					setState(11);
				else if ((Engine.heldKeys & 16) != 0)
				{
					// drop down
					this.y += 1024 << 4;
					setState(3);
				}
				break;

			case 11:
				// check jump
				if (animator.advance())
					setState(0);
				break;
		}

		// update sprite position
		speedX += force;
		// Force is added first, then a friction of 64 is taken, then the cap is applied. Walking
		// from rest gives 1024 - 64 = 960, and the next tick reaches the 1024 cap. Falls are
		// capped at 4096, which is 16 pixels per tick.
		speedY += gravity;

		// slowdown unattended sprite
		speedX = approachZero(speedX, 64);

		// check maximal speed
		if (speedX > maxSpeed)
			speedX = maxSpeed;
		else if (speedX < -maxSpeed)
			speedX = -maxSpeed;

		// check maximal fall speed
		if (speedY > 4096)
			speedY = 4096;
		else if (speedY < -4096)
			speedY = -4096;

		// save player state
		if ((flags & (32 | 64)) != 0)
		{
			// save position
			savedX = x;
			// The position is saved only while supported, so a fall restores the last footing.
			savedY = y;
			savedFlags = flags;
		}

		// move sprite
		if ((state != 10) && (state != 11))
			resolveTiles();

		// check attachment
		if ((!inDuel) && (state != 10))
		{
			// get player render mode
			if (force > 0)
				this.flags &= ~1;
			else if (force < 0)
				this.flags |= 1;
		}

		// falls sprite
		if ((y >> 8) > (Engine.level.getMapHeight() + animator.pivotY + 32))
		{
			// handle fall
			damage(Engine.hitPoints, false);

			// game over
			if ((Engine.hitPoints != 0) || (Engine.lives != 0))
			{
				// restore state
				x = savedX;
				// Falling more than 32 pixels plus pivotY below the map costs all hit points, and
				// so a life. The player returns to the saved footing unless the game is over.
				y = savedY;
				flags = savedFlags;
			}
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applySwordsmanPose()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				// initialize variables
				if (homeX == 0)
				{
					// homeX of 0 marks the first entry. Three hits are then needed, and the start
					// position is kept for resets.
					countdown = 3;
					homeX = x;
				}
				// get sprite bounds
				if (limits != null)
				{
					// get sprite bounds
					minX = ((limits[1] & 0xff) << 8) | (limits[0] & 0xff);
					// limits holds little-endian 16-bit pixel bounds: minX from bytes 0 and 1,
					// maxX from bytes 2 and 3. Bytes 0x20, 0x01 give 288.
					maxX = ((limits[3] & 0xff) << 8) | (limits[2] & 0xff);
				}
				else
				{
					// get sprite bounds
					minX = Engine.screenWidth - 142;
					// Without limits, the range is 100 pixels wide and ends 42 pixels left of the
					// screen's right edge.
					maxX = Engine.screenWidth - 42;
				}

				// initialize variables
				animator.setSequence(0);
				pose = 0;
				// This starts the idle wait that paces the stance signal and the attack.
				stateDeadline = Engine.currentTime();
				break;

			case 1:
				animator.setSequence(1);
				break;

			case 5:
				switch (pose)
				{
					case 1:
						animator.setSequence(2);
						break;

					case 3:
						animator.setSequence(4);
						break;

					default:
						animator.setSequence(3);
						break;
				}
				break;

			case 6:
				switch (pose)
				{
					case 1:
						animator.setSequence(8);
						break;

					case 3:
						animator.setSequence(10);
						break;

					default:
						animator.setSequence(9);
						break;
				}
				break;

			case 9:
				switch (pose)
				{
					case 1:
						animator.setSequence(5);
						break;

					case 3:
						animator.setSequence(7);
						break;

					default:
						animator.setSequence(6);
						break;
				}
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateSwordsman()
	{
		// initialize variables
		boolean visible = false;
		int dist;

		// check player interaction
		if ((Engine.player.y <= y) && (Engine.player.y >= (y - (animator.mode << 8))) && ((Engine.player.x >> 8) >= minX) && ((Engine.player.x >> 8) <= maxX))
		{
			// handle player interaction
			visible = true;
			// The duel holds while the player is between this sprite's y and animator.mode pixels
			// above it, with x inside minX..maxX. Bit 1 is set on both when the player is to the
			// right.
			Engine.player.setOwner(this);
			flags |= 4;

			// get sprite angle
			if (x < Engine.player.x)
			{
				// update sprite angle
				flags |= 1;
				Engine.player.flags |= 1;
			}
			else
			{
				// update sprite angle
				flags &= ~1;
				Engine.player.flags &= ~1;
			}
		}
		else if (Engine.player.owner == this)
		{
			// release the player
			Engine.player.setOwner(null);
			flags &= ~4;
			// On release the swordsman jumps back to homeX.
			x = homeX;
		}

		// get map position
		dist = Math.abs(Engine.player.x - x) >> 8;

		// select sprite state
		switch (state)
		{
			case 0:
				// advance animation
				animator.advance();

				// check alert state
				if (visible)
				{
					// check flip state
					if (dist != 52)
					{
						// 52 pixels is the duel spacing. The swordsman walks to restore it, and
						// bit 1 flips the direction.
						if (dist < 52)
							movingRight = true;
						else
							movingRight = false;
						if ((flags & 1) != 0)
							movingRight = !movingRight;
						setState(1);
					}
					else
					{
						// alert player
						if ((pose == 0) && (Engine.currentTime() > (stateDeadline + 1000L)))
						{
							// select render mode
							pose = Engine.randomRange(1, 3);

							// create detection effect
							Level.playerBadge = new Animation(119, 40);
						}
						else if (Engine.currentTime() > (stateDeadline + 2000L))
						{
							// begin attack state
							Level.playerBadge = null;
							// After 1 second at the spacing, a stance from Engine.randomRange(1,
							// 3) is shown with a badge. After 2 seconds the attack starts.
							// setState(0) resets pose to 0.
							setState(5);
						}
					}
				}
				break;

			case 1:
				// initialize variables
				int s, s0, x, x0;

				// compute sprite bounds
				s = (this.x >> 8) + animator.getLeft();
				s0 = (this.x >> 8) + animator.getRight();

				// compute player bounds
				x = (Engine.player.x >> 8) + Engine.player.animator.getLeft();
				x0 = (Engine.player.x >> 8) + Engine.player.animator.getRight();

				// check bounds
				if (s < minX)
				{
					// clamp position
					flags |= 8;
					// Shift binds after subtraction, so this is (minX - getLeft()) << 8. At a
					// bound, a supported player still inside is set back to 52 pixels, and both go
					// idle.
					this.x = minX - animator.getLeft() << 8;

					// handle sub-behaviour
					if ((x > minX) && ((Engine.player.flags & (32 | 64)) != 0))
						Engine.player.x = this.x + (52 << 8);
					Engine.player.setState(0);
					setState(0);
					return;
				}
				else if (s0 > maxX)
				{
					// clamp position
					flags |= 16;
					this.x = maxX - animator.getRight() << 8;

					// handle sub-behaviour
					if ((x0 < maxX) && ((Engine.player.flags & (32 | 64)) != 0))
						Engine.player.x = this.x - (52 << 8);
					Engine.player.setState(0);
					setState(0);
					return;
				}

				// advance sprite
				final byte[] velocities = {5, 0, 4, 6};

				// update sprite position
				if (movingRight)
					this.x += velocities[animator.frame] << 8;
				else
					this.x -= velocities[animator.frame] << 8;
				// Steps per frame are 5, 0, 4 and 6 pixels, so the walk sequence must stay within
				// 4 frames. The blocked bits clear once it moves.
				flags &= ~(8 | 16);

				// advance animation
				animator.advance();

				// check player interaction
				if ((flags & 1) == 0)
				{
					// check alert state
					if (((dist < 52) && (!movingRight)) || ((dist > 52) && (movingRight)))
					{
						// handle chase behaviour
						this.x = Engine.player.x + (52 << 8);
						// Passing the spacing snaps the swordsman to exactly 52 pixels from the
						// player.
						setState(0);
						return;
					}
				}
				else
				{
					// check alert state
					if (((dist > 52) && (!movingRight)) || ((dist < 52) && (movingRight)))
					{
						// handle chase behaviour
						this.x = Engine.player.x - (52 << 8);
						setState(0);
						return;
					}
				}
				break;

			// On frame 1, a player stance matching this pose blocks (player state 6). Otherwise
			// the player takes damage, limited by its flash time.
			case 5:
				// check attack
				if (animator.advance())
					setState(0);
				else if (animator.frame == 1)
				{
					// check attack result
					if (Engine.player.pose == pose)
						Engine.player.setState(6);
					else
						Engine.player.damage(1, true);
				}
				break;

			case 6:
				// check attack
				if (animator.advance())
					setState(0);
				break;

			case 9:
				// check hit behaviour
				if (animator.advance())
				{
					// handle attack behaviour
					countdown--;
					// The third completed hit ends the duel and removes the swordsman.
					if (countdown == 0)
					{
						// handle chase behaviour
						Engine.player.setOwner(null);
						if ((owner != null) && (owner.owner.type == 1))
							owner.owner = null;
						unlink();
					}
					else
						setState(0);
				}
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyShooterPose()
	{
		// handle animation
		if (state == 0)
			animator.setSequence(0);
		else if (lowShot)
			animator.setSequence(2);
		else
			animator.setSequence(1);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateShooter()
	{
		// initialize variables
		int frame;

		// check player interaction
		if (isHitByPlayer())
			damage(1, true);

		// select sprite state
		switch (state)
		{
			case 0:
				// check player interaction
				if ((Engine.player.y <= y) && (Engine.player.y >= (y - (animator.mode << 8))))
				{
					// get sprite angle
					if ((flags & 1) == 0)
					{
						// For the shooter, bit 1 means facing right. It is set when the player is
						// to the right, and shots then move right.
						if (Engine.player.x > x)
							flags |= 1;
					}
					else if (Engine.player.x <= x)
						flags &= ~1;
					setState(1);
				}
				break;

			case 1:
				// update frame
				frame = animator.frame;

				// check firing event
				if (animator.advance())
				{
					// check fire event
					setState(0);
					// Each completed cycle swaps between low and high shots.
					lowShot = !lowShot;
				}
				else if ((animator.frame == 1) && (frame == 0))
				{
					// allocate sprite
					final Sprite fx = new Sprite(4);

					// update sprite position
					fx.owner = this;
					// A shot fires only on the step from frame 0 to 1, once per cycle. It starts
					// 11 pixels ahead and 18 (low) or 38 (high) pixels up.
					fx.flags = 4;
					if ((flags & 1) == 0)
					{
						// update horizontal position
						fx.flags |= 1;
						fx.x = x - (11 << 8);
					}
					else
						fx.x = x + (11 << 8);
					if (lowShot)
						fx.y = y - (18 << 8);
					else
						fx.y = y - (38 << 8);

					// initialize sprite
					fx.setState(0);

					// add sprite to level
					Engine.level.addSprite(fx);
				}
				break;

			// The shooter is removed once the flash from its hit runs out.
			case 9:
				// check attack
				if (flashTimer == 0)
					unlink();
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyCoinPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void collectCoin()
	{
		// advance animation
		animator.advance();

		// check collection
		if (overlapsActor(Engine.player))
		{
			// handle collection behaviour
			unlink();
			// Coins count up to 20. The 21st resets the count and gives a life, capped at 9.
			if (Level.coins < 20)
				Level.coins++;
			else
			{
				// collect bonus
				Level.coins = 0;
				if (Engine.lives < 9)
					Engine.lives++;
			}
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyShotPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite behavior method.
	 */
	public final void updateShot()
	{
		// update sprite position
		if ((flags & 1) != 0)
			x -= 2048;
		else
			x += 2048;

		// check damage
		if ((owner != Engine.player) && (overlapsActor(Engine.player)))
		{
			// handle player attack
			Engine.player.damage(1, false);
			// Shots move 8 pixels per tick. An enemy shot is spent on first contact with the
			// player.
			unlink();
		}
		else if ((owner == Engine.player))
		{
			// check missile attack
			Sprite other = Engine.level.spriteHead.next;
			// Player shots affect only shooters (type 2) and give them 30 ticks of flash before
			// their hit state.
			for (; other != Engine.level.spriteHead; other = other.next)
			{
				// check class
				if (other.type != 2)
					continue;

				// check effect
				if (overlapsActor(other))
				{
					// destroy sprite
					setState(8);
					unlink();
					other.flashTimer = 30;
					other.setState(9);
				}
			}
		}

		// check clip
		if (!isInView())
			unlink();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyAmmoPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void collectAmmo()
	{
		// advance animation
		animator.advance();

		// check collection
		if (overlapsActor(Engine.player))
		{
			// collect bonus
			Engine.ammo = 2;

			// handle collection behaviour
			unlink();
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyFallPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void animate()
	{
		// advance animation
		animator.advance();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyGuardPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite animation method.
	 */
	private void applySpringboardPose()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				animator.setSequence(0);
				break;

			case 1:
				animator.setSequence(1);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateSpringboard()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				// advance animation
				animator.advance();

				// check attack result
				if ((interact(Engine.player, 4) & 4) != 0)
				{
					// handle attack
					Engine.player.speedY = -5120;
					// -5120 is 20 pixels per tick upward. The player's update caps speedY at 4096
					// either way.
					setState(1);
				}
				break;

			case 1:
				// check attack result
				if (animator.advance())
					setState(0);
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyLurePose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyPushBlockPose()
	{
		// get sprite bounds
		minX = ((limits[1] & 0xff) << 8) | (limits[0] & 0xff);
		// limits must be present for push blocks and is read like the swordsman's bounds.
		maxX = ((limits[3] & 0xff) << 8) | (limits[2] & 0xff);

		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updatePushBlock()
	{
		// check player interaction
		interact(Engine.player, 4 | 8 | 128);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyDrillPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void animateIdle()
	{
		// advance animation
		animator.advance();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyBeamPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void animateWalk()
	{
		// advance animation
		animator.advance();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyPopPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void animateHit()
	{
		// advance animation
		animator.advance();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyExitPose()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				animator.setSequence(0);
				stateDeadline = Long.MAX_VALUE;
				break;

			case 8:
				animator.visible = false;
				stateDeadline = System.currentTimeMillis() + 2000L;
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateExit()
	{
		// select sprite state
		switch (state)
		{
			// State 0 falls through into the deadline check, which Long.MAX_VALUE keeps false
			// until state 8. If an owner is set, it must be in state 1 before the exit accepts the
			// player.
			case 0:
				// advance animation
				animator.advance();

				// check alert
				if (overlapsActor(Engine.player) && (owner == null || (owner != null && owner.state == 1)))
					setState(8);
				// falls through

			case 8:
				// check game over
				if (System.currentTimeMillis() > stateDeadline)
					Engine.endLevel();
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applySwingPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyCratePose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyRollPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void animateSpin()
	{
		// advance animation
		animator.advance();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyPlatformPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updatePlatform()
	{
		// check player interaction
		interact(Engine.player, 4);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyLedgeBlockPose()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				animator.setSequence(0);
				// limits[0] picks the frame. State 1 has no setup, so the nested call only records
				// the state.
				animator.setFrameIndex(limits[0]);
				setState(1);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateLedgeBlock()
	{
		// check player interaction
		interact(Engine.player, 4 | 64);
	}

	/**
	 * The sprite animation method.
	 */
	private void applyMovingHazardPose()
	{
		// handle animation
		animator.setSequence(0);
		homeX = x;
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateMovingHazard()
	{
		// check visibility
		if (waitTimer > 0)
			waitTimer--;
		else
			animator.visible = true;
		if (animator.visible)
		{
			// advance animation
			animator.advance();

			// update sprite position
			if ((flags & 1) != 0)
				x -= 1024;
			else
				x += 1024;
			if (Engine.level.getTileAttribute(x >> 8, y >> 8) != 0)
			{
				// update sprite visibility
				x = homeX;
				animator.visible = false;
				// After hitting a solid tile, the hazard returns home hidden for 20 ticks. It
				// moves 4 pixels per tick.
				waitTimer = 20;
			}
			// check damage
			if (overlapsActor(Engine.player))
				Engine.player.damage(1, false);
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyDoorPose()
	{
		// select sprite state
		animator.setSequence(0);
		switch (state)
		{
			case 0:
				// initialize player
				animator.setFrameIndex(0);
				break;

			case 1:
				// move player
				animator.setFrameIndex(1);
				// Opening a door also reveals its linked hidden exit.
				if ((owner != null) && (owner.type == 24))
					owner.setState(1);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateDoor()
	{
		// select sprite type
		switch (state)
		{
			// A throw against an open door moves the player to the paired door's position. A door
			// without an owner ends the level instead.
			case 1:
				// check sprite collision
				if ((Engine.player.state == 12) && (overlapsActor(Engine.player)))
				{
					// get sprite owner
					if (owner != null)
					{
						// handle carry behaviour
						if (owner.type == 21)
						{
							// attach sprite
							Engine.player.x = owner.x;
							Engine.player.y = owner.y;

							// move sprite
							owner.setState(1);
						}
					}
					else
						Engine.endLevel();
				}
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyTriggerPose()
	{
		// select sprite state
		if (animator.sequence == -1)
			animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void trigger()
	{
		// check interaction
		if (overlapsActor(Engine.player))
		{
			// activate sprite
			owner.setState(1);

			// destroy sprite
			unlink();
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyLeverPose()
	{
		// select sprite state
		if (animator.sequence == -1)
			animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateLever()
	{
		// check sprite collision
		interact(Engine.player, 256);
		// The owner shows the same frame as the lever.
		if (owner != null)
		{
			// move sprite
			owner.animator.setFrameIndex(this.animator.frame);
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyHiddenExitPose()
	{
		// select sprite state
		switch (state)
		{
			case 0:
				animator.visible = false;
				break;

			case 1:
				// initialize player
				animator.setSequence(0);
				stateDeadline = Long.MAX_VALUE;
				break;

			case 8:
				animator.visible = false;
				stateDeadline = System.currentTimeMillis() + 2000L;
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateHiddenExit()
	{
		// select sprite state
		switch (state)
		{
			// The player must touch it while supported.
			case 1:
				// advance animation
				animator.advance();

				// check dash
				if (overlapsActor(Engine.player) && ((Engine.player.flags & (32 | 64)) != 0))
					setState(8);
				break;

			case 8:
				// check game over
				if (System.currentTimeMillis() > stateDeadline)
					Engine.endLevel();
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyGemPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void collectGem()
	{
		// check collection
		if (overlapsActor(Engine.player))
		{
			// collect bonus
			if (Engine.lives < 9)
				Engine.lives++;
			// A gem gives a life, capped at 9, and sets hit points to 3.
			Engine.hitPoints = 3;

			// handle collection behaviour
			unlink();
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyHeartPose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateHeart()
	{
		// advance animation
		animator.advance();

		// select sprite state
		switch (state)
		{
			case 0:
				// check interaction
				if (overlapsActor(Engine.player))
				{
					// collect bonus
					Engine.hitPoints = 3;

					// handle collection behaviour
					unlink();
				}
				break;

			case 1:
				// update sprite position
				x -= 1024;

				// check interaction
				if (overlapsActor(Engine.player))
				{
					// collect bonus
					Engine.hitPoints = 3;

					// reset trigger
					owner.owner = null;
					// A moving heart also frees the spawner and advances the script stage.
					Level.stage++;

					// handle collection behaviour
					unlink();
				}
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyDropPose()
	{
		// select sprite state
		switch (state)
		{
			case 1:
				// initialize enemy
				animator.setSequence(0);
				animator.setFrameIndex(1);
				break;

			case 12:
				animator.setSequence(2);
				break;

			case 15:
				animator.setSequence(1);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateFly()
	{
		// select sprite state
		switch (state)
		{
			case 1:
			case 15:
				// advance animation
				animator.advance();

				// check despawn condition
				if (this.x < 0)
				{
					// resume spawning
					owner.stateDeadline = System.currentTimeMillis() + 5000L;

					// reset trigger
					if (owner.owner.type == 27)
						owner.owner = null;
					// Leaving the left edge sets the owner's stateDeadline 5 seconds ahead and
					// advances the script stage.
					Level.stage++;

					// handle sprite logic
					unlink();
				}

				// check drop attack
				if (owner.type == 30)
				{
					// check homing phase
					if ((waitTimer <= 90) && (this.x <= owner.x + 3840))
					{
						// check position
						if ((this.x < owner.x - 3840))
							this.x += 768;
						else
						{
							// Within 15 pixels (3840) of the owner on either side, it hovers and
							// counts ticks. Farther away it closes in at 3 pixels per tick, and
							// after tick 90 it flies off left.
							waitTimer++;

							// spawn effect and drop periodically
							int frame = waitTimer % 30;
							// Effects come on ticks 10, 40 and 70, and drops on 30, 60 and 90.
							if (frame == 10)
								spawnEffect(this.x - 7 * 256, y - 88 * 256);

							// handle drop logic
							if (frame == 0)
								setState(12);
						}
					}
					else
						this.x -= 768;

					// check player interaction
					if (isHitByPlayer())
						damage(1, false);
				}
				break;

			// Sequence 2 is the flying player's state 14, which avoids the drop.
			case 12:
				// check player collision
				if (overlapsActor(Engine.player))
				{
					// handle condition
					if (Engine.player.animator.sequence != 2)
						Engine.player.damage(1, false);
				}
				// handle drop behaviour
				if (animator.advance())
					setState(1);
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyChargePose()
	{
		// handle animation
		switch (state)
		{
			case 1:
				animator.setSequence(0);
				break;

			case 9:
				animator.setSequence(1);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateCharge()
	{
		// update sprite position
		x -= 2048;

		// check despawn condition
		if (x < ((-Engine.screenWidth) >> 1) << 8)
		{
			// reset trigger
			owner.owner = null;
			// It despawns half a screen width past the left edge, freeing the spawner and
			// advancing the script.
			Level.stage++;

			// handle sprite logic
			unlink();
		}

		// check damage
		if ((state != 9) && (overlapsActor(Engine.player)))
		{
			// handle player attack
			setState(9);
			// It damages only once: state 9 stops further checks and plays the hit sequence to its
			// last frame.
			Engine.player.damage(1, false);
		}

		// play hit animation once
		if ((state == 9) && (animator.frame < (animator.frameTotal - 1)))
		{
			// advance animation
			animator.advance();
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyEffectPose()
	{
		// handle animation
		animator.setSequence(0);
		// An effect lasts 5 updates.
		waitTimer = 5;
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateEffect()
	{
		// advance animation
		animator.advance();

		// check timer
		waitTimer--;
		if (waitTimer <= 0)
			unlink();
	}

	/**
	 * The sprite animation method.
	 */
	private void applyFlyingPlayerPose()
	{
		// handle animation
		switch (state)
		{
			case 0:
				// The first spawn waits 10 ticks.
				Level.spawnDelay = 10;
				stateDeadline = Long.MAX_VALUE;
				break;

			case 1:
				animator.setSequence(0);
				break;

			case 3:
				animator.setSequence(1);
				break;

			case 8:
				flashTimer = 30;
				stateDeadline = System.currentTimeMillis() + 2000L;
				break;

			case 12:
				animator.setSequence(3);
				break;

			case 14:
				animator.setSequence(2);
				break;
		}
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateFlyingPlayer()
	{
		// select sprite state
		switch (state)
		{
			// After the last script entry, the player flies right at 3 pixels per tick. The level
			// ends once it leaves the view in game state 5.
			case 1:
				// check spawn condition
				if (Level.stage >= script.length)
				{
					// advance animation
					animator.advance();

					// move sprite
					this.x += 768;

					// check clip
					if ((!isInView()) && (Engine.gameState == 5))
					{
						// restart game
						Engine.endLevel();
					}
					return;
				}

				// check spawn condition
				if (Level.spawnDelay <= 0)
				{
					// check target
					if (owner == null)
					{
						// reset spawner
						Level.spawnDelay = 10 + Math.abs(Engine.random.nextInt() % 15);

						// initialize variables
						int[] type = {31, 28, 27, 26};
						// Script values 0..3 choose types 31, 28, 27 or 26, placed that many
						// pixels above the view bottom. The next spawn comes after 10 to 24 ticks.
						int[] height = {42, 26, 42, 82};
						int i;

						// get spawn information
						i = script[Level.stage];
						if (i < type.length)
						{
							// allocate sprite
							owner = new Sprite(type[i]);

							// update sprite position
							owner.owner = this;
							// Spawns start 1.5 screen widths from the left. Only one exists at a
							// time, since owner stays set until that sprite clears owner.owner.
							owner.setPosition(Engine.screenWidth + (Engine.screenWidth >> 1), Engine.level.viewOffsetY + Engine.level.viewHeight - height[i]);
							owner.flags = 4;
							owner.setState(1);

							// add sprite by kind
							switch (i)
							{
								case 0:
									Engine.level.addSprite(owner);
									spawnEffect((Engine.screenWidth << 8) - (24 << 8), y - (44 << 8));
									break;

								case 1:
									Engine.level.addSpriteAtHead(owner);
									spawnEffect((Engine.screenWidth << 8) - (24 << 8), y - (104 << 8));
									break;

								case 2:
								case 3:
									waitTimer = 0;
									Engine.level.addSprite(owner);
									break;
							}
						}
					}
				}
				else
					Level.spawnDelay--;

				// advance animation
				animator.advance();

				// check flap
				if ((Engine.heldKeys & 4) != 0)
					setState(3);

				// check flap
				if ((Engine.heldKeys & 16) != 0)
					setState(14);

				// move player
				if ((Engine.heldKeys & 1) != 0)
					x -= 768;
				if ((Engine.heldKeys & 2) != 0)
					x += 768;

				// check attack
				if ((Engine.heldKeys & 32) != 0)
					setState(12);

				// limit position
				if (this.x < 0)
					this.x = 0;
				// The player is kept within 0..screenWidth pixels.
				if (this.x > (Engine.screenWidth << 8))
					this.x = Engine.screenWidth << 8;
				break;

			// A flap pushes 1 pixel forward per tick during frames 0 to 3.
			case 3:
				// flap wings
				if (animator.advance())
					setState(1);
				else if (animator.frame < 4)
					x += 256;
				break;

			case 8:
				// check game over
				if (animator.advance())
					animator.setSequence(0);
				if (System.currentTimeMillis() > stateDeadline)
					Engine.endLevel();
				break;

			case 12:
				// attack
				if (animator.advance())
					setState(1);
				break;

			case 14:
				// advance animation
				animator.advance();

				// check hover
				if ((Engine.heldKeys & 16) == 0)
					setState(1);
				break;
		}
	}

	/**
	 * The sprite animation method.
	 */
	private void applyObstaclePose()
	{
		// handle animation
		animator.setSequence(0);
	}

	/**
	 * The sprite logic method.
	 */
	public final void updateObstacle()
	{
		int frame;

		// update sprite position
		x -= 2048;

		// compute frame equation
		frame = 4 - 4 * (x >> 8) / Engine.screenWidth;
		// The frame follows screen position. With screenWidth 240, pixel 120 gives 4 - 480 / 240 =
		// 2, and pixel 240 or beyond gives 0.
		if (frame < 0)
			frame = 0;
		if (frame > 4)
			frame = 4;
		animator.setFrameIndex(frame);

		// check despawn condition
		if (this.x < (((-Engine.screenWidth) >> 1) << 8))
		{
			// reset trigger
			owner.owner = null;
			// Damage applies only while the script is still running.
			Level.stage++;

			// handle sprite logic
			unlink();
		}

		// check damage
		if (overlapsActor(Engine.player) && (Level.stage < script.length))
			Engine.player.damage(1, false);
	}
}
