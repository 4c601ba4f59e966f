public class Spring {
  public int x;
  public int y;
  public int velocity;
  public int kind; // Вид пружины
  long startTime;
  public boolean active;
  public boolean paused, locked=false;
  /** Длительности существования пружин в миллисекундах */
  public static int durations[]={1000, 5000, 7000, 1000, 10000},
      maxAmmo[]={0,       15,   5,   15,   0};

  public Spring(int x, int y, int velocity, int kind) {
    this.x = x;
    this.y = y;
    this.velocity = velocity;
    this.kind = kind;
    startTime = System.currentTimeMillis();
    // Kind 1 starts at half velocity and is never slowed in step.
    if (kind == 1) {
      this.velocity /= 2;
    }
  }

  /**
   * active, paused and locked are not copied and take their defaults.
   */
  public Spring(Spring src) {
    x = src.x;
    y = src.y;
    velocity = src.velocity;
    kind = src.kind;
    startTime = src.startTime;
  }

  /**
   * Возвращает: продолжать его считать или нет?
   */
  public boolean step(long tick) {
    x += velocity;
    // On even ticks speed moves 2 toward zero without crossing it: 5, 3, 1, 0.
    if (tick % 2 == 0) {
      if (kind != 1) {
        if (velocity < 0) {
          velocity = Math.min(0, velocity + 2);
        } else if (velocity > 0) {
          velocity = Math.max(0, velocity - 2);
        }
      }
    }
    return (velocity != 0);
  }
  /**
   * Активна, пока не истекло время жизни или установлен active;
   * paused отключает все виды, кроме 2.
   */
  public boolean isActive() {
    boolean expr = (System.currentTimeMillis() - startTime < durations[kind])
      || active;
    if (paused && kind != 2) {
      expr=false;
    }
    if (!expr) {
      velocity = 0;
    }
    return expr;
  }
}
