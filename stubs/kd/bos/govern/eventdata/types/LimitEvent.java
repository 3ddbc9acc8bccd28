/* Stand-in for the platform's governance event types: the component limit event. */
package kd.bos.govern.eventdata.types;

public class LimitEvent {

    public static class ComponentLimitEvent extends LimitEvent {
        private static final ComponentLimitEvent INSTANCE = new ComponentLimitEvent();

        public static ComponentLimitEvent getInstance() {
            return INSTANCE;
        }
    }
}
