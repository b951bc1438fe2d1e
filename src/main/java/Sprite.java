/*
 * Every actor on the playfield is one of these objects: characters, map objects, and projectiles
 * or effects share the fields and branch on kind. In each tick a sprite's behaviour step may queue
 * damage on others, and the second pass then settles it, turns broken objects into successors and
 * moves effects along their chains. Sprites find each other only through the static actorGroups
 * table: groups 4 and 3 are scanned for hits and collisions, and group 1 for pickups. The static
 * loaders fill charFrames, charMoves, objectInfo and effectData from resources and return early
 * once their table is set. They must run before init, drawFrame or paint read those tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One class serves three kinds selected by kind: 0 character, 1 object, 2 projectile or effect.
 * Boxes span posX..posX+width-1 and posY-depth+1..posY, so posY is the bottom edge and height is
 * altitude. Damage is queued in pendingDamage and applied in updateAlt.
 */
public final class Sprite extends GameUtils
{
  /**
   * targetX and targetY hold the player's aiming point and, for a launched projectile, its
   * destination. animId is passed to drawImage as the anchor for projectiles: under the MIDP
   * anchor bits 3 centres, 33 is bottom-centre and 36 is bottom-left. hurtUntil starts at -10, so
   * the two-tick shake test in paint stays false until the first hit. attackType records how the
   * last hit came: a weapon index, 0 for contact or 4 for blasts. It picks the death visuals.
   */
  public int posX, posY, height, width, depth, moveSpeed, targetX, targetY, velX, velZ, shadowHeight, direction,
          pendingDamage, knockDir, attackType, hurtUntil = -10, animId, kind, moveGroup, typeId, animState,
          swinging, aimTimer, weaponIndex, travelLeft, health;

  /**
   * frameIndex2 means different things by kind. It is the frame within the current move row for
   * characters, the image index of a falling piece, the tick count of an explosion and the number
   * shown by a combo popup. delayCounter counts ticks since the last shot. lockCooldown and
   * chargeCount drive spawning by type 10 characters and by type 5 and 6 objects.
   */
  private int frameIndex2, delayCounter, lockCooldown, chargeCount;

  /**
   * active marks a character that has noticed the player, or an object that may spawn. dead makes
   * paint and updateCharacter return at once.
   */
  public boolean active, dead;

  /**
   * Allocated only for types 0 to 4 and indexed by weapon slot 0 to 2. Slot 0 starts at 1 and
   * firing here never spends it, so the player always keeps a usable slot.
   */
  public int[] ammo;

  /**
   * attackPower, shotLimit and shotRange are indexed by weaponIndex 0 to 5: damage dealt, ticks
   * that must pass before the next shot, and ray or throw length. cooldown is the kill-streak
   * timer and pendingCommand the key the player holds. lastSpawnTick is the tick of the player's
   * last close-range hit, and gunCooldown the shots left in a weapon 0 burst.
   */
  public static int cooldown, attackPower[] = new int[] {1, 5, 12, 50, 10, 10}, lastHitTick, pendingCommand, shotLimit[] = new int[] {1, 7, 10, 1, 1, 10}, shotRange[] = new int[] {90, 90, 90, 10, 1, 90}, lastSpawnTick, gunCooldown;

  /**
   * charFrames[sheet][frame] holds two draw offsets for sheets of kind 0 and four values
   * otherwise; the last two are the muzzle offset read by getHitBox. charMoves[group][row] is a
   * run of triples: frame index, x step, y step.
   */
  public static int[][][] charFrames, charMoves;

  /**
   * objectInfo[type] may be null. When present, [0] is the draw shift, [1] and [2] the footprint,
   * [3] the type left after destruction (its own type makes it undamageable), and [4] to [6] the
   * debris image and its offset. For chained entries, effectData[type] holds the next type, the x
   * and y shift applied on the switch, and the tick count.
   */
  public static int[][] objectInfo, effectData;

  /**
   * Rows are filled from index 0, and every scan stops at the first null. Groups 3 and 4 hold what
   * can be hit, group 1 the pickups; moveTo also scans any group above 4.
   */
  public static Sprite[][] actorGroups;

  public static Sprite player;

  /**
   * globalTargeting is true while the player's direction keys steer the aim point instead of
   * walking.
   */
  public static boolean globalTargeting, debugDraw = false;

  /**
   * Prepares a character at (x, y). The default footprint is 15 wide and 10 deep, enlarged below
   * for types 9, 10 and 12. Health starts at maxHp for the type.
   */
  public final void init(int x, int y, int typeId)
  {
    dead = false;
    kind = 0;
    this.typeId = typeId;
    this.posX = x;
    this.posY = y;
    // moveGroup is the sheet whose move rows the character walks: the nearest index at or below
    // typeId whose sheetKind is 0. Example: typeId 7 walks down to 0, typeId 9 stops at 8 and
    // typeId 12 at 11. A sheetKind 2 type uses itself.
    if ( sheetKind[typeId] != 2 )
    {
      int i;
      for ( i = typeId ; sheetKind[i] != 0 ; i-- )
        ;
      moveGroup = i;
    }
    else
      moveGroup = typeId;

    animState = 0;
    frameIndex2 = 0;
    swinging = 0;
    direction = 2;
    width = 15;
    depth = 10;
    delayCounter = 0;
    // Starting weapon comes from weaponSlot; for the player, updateCharacter later keeps typeId
    // equal to 1 + weaponIndex.
    weaponIndex = weaponSlot[typeId];
    knockDir = -1;
    health = maxHp[typeId];

    // Only types 0 to 4 get ammo, which covers every typeId the player takes on (1 + weaponIndex,
    // or 4 after a close blow).
    if ( typeId <= 4 )
    {
      ammo = new int[3];
      ammo[0] = 1;
    }

    if ( typeId == 9 )
    {
      width = 72;
      depth = 27;
    }
    else if ( typeId == 10 )
    {
      width = 70;
      depth = 15;
      // Type 10 starts with six charges, shared by its spawning in chooseAction and its death
      // sequence.
      chargeCount = 6;
    }
    else if ( typeId == 12 )
    {
      width = 76;
      depth = 22;
    }

    active = true;
    // An aimTimer of 10 makes chooseAction spend its first awake tick without aiming.
    aimTimer = 10;
  }

  /**
   * Prepares a map object. Its footprint comes from objectInfo or, for types without an entry,
   * from the size of image 176 + typeId. Objects start inactive, so types 5 and 6 do not spawn
   * until something sets active, as alertNearby does.
   */
  public final void initObject(int x, int y, int typeId)
  {
    dead = false;
    kind = 1;
    this.typeId = typeId;
    this.posX = x;
    this.posY = y;
    if ( objectInfo[typeId] != null )
    {
      width = objectInfo[typeId][1];
      depth = objectInfo[typeId][2];
    }
    else
    {
      width = getFrameWidth( 176 + typeId );
      depth = spriteHeight( 176 + typeId );
    }
    active = false;
    lockCooldown = 0;
    knockDir = -1;
    // Config.defaultHealth is the baseline; types 5, 6, 20 and 28 use their own Config values.
    health = Config.defaultHealth;
    switch ( typeId )
    {
      case 5:
        health = Config.type5Health;
        break;

      case 6:
      case 20:
        health = Config.type6Health;
        break;

      case 28:
        health = Config.type28Health;
        break;

    }
    chargeCount = 0;
  }

  /**
   * Prepares a projectile or effect at altitude z. Callers of type 1 must set targetX and targetY
   * first, because the type is replaced by one of eight headings computed from the vector to the
   * target.
   */
  public final void initProjectile(int x, int y, int z, int typeId)
  {
    dead = false;
    kind = 2;
    this.posX = x;
    this.posY = y;
    this.height = z;
    width = 0;
    depth = 0;

    if ( typeId == 1 )
    {
      // Grid rule: start at 0, add 0, 3 or 6 for the row (up, level, down) and 0, 1 or 2 for the
      // column, then drop the centre slot. A component counts only when it exceeds half the other.
      // Example: a target 20 right and 0 down gives 3 + 2 = 5, reduced to heading 4, which
      // updateProjectile turns back into direction 6. A target on the spot gives 4, reduced to 3.
      int dirTarget = targetX - x;
      int dirTargetY = targetY - y;
      typeId = 0;
      if ( Math.abs( dirTargetY ) > Math.abs( dirTarget ) / 2 )
      {
        if ( dirTargetY > 0 )
          typeId += 6;
      }
      else
        typeId += 3;

      if ( Math.abs( dirTarget ) > Math.abs( dirTargetY ) / 2 )
      {
        if ( dirTarget > 0 )
          typeId += 2;
      }
      else
        typeId++;

      if ( typeId >= 4 )
        typeId--;
      // Starting speed; updateProjectile adds one each tick.
      moveSpeed = 5;
    }
    this.typeId = typeId;

    // Negative types keep frameIndex2 for the caller to set, such as the image index of a falling
    // piece.
    if ( typeId >= 0 )
      frameIndex2 = 0;
  }

  /**
   * update runs behaviour; updateAlt applies queued damage and advances effects.
   */
  public final void update()
  {
    if ( kind == 0 )// character
      updateCharacter();
    else if ( kind == 2 )// projectile
      updateProjectile();
    else if ( kind == 1 )// object
      updateEffects();
  }

