package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for objects that belong to a Config; subclasses supply the lifecycle and per-frame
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
  
  public abstract void onShow();
  
  public abstract void onHide();
  
  public abstract void enter();
  
  public abstract void paint(Graphics g);
  
  public abstract void handleKeys();
  
  public abstract void onStop();
  
  public abstract void update();
  
  /**
   * Clock.mark is called before and after enter so that entering the scene is bracketed between
   * two marks.
   */
  public final void tick()
  {
    Clock.mark();
    
    enter();
    
    Clock.mark();
  }
}
