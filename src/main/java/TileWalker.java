/**
 * Подброшенный объект, падающий по тайловой карте; активен 5 секунд.
 */
class TileWalker {
  /** Реальные пиксельные координаты */
  int posX, posY, velocity;
  /**
   * Timestamp in milliseconds, and move returns false once more than 5000 have passed.
   */
  long startTime;
  BubbleBoostCanvas level;
  boolean clearOfWalls=false;

  public TileWalker(int x, int y, BubbleBoostCanvas owner) {
    level=owner;
    posX=x;
    posY=y;
    this.startTime=System.currentTimeMillis();
    // Starts moving up by 8. Each move adds 2 until 8, so the walker rises for four calls before
    // falling.
    velocity=-8;
  };

  /** Перемещение по двумерной карте */
  public boolean move() {
    posY+=velocity;
    // Ускорение вниз до скорости 8
    if ((velocity<8) && !(velocity==0 && clearOfWalls)) {
      velocity+=2;
    }
    // While falling, a tile number from 1 to bubbleMax-1 snaps posY to that tile's top and stops
    // it. This only happens after the walker has been over any other tile; until then it passes
    // through.
    if (velocity>0) {
      int tileN=((int)level.tileData[(posY/level.tileHeight)*level.levelCols+
          (posX/level.tileWidth)])&0xff;
      if ((tileN<level.bubbleMax) && (tileN>0)) {
        if (clearOfWalls) {
          posY=(posY/level.tileHeight)*level.tileHeight;
          velocity=0;
        }
      } else {
        clearOfWalls=true;
      }
    }
    if (System.currentTimeMillis()-startTime>5000) {
      return false;
    }
    return true;
  }
}