  /**
   * Second pass of the tick. It must run after every sprite's update, so the damage queued by
   * shots and blasts during the tick is settled in one place.
   */
  public final void updateAlt()
  {
    if ( kind == 2 )// projectile
    {
      if ( typeId == -1 )// falling sprite
      {
        // Falling piece: gravity removes 3 from the vertical speed each tick. With velZ 18 it
        // climbs 15, then 12, then 9, and it dies once it has sunk below minus its image height
        // while descending.
        velZ -= 3;
        height += velZ;
        posX += velX;
        if ( height < -spriteHeight( frameIndex2 ) && velZ < 0 )
          dead = true;
      }
      else if ( typeId == 42 )
      {
        // The gap between posY and the line levelHeight - 100 shrinks in proportion to height.
        // Example: a gap of 40 at height 20 becomes 40 * 15 / 20 = 30 as height drops to 15; the
        // step from height 5 multiplies by 0 and closes it. Clearing key each tick ignores input
        // until the player is put back into group 4.
        posY = GameScreen2.levelHeight - 100 + ( posY - GameScreen2.levelHeight + 100 ) * ( height - 5 ) / height;
        height -= 5;
        GameUtils.key = 0;
        if ( height <= 0 )
        {
          posY = GameScreen2.levelHeight - 100;
          dead = true;
          GameScreen2.player.dead = false;
          GameScreen2.addSprite( GameScreen2.player, 4 );
        }
	// The player rides down with this sprite.
	player.posY=posY;
      }
      else if ( typeId == -2 || typeId == -3 || typeId == -5 || typeId == -4 )// floating texts
      {
        // Popups use health as their remaining lifetime; only the combo popup -2 rises.
        if ( typeId == -2 )
          height++;
        health--;
        dead = health <= 0;
      }
      else if ( typeId == -6 )// explosion
      {
        // The explosion lasts until its counter passes 10; paint draws its rings from this
        // counter.
        frameIndex2++;
        dead = frameIndex2 > 10;
      }
      else if ( ++frameIndex2 > effectData[typeId][3] )
      {
        if ( effectData[typeId][0] >= 0 )
        {
          posX += effectData[typeId][1];
          posY += effectData[typeId][2];
          typeId = effectData[typeId][0];
          frameIndex2 = 0;
        }
        else
        {
          dead = true;
          if ( typeId == 20 )
          {
	    Sprite spr = new Sprite();
            spr.initProjectile( posX, posY, 0, 21 );
            spr.animId = 3;
            GameScreen2.addSprite( spr, 5 );
          }
        }
      }
    }
    else if ( kind == 0 )// character
    {
      // Queued damage is applied once per tick, and only while endTimer < 0. hurtUntil stamps the
      // hit for the two-tick shake in paint.
      if ( pendingDamage > 0 && GameScreen2.fadeState < 0 )
      {
        if ( player == this )
          GameScreen2.hudDirty = true;
        // Damage applies only while health is positive and is clamped at zero. updateCharacter
        // therefore sees a kill as health <= 0, and hits on the fallen are dropped.
        if ( health > 0 )
          health = Math.max( 0, health - pendingDamage );
        if ( this == player && health < 0 )
          health = 0;
        pendingDamage = 0;
        hurtUntil = GameUtils.tick;
        // Any applied hit wakes the character.
        active = true;
      }
    }
    else if ( kind == 1 )// object
    {
      // lockCooldown paces object spawning in updateEffects. Once health is negative it falls by
      // one each tick as a destruction timer, and hitNeighbors runs every tick. From -1 it passes
      // -10 ten ticks later; type 28 is pushed straight to -10 and goes on the next tick.
      if ( lockCooldown > 0 )
        lockCooldown--;
      if ( health < 0 )
        health--;
      // Damage is ignored for objects that turn into themselves and for ones already breaking. The
      // clamp at -1 keeps the timer length fixed whatever the hit size.
      if ( pendingDamage > 0 && typeId != objectInfo[typeId][3] && health >= 0 )
        health = Math.max( health - pendingDamage, -1 );
      if ( health < 0 )
      {
        hitNeighbors();
        if ( typeId == 28 )
        {
          if ( health > -10 )
            health = -10;
        }
      }
      if ( health < -10 )// destroyed
      {
        // With a successor that has info, the sprite is re-initialised in place as that successor.
        // The repaint box is the union of the old and new debris images. x2 staying 0 means
        // neither had one, so no repaint runs.
        if ( objectInfo[typeId][3] >= 0 && objectInfo[objectInfo[typeId][3]] != null )
        {
          int x1 = GameScreen2.levelWidth;
          int x2 = 0;
          int y1 = GameScreen2.levelHeight;
          int y2 = 0;
          if ( objectInfo[typeId].length > 4 )
          {
            x1 = posX + objectInfo[typeId][5];
            x2 = posX + objectInfo[typeId][5] + getFrameWidth( 211 + objectInfo[typeId][4] );
            y1 = posY + objectInfo[typeId][6] - spriteHeight( 211 + objectInfo[typeId][4] );
            y2 = posY + objectInfo[typeId][6];
          }
          int dx1 = objectInfo[typeId][3];
          initObject( posX, posY, dx1 );
          if ( objectInfo[typeId].length > 4 )
          {
            x1 = Math.min( x1, posX + objectInfo[typeId][5] );
            x2 = Math.max( x2, posX + objectInfo[typeId][5] + getFrameWidth( 211 + objectInfo[typeId][4] ) );
            y1 = Math.min( y1, posY + objectInfo[typeId][6] - spriteHeight( 211 + objectInfo[typeId][4] ) );
            y2 = Math.max( y2, posY + objectInfo[typeId][6] );
          }
          if ( x2 > 0 )
            GameScreen2.repaintRegion( x1, y1, x2, y2 );
          // Health 2 overrides initObject's value, so the successor breaks after two points of
          // damage; attackType -1 clears the last hit.
          health = 2;
          attackType = -1;
        }
        else
        {
          // Without a successor that has info, the object is removed and its debris area
          // repainted. A successor type without info, if any, is spawned as a new object, centred
          // horizontally on the old image and moved left by the old draw shift.
          dead = true;
          if ( objectInfo[typeId].length > 4 )
            GameScreen2.repaintRegion( posX + objectInfo[typeId][5], posY + objectInfo[typeId][6] - spriteHeight( 211 + objectInfo[typeId][4] ), posX + objectInfo[typeId][5] + getFrameWidth( 211 + objectInfo[typeId][4] ), posY + objectInfo[typeId][6] );
          if ( objectInfo[typeId][3] >= 0 )
          {
            Sprite spr2 = new Sprite();
            spr2.initObject( posX - objectInfo[typeId][0] + ( getFrameWidth( 176 + typeId ) - getFrameWidth( 176 + objectInfo[typeId][3] ) ) / 2, posY, objectInfo[typeId][3] );
            GameScreen2.addSprite( spr2, 0 );
          }

          // In state 21, breaking types 6, 5 and 20 counts them after the character entries of
          // typeCounts. sheetKind.length - 5 is 8, just past the indices typeId - 5 that onKilled
          // uses for types up to 12.
          if ( GameUtils.currentState == 21 )
          {
            if ( typeId == 6 )
            {
              if ( GameScreen.level == 0 )
                GameScreen2.unlockBonus( 25 );
              GameScreen2.typeCounts[sheetKind.length - 5]++;
            }
            if ( typeId == 5 )
            {
              if ( GameScreen.level == 0 )
                GameScreen2.unlockBonus( 29 );
              GameScreen2.typeCounts[1 + sheetKind.length - 5]++;
            }
            if ( typeId == 20 )
            {
              if ( GameScreen.level == 1 )
                GameScreen2.unlockBonus( 26 );
              GameScreen2.typeCounts[2 + sheetKind.length - 5]++;
            }
            if ( typeId == 28 )
            {
              if ( GameScreen.level == 0 )
                GameScreen2.unlockBonus( 24 );
            }
          }
        }
      }
      // Cleared even when the hit was ignored, so damage never carries into the next tick.
      pendingDamage = 0;
    }
  }

