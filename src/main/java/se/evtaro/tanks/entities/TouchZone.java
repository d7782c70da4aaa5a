/*
 * Relays touches to registered listeners: isHit accepts every point, onPress passes the down
 * position to each listener in the order added, and onRelease sends each one onTouchUp.
 */
package se.evtaro.tanks.entities;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.model.Interactable;

public class TouchZone implements Interactable
{
   public interface TouchListener 
   {
      public void onTouchDown(float x, float y);
      public void onTouchUp();
      /**
       * No method of TouchZone calls this.
       */
      public void onTouchEnded();
   }

   List<TouchListener> mList = new ArrayList<TouchListener>();
   
   public TouchZone()
   {
      
   }

   public void addListener(TouchListener l)
   {
      mList.add(l);
   }

   public void removeListener(TouchListener l)
   {
      mList.remove(l);
   }

   public boolean isHit(float x, float y)
   {
      // The coordinates are ignored, so every point counts as inside the zone.
      return true;
   }

   public boolean isMoveable()
   {
      return false;
   }

   public void onDrag(float dx, float dy)
   {
      
   }

   public boolean onPress(float x, float y)
   {
      for(TouchListener t : mList)
      {
         t.onTouchDown(x, y);
      }
          
      return false;
   }

   public void onRelease()
   {
      for(TouchListener t : mList)
      {
         t.onTouchUp();
      }
   }

   public int getInteractableRank()
   {
      return 0;
   }
}
