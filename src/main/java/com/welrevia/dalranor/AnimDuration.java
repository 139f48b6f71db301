package com.welrevia.dalranor;

import com.sun.lwuit.plaf.UIManager;

public class AnimDuration {
   static public boolean s_avoidAppAnimations = false;
   /**
    * Returns the animation duration if animation are allowed.
    * @param key Animation ID
    * @return Mili-seconds.
    */
   static public int get(String key) {
      // While s_avoidAppAnimations is set, every duration is 0, so animations finish at once.
      return s_avoidAppAnimations ? 0 : UIManager.getInstance().getExtensionInt(key, "animDuration");
   }
}
