/*
 * Handles four screen events on a chain of screens linked through nextNode. -112 detaches the
 * given node, and -111 runs dismissTop. -110 unlinks and detaches each screen from the given one
 * up to this one. -109 forwards along the chain until the last screen makes itself current and
 * pops back.
 */
package unnamed;

public class ScreenNode extends GroupNode {
    public ScreenNode nextNode;

    @Override
    public final boolean acceptsEvent(LayoutNode node, int event, int arg) {
      switch(event) {
      case -112:
         node.setParent(null);
         return true;
      case -111:
         this.dismissTop();
         return true;
      case -110:
         ScreenNode next;
         // This screen must be reachable from node through nextNode, because the walk stops only
         // when it reaches it.
         for(ScreenNode screen = (ScreenNode)node; screen != this; screen = next) {
            next = screen.nextNode;
            screen.nextNode = null;
            next.dispatchEvent(screen, -112, -1);
         }

         return true;
      case -109:
         if(this.nextNode != null) {
            this.setParent(null);
            this.nextNode.dispatchEvent(node, event, arg);
         } else {
            GameScreen world = GameBoard.context.world;
            this.dispatchEvent(world.currentScreen, -110, -1);
            world.currentScreen = this;
            world.transition = 0;
            GameBoard.popScreen(-3);
         }

         return true;
      default:
         return false;
      }
   }

   /**
    * State 1 replaces the current screen and state 2 detaches the next one. The key and transition
    * are reset either way.
    */
   public final void dismissTop() {
      GameScreen world = GameBoard.context.world;
      byte state = world.transition;
      LayoutNode target;
      if(state == 1) {
         target = world.currentScreen;
      } else {
         target = this.nextNode;
      }

      if(target != null) {
         GroupNode oldParent;
         // A parent is captured only when this screen is unattached, so this screen takes target's
         // place in that parent.
         if(this.parent == null) {
            oldParent = target.parent;
         } else {
            oldParent = null;
         }

         if(state == 1) {
            this.dispatchEvent(target, -110, -1);
            world.currentScreen = this;
         } else if(state == 2) {
            target.setParent(null);
         }

         if(oldParent != null) {
            this.setParent(oldParent);
         }
      }

      world.pressedKey = 0;
      GameBoard.context.world.setFocus(this);
      GameBoard.getTouch().touchEnabled = true;
      world.transition = 0;
   }
}
