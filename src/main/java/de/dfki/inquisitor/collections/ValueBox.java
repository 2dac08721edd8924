package de.dfki.inquisitor.collections;

/**
 * Holds one changeable value, e.g. to set it from inside an anonymous class
 */
public class ValueBox<T> {
	
	/**
	 * The one mutable field: a final reference to the box can still have its content replaced.
	 */
	private T m_value;
	
	
	/**
	 * Creates the box with the start value
	 */
	public ValueBox(T value) {
		m_value = value;
	}
	
	/**
	 * The current value
	 */
	public T getValue() {
		return m_value;
	}
	
	/**
	 * Replaces the value
	 */
	public void setValue(T value) {
		m_value = value;
	}
}