  /**
   * Character step: choose a move and a fire request from input or chooseAction, turn the move
   * into an animation row, step along it through moveTo, then fire if shotLimit allows. A
   * character whose health reached zero runs its death handling here.
   */
  private void updateCharacter()
  {
    if ( dead )
      return;
    // Counts ticks since the last shot, for the shotLimit test below.
    delayCounter++;
    // determining action
    int action = -1;
    int fire = 0;
    
    // While a fade runs in states 20 and 21, every character neither moves nor fires.
    if ( GameScreen2.fadeState >= 0 && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) )
    {
      action = -1;
    }
    else if ( this != GameScreen2.player && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) )
    {
      // In states 20 and 21, characters other than the player act through chooseAction; outside
      // those states all characters take the input branch.
      int[] ret = chooseAction();
      action = ret[0];
      fire = ret[1] != 0 ? 1 : 0;
    }
    else
    {
      if ( cooldown > 0 )
        cooldown--;

      // A close blow by the player sets typeId 4 below; ten ticks later this restores the type
      // that matches the weapon.
      if ( lastSpawnTick + 10 < GameUtils.tick && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) )
        typeId = 1 + weaponIndex;
      // A held key stays in pendingCommand until release, so it repeats every tick while
      // GameUtils.key is 0.
      int commandType = GameUtils.key;
      if ( commandType == 0 )
        commandType = pendingCommand;
      // Keys map to grid directions (2 up, 4 left, 6 right, 8 down), where (d - 1) % 3 gives the
      // column and (d - 1) / 3 the row. Digit codes 49 to 57 give directions 1 to 9 directly.
      switch ( commandType )
      {
        case 1:// up
          action = 2;
          break;
        case 2:// left
          action = 4;
          break;
        case 5:// right
          action = 6;
          break;
        case 6:// down
          action = 8;
          break;
        case 8:// fire
          fire = 1;
          break;

        case 48:// switch weapon
        {
          // Steps to the next slot that has ammo, wrapping to 0. Example: at slot 0 with ammo {1,
          // 0, 3} it lands on 2; from 2 it passes 3 and wraps. Clearing pendingCommand keeps a
          // held key from switching every tick.
          gunCooldown = 0;
          globalTargeting = false;
          weaponIndex++;
          while ( weaponIndex < 3 && ammo[weaponIndex] <= 0 )
            weaponIndex++;
          if ( weaponIndex >= 3 )
            weaponIndex = 0;
          typeId = 1 + weaponIndex;
          GameScreen2.ammoDirty = true;
          pendingCommand = 0;
          break;
        }

        // Only when Config.soundOn is set, this starts the fade with gameOverFlag raised.
        case 42:
          if ( Config.soundOn )
          {
            GameScreen2.gameOverFlag = true;
            GameScreen2.fadeState = 0;
            pendingCommand = 0;
          }
          break;

        default:
          if ( commandType > 48 && commandType <= 57 )// numeric keys
          {
            action = commandType - 48;
          }
          break;
      }
      
      // With the 15 by 10 footprint this is 90 + 7 + 5 = 102, measured as x distance plus y
      // distance from the centre.
      int minDist = shotRange[2] + width / 2 + depth / 2;// maximum target reach
      if ( globalTargeting )
      {
        if ( action > 0 )
        {
          // slightly move target
          int dx = targetX + ( ( action - 1 ) % 3 - 1 ) * 5;
          // Each key nudges the aim 5 units; (action - 1) % 3 - 1 is the column step and (action -
          // 1) / 3 - 1 the row step, each -1, 0 or 1.
          int dy = targetY + ( ( action - 1 ) / 3 - 1 ) * 5;
          
          // but recalculate it if it lies out of reach
          if ( Math.abs( dx - posX - width / 2 ) + Math.abs( dy - posY + depth / 2 ) > minDist )
          {
            // A nudge past the diamond of radius minDist is pulled back onto its edge. Up or down
            // clamps y to the reach and puts x on the edge, on the side the aim was on; left or
            // right does the same with the axes swapped. Example: an aim 5 past the top tip is set
            // to the tip itself, x equal to the centre.
            if ( action == 2 || action == 8 )// up/down
            {
              if ( dy < ( posY - depth / 2 - minDist ) )
                dy = posY - depth / 2 - minDist;
              else if ( dy > ( posY - depth / 2 + minDist ) )
                dy = posY - depth / 2 + minDist;
              dx = posX + width / 2 + ( dx < posX + width / 2 ? -1 : 1 ) * ( minDist - Math.abs( dy - posY + depth / 2 ) );
            }
            else if ( action == 4 || action == 6 )// left/right
            {
              if ( dx < ( posX + width / 2 - minDist ) )
                dx = posX + width / 2 - minDist;
              else if ( dx > ( posX + width / 2 + minDist ) )
                dx = posX + width / 2 + minDist;
              dy = posY - depth / 2 + ( dy < (posY - depth / 2) ? -1 : 1 ) * ( minDist - Math.abs( dx - posX - width / 2 ) );
            }
            else// other directions keep the old target
            {
              dx = targetX;
              dy = targetY;
            }
          }
          
          targetX = dx;
          targetY = dy;
          // The aim stays inside the level horizontally and inside the band from camY to camY +
          // dialogY vertically.
          if ( targetX < 0 )
            targetX = 0;
          else if ( targetX >= GameScreen2.levelWidth )
            targetX = GameScreen2.levelWidth;
          if ( targetY < GameScreen2.camY )
            targetY = GameScreen2.camY;
          else if ( targetY > GameScreen2.camY + GameUtils.dialogY )
            targetY = GameScreen2.camY + GameUtils.dialogY;
        }
        // Steering the aim never walks the player.
        action = -1;
	// fire ends target selection
        if ( fire != 0 )
        {
          globalTargeting = false;
          pendingCommand = 0;
        }
      }
      else if ( fire != 0 && weaponIndex == 2 )
      {
	// place the initial target in front of the character
        targetX = posX + width / 2 + ( minDist - 2 ) * ( ( direction - 1 ) % 3 - 1 ) / ( 1 + direction % 2 );
        // Dividing by 1 + direction % 2 halves both steps on diagonals, so the x plus y reach
        // stays minDist - 2. Example with 102: facing 6 puts the aim 100 right; facing 9 puts it
        // 50 right and 50 down.
        targetY = posY - depth / 2 + ( minDist - 2) * ( ( direction - 1 ) / 3 - 1 ) / ( 1 + direction % 2 );
        if ( targetX < 0 )
          targetX = 0;
        else if ( targetX >= GameScreen2.levelWidth )
          targetX = GameScreen2.levelWidth;
        if ( targetY < GameScreen2.camY )
          targetY = GameScreen2.camY;
        else if ( targetY > GameScreen2.camY + GameUtils.dialogY )
          targetY = GameScreen2.camY + GameUtils.dialogY;
        // In mode 0 the first press only enters aiming, and the shot waits for a later fire press;
        // in other modes the shot goes at once.
        if ( GameScreen2.mode == 0 )
        {
          globalTargeting = true;
          fire = 0;
        }
        pendingCommand = 0;
      }
      
      if ( globalTargeting )// calculate facing direction
      {
        // Same grid rule as initProjectile: an axis counts only when its distance exceeds half the
        // other, so facing snaps to one of eight directions.
        int dx2 = targetX - posX - width / 2;
        int dy2 = targetY - posY + depth / 2;

        direction = 1;
        if ( Math.abs( dy2 ) > Math.abs( dx2 ) / 2 )
        {
          if ( dy2 > 0 )
            direction += 6;
        }
        else
          direction += 3;
        if ( Math.abs( dx2 ) > Math.abs( dy2 ) / 2 )
        {
          if ( dx2 > 0 )
            direction += 2;
        }
        else
          direction++;
      }
      // Weapon 0 keeps firing by itself while the streak cooldown or a burst count is running in
      // states 20 and 21.
      if ( fire == 0 && weaponIndex == 0 && ( ( cooldown > 0 || gunCooldown > 0 ) && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) ) )
        fire = 1;
    }
    int action2 = -1;

    if ( action > 0 ) // making turn
    {
      direction = action;
      // Movement rows: 8-way groups use rows 8 to 15 without the centre, so action 6 becomes 4,
      // which is row 12. 2-way groups use row 2 for left and 3 for right and ignore up and down.
      // 1-way groups use row 1.
      if ( moveTypes[moveGroup] == 8 )
      {
        // diagonal
        action = action >= 6 ? action - 2 : action - 1;
        action2 = 8 + action;
      }
      else if ( moveTypes[moveGroup] == 2 )
      {
        // horizontal
          if ( action == 4 )
            action2 = 2;// left
          if ( action == 6 )
            action2 = 3;// right
      }
      else if ( moveTypes[moveGroup] == 1 )
      {
        // no pivots
        if ( action > 0 ) action2 = 1;
      }
    }

    // Types 9 and up die slowly: health keeps falling and hitNeighbors runs every tick. They are
    // removed below -20, or below -30 for type 12 so paint can sink it.
    if ( health <= 0 )
    {
      if ( typeId >= 9 )
      {
        health--;
        if ( typeId == 10 )
        {
          // While charges remain, type 10 throws a falling piece when |health| % 3 is 2, which
          // happens at -2, -5, -8 and so on.
          if ( chargeCount > 0 && Math.abs( health ) % 3 == 2 && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) )
          {
	    Sprite spr2 = new Sprite();
            spr2.initProjectile( posX + width / 2, posY + depth / 2, 15, -1 );
            spr2.frameIndex2 = 170;
            spr2.velX = 5;
            spr2.animId = 33;
            spr2.velZ = 18;
            GameScreen2.addSprite( spr2, 2 );
            chargeCount--;
          }
        }
        hitNeighbors();

        if ( ( health < -20 && typeId != 12 ) || ( health < -30 ) )
          onKilled();
        return;
      }
      else
      {
        // Smaller characters die at once; the branches below pick the remains from attackType.
        onKilled();

        // A weapon 3 hit on types other than 6 splits the body half the time into two falling
        // pieces. One, from the walking frame, flies back; the other, from the upper sheet, flies
        // forward.
        if ( attackType == 3 && typeId != 6 && GameUtils.randomInt( 2 ) == 0 )
        {
	  Sprite spr2 = new Sprite();
          int bulletStartFrame = charMoves[moveGroup][animState][frameIndex2 * 3];

          // body part flying backwards
          spr2.initProjectile( posX + 3 + charFrames[moveGroup][bulletStartFrame][0], posY, 14 - charFrames[moveGroup][bulletStartFrame][1] - spriteHeight( frameBase[moveGroup] + bulletStartFrame ), -1 );
          spr2.velX = -5;
          spr2.frameIndex2 = frameBase[moveGroup] + bulletStartFrame;
          spr2.animId = 36;
          spr2.velZ = 10;
          GameScreen2.addSprite( spr2, 2 );

          // Upper-sheet frame for the facing, as getHitBox uses for 4-way sheets: up 0, right 1,
          // down 2, left 3.
          int frame = 0;
          if ( direction < 4 )
            frame = 0;
          else if ( direction == 4 )
            frame = 3;
          else if ( direction == 6 )
            frame = 1;
          else
            frame = 2;

          // second part flying forwards
	  Sprite spr3 = new Sprite();
          spr3.initProjectile( posX + 3 + charFrames[typeId][frame][0], posY, 14 - charFrames[typeId][frame][1], -1 );
          spr3.velX = 5;
          spr3.frameIndex2 = frameBase[typeId] + frame;
          spr3.animId = 36;
          spr3.velZ = 10;
          GameScreen2.addSprite( spr3, 2 );
        }
        else
          if ( typeId == 6 )
          {
            // Type 6 blows up with radius 15 at its own weapon's power, leaves effect 8 and is
            // removed.
            explode( 15 );

	    Sprite spr2 = new Sprite();
            spr2.initProjectile( posX + width / 2, posY, 0, 8 );
            spr2.animId = 33;
            GameScreen2.addSprite( spr2, 2 );

            dead = true;
          }
        else
          if ( attackType != 4 && ( attackType == 0 || attackType == 3 || typeId >= 5 ) )
          {
            if ( attackType != 0 && attackType != 3 )
            {
              if ( typeId <= 7 )
              {
                // Types 5 and 7 leave a lasting effect: 20 or 24. Effect 20 goes to group 5,
                // raised by half its image height.
                int effect = -1;
                if ( typeId == 5 )
                {
                  if ( GameUtils.currentState != 21 && GameUtils.currentState != 20 || GameUtils.randomInt( 2 ) != 0 )
                    effect = 20;
                  else
                    effect = 20;
                }
                if ( typeId == 7 )
                  effect = 24;
                Sprite spr2 = new Sprite();
                spr2.initProjectile( posX + width / 2, posY, 0, effect );
                if ( effect != 20 )
                {
                  spr2.animId = 33;
                  GameScreen2.addSprite( spr2, 2 );
                }
                else
                {
                  spr2.posY -= spriteHeight( 125 + effect ) / 2;
                  spr2.animId = 3;
                  GameScreen2.addSprite( spr2, 5 );
                }
              }
            }
            else// melee attack hit
            {
              // Melee death: row 16 is the death animation, and its attackAnim effect is spawned
              // only on the tick the row starts. A group without a row 16 just stops here, already
              // marked dead.
              action2 = 16;
              if ( animState == 16 || attackAnim[typeId] < 0 )
              {
              }
              else
              {
	        Sprite spr2 = new Sprite();
                spr2.initProjectile( posX + width / 2, posY, 0, attackAnim[typeId] );
                spr2.animId = 33;
                GameScreen2.addSprite( spr2, 2 );
              }
              if ( 16 >= charMoves[moveGroup].length || charMoves[moveGroup][16] == null || charMoves[moveGroup][16].length <= 0 )
                return;
            }
          }
        else
          {
	    // Otherwise the whole body is thrown as one falling piece, sent away from the hit side by
	    // knockDir unless the type fixes the direction.
	    Sprite spr2 = new Sprite();
            spr2.initProjectile( posX + width / 2, posY, 0, -1 );
            spr2.velX = knockDir == 4 ? -5 : 5;

            if ( typeId == 7 )
            {
              spr2.frameIndex2 = 171;
              spr2.velX = -5;
            }
            else
              if ( typeId == 5 )
            {
              spr2.frameIndex2 = 170;
              spr2.velX = 5;
            }
            else
              spr2.frameIndex2 = 169;

            spr2.animId = 33;
            spr2.velZ = 18;
            GameScreen2.addSprite( spr2, 2 );
          }
      }
    }

    // Once in the death row, it stays there.
    if ( animState == 16 )
      action2 = animState;

    if ( action2 == -1 )// choosing latest animation
    {
      if ( moveTypes[moveGroup] == 8 ) // 8 move directions
      {
        // Idle rows 0 to 7 follow the facing without the centre; facing 9 gives row 7.
        if ( direction < 6 )
          action2 = 0 + direction - 1;
        else
          action2 = 0 + direction - 2;
      }
      else
        action2 = 0;
    }
    // Rows beyond the group's table are treated as none.
    if ( action2 >= charMoves[moveGroup].length )
      action2 = -1;
    if ( this == player && ( GameUtils.currentState == 21 ) )
    {
      // hints at fixed positions of the missions
      int locations[][] = { { 1, 1277 }, { 1, 1762 }, { 2, 1500 }, { 3, 1756 } };
      // Each entry is {level + 1, y}. Standing in the 10 units above that y unlocks bonus 19 + i;
      // for example, on level 0 with posY from 1267 to 1277, bonus 19 unlocks.
      for ( int i = 0; i < locations.length; i++ )
      {
        if ( ( GameScreen.level + 1 == locations[i][0] ) && posY <= locations[i][1] && posY >= locations[i][1] - 10 )
          GameScreen2.unlockBonus( 19 + i );
      }
    }

    if ( action2 >= 0 || knockDir >= 0 ) // making move
    {
      if ( action2 == animState ) // continuing previous move cycle
      {
        frameIndex2++;
        // Frames wrap, and each triple's x and y step is applied through moveTo, so walls and
        // other sprites can block or push the move. A new row resets to frame 0 without moving on
        // that tick.
        if ( frameIndex2 >= charMoves[moveGroup][animState].length / 3 )
          frameIndex2 = 0;

        moveTo( posX + charMoves[moveGroup][animState][frameIndex2 * 3 + 1], posY + charMoves[moveGroup][animState][frameIndex2 * 3 + 2], width, depth, false );
      }
      else if ( action2 >= 0 ) // starting new move cycle
        frameIndex2 = 0;
      else  // finishing old move cycle
        action2 = animState;
      // applying new move cycle
      animState = action2;
    }

    // The upper sheet's direction count wins: 4-way sheets snap diagonals to up or down, and 1-way
    // sheets always face down.
    if ( moveTypes[typeId] == 4 && direction % 2 == 1 ) // middle directions not allowed
    {
      if ( direction < 4 )
        direction = 2;
      else
        direction = 8;
    }
    else if ( moveTypes[typeId] == 1 ) // only one direction allowed
      direction = 8;

    // paint offsets the upper frame by moveTypes while swinging is 1, showing the firing pose on
    // the shot's tick only.
    swinging = 0;

    if ( fire != 0 )// fire
    {
      if ( typeId == 6 )
        return;
      // Example: shotLimit 7 allows a shot once delayCounter reaches 8, so one every 8 ticks;
      // weapon 0, with limit 1, fires every 2 ticks.
      int delay2 = shotLimit[weaponIndex];

      if ( delayCounter < 0 || delayCounter > delay2 )// if cooldown has passed
      {
        int hitBox[] = getHitBox();
        if ( hitBox != null )// and hitbox exists
        {
          delayCounter = 0;

          swinging = 1;
          if ( this == player )
          {
            // The player first tries a close blow. With weapon 3 the 10-unit ray only counts
            // characters of type 7 or lower and deals 50. If it lands, no shot follows, and typeId
            // stays 4 until the reset near the top.
            int savedWeapon = weaponIndex;
            weaponIndex = 3;
            typeId = 4;
            Sprite entities = findTarget( hitBox, shotRange[weaponIndex], false );
            weaponIndex = savedWeapon;
            if ( entities != null ) 
            {
              lastSpawnTick = GameUtils.tick;
              return;
            }
            else
            {
              // A weapon 0 shot starts a burst of 3 and spends one at once; the autofire rule then
              // fires the remaining two. The count goes 0, 3, 2 on the first shot, then 1, then 0.
              if ( gunCooldown <= 0 && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 ) && weaponIndex == 0 )
                gunCooldown = 3;
              typeId = 1 + weaponIndex;
              if ( gunCooldown > 0 )
                gunCooldown--;
            }
          }

          // Every shot except weapon 1 wakes enemies and calls restartMusic with the weapon index.
          if ( weaponIndex != 1 )
          {
            alertNearby( hitBox[0], hitBox[1] );
            restartMusic( weaponIndex );
          }
          if ( weaponIndex == 2 || weaponIndex == 5 ) // thrown projectile
          {
	    Sprite spr2 = new Sprite();
            // The player throws at its aim point. Others aim shotRange ahead along the facing's
            // grid step, without the diagonal halving used for the player.
            if ( player == this ) 
            {
              spr2.targetX = targetX;
              spr2.targetY = targetY;
            }
            else
            {
              spr2.targetX = hitBox[0] + shotRange[weaponIndex] * ( ( direction - 1 ) % 3 - 1 );
              spr2.targetY = hitBox[1] + shotRange[weaponIndex] * ( ( direction - 1 ) / 3 - 1 );
            }
	    if ( typeId == 9 )
	      spr2.initProjectile( hitBox[0] - 4, hitBox[1] + 11, hitBox[2], 1 );
	    else
	      spr2.initProjectile( hitBox[0], hitBox[1], hitBox[2], 1 );

            spr2.animId = 3;
            // The projectile carries the range and the weapon, so its own findTarget calls deal
            // this weapon's effect.
            spr2.travelLeft = shotRange[weaponIndex];
            spr2.weaponIndex = weaponIndex;

            GameScreen2.addSprite( spr2, 2 );
          }
          else
          {
            findTarget( hitBox, shotRange[weaponIndex], false );// instant shot
          }
          // consume ammo
          if ( this == player && ( weaponIndex != 0 && weaponIndex != 3 ) )
          {
            ammo[weaponIndex]--;
            // An empty slot falls back to the next lower slot with ammo, keeping typeId at 1 +
            // weaponIndex; slot 0 ends the loop.
            while ( weaponIndex > 0 && ammo[weaponIndex] <= 0 )
            {
              weaponIndex--;
              typeId--;
            }
            GameScreen2.ammoDirty = true;
          }
        }
      }
    }
  }

  /**
   * Returns {x, y, height, direction} for the muzzle, using the muzzle offset of the firing frame.
   * Firing frames sit after the idle ones: 8-way sheets use 8 to 15 (facing 2 gives 9, facing 9
   * gives 15), 4-way sheets use 4 to 7, and others use 1. Type 12 alternates frames 2 and 3 and
   * always shoots down.
   */
  private int[] getHitBox()
  {
    int frame = 0;
    if ( typeId == 12 )
    {
      frame = 2 + animState % 2;
    }
    else
      if ( moveTypes[typeId] == 8 )
      {
        if ( direction < 6 )
          frame = 7 + direction;
        else
          frame = 6 + direction;
      }
      else if ( moveTypes[typeId] == 4 )
      {
        if ( direction < 4 )
          frame = 4;
        else if ( direction == 4 )
          frame = 7;
        else if ( direction == 6 )
          frame = 5;
        else
          frame = 6;
      }
      else
        frame = 1;

    // Side-facing 4-way sheets shoot from mid-depth, with the muzzle offset giving the height. All
    // others use altitude 14 and treat the offset as a y shift.
    if ( moveTypes[typeId] == 4 && ( direction == 4 || direction == 6 ) )
      return new int[] {
                posX + 3 + charFrames[typeId][frame][2],
                posY - depth / 2,
                14 + charFrames[typeId][frame][3] - depth / 2,
                typeId == 12 ? 8 : direction };
    else
      return new int[] {
                posX + 3 + charFrames[typeId][frame][2],
                posY - charFrames[typeId][frame][3],
                14,
                typeId == 12 ? 8 : direction };
  }
  /**
   * onKilled extends the kill streak when comboWindow is below 20 and then resets it to 0;
   * scoreValue is indexed by typeId.
   */
  public static int comboWindow, comboCount, scoreValue[] = new int[] { 0, 0, 0, 0, 0, 10, 25, 40, 0, 1000,  100, 0, 1000 };

  /**
   * Marks the character dead and, in states 20 and 21, scores it. Kills within the streak window
   * raise comboCount up to 10. From the third kill on, the score is multiplied by comboCount - 1
   * and a popup shows that factor. Example: a third quick kill of type 7 on levelNo 1 scores 40 *
   * 1 * 2 = 80 and shows x2. The player's death starts the fade.
   */
  private void onKilled()
  {
    dead = true;
    if ( GameUtils.currentState != 20 && GameUtils.currentState != 21 )
      return;

    if ( this != GameScreen2.player )
    {
      // increment combo
      if ( comboWindow < 20 )
      {
        if ( comboCount < 10 )
          comboCount++;
      }
      else
        comboCount = 1;
      comboWindow = 0;
      GameScreen2.typeCounts[typeId - 5]++;

      if ( comboCount >= 3 )
      {
        if ( comboCount == 3 )
        {
          lastHitTick = GameUtils.tick;
          playMusic( 3 );
        }
        // A cooldown of 20 keeps weapon 0 auto-firing and drives the streak text in paint.
        cooldown = 20;

        GameScreen2.addScore( scoreValue[typeId] * GameScreen2.levelNo * Math.min( comboCount - 1, 10 ) );

	Sprite spr2 = new Sprite();
        spr2.initProjectile( posX + width / 2, posY - depth / 2, 20, -2 );
        spr2.frameIndex2 = Math.min( comboCount - 1, 10 );
        spr2.health = 10;
        GameScreen2.addSprite( spr2, 2 );
      }
      else
        GameScreen2.addScore( scoreValue[typeId] * GameScreen2.levelNo );

    }
    else if ( GameScreen2.fadeState < 0 )
    {
      GameScreen2.fadeState = 0;
    }
    // Killing type 12 while the player lives ends the level with gameOverFlag.
    if ( typeId == 12 && player.health > 0 && GameScreen2.fadeState < 0 )
    {
      GameScreen2.fadeState = 0;
      GameScreen2.gameOverFlag = true;
    }
  }

  /**
   * Damages actors in groups 4 and 3 within power of the box centre, at this sprite's
   * attackPower[weaponIndex], so callers set weaponIndex first. A power below 20 calls
   * playMusic(1), otherwise playMusic(5).
   */
  private void explode(int power)
  {
    if ( power < 20 )
      playMusic( 1 );
    else
      playMusic( 5 );

    vibrate();

    int x0 = posX + width / 2;// explosion center
    int y0 = posY - depth / 2;
    // spawn effect
    if ( GameUtils.currentState != 21 || GameScreen2.mode != 0 || GameScreen.level != 70 || y0 - spriteHeight( 176 + 7 ) / 2 >= 120 )
    {
      // The blast leaves object 7 centred on it. The exception is state 21, mode 0, level 70 when
      // its top would lie above y 120, the same top limit that moveTo uses there.
      Sprite spr2 = new Sprite();
      spr2.initObject( x0 - getFrameWidth( 176 + 7 ) / 2, y0 + spriteHeight( 176 + 7 ) / 2, 7 );
      GameScreen2.addSprite( spr2, 0 );
    }

    int radius = power * power;// explosion radius squared
    alertNearby( x0, y0 );
    // damage actors of groups 4 and 3
    for ( int g = 4 ; g >= 3 ; g-- )
    {
      if ( actorGroups[g] == null )
        continue;
      for ( int i = 0 ; i < actorGroups[g].length && actorGroups[g][i] != null ; i++ )
      {
        Sprite spr = actorGroups[g][i];

        // distances in cartesian plane
        int distX = Math.max( 0, Math.abs( spr.posX + spr.width / 2 - x0 ) - spr.width / 2 );
        // Gap per axis from the blast centre to the sprite's box, zero inside it; the vertical gap
        // is stretched by scaleDistance. Example with power 15: a 10-unit horizontal gap gives 100
        // < 225 and hits, while a 10-unit vertical gap becomes 16, giving 256, and misses.
        int distY = scaleDistance( Math.max( 0, Math.abs( spr.posY - spr.depth / 2 - y0 ) - spr.depth / 2 ) );
        int distSq = ( distX * distX ) + ( distY * distY );

        if ( distSq < radius )
        {
          // queue damage
          spr.pendingDamage = attackPower[weaponIndex];
          // Assignment, not addition: several blasts in one tick leave only the last one's damage.
          spr.attackType = 4;

          // knockDir points away from the blast; updateEffects also treats any positive knockDir
          // on type 14 as a trigger.
          if ( spr.posX + spr.width / 2 > x0 )
            spr.knockDir = 6;
          else
            spr.knockDir = 4;
        }
      }
    }
  }
  
  /**
   * Integer scaling by 91/56: 56 becomes 91 and 10 becomes 16.
   */
  private static int scaleDistance( int a )
  {
    return 91 * a / 56;
  }
  
  /**
   * Shakes the screen and queues one point of damage with attackType 4 on the player's neighbours.
   * Hit are group 4 sprites, and group 3 sprites of types 2, 4 and 25, whose box touches this box
   * grown by 5 units on each side; the player is skipped. Breaking objects and dying big
   * characters call it every tick.
   */
  public final void hitNeighbors()
  {
    if ( typeId != 28 )
      restartMusic( 5 );
    else
      restartMusic( 1 );
    vibrate();

    // A longer shake already running is left as it is.
    GameScreen2.shakeTicks = Math.max( 1, GameScreen2.shakeTicks );// shake

    for ( int g = 4 ; g >= 3 ; g-- )
    {
      if ( actorGroups[g] == null )
        continue;
      for ( int i = 0 ; i < actorGroups[g].length && actorGroups[g][i] != null ; i++ )
      {
        Sprite spr;

        spr = actorGroups[g][i];
        if ( spr == player )
          continue;
        if ( g == 3 && ( spr.typeId != 4 && spr.typeId != 2 && spr.typeId != 25 ) )
          continue;

        if ( spr.posX < posX + width + 5 && spr.posX + spr.width > posX - 5 && spr.posY > posY - depth - 5 && spr.posY - spr.depth < posY + 5 )
        {
          spr.pendingDamage = 1;
          spr.attackType = 4;

          if ( spr.posX + spr.width / 2 > posX + width / 2 )
            spr.knockDir = 6;
          else
            spr.knockDir = 4;
        }
      }
    }
  }

  /**
   * Casts a ray of rayLength from the hitbox origin in direction hitBox[3] over groups 4 and 3,
   * and returns the nearest sprite hit. Objects of type 9 never block it. Outside play states it
   * returns null.
   */
  private Sprite findTarget(int[] hitBox, int rayLength, boolean preemptive)
  {
    if ( GameUtils.currentState != 20 && GameUtils.currentState != 21 )
      return null;
    Sprite target = null;

    int x0 = hitBox[0];
    int y0 = hitBox[1];
    int startX = x0, startY = y0;// ray end, calculated below
    int rayDirection = hitBox[3];
    int epsilon = 10;
    // Against group 4, the player's rays are 10 units wider across their path; group 3 is tested
    // without widening.
    epsilon = this == player ? 10 : 0;
    // Example: direction 9 with length 90 reaches 45 right and 45 down, since the diagonal halving
    // keeps x plus y equal to the length.
    startX = x0 + ( rayLength * ( ( rayDirection - 1 ) % 3 - 1 ) ) / ( 1 + ( rayDirection % 2 ) );
    startY = y0 + ( rayLength * ( ( ( rayDirection - 1 ) / 3 ) - 1 ) ) / ( 1 + ( rayDirection % 2 ) );
    int x1 = startX, y1 = startY;// hit point, shortened on each hit
    // Each hit shortens rayLength to the distance to that box, so a later sprite must be nearer to
    // replace it; the result is the nearest hit.
    for ( int g = 4 ; g >= 3 ; g-- )
    {
      if ( actorGroups[g] == null )
        continue;
      if ( g == 3 )
        epsilon = 0;
      for ( int i = 0 ; i < actorGroups[g].length && actorGroups[g][i] != null ; i++ )
      {
        Sprite spr;
        spr = actorGroups[g][i];
        if ( spr == this )
          continue;
        if ( spr.kind == 1 && spr.typeId == 9 )
          continue;

        if ( rayDirection == 2 )// up
        {
          // Straight rays test the cross axis against the box widened by epsilon, then the span
          // along the ray.
          if ( x0 >= spr.posX - epsilon && x0 < spr.posX + spr.width + epsilon )
          {
            if ( y0 >= spr.posY - spr.depth && y0 - rayLength < spr.posY )// intersects collision rectangle
            {
              rayLength = ( y0 - spr.posY );
              target = spr;
              y1 = spr.posY;
            }
          }
        }
        else if ( rayDirection == 8 )// down
        {
          if ( x0 >= spr.posX - epsilon && x0 < spr.posX + spr.width + epsilon )
          {
            if ( y0 < spr.posY && y0 + rayLength > spr.posY - spr.depth )// intersects collision rectangle
            {
              rayLength = ( spr.posY - spr.depth ) - y0;
              target = spr;
              y1 = spr.posY - spr.depth;
            }
          }
        }
        else if ( rayDirection == 6 )// right
        {
          if ( y0 <= spr.posY + epsilon && y0 > spr.posY - spr.depth - epsilon )
          {
            if ( x0 < spr.posX + spr.width && x0 + rayLength > spr.posX )// intersects collision rectangle
            {
              rayLength = spr.posX - x0;
              target = spr;
              x1 = spr.posX;
            }
          }
        }
        else if ( rayDirection == 4 )// left
        {
          if ( y0 <= spr.posY + epsilon && y0 > spr.posY - spr.depth - epsilon )
          {
            if ( x0 - rayLength < spr.posX + spr.width && x0 >= spr.posX )// intersects collision rectangle
            {
              rayLength = ( x0 - spr.posX ) - spr.width;
              target = spr;
              x1 = spr.posX + spr.width;
            }
          }
        }
        else if ( rayDirection == 1 )// upleft
        {
          // Diagonal rays accept boxes on that side and measure the x plus y gap to the nearest
          // corner. x1 and y1 become that corner, clipped to the origin.
          if ( x0 >= spr.posX && y0 > spr.posY - spr.depth )
          {
            if ( Math.max( x0 - spr.posX - spr.width, 0 ) + Math.max( y0 - spr.posY, 0 ) < rayLength )
            {
              rayLength = Math.max( x0 - spr.posX - spr.width, 0 ) + Math.max( y0 - spr.posY, 0 );
              target = spr;
              x1 = Math.min( spr.posX + spr.width, x0 );
              y1 = Math.min( spr.posY, y0 );
            }
          }
        }
        else if ( rayDirection == 3 )// upright
        {
          if ( x0 < spr.posX + spr.width && y0 > spr.posY - spr.depth )
          {
            if ( Math.max( spr.posX - x0, 0 ) + Math.max( y0 - spr.posY, 0 ) < rayLength )
            {
              rayLength = Math.max( spr.posX - x0, 0 ) + Math.max( y0 - spr.posY, 0 );
              target = spr;
              x1 = Math.max( spr.posX, x0 );
              y1 = Math.min( spr.posY, y0 );
            }
          }
        }
        else if ( rayDirection == 7 )// downleft
        {
          if ( x0 >= spr.posX && y0 <= spr.posY )
          {
            if ( Math.max( x0 - spr.posX - spr.width, 0 ) + Math.max( spr.posY - spr.depth - y0, 0 ) < rayLength )
            {
              rayLength = Math.max( x0 - spr.posX - spr.width, 0 ) + Math.max( spr.posY - spr.depth - y0, 0 );
              target = spr;
              x1 = Math.min( spr.posX + spr.width, x0 );
              y1 = Math.max( spr.posY - spr.depth, y0 );
            }
          }
        }
        else if ( rayDirection == 9 )// downright
        {
          if ( x0 < spr.posX + spr.width && y0 <= spr.posY )
          {
            if ( Math.max( spr.posX - x0, 0 ) + Math.max( spr.posY - spr.depth - y0, 0 ) < rayLength )
            {
              rayLength = Math.max( spr.posX - x0, 0 ) + Math.max( spr.posY - spr.depth - y0, 0 );
              target = spr;
              x1 = Math.max( spr.posX, x0 );
              y1 = Math.max( spr.posY - spr.depth, y0 );
            }
          }
        }
      }
    }
    // Preemptive calls only look: chooseAction uses them to ask whether the player is in line,
    // with no damage or effects.
    if ( preemptive )
    {
      return target;
    }

    // Close blows only land on characters of type 7 or lower.
    if ( weaponIndex == 3 && ( target == null || target.kind != 0 || target.typeId > 7 ) )
      return null;
      
    // Weapon 1 marks the ray's end with effect 12 and a radius 12 blast, hit or not. weaponIndex
    // is set before explode, so the blast deals attackPower[1].
    if ( weaponIndex == 1 )
    {
      // hit floor
      Sprite spr2 = new Sprite();
      spr2.initProjectile( x1, y1, 0, 12 );
      spr2.animId = 33;
      GameScreen2.addSprite( spr2, 2 );
      spr2.weaponIndex = 1;
      spr2.explode(12);
    }
    if ( target != null )
    {
      // Direct hits add up, so several in one tick stack before updateAlt applies them.
      if ( weaponIndex == 0 || weaponIndex == 3 ) // direct damage
      {
        target.pendingDamage += attackPower[weaponIndex];
        target.knockDir = rayDirection;
        if ( weaponIndex == 0 ) // alert everyone in area
          alertNearby( target.posX, target.posY );
      }
      else if ( weaponIndex == 2 || weaponIndex == 5 ) // explode at the hit point
      {
        // A thrown weapon that hits moves to the hit point, blasts with radius 30 and turns into
        // the explosion effect.
        posX = x1;
        posY = y1;
        height = 0;
        explode(30);
        typeId = -6;
        animId = 33;
      }

      // Recorded for the death branch in updateCharacter.
      target.attackType = weaponIndex;
    }
    if ( this == player )
    {
      if ( weaponIndex == 2 || weaponIndex == 3 )
      {
      }
      else if ( weaponIndex == 5 )
      {
        // For weapon 5 the player's aim point moves above the target's head, by half of image 124
        // plus 10, or to the ray's end; hintTimer is set 4 ticks ahead.
        if ( target != null )
        {
          player.targetX = target.posX + target.width / 2;
          player.targetY = target.posY - target.depth / 2 - spriteHeight( 124 ) / 2 - 10;
        }
        else
        {
          player.targetX = x1;
          player.targetY = y1;
        }
        GameScreen2.hintTimer = GameUtils.tick + 4;
      }
    }
    return target;
  }

  /**
   * Tries to place the box (x, y, w, h) and returns whether it did. With probe true nothing
   * changes, and any border or overlap fails. Otherwise one correction is allowed, either a border
   * clamp or one push out of an overlap, and the result must still fit. Outside states 20 and 21
   * the sprite is placed without checks.
   */
  public final boolean moveTo(int x, int y, int w, int h, boolean probe)
  {
    if ( GameUtils.currentState != 20 && GameUtils.currentState != 21 )
    {
      this.posX = x;
      this.posY = y;
      return true;
    }
    Sprite[] nearby = new Sprite[20];
    int nearbyCount = 0;
    // doubled center coordinates
    int centerX2 = 2 * x + w;
    // Doubling avoids halving odd sizes: the overlap test compares the doubled centre difference
    // with the sum of sizes. Example: x 0, width 15 against x 10, width 15 gives |15 - 35| - 30 =
    // -10, an overlap.
    int centerY2 = 2 * y - h;
    int corrections = 0;
    if ( x < 0 )
    {
      if ( probe )
        return false;
      corrections++;
      x = 0;
    }
    if ( x + w > GameScreen2.levelWidth )
    {
      if ( probe )
        return false;
      corrections++;
      x = GameScreen2.levelWidth - w;
    }
    // The top limit is 15 below minY, or y 120 in state 21, mode 0 on level 70 for everything but
    // type 12 characters. The box's top edge is y - h + 1.
    int top = GameScreen2.minY + 15;
    if ( GameUtils.currentState == 21 && GameScreen2.mode == 0 && GameScreen.level == 70 && ( kind != 0 || typeId != 12 ) )
      top = 120;
    if ( y - h + 1 < top )
    {
      if ( probe )
        return false;
      corrections++;
      y = top + h - 1;
    }
    int bottom = GameScreen2.levelHeight;
    // The player may not go lower than half the back buffer's height below bufferTop.
    if ( this == player )
      bottom = Math.min( GameScreen2.bufferTop + GameScreen2.backBuffer.getHeight() / 2, bottom );
    if ( y >= bottom )
    {
      if ( probe )
        return false;
      corrections++;
      y = bottom - 1;
    }
    // Scans every group from the last down to 3; the player is ignored while probing.
    for ( int g = actorGroups.length - 1 ; g >= 3 ; g-- )
    {
      if ( actorGroups[g] == null )
        continue;
      for ( int i = 0 ; i < actorGroups[g].length && actorGroups[g][i] != null ; i++ )
      {
        Sprite spr = actorGroups[g][i];
        if ( spr == this || ( spr == player && probe ) )
          continue;
        // negative gap means the rectangles overlap
        int gap = Math.max( Math.abs( centerX2 - spr.posX * 2 - spr.width ) - w - spr.width, Math.abs( centerY2 - spr.posY * 2 + spr.depth ) - h - spr.depth );
        // Sprites within 30 units are remembered for the final check, and one slot is kept free so
        // the list stays null-terminated.
        if ( gap < 30 && nearbyCount < nearby.length - 1 )
        {
          nearby[nearbyCount] = actorGroups[g][i];
          nearbyCount++;
          if ( gap < 0 )
          {
            // A probe fails on any overlap, except that a character of type above 7 may probe into
            // the player.
            if ( probe && ( kind != 0 || typeId <= 7 || spr != player ) )
              return false;
            // Walking into object type 9 hurts the mover, and a character of type 9 or larger
            // touching the player hurts the player with attackType 0.
            if ( kind == 0 && spr.kind == 1 && spr.typeId == 9 )
              pendingDamage++;
            if ( kind == 0 && typeId >= 9 && spr == player && !probe )
            {
              player.pendingDamage++;
              player.attackType = 0;
            }
            // A second correction fails the move, including one that follows a border clamp.
            if ( corrections != 0 )
              return false;
            corrections++;
            // push out along the axis of the smaller overlap
            int offX = centerX2 - spr.posX * 2 - spr.width;
            int offY = centerY2 - spr.posY * 2 + spr.depth;
            // The axis with the smaller overlap (the less negative gap) is used, and the box is
            // placed flush against the other one.
            if ( Math.abs( offX ) - w - spr.width >= Math.abs( offY ) - h - spr.depth )
            {
              if ( offX <= 0 )
                x = spr.posX - w;
              else
                x = spr.posX + spr.width;
              centerX2 = 2 * x + w;
            }
            else
            {
              if ( offY <= 0 )
                y = spr.posY - spr.depth;
              else
                y = spr.posY + h;
              centerY2 = 2 * y - h;
            }
          }
        }
      }
    }
    if ( probe )
      return true;
    // After a correction, the new box must lie inside the limits and clear every remembered
    // sprite.
    if ( corrections > 0 )
    {
      if ( x < 0 || x + w > GameScreen2.levelWidth || y - h + 1 < top || y >= bottom )
        return false;
      for ( int i = 0 ; i < nearby.length && nearby[i] != null ; i++ )
      {
        Sprite spr = nearby[i];
        if ( Math.max( Math.abs( centerX2 - spr.posX * 2 - spr.width ) - w - spr.width, Math.abs( centerY2 - spr.posY * 2 + spr.depth ) - h - spr.depth ) < 0 )
          return false;
      }
    }
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.depth = h;
    // Group 1 pickups touched by the new box are collected when the player moves; type 15 is set
    // off by any mover.
    if ( actorGroups[1] != null )
    {
      for ( int i = 0 ; i < actorGroups[1].length && actorGroups[1][i] != null ; i++ )
      {
        Sprite spr = actorGroups[1][i];
        if ( ( this == player || spr.typeId == 15 ) && Math.max( Math.abs( centerX2 - spr.posX * 2 - spr.width ) - w - spr.width, Math.abs( centerY2 - spr.posY * 2 + spr.depth ) - h - spr.depth ) < 0 )
          spr.applyBonus();
      }
    }
    return true;
  }

  /**
   * Called on the pickup itself: it is removed and its effect goes to the player, but only while
   * the player lives.
   */
  private void applyBonus()
  {
    if ( player.health <= 0 )
      return;
    dead = true;
      int typeId2 = -1;
      switch ( typeId )
      {
        case 10: // heal
          player.health = Math.min( player.health + 10, maxHp[player.typeId] );
          GameScreen2.hudDirty = true;
          break;
        case 11:
          typeId2 = 1;
          break;
        case 12:
          typeId2 = 2;
          break;
        case 15:
	{
          // Type 15 blasts with radius 15 at the power of weapon slot 2, 12 points.
          weaponIndex = 2;
          explode(15);
          Sprite spr2 = new Sprite();
          spr2.initProjectile( posX + 0, posY - depth / 2, 0, 8 );
          spr2.animId = 33;
          GameScreen2.addSprite( spr2, 2 );
	}
        break;

        case 29:
        case 30:
        {
          GameScreen2.addScore( 1000 );
          playMusic( 4 );
	  Sprite spr2 = new Sprite();
          spr2.initProjectile( player.posX + player.width / 2, player.posY - player.depth / 2, 40, -4 );
          spr2.health = 10;
          GameScreen2.addSprite( spr2, 2 );
	  break;
        }

        case 32: // show bonus points
        {
          GameScreen2.bonus += 50;

          Sprite spr = new Sprite();
          spr.initProjectile( player.posX + player.width / 2, player.posY - player.depth / 2, 40, -5 );
          spr.health = 10;
          GameScreen2.addSprite( spr, 2 );
          break;
        }
      }

      // Ammo pickups for slots 1 and 2 switch the player to that slot when it is higher than the
      // current one and was empty. They then top it up: slot 1 by 8 up to 24, slot 2 by 4 up to
      // 12.
      if ( typeId2 >= 0 )// weapon ammo pickup
      {
        if ( GameScreen.level == 0 )
          GameScreen2.unlockBonus( 27 );
        GameScreen2.ammoDirty = true;
        if ( typeId2 > player.weaponIndex && player.ammo[typeId2] == 0 )
        {
          player.weaponIndex = typeId2;
          player.typeId = 1 + typeId2;
          gunCooldown = 0;
        }
        if ( typeId2 == 1 )
          player.ammo[typeId2] = Math.min( player.ammo[typeId2] + 8, 24 );
        else
          player.ammo[typeId2] = Math.min( player.ammo[typeId2] + 4, 12 );
      }
  }

  /**
   * Returns {direction 1 to 9 or -1 for none, fire flag} for a non-player character. Types 10 and
   * 12 follow their own scripts. Others wander until they notice the player, then steer by scoring
   * the four straight directions.
   */
  private int[] chooseAction()
  {
    if ( player.dead )
      return new int[] { -1, 0 };
    int action = -1;
    int flag = 0;
    if ( typeId == 10 )
    {
      // Negative charges, which readState can set, leave type 10 idle.
      if ( chargeCount < 0 )
        return new int[] { -1, 0 };
      if ( moveTo( posX - 5, posY, width, depth, true ) )// try to go left
        return new int[] { 4, 0 };
      // When it can't go left, type 10 spawns a type 5 character at its right edge, one per 21
      // ticks: lockCooldown 20 counts down here on each call that does not spawn.
      if ( chargeCount > 0 )
      {
        if ( lockCooldown <= 0 ) // spawn a character of type 5
        {
	  Sprite spr = new Sprite();
          spr.init( posX + width, posY, 5 );
          // The spawn counts only if moveTo can place it, which also fixes its position.
          if ( spr.moveTo( posX + width, posY, spr.width, spr.depth, false ) )
          {
            chargeCount--;
            lockCooldown = 20;
            GameScreen2.addSprite( spr, 4 );
          }
        }
        else
          lockCooldown--;
      }
      return new int[] { -1, 0 };
    }
    else if ( typeId == 12 )
    {
      // Type 12 paces: even rows try left, odd rows right, and it reverses when blocked. Its 2-way
      // group uses row 2 for left and row 3 for right, so the row parity carries the direction. It
      // fires when its muzzle is within 20 units of the player horizontally.
      int sideStep = 0;
      if ( animState % 2 == 0 )
      {
        if ( moveTo( posX - 3, posY, width, depth, true ) )
          sideStep = 4;
        else
          sideStep = 6;
      }
      else
      {
        if ( moveTo( posX + 3, posY, width, depth, true ) )
          sideStep = 6;
        else
          sideStep = 4;
      }
      int hitBox[] = getHitBox();
      flag = 0;
      if ( hitBox[0] > player.posX - 20 && hitBox[0] < player.posX + player.width + 20 && player.health > 0 )// fire
        flag = 1;
      return new int[] { sideStep, flag };
    }

    if ( !active )// wander
    {
      if ( typeId <= 7 )
      {
        // One chance in 50 per tick to pick a random direction from 1 to 9; the centre, 5, means
        // stay.
        if ( GameUtils.randomInt( 50 ) == 0 )
        {
          action = 1 + GameUtils.randomInt( 9 );
          if ( action == 5 ) action = -1;
        }
      }
      updateAggro();
      return new int[] { action, 0 };
    }
    
    // Vector from this centre to the player's centre, where the vertical centre is posY - depth /
    // 2.
    int dX = player.posX + player.width / 2 - posX - width / 2;
    int dY = player.posY - player.depth / 2 - posY + depth / 2;
    int preferredDirection = -1;

    // Walking rows 8 and up map back to directions without 5: row 11 gives 4, and row 12 gives 5,
    // bumped to 6.
    if ( animState >= 8 && animState < 8 + moveTypes[moveGroup] ) // current move direction
    {
      preferredDirection = 1 + animState - 8;
      if ( preferredDirection > 4 ) preferredDirection++;
    }

    if ( typeId == 6 ) // touching the player
    {
      // Type 6 queues one point of contact damage on itself when close to the player, so its death
      // path explodes next to him.
      if ( Math.abs( dX ) + Math.abs( dY ) < ( width + depth + player.width + player.depth ) / 2 + 3 )
      {
        pendingDamage = 1;
        attackType = 0;
      }
    }
    else
    {
      if ( typeId == 9 )
        shotRange[weaponIndex] = 90;
      // try to shoot
      if ( aimTimer >= 0 )
      {
        if ( aimTimer == 10 )
        {
          aimTimer--;
          preferredDirection = -1;
        }
        else
        {
          if ( findTarget( getHitBox(), shotRange[weaponIndex], true ) == player )
          {
            flag = 1;
            aimTimer--;
          }
        }
      }
      else
      {
        // retreat from the player for a while
        preferredDirection = -1;
        dX = -dX;
        dY = -dY;
        aimTimer--;
        if ( aimTimer < -30 )
          aimTimer = 10;
      }
    }

    // choose the direction to move relative to the player
    int dirs[] = new int[10];
    int stepX = 0, stepY = 0;

    // dirs scores the straight directions 2, 4, 6 and 8. A score of 2 means toward the player and
    // -2 away; 1 and -1 mean keeping or reversing the current walk; 0 is neutral. Odd slots hold
    // -1 and are not read.
    for ( int i = 1 ; i < 10 ; i += 2 )
      dirs[i] = -1;

    if ( dX < -3 )
      stepX = -2;
    else if ( dX > 3 )
      stepX = 2;

    // Keeping the current walk overrides chasing on an axis unless the player lies that way; 2-way
    // groups skip this and never move vertically.
    if ( preferredDirection > 0 && moveTypes[moveGroup] != 2 && ( preferredDirection - 1 ) % 3 - 1 != 0 )
    {
      if ( stepX != 2 * ( ( preferredDirection - 1 ) % 3 - 1 ) )
        stepX = ( preferredDirection - 1 ) % 3 - 1;
    }
    if ( stepX != 0 )
    {
      dirs[4] = -stepX;
      dirs[6] = stepX;
    }
    if ( moveTypes[moveGroup] != 2 )
    {
      if ( dY < -3 )
        stepY = -2;
      else if ( dY > 3 )
        stepY = 2;
      if ( preferredDirection > 0 && ( preferredDirection - 1 ) / 3 - 1 != 0 )
      {
        if ( stepY != 2 * ( ( preferredDirection - 1 ) / 3 - 1 ) )
          stepY = ( preferredDirection - 1 ) / 3 - 1;
      }
      if ( stepY != 0 )
      {
        dirs[2] = -stepY;
        dirs[8] = stepY;
      }
    }
    // When not shooting, every free direction scored 2 is combined as 5 + (i - 5), so free right
    // (6) and down (8) give 9. If none is free, a kept direction and then a neutral one are tried.
    // If the combined move is blocked, the preferred direction or the first chasing one is used.
    // Shooters stand still.
    if ( flag == 0 )
    {
      action = 5;
      for ( int i = 2 ; i < 9 ; i += 2 )
      {
        if ( dirs[i] == 2 )
        {
          if ( !moveTo( posX + 5 * ( ( i - 1 ) % 3 - 1 ), posY + 5 * ( ( i - 1 ) / 3 - 1 ), width, depth, true ) )
            dirs[i] = -1;
          else
            action += i - 5;
        }
      }
      if ( action == 5 && moveTypes[moveGroup] != 2 )
      {
        action = 2;
        while ( action <= 8 )
        {
          if ( dirs[action] == 1 && moveTo( posX + 5 * ( ( action - 1 ) % 3 - 1 ), posY + 5 * ( ( action - 1 ) / 3 - 1 ), width, depth, true ) )
            break;
          action += 2;
        }
        if ( action > 8 )// nothing found
        {
          action = 2;
          while ( action <= 8 )
          {
            if ( dirs[action] == 0 && moveTo( posX + 5 * ( ( action - 1 ) % 3 - 1 ), posY + 5 * ( ( action - 1 ) / 3 - 1 ), width, depth, true ) )
              break;
            action += 2;
          }
        }
      }
      else if ( !moveTo( posX + 5 * ( ( action - 1 ) % 3 - 1 ), posY + 5 * ( ( action - 1 ) / 3 - 1 ), width, depth, true ) )
      {
        if ( preferredDirection >= 0 && dirs[preferredDirection] == 2 )
          action = preferredDirection;
        else
        {
          action = 2;
          while ( dirs[action] != 2 )
            action += 2;
        }
      }
    }
    // Loops that find nothing end at 10, and 5 means stay; both become no move.
    if ( action > 9 || action == 5)
      action = -1;
    // Type 7 holds fire until aimTimer has dropped to 9 - type7AimSpeed, which is 6 for a
    // type7AimSpeed of 3.
    if ( flag != 0 && typeId == 7 && aimTimer > 9 - Config.type7AimSpeed )
      flag = 0;
    return new int[] { action, flag };
  }

  private void updateAggro()
  {
    // In mode 1, and always for type 6, characters stay awake.
    if ( GameScreen2.mode == 1 || typeId == 6 )
    {
      active = true;
      return;
    }
    if ( active ) return;
    // Otherwise a sleeper within 100 units (x plus y) wakes only if the player lies on the side it
    // faces: above for facings 1 to 3, left for 4, right for 6, below for the rest.
    if ( Math.abs( posX + width / 2 - player.posX - player.width / 2 ) + Math.abs( posY - depth / 2 - player.posY + player.depth / 2 ) > 100 )
      return;
    // notice the player only when looking at him
    if ( direction < 4 )
    {
      active = player.posY < posY;
    }
    else if ( direction == 4 )
    {
      active = player.posX < posX;
    }
    else if ( direction == 6 )
    {
      active = player.posX > posX;
    }
    else
      active = player.posY > posY;
  }

  /**
   * Outside mode 1, wakes every character in group 4 and the objects of types 5 and 6 in group 3,
   * which lets those objects start spawning.
   */
  private static void alertNearby(int x, int y)
  {
    if ( GameScreen2.mode == 1 )
      return;

    // wake up all characters of group 4
    for ( int j = 4 ; j >= 4 ; j-- )
    {
      if ( actorGroups[j] == null )
        continue;
      for ( int i = 0 ; i < actorGroups[j].length && actorGroups[j][i] != null ; i++ )
        actorGroups[j][i].active = true;
    }
    // wake up types 5 and 6 of group 3
    for ( int j = 4 - 1 ; j >= 3 ; j-- )
    {
      if ( actorGroups[j] == null )
        continue;
      for ( int i = 0 ; i < actorGroups[j].length && actorGroups[j][i] != null ; i++ )
        if ( actorGroups[j][i].typeId == 6 || actorGroups[j][i].typeId == 5 )
          actorGroups[j][i].active = true;
    }
  }

  /**
   * Moves an aimed projectile with heading typeId 0 to 7 once per tick. The step is a ray as long
   * as the current speed. If the ray hits, findTarget has already dealt with it. Otherwise the
   * projectile moves speed units toward the target, measured as x plus y distance, and blasts with
   * radius 30 once its range is used up.
   */
  private void updateProjectile()
  {
    if ( typeId >= 0 && typeId < 8 )
    {
      // Headings 0 to 3 map to directions 1 to 4, and headings 4 to 7 to directions 6 to 9.
      if ( findTarget( new int[] { posX, posY, height, ( typeId - 0 ) + ( ( typeId - 0 ) < 4 ? 1 : 2 ) }, Math.min( travelLeft, moveSpeed ), false ) == null )
      {
        int dist = Math.abs( targetX - posX ) + Math.abs( targetY - posY );
        if ( dist <= moveSpeed )
        {
          posX = targetX;
          posY = targetY;
          height = 0;
          travelLeft = 0;
        }
        else
        {
          posX = posX + ( targetX - posX ) * moveSpeed / dist;
          posY = posY + ( targetY - posY ) * moveSpeed / dist;
          // Altitude falls in proportion to progress over the shorter of distance and range, in
          // integer steps. Example: height 14, speed 7 and 50 remaining give 14 - 98 / 50 = 13.
          height = height - height * moveSpeed / Math.min( dist, travelLeft );
          travelLeft -= moveSpeed;
        }

        if ( travelLeft <= 0 )
        {
          explode(30);
          typeId = -6;
          height = 0;
          animId = 33;
        }
      }
      // Speeds up by one each tick, so later steps cover more ground.
      moveSpeed++;
    }
  }

  /**
   * Awake spawners of types 5 and 6 with health left put out up to five type 5 characters, 70
   * ticks apart, with updateAlt counting lockCooldown down. Each appears just below the object,
   * centred 46 units right of its left edge, and only where moveTo's probe finds room.
   */
  private void updateEffects()
  {
    // spawn a character of type 5
    if ( ( typeId == 6 || typeId == 5 ) && chargeCount < 5 && active && health > 0 && lockCooldown <= 0 )
    {
      Sprite spr2 = new Sprite();
      spr2.init( posX, posY, 5);
      int dx = posX + 46 - spr2.width / 2; 
      if ( spr2.moveTo( dx, posY + spr2.depth, spr2.width, spr2.depth, true ) )
      {
        spr2.posX = dx;
        spr2.posY = posY + spr2.depth;
        chargeCount++;

        lockCooldown = 70;
        GameScreen2.addSprite( spr2, 4 );
      }
    }

    // Type 14 goes off when anything sets a positive knockDir on it, blasting at the power of
    // weapon slot 2.
    if ( typeId == 14 && knockDir > 0 )
    {
      dead = true;
      this.weaponIndex = 2;
      explode(15);
	
      Sprite spr2 = new Sprite();
      spr2.initProjectile( posX + width / 2, posY - depth / 2, 0, 8 );
      spr2.animId = 33;
      GameScreen2.addSprite( spr2, 2 );
    }
    // Types 29 and 30 swap every 5 ticks, offset by posX, and put up a popup every 50 ticks.
    // Example: posX 3 at tick 7 gives (10 / 5) % 2 = 0, type 29; at tick 12 it gives type 30.
    if ( typeId == 29 || typeId == 30 )
    {
      typeId = 29 + ( posX + GameUtils.tick ) / 5 % 2;
      if ( GameUtils.tick % 50 == 0 )
      {
	Sprite spr2 = new Sprite();

        spr2.initProjectile( posX + width / 2, posY - depth / 2, 40, -3 );
        spr2.health = 5;
        GameScreen2.addSprite( spr2, 2 );
      }
    }
  }

  public final void onKeyPressed(int direction)
  {
    // Stores the code the player holds; commands that must act only once clear it themselves.
    pendingCommand = direction;
  }

  public final void onKeyReleased()
  {
    pendingCommand = 0;
  }

  /**
   * Draws at twice world scale, since screen positions are 2 * (world - camera). Characters draw
   * their walking frame, then the upper sheet for typeId, then overlays. Objects and effects draw
   * one image or text. Objects and characters with negative health also get the breaking overlay.
   */
  public final void paint(Graphics graphics)
  {
    if ( dead )
      return;
    if ( debugDraw )
    {
      graphics.setColor( 0 );
      // Outline of the box: bottom edge, top edge, a line raised by shadowHeight, and the two
      // sides.
      graphics.drawLine( posX - GameScreen2.camX, posY - GameScreen2.camY, posX + width - 1 - GameScreen2.camX, posY - GameScreen2.camY );
      graphics.drawLine( posX - GameScreen2.camX, posY - depth - GameScreen2.camY, posX + width - 1 - GameScreen2.camX, posY - depth - GameScreen2.camY );
      graphics.drawLine( posX - GameScreen2.camX, posY - depth - shadowHeight - GameScreen2.camY, posX + width - 1 - GameScreen2.camX, posY - depth - shadowHeight - GameScreen2.camY );
      graphics.drawLine( posX - GameScreen2.camX, posY - GameScreen2.camY, posX - GameScreen2.camX, posY - depth - shadowHeight - GameScreen2.camY );
      graphics.drawLine( posX + width - 1 - GameScreen2.camX, posY - GameScreen2.camY, posX + width - 1 - GameScreen2.camX, posY - depth - shadowHeight - GameScreen2.camY );
      return;
    }
    if ( kind == 0 ) // character
    {
      int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
      int adjustY = 0;
      // Type 12 sinks during its death countdown: each tick past -20 lowers it by a tenth of image
      // 226's height, clipped at its ground line. Example: health -25 draws it half that height
      // lower.
      if ( health < -20 && typeId == 12 ) // sinking after death
      {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        adjustY = ( (-20)-health ) * spriteHeight( 226 ) / 10;
        graphics.clipRect( 0, 0, GameUtils.screenWidth, posY - GameScreen2.camY );
      }
      // sheetKind 2 sheets are drawn bottom-left (anchor 36); the others are drawn top-left,
      // placed by drawFrame's own offsets.
      if ( sheetKind[moveGroup] == 2 )
	drawFrame( graphics, moveGroup, charMoves[moveGroup][animState][frameIndex2 * 3], posX - GameScreen2.camX, posY - GameScreen2.camY, 36 );
      else
	drawFrame( graphics, moveGroup, charMoves[moveGroup][animState][frameIndex2 * 3], posX - GameScreen2.camX, posY - GameScreen2.camY + adjustY, Graphics.TOP | Graphics.LEFT );

      int adjX = posX - GameScreen2.camX;
      int adjY = posY - GameScreen2.camY;

      // upper part
      if ( sheetKind[moveGroup] != 2 )
      {
        // Shakes for the two ticks after a contact hit; types below 5 also bob by one unit every 4
        // ticks.
        if ( hurtUntil > GameUtils.tick - 2 && attackType == 0 && typeId != 9 ) // shaking
        {
          adjX += GameUtils.randomInt( 2 );
          adjY += GameUtils.tick % 2;
        }
        if ( typeId < 5 && ( GameUtils.tick / 4 ) % 2 == 0 )
          adjY++;
        // Upper frame from the facing, matching getHitBox's idle frames; swinging adds moveTypes
        // to show the firing frame.
        int frame2 = direction;
        if ( typeId == 12 )
          frame2 = animState % 2;
        else
          if ( moveTypes[typeId] == 8 )
          {
            if ( frame2 >= 6 )
              frame2 -= 2;
            else
              frame2--;
          }
        else
          if ( moveTypes[typeId] == 4 )
          {
            if ( frame2 < 4 )
              frame2 = 0;
            else
              if ( frame2 == 4 )
              frame2 = 3;
            else
              if ( frame2 == 6 )
              frame2 = 1;
            else
              frame2 = 2;
          }
        else
          frame2 = 0;
        drawFrame( graphics, typeId, ( swinging * moveTypes[typeId] ) + frame2, adjX, adjY + adjustY, 36 );
      }

      adjX = posX - GameScreen2.camX;
      adjY = posY - GameScreen2.camY;
      // Streak text rises one unit per tick for 20 ticks after the third kill, with a larger font
      // from tick 10. It is drawn in the shadow colour and then in the text colour.
      if ( this == player && health > 0 && cooldown > 0 
        && ( GameUtils.currentState == 21 || GameUtils.currentState == 20 )
        && lastHitTick + 20 > GameUtils.tick )
      {
        if ( GameUtils.currentState == 21 )
        {
          if ( lastHitTick + 10 < GameUtils.tick )
            graphics.setFont( Font.getFont( 0, 1, 16 ) );
          graphics.setColor( GameScreen2.shadowColors[GameScreen2.levelType] );
          graphics.drawString( getText( 15 ), 2 * (adjX + width / 2 ), 2 * ( adjY - ( GameUtils.tick ) + ( lastHitTick ) - 30 ), Graphics.BOTTOM | Graphics.HCENTER );
          graphics.setColor( GameScreen2.textColors[GameScreen2.levelType] );
          graphics.drawString( getText( 15 ), 2 * (adjX + width / 2 ), 2 * ( adjY - ( GameUtils.tick ) + ( lastHitTick ) - 30 ), Graphics.BOTTOM | Graphics.HCENTER);
          graphics.setFont( font );
        }
        else if ( GameUtils.currentState == 20 )
        {
          if ( lastHitTick + 10 < GameUtils.tick )
            graphics.setFont( Font.getFont( 0, 1, 16 ) );
          graphics.setColor( GameScreen2.shadowColors[GameScreen2.levelType] );
          graphics.drawString( getText( 15 ), 2 * ( adjX + width / 2 - GameScreen2.camX + 1 ), 2 * ( adjY - ( GameUtils.tick ) + ( lastHitTick ) - height - GameScreen2.camY + 1 - 30 ), Graphics.BOTTOM | Graphics.HCENTER );
          graphics.setColor( GameScreen2.textColors[GameScreen2.levelType] );
          graphics.drawString( getText( 15 ), 2 * ( adjX + width / 2 - GameScreen2.camX ), 2 * ( adjY - ( GameUtils.tick ) + ( lastHitTick ) - height - GameScreen2.camY - 30 ), Graphics.BOTTOM | Graphics.HCENTER );
          graphics.setFont( font );
        }
      }

      // Sparks for types above 7 that took a contact hit from an upward direction in the last two
      // ticks.
      if ( typeId > 7 && hurtUntil > GameUtils.tick - 2 && knockDir > 0 && knockDir < 4 && attackType == 0 )// hit sparks
      {
        graphics.setColor( 0xFFAAAA );
        graphics.fillRect( 2 * ( adjX + ( width / 4 ) + GameUtils.randomInt( width / 2 ) ), 2 * ( adjY - 30 - GameUtils.randomInt( 8 ) ), 2, 2 );
      }
      if ( adjustY > 0 )
        graphics.setClip( clipX, clipY, clipW, clipH );
    }
    else if ( kind == 1 ) // object
    {
      // Objects are not drawn into backGraphics.
      if ( graphics != GameScreen2.backGraphics )
      {
        // Both branches move the image left by the draw shift, and one unit up while a breakable
        // object has damage queued.
        if ( typeId == 32 ) // animated frames
        {
          // Type 32 shows image 176 + 33 on one tick in six and 176 + 34 otherwise.
          drawImage(
                      graphics,
                      176 + ( typeId + ( GameUtils.tick % 6 == 5 ? 1 : 2 ) ),
                      2 * ( posX - GameScreen2.camX - ( objectInfo[typeId] == null ? 0 : objectInfo[typeId][0] ) ),
                      2 * ( posY - GameScreen2.camY - ( objectInfo[typeId] != null && objectInfo[typeId][3] != typeId && pendingDamage != 0 ? 1 : 0 ) ),
                      36 );
        }
        else
        {
          drawImage(
                      graphics,
                      176 + typeId,
                      2 * ( posX - GameScreen2.camX - ( objectInfo[typeId] == null ? 0 : objectInfo[typeId][0] ) ),
                      2 * ( posY - GameScreen2.camY - ( objectInfo[typeId] != null && objectInfo[typeId][3] != typeId && pendingDamage != 0 ? 1 : 0 ) ),
                      36 );

        }

        if ( typeId == 15 )
        {
        }
      }
    }
    else if ( kind == 2 ) // projectile
    {
      if ( typeId == -1 )
      {
        if ( height < 0 )// clip below the ground line
        {
          int clipX = graphics.getClipX();
          int clipY = graphics.getClipY();
          int clipW = graphics.getClipWidth();
          int clipH = graphics.getClipHeight();
          graphics.clipRect( 0, 0, GameUtils.screenWidth, posY - GameScreen2.camY );
          // animId serves as the anchor and frameIndex2 as the image index.
          drawImage( graphics,  frameIndex2, 2 * ( posX - GameScreen2.camX ), 2 * ( posY - height - GameScreen2.camY ), animId );
          graphics.setClip( clipX, clipY, clipW, clipH );
        }
        else
          drawImage( graphics,  frameIndex2, 2 * ( posX - GameScreen2.camX ), 2 * ( posY - height - GameScreen2.camY ), animId );
      }
      else if ( typeId == -2 )// combo counter
      {
        // Colour shows remaining life: black while 6 or more ticks remain, dark red below 6, red
        // below 3.
        if ( health < 3 )
          graphics.setColor( 0xff0000 );
        else if ( health < 6 )
          graphics.setColor( 0x550000 );
        else
          graphics.setColor( 0 );
        graphics.drawString( "x" + frameIndex2, 2 * ( posX - GameScreen2.camX ), 2 * ( posY - height - GameScreen2.camY ), Graphics.BOTTOM | Graphics.HCENTER );
      }
      else if ( typeId == -4 || typeId == -3 || typeId == -5 )// text popups
      {
        if ( health < 3 )
          graphics.setColor( 0xff0000 );
        else if ( health < 6 )
          graphics.setColor( 0x550000 );
        else
          graphics.setColor( 0 );
        // The text index is 16 - typeId - 3: 16 for -3, 17 for -4, 18 for -5.
        graphics.drawString( getText( 16 - typeId - 3 ), 2 * ( posX - GameScreen2.camX ), 2 * ( posY - height - GameScreen2.camY ), Graphics.BOTTOM | Graphics.HCENTER );
      }
      else if ( typeId == -6 ) // explosion
      {
        // Rings spread 12 units apart, with diagonals scaled to 72 percent. Ring i shows image 137
        // + frameIndex2 - 2i while frameIndex2 - 2i is 0 to 3, so each ring trails the inner one
        // by 2 ticks. Example: at frameIndex2 4, ring 1 shows 139, ring 2 shows 137, and the
        // centre shows nothing.
        int radius = 12;
        int opacity = 72;
        for ( int i = 2 ; i >= 1 ; i-- )
        {
          int frame2 = 12 + frameIndex2 - 2 * (i);
          if ( frameIndex2 - 2 * Math.abs( i ) >= 0 && frameIndex2 - 2 * Math.abs( i ) < 4 )
          {
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX ), 2 * ( posY -height - GameScreen2.camY - i * radius ), Graphics.HCENTER | Graphics.VCENTER );
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX - i * radius * opacity / 100 ), 2 * ( posY -height - GameScreen2.camY - i * radius * opacity / 100 ), Graphics.HCENTER | Graphics.VCENTER );
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX + i * radius * opacity / 100 ), 2 * ( posY -height - GameScreen2.camY - i * radius * opacity / 100 ), Graphics.HCENTER | Graphics.VCENTER );
          }
        }
        for ( int i = 2 ; i >= -2 ; i-- )
        {
          int frame2 = 12 + frameIndex2 - 2 * Math.abs( i );
          if ( frameIndex2 - 2 * Math.abs( i ) >= 0 && frameIndex2 - 2 * Math.abs( i ) < 4 )
          {
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX + i * radius ), 2 * ( posY -height - GameScreen2.camY ), Graphics.HCENTER | Graphics.VCENTER );
          }
        }
        for ( int i = 1 ; i <= 2 ; i++ )
        {
          int frame2 = 12 + frameIndex2 - 2 * i;
          if ( frameIndex2 - 2 * Math.abs( i ) >= 0 && frameIndex2 - 2 * Math.abs( i ) < 4 )
          {
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX - i * radius * opacity / 100 ), 2 * ( posY -height - GameScreen2.camY + i * radius * opacity / 100 ), Graphics.HCENTER | Graphics.VCENTER );
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX + i * radius * opacity / 100 ), 2 * ( posY -height - GameScreen2.camY + i * radius * opacity / 100 ), Graphics.HCENTER | Graphics.VCENTER );
            drawImage( graphics, 125 + frame2, 2 * ( posX - GameScreen2.camX ), 2 * ( posY -height - GameScreen2.camY + i * radius ), Graphics.HCENTER | Graphics.VCENTER );
          }
        }
      }
      else// regular effect
        drawImage( graphics,  125 + typeId, 2 * ( posX - GameScreen2.camX ), 2 * ( posY -height - GameScreen2.camY ), animId );
    }
        
    // Breaking overlay: a grid of cells 17 units apart over the image, each cell showing one of
    // the images 137 to 140 once its value is non-negative. The value grows with -health and
    // shrinks with distance from the centre, so debris starts in the middle and spreads. Example:
    // width 15, height 20 and health -8 give 35 before distances are subtracted.
    if ( ( kind == 1 || kind == 0 ) && health < 0 )// destroyed
    {
      int height2 = ( kind == 1 ? spriteHeight( 176 + typeId ) : spriteHeight( frameBase[moveGroup] ) );
      for ( int dy = height2 - 8 ; dy >= 0 ; dy -= 17 )
      {
        int maxX = Math.max( 0, width - 8 );
        for ( int dx = maxX ; dx >= 0 ; dx -= 17 )
        {
          int frame = (width + height2) * health / -8 - Math.abs( dy - height2 / 2 ) - Math.abs( dx - width / 2 ) - ( dx % 3 ) - ( dy % 2 );
          if ( frame >= 0 )
          {
	    drawImage(
                        graphics,
                        137 + ( frame % 4 ),
                        2 * ( posX + dx - GameScreen2.camX + ( ( dx + frame / 4 ) % ( 17 ) ) - 8 ),
                        2 * ( posY - dy - GameScreen2.camY + ( ( dy + dx + frame / 4 ) % ( 17 ) ) - 8 ),
                        3 );
          }
        }
      }
    }
  }

  /**
   * Reads char_frames.bin once: a sheet count, then per sheet a frame count, then per frame 2
   * signed bytes for sheetKind 0 sheets or 4 for the rest. An error is printed and leaves the
   * table partly filled.
   */
  public static final void loadFrames()
  {
    if ( charFrames != null )
      return;
    try
    {
      DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( Application.readResource( "char_frames.bin" ) ) );
      charFrames = new int[dataInputStream.readByte()][][];
      for ( int i = 0 ; i < charFrames.length ; i++ )
      {
        charFrames[i] = new int[dataInputStream.readByte()][];
        for ( int j = 0 ; j < charFrames[i].length ; j++ )
        {
          int size = 4;
          if ( sheetKind[i] == 0 )
            size = 2;
          charFrames[i][j] = new int[size];
          for ( int k = 0 ; k < charFrames[i][j].length ; k++ )
            charFrames[i][j][k] = dataInputStream.readByte();
        }
      }
    }
    catch ( Exception e )
    {
      System.out.println( "Wrong input for frames: " + e );
    }
  }

  /**
   * Reads effects.bin once into 44 entries. Each entry is a next-type byte, followed by three
   * bytes when it is non-negative or by one byte otherwise. Errors are swallowed, and the entries
   * not yet read stay null.
   */
  public static final void loadEffects()
  {
    System.out.println( "loadEffects() In" );
    if ( effectData != null )
      return;
    try
    {
      byte data[] = Application.readResource( "effects.bin" );
      DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( data ) );
      effectData = new int[44][];
      for ( int i = 0 ; i < effectData.length ; i++ )
      {
        effectData[i] = new int[4];
        effectData[i][0] = dataInputStream.readByte();
        if ( effectData[i][0] >= 0 )
        {
          for ( int j = 1; j < 4; j++ )
            effectData[i][j] = dataInputStream.readByte();
        }
        else
          effectData[i][1] = dataInputStream.readByte();
      }
    }
    catch ( Exception e )
    {
    }
    System.out.println( "loadEffects Out" );
  }

  /**
   * Reads objects_info.bin once: a count, then per type a size byte and that many signed bytes; a
   * size of 0 or less leaves the entry null. Entry 13 is cleared afterwards, so type 13 takes its
   * size from its image.
   */
  public static final void loadObjectInfo()
  {
    System.out.println( "loadObjectInfo IN " );
    if ( objectInfo != null )
      return;
    try
    {
      DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( Application.readResource( "objects_info.bin" ) ) );
      objectInfo = new int[dataInputStream.readByte()][];
      for ( int i = 0 ; i < objectInfo.length ; i++ )
      {
        byte size;
        if ( ( size = dataInputStream.readByte() ) > 0 )
        {
          objectInfo[i] = new int[size];
          for ( int j = 0 ; j < objectInfo[i].length ; j++ )
            objectInfo[i][j] = dataInputStream.readByte();
        }
      }
      objectInfo[13] = null;
    }
    catch ( Exception e )
    {
    }
    System.out.println( "loadObjectInfo Out " );
  }

  /**
   * Reads char_moves.bin once: a group count, then per group a row count, then per row a size byte
   * and that many bytes. Rows of size 0 stay null, which the row 16 check in updateCharacter tests
   * for.
   */
  public static final void loadMoves()
  {
    if ( charMoves != null )
      return;
    try
    {
      DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( Application.readResource( "char_moves.bin" ) ) );
      charMoves = new int[dataInputStream.readByte()][][];
      for ( int i = 0 ; i < charMoves.length ; i++ )
      {
        charMoves[i] = new int[dataInputStream.readByte()][];
        for ( int j = 0 ; j < charMoves[i].length ; j++ )
        {
          byte moveSize;
          if ( ( moveSize = dataInputStream.readByte() ) > 0 )
          {
            charMoves[i][j] = new int[moveSize];
            for ( int k = 0 ; k < charMoves[i][j].length ; k++ )
              charMoves[i][j][k] = dataInputStream.readByte();
          }
        }
      }
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Reads kind, type and a byte x; y always comes from GameScreen2.nextSpawnY.
   */
  public final void readState( DataInputStream input ) throws Exception 
  {
    kind = input.readByte();
    typeId = input.readByte();
    posX = input.readByte();
    posY = GameScreen2.nextSpawnY;
    // x is stored as one unsigned byte, so positions run 0 to 255; a read of -56 becomes 200.
    if ( posX < 0 )
      posX += 256;

    if ( kind == 0 )
    {
      init( posX, posY, typeId );	      
      // Types 5 and 7 store whether they start awake.
      if ( typeId == 7 || typeId == 5 )
        active = input.readBoolean();
      if ( kind == 0 && typeId == 10 )
      {
        byte y = input.readByte();
        // Only zero or negative values override the 6 charges set by init.
        if ( y <= 0 )
          chargeCount = y;
      }
      // This is set after init, which would reset direction to 2.
      direction = 8; // default direction
    }
    else
      initObject( posX, posY, typeId ); // init objects
  }

  /**
   * Draws a frame of a sheet at the world point (x, y), doubled to screen scale; frames outside
   * the table draw nothing. Sheets not of kind 2 add 3 to x and -14 to y before the frame's own
   * offsets.
   */
  public static final void drawFrame(Graphics graphics, int sheet, int frame, int x, int y, int anchor)
  {
    if ( charFrames != null && sheet < charFrames.length && frame < charFrames[sheet].length )
    {
      if ( sheetKind[sheet] != 2 )
        drawImage( graphics,  frameBase[sheet] + frame, 2 * ( ( x ) + 3 + charFrames[sheet][frame][0] ), 2 * ( ( y ) - 14 + charFrames[sheet][frame][1] ), anchor );
      else
        drawImage( graphics,  frameBase[sheet] + frame, 2 * ( ( x ) + charFrames[sheet][frame][0] ), 2 * ( ( y ) + charFrames[sheet][frame][1] ), anchor );
    }
  }
  /**
   * Per-type tables, also indexed by sheet: sheetKind 0 sheets own move rows, kind 1 sheets are
   * upper bodies drawn over their moveGroup, and kind 2 sheets are drawn alone. moveTypes gives
   * the number of facings (8, 4, 2 or 1), frameBase the image index of each sheet's frame 0, and
   * weaponSlot the starting weapon.
   */
  public static final int[] sheetKind = new int[] {0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 1 }, moveTypes = new int[] {8, 8, 8, 8, 8, 4, 4, 4, 2, 1, 1, 2, 2 },
          frameBase = new int[] {10, 30, 46, 62, 78, 94, 102, 106, 114, 117, 223, 226, 230 },
          weaponSlot = new int[] {0, 0, 1, 2, 3, 0, 5, 5, 0, 5, -1, 0, 1 };
  /**
   * Starting health per type; Config values set types 1 to 4.
   */
  public static int[] maxHp = new int[] {0, Config.defaultHealth, Config.defaultHealth, Config.defaultHealth, Config.defaultHealth, 2, 1, 9, 0, 49, 9, 0, 24 };

  // effect spawned on a melee hit, -1 for none
  public static int[] attackAnim = new int[] {-1, 16, 16, 16, 16, 20, 8, 24, -1, -1, -1, -1, -1 };

  /**
   * Consecutive values from 0 to 8.
   */
  public static int slotBase = 0,
          slotOne = slotBase + 1,
          slotTwo = slotOne + 1,
          slotThree = slotTwo + 1,
          slotFour = slotThree + 1,
          slotFive = slotFour + 1,
          slotSix = slotFive + 1,
          slotSeven = slotSix + 1,
          slotEight = slotSeven + 1;

}
