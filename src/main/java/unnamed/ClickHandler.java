package unnamed;

/** Called with the widget when it reaches the keyframe the handler is attached to (Bounds.setCallback). */
public interface ClickHandler {

	void onAction(Widget source);
}
