package de.dfki.inquisitor.collections;

/**
 * Holds two values
 */
public class TwoValuesBox<F, S> {
	
	/**
	 * Both values are fixed at construction; either may be null.
	 */
	private final F	m_first;
	private final S	m_second;
	
	
	/**
	 * Creates the box with both values
	 */
	public TwoValuesBox(F first, S second) {
		m_first = first;
		m_second = second;
	}
	
	/**
	 * The first value
	 */
	public F getFirst() {
		return m_first;
	}
	
	/**
	 * The second value
	 */
	public S getSecond() {
		return m_second;
	}
}
