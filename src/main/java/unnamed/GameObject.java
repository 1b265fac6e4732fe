package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for objects that belong to a GameState; subclasses supply the lifecycle and per-frame
 * behavior.
 */
public abstract class GameObject
{
  public final Config owner;
  public int timer = 0;
  
  public int kind;
  
  public int state = 0;
  
  public int phase = 0;
  
  public boolean active = false;
  
  public boolean loaded = false;
  
  public int startPhase = 0;
  
  public GameObject(Config parent, int initialKind)
  {
    owner = parent;
    kind = initialKind;
    timer = 0;
  }
  
  public abstract void initialize();
  
  public abstract void onStart();
  
  public abstract void update();
  
  public abstract void paint(Graphics g);
  
  public abstract void onDeath();
  
  public abstract void onStop();
  
  public abstract void dispose();
  
  /**
   * Clock.mark is called before and after update so that the frame's update is bracketed between
   * two marks.
   */
  public final void tick()
  {
    Clock.mark();
    
    update();
    
    Clock.mark();
  }
}
