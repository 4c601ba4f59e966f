class PatrolMover {
  public MapLayer sprite;
  boolean enabled = true;
  /** Координаты спрайта, в пикселях */
  public int posX, posY;
  /** Ширина спрайта в пикселях */
  public int spriteWidth=0;
  /** Задержка в конечной точке маршрута, в кадрах */
  public int forwardPause;
  /** Задержка в стартовой точке маршрута, в кадрах */
  public int backwardPause;
  /** Задержка, оставшаяся до начала движения, в кадрах */
  protected int pauseLeft=0;
  /** Количество шагов, сделанных с начала ходьбы */
  protected int stepCount=0;
  /**
   * Направление движения:
   * <br>
   * <strong>-1</strong>- по направлению к исходной точке;
   * <br>
   * <strong>1</strong>- по направлению к конечной точке.
   */
  protected int direction=1;
  /** Шаг по X за такт */
  protected int stepX=0;
  /** Шаг по Y за такт */
  protected int stepY=0;
  /** Длина маршрута в тактах */
  protected int pathLength;
  public int deltaX=0, deltaY=0;
  /** Исходные координаты в пикселях */
  protected int startX, startY;
  /** Конечные точки в пикселях */
  protected int endX, endY;
  public int tag;

  /** Перемещение на 1 такт */
  public void advance()  {
    // delta is this tick's displacement, zero while paused.
    deltaX=(pauseLeft==0)? (direction*stepX) : 0;
    deltaY=(pauseLeft==0)? (direction*stepY) : 0;
    if (pauseLeft==0) {
      posX+=(direction*stepX);
      posY+=(direction*stepY);
      stepCount++;
      // Movement continues while the position is strictly between start and end on either axis.
      // Reaching or passing both bounds ends the leg. On a horizontal path startY equals endY, so
      // X alone decides.
      if ((posX>Math.min(startX, endX)) && (posX<Math.max(startX, endX))
        ||
        (posY<Math.max(startY, endY)) && (posY>Math.min(startY, endY))
        ) {
      } else { // Конец участка пути: задержка и разворот
        // The pause is chosen before direction flips: arriving back at the start uses
        // backwardPause.
        pauseLeft=(direction==-1)? backwardPause : forwardPause;
        stepCount=0;
        direction*=-1;
      }
    } else {
      pauseLeft--;
    }
    sprite.setPosition(posX, posY);
  }

  public PatrolMover(int  startColumn, int startRow, int endColumn, int endRow,
                     int spritePosX, int spritePosY, int speed, int startPause,
                     int endPause, byte[] tiles, BubbleBoostCanvas level) {
    startX= startColumn*level.tileWidth;
    endX= endColumn*level.tileWidth;
    startY= startRow*level.tileHeight;
    endY= endRow*level.tileHeight;
    pathLength=BubbleBoostCanvas.integerSqrt((endColumn-startColumn)*(endColumn-startColumn)+(endRow-startRow)*(endRow-startRow));
    // Steps are 2*tile delta divided by pathLength/(speed/2). Columns 0 to 10 at speed 4 give
    // 20/(10/2) = 4 pixels per tick. speed below 2 divides by zero.
    stepX=2*(endColumn-startColumn);
    stepY=2*(endRow-startRow);
    if (pathLength/(speed/2)!=0) {
      stepX/=(pathLength/(speed/2));
      stepY/=(pathLength/(speed/2));
    } else {
      stepX=0;
      stepY=0;
    }
    if (stepY!=0) {
      // The end is moved one tile further along the direction of travel.
      endY=(endRow+((stepY<0)? -1 : 1))*level.tileHeight;
    }
    if (stepX!=0) {
      endX=(endColumn + ((stepX<0)? -1 : 1))*level.tileWidth;
    }
    // Path length in tiles times tileHeight/speed: 10*(16/4) = 40.
    pathLength*=level.tileHeight/speed;
    forwardPause=endPause;
    backwardPause=startPause;
    spriteWidth=tiles.length*level.tileWidth; // Ширина в пикселах
    sprite=new MapLayer(tiles.length, 1, level.tileSheet,
                        level.tileWidth, level.tileHeight,
                        tiles);
    posX=(startColumn+spritePosX)*level.tileWidth;
    posY=(startRow+spritePosY)*level.tileHeight;
  }
}
