package app;

/**
 * A widget the user can focus and fire; a form field gives its name and value.
 */
public interface Activatable {
	void activate();

	void gainFocus();

	void loseFocus();

	/** form field name, null when the widget adds nothing to the form */
	String getFieldName();

	String getValue();
}
