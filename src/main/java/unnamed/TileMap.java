/*
 * Loads a side-scrolling level from a stream and draws it. load reads the tile grid, the scroll
 * stops, the level sprites, the enemies and the player, and stores the characters in the
 * GameScene. The camera methods focusOn and moveToward bring scrollX toward a target actor, within
 * bounds set by the stops passed so far. The clamp and test methods let actors keep to those
 * bounds and to the walkable band. render draws the tiles either straight to the screen or, once
 * buffering is on and the view has a size, through an off-screen ring buffer that redraws only
 * newly exposed strips. stops and tiles stay null until load runs, so load must come before any
 * camera or drawing call.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /**
   * Distance in pixels from each side of the view at which the focused actor makes the camera
   * scroll; setView sets it to half the view width.
   */
  public int deadZone = 0;
  
  /**
   * Map width in tiles, read as a signed byte by load.
   */
  private int columns;
  
  private int rows = 0;
  
  /**
   * Tile width in pixels; load fixes it and tileHeight at 16.
   */
  private int tileSize;
  
  public int tileHeight = 0;
  
  /**
   * Horizontal camera position in map pixels: the view's left edge shows this map x.
   */
  public int scrollX;
  
  public int scrollY = 0;
  
  /**
   * Scroll position the camera heads for, worked out by computeTarget and limited by clampScroll.
   */
  private int targetScroll;
  
  /**
   * Tile numbers in row-major order: the tile at column x, row y sits at columns * y + x.
   */
  private byte[] tiles = null;
  
  /**
   * Screen rectangle the map is drawn into.
   */
  public int viewX = 0;
  
  public int viewY = 0;
  
  public int viewWidth = 0;
  
  public int viewHeight = 0;
  
  /**
   * Left scroll limit, which updateBounds recomputes from scrollX and the last stop passed.
   */
  public int minScroll = 0;
  
  /**
   * Top of the walkable band in map pixels; clampToTopBottom and clampToLevelY keep y between this
   * value and maxY.
   */
  public int minY = 0;
  
  /**
   * Right bound for the view's right edge: the next stop, or maxX once every stop is behind.
   */
  public int maxScroll = 0;
  
  public int maxY = 0;
  
  /**
   * Whole map width in pixels, used by clampX.
   */
  public int minX = 0;
  
  public int maxX = 0;
  
  /**
   * Scroll position the ring buffer matched after the previous drawScrolling call.
   */
  private int lastX;
  
  private int lastY = 0;
  
  /**
   * Point in the ring buffer that holds the view's top-left map pixel; the buffer is rotated by
   * this much on each axis.
   */
  private int wrapOffsetX = 0;
  
  private int wrapOffsetY = 0;
  
  /**
   * Makes the next drawScrolling call redraw the whole buffer; createBuffer sets it.
   */
  private boolean fullRedraw = false;
  
  public Image tileset = null;
  
  /**
   * Off-screen image of viewWidth by viewHeight, present only while buffering is on.
   */
  private Image buffer;
  
  private Graphics bufferGraphics;
  private boolean buffered = false;
  private GameScene game = null;
  
  /**
   * Scroll stop x positions in pixels, in file order.
   */
  public int[] stops = null;
  
  /**
   * Number of stops already passed: stops[stopIndex - 1] is the last one passed and
   * stops[stopIndex] is the next. load uses it as a counter and leaves it at 0.
   */
  public int stopIndex = 0;
  
  /**
   * Level sprites, filled from the front, so slots for unmatched stage and kind pairs are the
   * trailing ones.
   */
  private Sprite[] sprites = null;
  
  /**
   * Number of spawn entries that are not stops; this is the array length even when some slots stay
   * null.
   */
  private int spriteCount = 0;
  
  /**
   * Keeps the scene that load fills with enemies and the player and whose images the sprites use.
   */
  public TileMap(GameScene currentGame) {
    game = currentGame;
  }
  
  /**
   * Reads the map size, the tile data, the scroll stops and level sprites,
   * then the enemies and the player.
   */
  public final void load(DataInputStream input)
  {
    try
    {
      if (input == null) {
        return;
      }
      
      // Header: map width, then map height, in tiles, one signed byte each.
      columns = input.readByte();
      rows = input.readByte();
      
      tileSize = 16;
      tileHeight = 16;
      
      // Leaves the map's last pixel row 160 pixels below scrollY; a 12-row map gives 12 * 16 - 160
      // = 32.
      scrollY = (rows * tileHeight - 160);
      
      minX = 0;
      maxX = (columns * tileSize);
      
      // Walkable band is the map's bottom four tile rows; stages 0 and 1 move its top down 8
      // pixels.
      minY = ((rows - 4) * tileHeight);
      
      maxY = (rows * tileHeight);
      
      if ((Config.stageIndex == 0) || (Config.stageIndex == 1)) {
        minY += 8;
      }
      tiles = null;
      // Tile bytes follow in row-major order, columns * rows of them.
      tiles = new byte[columns * rows];
      for (int i = 0; i < tiles.length; i++) {
        tiles[i] = input.readByte();
      }
      // Spawn entries come as three parallel arrays of spawnCount bytes each: all the types, then
      // all the columns, then all the rows.
      short spawnCount = input.readShort();
      spriteCount = 0;
      stopIndex = 0;
      
      // Type 0 entries are scroll stops, all others are sprites
      byte[] types = new byte[spawnCount];
      for (int i = 0; i < spawnCount; i++) {
        types[i] = input.readByte();
        
        if ((byte)types[i] == 0) { stopIndex += 1;
        } else {
          spriteCount += 1;
        }
      }
      
      int spriteIndex = 0;
      sprites = new Sprite[spriteCount];
      // The first pass only sized both arrays; stopIndex is reset so that it can serve as the fill
      // index for stops.
      stops = new int[stopIndex];
      
      stopIndex = 0;
      
      byte[] cols = new byte[spawnCount];
      for (int i = 0; i < spawnCount; i++) {
        cols[i] = input.readByte();
        
        if ((byte)types[i] == 0) {
          // Stops keep only their column, converted to pixels: column 20 gives x 320.
          stops[(stopIndex++)] = (cols[i] * tileSize);
        }
      }
      
      byte[] rows = new byte[spawnCount];
      for (int i = 0; i < spawnCount; i++) {
        rows[i] = input.readByte();
        
        // On a stage other than 0, 1 or 2, or with an unlisted kind, the slot stays null;
        // drawBackSprites and drawFrontSprites skip nulls, updateSprites does not.
        if ((byte)types[i] != 0) {
          // Tile coordinates in pixels; the per-kind offsets below move single sprites away from
          // the tile's top-left corner.
          int px = cols[i] * tileSize;
          int py = rows[i] * tileHeight;
          
          // Each stage maps kinds to its own images, so the same kind number yields a different
          // sprite on each stage.
          switch (Config.stageIndex) {
          case 0: 
            switch ((byte)types[i])
            {
            case 1: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.l0Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 2: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.l1Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 3: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.tb0Image, this, (byte)types[i], px, py, (byte)1, (byte)0); break;
            case 4: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.tb1Image, this, (byte)types[i], px - 11, py + 2, (byte)1, (byte)0); break;
            case 5: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.fzSprites, this, (byte)types[i], px + 4, py + 8, (byte)0, (byte)0); break;
            case 6: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.ieSprites, this, (byte)types[i], px, py + 15, (byte)0, (byte)1); break;
            case 7: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.itemSpriteSheet, this, (byte)types[i], px, py, (byte)0, (byte)1);
            }
            
            break;
          case 1: 
            switch ((byte)types[i])
            {
            case 1: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.win0Image, this, (byte)types[i], px, py, (byte)1, (byte)1); break;
            case 2: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.win1Image, this, (byte)types[i], px + 8, py, (byte)1, (byte)1); break;
            case 3: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.streetSprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 4: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.p0Sprites, this, (byte)types[i], px + 3, py, (byte)0, (byte)1); break;
            case 5: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.p1Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 6: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pai3Image, this, (byte)types[i], px, py - 5, (byte)1, (byte)1); break;
            case 7: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pai4Image, this, (byte)types[i], px, py, (byte)1, (byte)1); break;
            case 8: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.p3Sprites, this, (byte)types[i], px + 4, py, (byte)0, (byte)1); break;
            case 9: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.p2Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 10: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pip0Image, this, (byte)types[i], px + 1, py, (byte)1, (byte)1); break;
            case 11: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pip1Image, this, (byte)types[i], px + 5, py - 1, (byte)1, (byte)1); break;
            case 12: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pip2Image, this, (byte)types[i], px, py, (byte)1, (byte)1);
            }
            
            break;
          case 2: 
            switch ((byte)types[i])
            {
            case 1: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.steelImage, this, (byte)types[i], px, py, (byte)1, (byte)1); break;
            case 2: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.pailImage, this, (byte)types[i], px, py, (byte)1, (byte)1); break;
            case 3: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.netImage, this, (byte)types[i], px, py, (byte)1, (byte)1); break;
            case 4: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.npc31Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 5: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.npc32Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 6: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.npc33Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 7: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.npc34Sprites, this, (byte)types[i], px, py, (byte)0, (byte)1); break;
            case 8: 
              sprites[(spriteIndex++)] = 
                new Sprite(game, game.huoSprites, this, (byte)types[i], px, py + 20, (byte)0, (byte)1);
            }
            
            break;
          }
        }
      }
      // From here stopIndex counts stops passed, starting with none; updateBounds and passedStop
      // read it.
      stopIndex = 0;
      Clock.mark();
      // Character block: a count, then that many ignored bytes, then all x tile indices, then all
      // y tile indices, then one record for each entry.
      byte npcEntries = input.readByte();
      // One of the entries is the player
      game.enemies = new Character[npcEntries - 1];
      int enemyIndex = 0;
      
      for (int n = 0; n < npcEntries; n++) {
        input.readByte();
      }
      byte[] xIdx = new byte[npcEntries];
      for (int n = 0; n < npcEntries; n++) {
        xIdx[n] = input.readByte();
      }
      byte[] yIdx = new byte[npcEntries];
      for (int n = 0; n < npcEntries; n++) {
        yIdx[n] = input.readByte();
      }
      for (byte n = 0; n < npcEntries; n = (byte)(n + 1)) {
        byte points = 0;
        byte weapon = 0;
        int typeAndFlag;
        // Flag 0 has a tactic, a points byte and a weapon byte; flags 1 to 4 have a points byte;
        // flag 5 has no extra bytes.
        if ((typeAndFlag = input.readByte()) == 0) {
          byte tactic = input.readByte();
          points = input.readByte();
          weapon = input.readByte();
          
          game.enemies[enemyIndex] = game.createEnemy(tactic, weapon);
        } else if (typeAndFlag == 1) {
          points = input.readByte();
          game.enemies[enemyIndex] = new Character(game, game.fatSprites);
        } else if (typeAndFlag == 2) {
          points = input.readByte();
          game.enemies[enemyIndex] = new Character(game, game.bitchSprites);
        } else if (typeAndFlag == 3) {
          points = input.readByte();
          game.enemies[enemyIndex] = new Character(game, game.motoSprites);
        } else if (typeAndFlag == 4) {
          points = input.readByte();
          game.enemies[enemyIndex] = new Character(game, game.jokerSprites);
        } else if (typeAndFlag == 5) {
          
          game.player = new Pickup(game, game.heroSprites);
          // The player and the enemies stand at the horizontal middle and the bottom edge of their
          // tile: x index 3 and y index 5 give (56, 96).
          game.player.posX = (xIdx[n] * tileSize + (tileSize >> 1));
          game.player.posY = (yIdx[n] * tileHeight + tileHeight);
        }
        if (typeAndFlag != 5)
        {
          // Points are stored in hundreds, so a byte of 5 gives 500.
          game.enemies[enemyIndex].points = (points * 100);
          game.enemies[enemyIndex].reset();
          
          game.enemies[enemyIndex].posX = (xIdx[n] * tileSize + (tileSize >> 1));
          game.enemies[enemyIndex].posY = (yIdx[n] * tileHeight + tileHeight);
          
          game.enemies[enemyIndex].setup((byte)typeAndFlag, (byte)0);
          enemyIndex++;
        }
        // Each record ends with four more bytes that are read and ignored, which keeps the stream
        // aligned for the next record.
        input.readByte();
        
        for (int j = 0; j < 3; j++) {
          input.readByte();
        }
      }
      
      // Passes the current stop count, which is 0 at this point.
      game.loadSegment(stopIndex);
      
      input.close();
      
      Clock.mark();
    } catch (Exception e) {
      // A read error ends the load early, and whatever was filled so far stays in the fields.
      e.printStackTrace();
    }
  }
  
  /**
   * The buffer is rebuilt only when buffering is on and the size changes. The fields are set
   * before the rebuild because createBuffer reads them. If setBuffered(true) ran while the view
   * had no size, the first call here that gives a size creates the buffer.
   */
  public final void setView(int x, int y, int width, int height)
  {
    if ((buffered) && ((viewWidth != width) || (viewHeight != height))) {
      viewWidth = width;
      viewHeight = height;
      createBuffer();
    }
    viewX = x;
    viewY = y;
    viewWidth = width;
    viewHeight = height;
    
    // Half the view width, so computeTarget's left and right thresholds meet and the focused actor
    // is held at the view's middle; a 176-pixel view gives 88.
    deadZone = (viewWidth * 50 / 100);
  }
  
  /**
   * Row-major index of tile (x, y), or -1 when the tile lies outside the map; drawTiles treats -1
   * as nothing to draw.
   */
  private int tileIndex(int x, int y)
  {
    if ((x >= 0) && (x < columns) && (y >= 0) && (y < rows)) {
      return columns * y + x;
    }
    return -1;
  }
  
  /**
   * Tile number at a flat index, or -1 outside the tile array.
   */
  private byte tileAt(int i)
  {
    if ((i >= 0) && (i < tiles.length)) {
      return tiles[i];
    }
    return -1;
  }
  
  /**
   * An exception from any slot, a null one included, ends the pass and is printed, so the sprites
   * after it miss that frame's update.
   */
  public final void updateSprites()
  {
    try
    {
      for (int i = 0; i < spriteCount; i++)
      {
        sprites[i].update();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws the map for the current scrollX and scrollY, then puts the caller's clip back so later
   * drawing is not cut to the view.
   */
  public final void render(Graphics g)
  {
    try
    {
      Renderer.begin(g);
      
      int backupX = 0;int backupY = 0;int backupW = 0;int backupH = 0;
      
      backupX = g.getClipX();
      backupY = g.getClipY();
      backupW = g.getClipWidth();
      backupH = g.getClipHeight();
      
      if (buffered) {
        drawScrolling(g, scrollX, scrollY);
      }
      else {
        // Narrows the caller's clip to the view: with clip (0, 0, 240, 320) and view (0, 20, 240,
        // 160), clipY becomes 20 and clipH becomes 320 - 160 = 160.
        int clipX = backupX;
        int clipY = backupY;
        int clipW = backupW;
        int clipH = backupH;
        
        if (clipX < viewX) {
          clipX = viewX;
        }
        if (clipY < viewY) {
          clipY = viewY;
        }
        if (clipX + clipW > viewX + viewWidth) {
          clipW -= clipX + clipW - (viewX + viewWidth);
        }
        if (clipY + clipH > viewY + viewHeight) {
          clipH -= clipY + clipH - (viewY + viewHeight);
        }
        
        // The map pixel at (scrollX, scrollY) is placed at the top-left of the clipped rectangle.
        drawTiles(g, scrollX, scrollY, clipX, clipY, clipW, clipH);
      }
      
      g.setClip(backupX, backupY, backupW, backupH);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws the non-null sprites whose state is 0; drawFrontSprites draws state 1, and sprites in
   * any other state are drawn by neither.
   */
  public final void drawBackSprites(Graphics g)
  {
    for (int i = 0; i < spriteCount; i++)
    {
      if (sprites[i] != null)
      {
        if (sprites[i].state == 0)
        {
          sprites[i].render(g);
        }
      }
    }
  }
  
  public final void drawFrontSprites(Graphics g)
  {
    for (int i = 0; i < spriteCount; i++)
    {
      if (sprites[i] != null)
      {
        if (sprites[i].state == 1)
        {
          sprites[i].render(g);
        }
      }
    }
  }
  
  /**
   * Draws through a buffer used as a wrapping ring: only the strips exposed by
   * the scroll since the last frame are drawn into it.
   */
  private void drawScrolling(Graphics g, int newX, int newY)
  {
    Graphics bg = bufferGraphics;
    
    // Scroll change since the buffer was last brought up to date.
    int diffX = newX - lastX;
    int diffY = newY - lastY;
    
    // A fresh buffer, or a jump larger than the view, leaves nothing to reuse, so the whole view
    // is drawn at the buffer origin and the rotation is cleared.
    if ((fullRedraw) || (Math.abs(diffX) > viewWidth) || (Math.abs(diffY) > viewHeight))
    {
      fullRedraw = false;
      drawTiles(bg, newX, newY, 0, 0, viewWidth, viewHeight);
      
      wrapOffsetX = 0;wrapOffsetY = 0;
    }
    else {
      // The horizontal pass runs first and uses lastY, so it fills the new columns at the buffer's
      // current vertical rotation. The vertical pass then uses newX and the updated wrapOffsetX.
      // Each strip is drawn twice because the buffer is also split at wrapOffsetY: map rows from
      // lastY go below that line and the rest wrap to the top.
      int dstWriteX = wrapOffsetX + diffX;
      
      if (diffX > 0) {
        // Moving right exposes diffX map columns at the view's right side; they overwrite the
        // buffer columns from wrapOffsetX on, which held the columns that just left on the left
        // side.
        int stripX = newX + viewWidth - diffX;
        // The strip crosses the buffer's right edge. With viewWidth 176, wrapOffsetX 170 and diffX
        // 10, 6 columns go to buffer x 170 and 4 to buffer x 0, which leaves wrapOffsetX at 4.
        if (dstWriteX > viewWidth) {
          drawTiles(bg, stripX, lastY, wrapOffsetX, wrapOffsetY, viewWidth - wrapOffsetX, viewHeight - wrapOffsetY);
          drawTiles(bg, stripX, lastY + viewHeight - wrapOffsetY, wrapOffsetX, 0, viewWidth - wrapOffsetX, wrapOffsetY);
          int wrappedX = stripX + (viewWidth - wrapOffsetX);
          drawTiles(bg, wrappedX, lastY, 0, wrapOffsetY, dstWriteX - viewWidth, viewHeight - wrapOffsetY);
          drawTiles(bg, wrappedX, lastY + viewHeight - wrapOffsetY, 0, 0, dstWriteX - viewWidth, wrapOffsetY);
          dstWriteX -= viewWidth;
        } else {
          drawTiles(bg, stripX, lastY, wrapOffsetX, wrapOffsetY, diffX, viewHeight - wrapOffsetY);
          drawTiles(bg, stripX, lastY + viewHeight - wrapOffsetY, wrapOffsetX, 0, diffX, wrapOffsetY);
        }
      } else if (diffX < 0) {
        if (dstWriteX < 0) {
          // Moving left past buffer column 0. With viewWidth 176, wrapOffsetX 3 and diffX -8, the
          // 3 map columns just left of lastX fill buffer x 0 to 3, the 5 starting at newX fill
          // buffer x 171 to 176, and wrapOffsetX becomes 171.
          int stripX = lastX - wrapOffsetX;
          drawTiles(bg, stripX, lastY, 0, wrapOffsetY, wrapOffsetX, viewHeight - wrapOffsetY);
          drawTiles(bg, stripX, lastY + viewHeight - wrapOffsetY, 0, 0, wrapOffsetX, wrapOffsetY);
          int wrappedX = stripX + dstWriteX;
          drawTiles(bg, wrappedX, lastY, viewWidth + dstWriteX, wrapOffsetY, -dstWriteX, viewHeight - wrapOffsetY);
          drawTiles(bg, wrappedX, lastY + viewHeight - wrapOffsetY, viewWidth + dstWriteX, 0, -dstWriteX, wrapOffsetY);
          dstWriteX = viewWidth + dstWriteX;
        } else {
          // Without a wrap, the new columns from newX go to buffer x wrapOffsetX + diffX, which
          // becomes the new rotation.
          drawTiles(bg, newX, lastY, dstWriteX, wrapOffsetY, -diffX, viewHeight - wrapOffsetY);
          drawTiles(bg, newX, lastY + viewHeight - wrapOffsetY, dstWriteX, 0, -diffX, wrapOffsetY);
        }
      }
      
      wrapOffsetX = dstWriteX;
      
      // Vertical pass on rows, same scheme. Each strip is split at wrapOffsetX: the part from newX
      // goes to buffer x wrapOffsetX, and the part from newX + viewWidth - wrapOffsetX goes to
      // buffer x 0.
      int dstWriteY = wrapOffsetY + diffY;
      
      if (diffY > 0) {
        int stripY = newY + viewHeight - diffY;
        if (dstWriteY > viewHeight) {
          drawTiles(bg, newX, stripY, wrapOffsetX, wrapOffsetY, viewWidth - wrapOffsetX, viewHeight - wrapOffsetY);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, stripY, 0, wrapOffsetY, wrapOffsetX, viewHeight - wrapOffsetY);
          int wrappedY = stripY + (viewHeight - wrapOffsetY);
          drawTiles(bg, newX, wrappedY, wrapOffsetX, 0, viewWidth - wrapOffsetX, dstWriteY - viewHeight);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, wrappedY, 0, 0, wrapOffsetX, dstWriteY - viewHeight);
          dstWriteY -= viewHeight;
        } else {
          drawTiles(bg, newX, stripY, wrapOffsetX, wrapOffsetY, viewWidth - wrapOffsetX, diffY);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, stripY, 0, wrapOffsetY, wrapOffsetX, diffY);
        }
      } else if (diffY < 0) {
        if (dstWriteY < 0) {
          int stripY = lastY - wrapOffsetY;
          drawTiles(bg, newX, stripY, wrapOffsetX, 0, viewWidth - wrapOffsetX, wrapOffsetY);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, stripY, 0, 0, wrapOffsetX, wrapOffsetY);
          int wrappedY = stripY + dstWriteY;
          drawTiles(bg, newX, wrappedY, wrapOffsetX, viewHeight + dstWriteY, viewWidth - wrapOffsetX, -dstWriteY);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, wrappedY, 0, viewHeight + dstWriteY, wrapOffsetX, -dstWriteY);
          dstWriteY = viewHeight + dstWriteY;
        } else {
          drawTiles(bg, newX, newY, wrapOffsetX, dstWriteY, viewWidth - wrapOffsetX, -diffY);
          drawTiles(bg, newX + viewWidth - wrapOffsetX, newY, 0, dstWriteY, wrapOffsetX, -diffY);
        }
      }
      
      wrapOffsetY = dstWriteY;
    }
    
    int hDiff = viewWidth - wrapOffsetX;
    int vDiff = viewHeight - wrapOffsetY;
    
    // drawTiles leaves the buffer clipped to its last tile, so the clip is reset to the whole
    // buffer before the next frame draws into it.
    bg.setClip(0, 0, viewWidth, viewHeight);
    
    // Copies the rotated buffer as four clipped quadrants, so that buffer point (wrapOffsetX,
    // wrapOffsetY) lands on the view's top-left; anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.setClip(viewX, viewY, hDiff, vDiff);
    g.drawImage(buffer, viewX - wrapOffsetX, viewY - wrapOffsetY, 20);
    
    g.setClip(viewX + hDiff, viewY, wrapOffsetX, vDiff);
    g.drawImage(buffer, hDiff + viewX, viewY - wrapOffsetY, 20);
    
    g.setClip(viewX, vDiff + viewY, hDiff, wrapOffsetY);
    g.drawImage(buffer, viewX - wrapOffsetX, vDiff + viewY, 20);
    
    g.setClip(viewX + hDiff, vDiff + viewY, wrapOffsetX, wrapOffsetY);
    g.drawImage(buffer, hDiff + viewX, vDiff + viewY, 20);
    
    // Records the position the buffer now matches, which the next call subtracts.
    lastX = newX;
    lastY = newY;
  }
  
  /**
   * Draws the map area starting at (posX, posY) into the given rectangle:
   * a partial first row/column, the full tiles, then a partial last row/column.
   */
  private void drawTiles(Graphics g, int posX, int posY, int destX, int destY, int width, int height)
  {
    int startRow = 0;
    
    // Offset of posX inside its tile: posX 37 gives 5, so the first column shows only its last 11
    // pixels.
    int tileX = MathUtil.mod(posX, tileSize);
    int tileY = MathUtil.mod(posY, tileHeight);
    
    int w1 = 0;
    if (tileX > 0) {
      w1 = tileSize - tileX;
    }
    int h1 = 0;
    if (tileY > 0) {
      h1 = tileHeight - tileY;
    }
    
    int cols = 0;
    int w3 = 0;
    
    // A partial first column wider than the rectangle fills the width alone. Otherwise the rest
    // splits into whole tiles and a partial last column: width 100 from posX 37 gives w1 11, cols
    // 5 and w3 9, and 11 + 80 + 9 = 100.
    if (w1 > width)
    {
      w1 = width;
    }
    else
    {
      cols = MathUtil.floorDiv(width - w1, tileSize);
      w3 = MathUtil.mod(width - w1, tileSize);
    }
    
    int rows = 0;
    int h3 = 0;
    
    if (h1 > height)
    {
      h1 = height;
    }
    else
    {
      rows = MathUtil.floorDiv(height - h1, tileHeight);
      h3 = MathUtil.mod(height - h1, tileHeight);
    }
    
    int index = 0;
    
    // Index of the tile under (posX, posY). If that tile is outside the map the index is -1 and
    // stays -1 for every row, so nothing is drawn, though currentX and currentY still advance.
    index = startRow = tileIndex(MathUtil.floorDiv(posX, tileSize), MathUtil.floorDiv(posY, tileHeight));
    
    int currentX = destX;
    int currentY = destY;
    
    // An index past the last tile ends the whole call, leaving the rest of the rectangle undrawn.
    int limit = tiles.length - 1;
    
    if (h1 > 0)
    {
      if (w1 > 0)
      {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, w1, h1);
          // Drawn shifted up and left by the in-tile offsets, so the clip shows only the tile's
          // lower right part.
          drawTile(g, t, currentX - tileX, currentY - tileY, 20);
        }
        currentX += w1;
      }
      
      for (int x = 0; x < cols; x++) {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, tileSize, h1);
          drawTile(g, t, currentX, currentY - tileY, 20);
        }
        currentX += tileSize;
      }
      
      // The partial last column leaves index alone, because the next row restarts from startRow.
      if ((w3 > 0) &&
        (index >= 0)) {
        if (index > limit)
          return;
        byte t = tileAt(index);
        g.setClip(currentX, currentY, w3, h1);
        drawTile(g, t, currentX, currentY - tileY, 20);
      }
      
      currentY += h1;
      // The next row starts one map row further down.
      if (startRow >= 0) {
        startRow += columns;
      }
      index = startRow;
    }
    
    for (int y = 0; y < rows; y++) {
      currentX = destX;
      
      if (w1 > 0)
      {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, w1, tileHeight);
          drawTile(g, t, currentX - tileX, currentY, 20);
        }
        currentX += w1;
      }
      
      for (int x = 0; x < cols; x++) {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, tileSize, tileHeight);
          drawTile(g, t, currentX, currentY, 20);
        }
        currentX += tileSize;
      }
      
      if ((w3 > 0) &&
        (index >= 0)) {
        if (index > limit)
          return;
        byte t = tileAt(index);
        g.setClip(currentX, currentY, w3, tileHeight);
        drawTile(g, t, currentX, currentY, 20);
      }
      
      currentY += tileHeight;
      if (startRow >= 0) {
        startRow += columns;
      }
      index = startRow;
    }
    
    // Partial bottom row: its tiles are drawn at currentY with no offset, so the clip keeps only
    // their top h3 pixels.
    if (h3 > 0)
    {
      currentX = destX;
      
      if (w1 > 0)
      {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, w1, h3);
          drawTile(g, t, currentX - tileX, currentY, 20);
        }
        currentX += w1;
      }
      
      for (int x = 0; x < cols; x++) {
        if (index >= 0) {
          if (index > limit)
            return;
          byte t = tileAt(index);
          index++;
          g.setClip(currentX, currentY, tileSize, h3);
          drawTile(g, t, currentX, currentY, 20);
        }
        currentX += tileSize;
      }
      
      if ((w3 > 0) &&
        (index >= 0)) {
        if (index > limit)
          return;
        byte t = tileAt(index);
        g.setClip(currentX, currentY, w3, h3);
        drawTile(g, t, currentX, currentY, 20);
      }
    }
  }
  
  /**
   * The tileset is a grid of tileSize by tileHeight cells, numbered left to right, then top to
   * bottom. A 128-pixel-wide tileset holds 8 cells per row, so tile 11 comes from (48, 16).
   */
  private void drawTile(Graphics g, int t, int x, int y, int anchor) {
    int tilesPerRow = tileset.getWidth() / tileSize;
    
    int px = t % tilesPerRow * tileSize;
    int py = t / tilesPerRow * tileHeight;
    
    Renderer.drawRegion(g, tileset, px, py, tileSize, tileHeight, x, y, anchor);
  }
  
  /**
   * Turning buffering on creates the buffer now only if the view has a size; otherwise setView
   * creates it once a size is given. Turning buffering off drops the image, and turning it on
   * again starts with a full redraw.
   */
  public final void setBuffered(boolean enable)
  {
    if ((enable) && (!buffered))
    {
      if ((viewWidth > 0) && (viewHeight > 0)) {
        createBuffer();
      }
      buffered = true;
    } else if ((!enable) && (buffered))
    {
      buffer = null;
      buffered = false;
    }
  }
  
  /**
   * Allocates the buffer at the view size and resets the ring state to the current scroll.
   * fullRedraw makes the first drawScrolling fill the whole image instead of patching strips into
   * a blank one.
   */
  private void createBuffer()
  {
    try
    {
      buffer = null;
      buffer = Image.createImage(viewWidth, viewHeight);
      bufferGraphics = buffer.getGraphics();
      
      fullRedraw = true;
      lastX = scrollX;
      lastY = scrollY;
      wrapOffsetX = 0;
      wrapOffsetY = 0;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Scroll value that puts the target back at the edge of the dead zone. With viewWidth 176,
   * deadZone 88, scrollX 200 and posX 300, the target sits at screen x 100, past 176 - 88, so the
   * result is 300 - 88 = 212. Inside the zone, scrollX is kept.
   */
  private int computeTarget(Actor target) {
    int newTarget = 0;
    if (target.posX - scrollX < deadZone) {
      newTarget = target.posX - deadZone;
    } else if (target.posX - scrollX > viewWidth - deadZone) {
      newTarget = target.posX - (viewWidth - deadZone);
    } else {
      newTarget = scrollX;
    }
    return newTarget;
  }
  
  /**
   * Moves the camera to the clamped target at once; the bounds are computed again afterwards
   * because minScroll depends on the new scrollX.
   */
  public final void focusOn(Actor target)
  {
    targetScroll = computeTarget(target);
    clampScroll();
    
    scrollX = targetScroll;
    updateBounds();
  }
  
  /**
   * The left limit is scrollX capped at the last stop passed, so the camera can go back no further
   * than that stop, or 0 before any stop. The right limit is the next stop or the map end. With
   * stops {320, 640} and stopIndex 1, minScroll is min(scrollX, 320) and maxScroll is 640.
   */
  private void updateBounds()
  {
    if (stopIndex > 0) {
      minScroll = scrollX;
      
      if (minScroll > stops[(stopIndex - 1)]) {
        minScroll = stops[(stopIndex - 1)];
      }
    } else {
      minScroll = 0;
    }
    
    maxScroll = maxX;
    if (stopIndex <= stops.length - 1) {
      maxScroll = stops[stopIndex];
    }
  }
  
  /**
   * Moves scrollX by at most 12 pixels per call: from 100 toward 130 it goes to 112, and within 12
   * it jumps to the target. The bounds are not recomputed after the move, so minScroll and
   * maxScroll reflect the earlier scrollX until the next camera call.
   */
  public final void moveToward(Actor target)
  {
    targetScroll = computeTarget(target);
    clampScroll();
    
    if (MathUtil.abs(targetScroll - scrollX) > 12) {
      if (targetScroll < scrollX) {
        scrollX -= 12;
        if (scrollX < targetScroll)
          scrollX = targetScroll;
      } else {
        scrollX += 12;
        if (scrollX > targetScroll) {
          scrollX = targetScroll;
        }
      }
    }
    else {
      scrollX = targetScroll;
    }
  }
  
  /**
   * Keeps targetScroll between minScroll and maxScroll - viewWidth, so the view's right edge never
   * passes the next stop; with maxScroll 640 and viewWidth 176 the highest value is 464. The lower
   * bound is checked first.
   */
  private void clampScroll() {
    updateBounds();
    
    int newEnd = maxScroll - viewWidth;
    if (targetScroll < minScroll) {
      targetScroll = minScroll;
    } else if (targetScroll > newEnd) {
      targetScroll = newEnd;
    }
  }
  
  /**
   * Before any stop is passed, any non-negative x counts. After that, the target must be strictly
   * right of the last stop passed.
   */
  public final boolean passedStop(Actor target)
  {
    int newX = target.posX;
    if (stopIndex == 0) {
      if (newX >= 0) {
        return true;
      }
      return false;
    }
    
    if (newX > stops[(stopIndex - 1)]) {
      return true;
    }
    return false;
  }
  
  /**
   * Half-open test: maxScroll itself counts as outside, though clampToScroll returns maxScroll as
   * an allowed x.
   */
  public final boolean isOutsideScroll(int x)
  {
    if ((x < minScroll) || (x >= maxScroll)) {
      return true;
    }
    return false;
  }
  
  public final int clampToScroll(int x)
  {
    int walkX = x;
    
    if (x < minScroll) {
      walkX = minScroll;
    }
    if (x > maxScroll) {
      walkX = maxScroll;
    }
    
    return walkX;
  }
  
  /**
   * Keeps y in the walkable band, minY to maxY inclusive.
   */
  public final int clampToTopBottom(int y)
  {
    int walkY = y;
    
    if (y < minY) {
      walkY = minY;
    }
    if (y > maxY) {
      walkY = maxY;
    }
    
    return walkY;
  }
  
  /**
   * Limits x to the whole map, 0 to columns * tileSize, with no regard to stops.
   */
  public final int clampX(int x)
  {
    int walkX = x;
    if (x < minX) {
      walkX = minX;
    }
    if (x > maxX) {
      walkX = maxX;
    }
    return walkX;
  }
  
  /**
   * Same bounds and same result as clampToTopBottom.
   */
  public final int clampToLevelY(int y)
  {
    int walkY = y;
    
    if (y < minY) {
      walkY = minY;
    }
    if (y > maxY) {
      walkY = maxY;
    }
    
    return walkY;
  }
  
  /**
   * True when the target is left of the current left scroll limit.
   */
  public final boolean isBehindMin(Actor target) {
    int newX = target.posX;
    
    if (newX < minScroll) {
      return true;
    }
    return false;
  }
  
  /**
   * True within 20 pixels of maxScroll, and also at or beyond it, since the difference is then
   * zero or negative. maxScroll is a map x, not the view's edge.
   */
  public final boolean isNearEnd(int x) {
    if (maxScroll - x < 20) {
      return true;
    }
    return false;
  }
  
  /**
   * Counterpart of isNearEnd at minScroll, true for any x less than 20 pixels right of it,
   * including x left of it.
   */
  public final boolean isNearStart(int x) {
    if (x - minScroll < 20) {
      return true;
    }
    return false;
  }
}
